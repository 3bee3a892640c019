package dk.dalretec.customers.vd.core.service;

import android.content.Context;

import dk.dalretec.customers.vd.core.model.AbstractEntity;
import dk.dalretec.customers.vd.core.model.TrimRoute;

import java.util.List;

/**
 * Downloads the current traffic of the travel-time routes (vdmmid, actualTravelTime,
 * freeFlowTravelTime, trafficState) into TrimRoute.CONTENT_URI. Only these fields are written
 * onto the stored row with the same vdmmid, so the name, segments and corners from TrimRouteTask
 * survive. A route not stored yet is inserted and gets the rest when the definitions arrive.
 * Nothing is deleted here; removing routes is left to TrimRouteTask.
 */
public class TrimRouteTrafficTask extends TrimDownloaderTask<TrimRoute> {

	public TrimRouteTrafficTask(Context context) {
		super(context, "routetraffic", "trimRouteTraffic", TrimRoute.CONTENT_URI, "TrimRouteTrafficTask", TrimRoute.class);
	}

	@Override
	public TrimRoute newInstance() {
		return new TrimRoute();
	}

	/**
	 * Copies the traffic fields onto the stored route and returns it, so its id and definition are
	 * written back unchanged.
	 */
	@Override
	public TrimRoute merge(TrimRoute oldEntity, TrimRoute newEntity) {
		oldEntity.setActualTravelTime(newEntity.getActualTravelTime());
		oldEntity.setFreeFlowTravelTime(newEntity.getFreeFlowTravelTime());
		oldEntity.setTrafficState(newEntity.getTrafficState());
		return oldEntity;
	}

	/**
	 * The traffic feed may cover only some routes, so rows it does not list are kept.
	 */
	@Override
	protected void delete(List<AbstractEntity<TrimRoute>> syncedIds) {
		//Do nothing
	}
}
