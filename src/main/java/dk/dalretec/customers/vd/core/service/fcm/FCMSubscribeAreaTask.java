package dk.dalretec.customers.vd.core.service.fcm;

import android.content.Context;

import dk.dalretec.customers.vd.core.model.Area;

import org.json.JSONObject;

/**
 * Creates or updates a push area or route on the push server:
 * PUT push/v1/devices/<deviceId>/areas/<areaId> with the shape documented in Area plus the route:
 * {"category":n,"area":{"areaId","name","southWestLatitude","southWestLongitude",
 * "northEastLatitude","northEastLongitude"},"isRoute":bool,"route":string|null}.
 * The caller has already saved the area locally; its time limits follow in
 * FCMSubscribeTimeLimitTask.
 */
public class FCMSubscribeAreaTask extends PushTask {

	private static final String LOG_TAG = "FCMSubscribeAreaTask";

	private Area area;

	public FCMSubscribeAreaTask(Context context, Area area) {
		super(context, LOG_TAG);
		this.area = area;
	}

	/**
	 * A failure is only logged; the area stays saved locally.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		String areaId = areaId(area);
		return send("PUT", areaUrl(areaId), () -> {
			// Point 1 is south-west and point 2 is north-east, as Area.buildFromJSON maps them.
			JSONObject areaDict = new JSONObject();
			areaDict.put("areaId", areaId);
			areaDict.put("name", area.getName());
			areaDict.put("southWestLatitude", area.getLatitude1());
			areaDict.put("southWestLongitude", area.getLongitude1());
			areaDict.put("northEastLatitude", area.getLatitude2());
			areaDict.put("northEastLongitude", area.getLongitude2());

			JSONObject body = new JSONObject();
			body.put("category", area.getCategory());
			body.put("area", areaDict);
			body.put("isRoute", area.isRoute());
			body.put("route", area.isRoute() && area.getRoute() != null ? area.getRoute() : JSONObject.NULL);
			return body.toString();
		}, "Area " + areaId + " saved with category " + area.getCategory(), "saving area");
	}
}
