package dk.dalretec.customers.vd.core.service;

import android.content.Context;

import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.model.AbstractEntity;
import dk.dalretec.customers.vd.core.model.TrimRoute;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the current traffic of the travel-time routes (vdmmid, actualTravelTime,
 * freeFlowTravelTime, trafficState) into TrimRoute.CONTENT_URI. Only these fields are written
 * onto the stored row with the same vdmmid, so the name, segments and corners from TrimRouteTask
 * survive. A route not stored yet is inserted and gets the rest when the definitions arrive.
 * Nothing is deleted here; removing routes is left to TrimRouteTask.
 */
public class TrimRouteTrafficTask extends OldAbstractDownloaderTask<TrimRoute> {

	public TrimRouteTrafficTask(Context context) {
		super(context, Constants.URLPREFIX + "trim/json/routetraffic",
				true, AbstractEntityHandler.HttpMethod.GET, "trimRouteTraffic", TrimRoute.CONTENT_URI,
				new String[] { "vdmmid" }, null, "TrimRouteTrafficTask", "trimroute");
	}

	/**
	 * The refresh runs the definitions and the traffic of the same rows at once; each looks a row
	 * up by vdmmid and inserts it when missing. One at a time, so neither inserts a row the other
	 * is inserting or writes back a row the other has just changed.
	 */
	@Override
	public void fetchFromURL() {
		synchronized (TrimRoute.class) {
			super.fetchFromURL();
		}
	}

	@Override
	public TrimRoute newInstance() {
		return new TrimRoute();
	}

	@Override
	protected Map<String, String> getParameters() {
		return new HashMap<>();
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
