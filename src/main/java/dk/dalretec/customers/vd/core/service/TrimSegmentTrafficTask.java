package dk.dalretec.customers.vd.core.service;

import android.content.Context;

import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.model.AbstractEntity;
import dk.dalretec.customers.vd.core.model.TrimSegment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the current traffic of the travel-time segments (vdmmid, actualTravelTime,
 * freeFlowTravelTime, trafficState) into TrimSegment.CONTENT_URI. Only these fields are written
 * onto the stored row with the same vdmmid, so the names from TrimSegmentTask survive. A segment
 * not stored yet is inserted and gets its names when the definitions arrive. Nothing is deleted
 * here; removing segments is left to TrimSegmentTask.
 */
public class TrimSegmentTrafficTask extends OldAbstractDownloaderTask<TrimSegment> {

	public TrimSegmentTrafficTask(Context context) {
		super(context, Constants.URLPREFIX + "trim/json/segmenttraffic",
				true, AbstractEntityHandler.HttpMethod.GET, "trimSegmentTraffic", TrimSegment.CONTENT_URI,
				new String[] { "vdmmid" }, null, "TrimSegmentTrafficTask", "trimroute");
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

	/**
	 * Copies the traffic fields onto the stored segment and returns it, so its id, names and index
	 * are written back unchanged.
	 */
	@Override
	public TrimSegment merge(TrimSegment oldEntity, TrimSegment newEntity) {
		oldEntity.setActualTravelTime(newEntity.getActualTravelTime());
		oldEntity.setFreeflowTravelTime(newEntity.getFreeflowTravelTime());
		oldEntity.setTrafficState(newEntity.getTrafficState());
		return oldEntity;
	}

	/**
	 * The traffic feed may cover only some segments, so rows it does not list are kept.
	 */
	@Override
	protected void delete(List<AbstractEntity<TrimSegment>> syncedIds) {
		//Do nothing
	}

	/**
	 * Replaces the stored "trimroute" messages only when the response carries a statusMessages
	 * list, as the other trim downloads do.
	 */
	@Override
	protected void parseStatusMessages(JSONObject jsonObject, String entityName) throws JSONException {
		if (jsonObject.has("statusMessages")) {
			super.parseStatusMessages(jsonObject, entityName);
		}
	}
}
