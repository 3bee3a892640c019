package dk.dalretec.customers.vd.core.service;

import android.content.Context;

import dk.dalretec.customers.vd.core.model.AbstractEntity;
import dk.dalretec.customers.vd.core.model.TrimSegment;

import java.util.List;

/**
 * Downloads the current traffic of the travel-time segments (vdmmid, actualTravelTime,
 * freeFlowTravelTime, trafficState) into TrimSegment.CONTENT_URI. Only these fields are written
 * onto the stored row with the same vdmmid, so the names from TrimSegmentTask survive. A segment
 * not stored yet is inserted and gets its names when the definitions arrive. Nothing is deleted
 * here; removing segments is left to TrimSegmentTask.
 */
public class TrimSegmentTrafficTask extends TrimDownloaderTask<TrimSegment> {

	public TrimSegmentTrafficTask(Context context) {
		super(context, "segmenttraffic", "trimSegmentTraffic", TrimSegment.CONTENT_URI, "TrimSegmentTrafficTask", TrimSegment.class);
	}

	@Override
	public TrimSegment newInstance() {
		return new TrimSegment();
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
}
