package dk.dalretec.customers.vd.core.service;

import android.content.Context;

import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.model.TrimRoute;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the travel-time route definitions (name, vdmmid, segmentIds, eastNorth, westSouth)
 * into TrimRoute.CONTENT_URI. The table has no syncId, so rows are matched on vdmmid. Routes the
 * response no longer lists are deleted after saving. Runs beside TrimRouteTrafficTask, so the
 * stored traffic values of a route are kept when the definitions carry none.
 */
public class TrimRouteTask extends OldAbstractDownloaderTask<TrimRoute> {

	public TrimRouteTask(Context context) {
		super(context, Constants.URLPREFIX + "trim/json/routes",
				true, AbstractEntityHandler.HttpMethod.GET, "trimRoutes", TrimRoute.CONTENT_URI,
				new String[] { "vdmmid" }, null, "TrimRouteTask", "trimroute");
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
