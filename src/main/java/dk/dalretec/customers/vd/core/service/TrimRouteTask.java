package dk.dalretec.customers.vd.core.service;

import android.content.Context;

import dk.dalretec.customers.vd.core.model.TrimRoute;

/**
 * Downloads the travel-time route definitions (name, vdmmid, segmentIds, eastNorth, westSouth)
 * into TrimRoute.CONTENT_URI. The table has no syncId, so rows are matched on vdmmid. Routes the
 * response no longer lists are deleted after saving. Runs beside TrimRouteTrafficTask, so the
 * stored traffic values of a route are kept when the definitions carry none.
 */
public class TrimRouteTask extends TrimDownloaderTask<TrimRoute> {

	public TrimRouteTask(Context context) {
		super(context, "routes", "trimRoutes", TrimRoute.CONTENT_URI, "TrimRouteTask", TrimRoute.class);
	}

	@Override
	public TrimRoute newInstance() {
		return new TrimRoute();
	}

	/**
	 * The stored row keeps its id. A definition without travel times keeps the traffic values
	 * that TrimRouteTrafficTask stored on the row; buildFromJSON would otherwise reset the state
	 * to "UNKNOWN".
	 */
	@Override
	public TrimRoute merge(TrimRoute oldEntity, TrimRoute newEntity) {
		newEntity.setId(oldEntity.getId());
		if (newEntity.getActualTravelTime() == null) {
			newEntity.setActualTravelTime(oldEntity.getActualTravelTime());
			newEntity.setFreeFlowTravelTime(oldEntity.getFreeFlowTravelTime());
			newEntity.setTrafficState(oldEntity.getTrafficState());
		}
		return newEntity;
	}
}
