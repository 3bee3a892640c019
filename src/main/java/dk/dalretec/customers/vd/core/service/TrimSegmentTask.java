package dk.dalretec.customers.vd.core.service;

import android.content.Context;

import dk.dalretec.customers.vd.core.model.TrimSegment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the travel-time segment definitions (title, subTitle, vdmmid) into
 * TrimSegment.CONTENT_URI. The table has no syncId, so rows are matched on vdmmid. Segments the
 * response no longer lists are deleted after saving. Runs beside TrimSegmentTrafficTask, so the
 * stored traffic values of a segment are kept when the definitions carry none.
 */
public class TrimSegmentTask extends TrimDownloaderTask<TrimSegment> {

	/**
	 * Position of the next segment in the response, stored as the segment index.
	 */
	private long nextIndex = 0;

	public TrimSegmentTask(Context context) {
		super(context, "segments", "trimSegments", TrimSegment.CONTENT_URI, "TrimSegmentTask", TrimSegment.class);
	}

	@Override
	public TrimSegment newInstance() {
		return new TrimSegment();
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
}
