package dk.dalretec.customers.vd.core.service;

import android.content.Context;

import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.model.TrimSegment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the travel-time segment definitions (title, subTitle, vdmmid) into
 * TrimSegment.CONTENT_URI. The table has no syncId, so rows are matched on vdmmid. Segments the
 * response no longer lists are deleted after saving. Runs beside TrimSegmentTrafficTask, so the
 * stored traffic values of a segment are kept when the definitions carry none.
 */
public class TrimSegmentTask extends OldAbstractDownloaderTask<TrimSegment> {

	/**
	 * Position of the next segment in the response, stored as the segment index.
	 */
	private long nextIndex = 0;

	public TrimSegmentTask(Context context) {
		super(context, Constants.URLPREFIX + "trim/json/segments",
				true, AbstractEntityHandler.HttpMethod.GET, "trimSegments", TrimSegment.CONTENT_URI,
				new String[] { "vdmmid" }, null, "TrimSegmentTask", "trimroute");
	}

	/**
	 * The refresh runs the definitions and the traffic of the same rows at once; each looks a row
	 * up by vdmmid and inserts it when missing. One at a time, so neither inserts a row the other
	 * is inserting or writes back a row the other has just changed.
	 */
	@Override
	public void fetchFromURL() {
		synchronized (TrimSegment.class) {
			super.fetchFromURL();
		}
	}

	@Override
	public TrimSegment newInstance() {
		return new TrimSegment();
	}

	@Override
	protected Map<String, String> getParameters() {
		return new HashMap<>();
	}

	@Override
	protected void beforeSaving(JSONObject o) throws JSONException {
		nextIndex = 0;
	}

	/**
	 * Segments keep the order of the response: the first one gets index 0.
	 */
	@Override
	protected TrimSegment populateEntity(TrimSegment entity) {
		entity.setIndex(nextIndex++);
		return entity;
	}

	/**
	 * The stored row keeps its id. A definition without travel times keeps the traffic values
	 * that TrimSegmentTrafficTask stored on the row.
	 */
	@Override
	public TrimSegment merge(TrimSegment oldEntity, TrimSegment newEntity) {
		newEntity.setId(oldEntity.getId());
		if (newEntity.getActualTravelTime() == null) {
			newEntity.setActualTravelTime(oldEntity.getActualTravelTime());
			newEntity.setFreeflowTravelTime(oldEntity.getFreeflowTravelTime());
			newEntity.setTrafficState(oldEntity.getTrafficState());
		}
		return newEntity;
	}

	/**
	 * The four trim downloads run at the same time and share the entity name "trimroute", so the
	 * stored messages are replaced only by a response that carries a statusMessages list (an
	 * empty list clears them). Otherwise one feed would wipe the messages another just stored.
	 */
	@Override
	protected void parseStatusMessages(JSONObject jsonObject, String entityName) throws JSONException {
		if (jsonObject.has("statusMessages")) {
			super.parseStatusMessages(jsonObject, entityName);
		}
	}
}
