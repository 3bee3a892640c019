package dk.dalretec.customers.vd.core.service.fcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.model.Area;
import dk.dalretec.customers.vd.core.util.Util;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Creates or updates a push area or route on the push server:
 * PUT push/v1/devices/<deviceId>/areas/<areaId> with the shape documented in Area plus the route:
 * {"category":n,"area":{"areaId","name","southWestLatitude","southWestLongitude",
 * "northEastLatitude","northEastLongitude"},"isRoute":bool,"route":string|null}.
 * The caller has already saved the area locally; its time limits follow in
 * FCMSubscribeTimeLimitTask.
 */
public class FCMSubscribeAreaTask extends AsyncTask<Void, Void, Boolean> {

	private static final String LOG_TAG = "FCMSubscribeAreaTask";

	private Context context;
	private Area area;

	public FCMSubscribeAreaTask(Context context, Area area) {
		this.context = context;
		this.area = area;
	}

	/**
	 * A failure is only logged; the area stays saved locally.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		String areaId = area.getAreaId() != null ? area.getAreaId() : String.valueOf(area.getId());
		String url = Constants.URLPREFIX + "push/v1/devices/" + pathSegment(App.getInstance().id()) + "/areas/" + pathSegment(areaId);
		try {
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

			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "application/json");

			Util.executeHttp(url, null, headers, body.toString(), "PUT", LOG_TAG, context);
			Log.i(LOG_TAG, "Area " + areaId + " saved with category " + area.getCategory());
			return true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error saving area at url: " + url, e);
			return false;
		}
	}

	private static String pathSegment(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (Exception e) {
			return value;
		}
	}
}
