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

/**
 * Sends the time limits of a push area to the push server:
 * PUT push/v1/devices/<deviceId>/areas/<areaId>/timelimits with the body
 * Util.prepareTimeLimits(area.getTimeLimit()), i.e. {"timelimits":[{"day","times":[...]}]}.
 * Runs after FCMSubscribeAreaTask, which AsyncTask's serial executor keeps in order.
 */
public class FCMSubscribeTimeLimitTask extends AsyncTask<Void, Void, Boolean> {

	private static final String LOG_TAG = "FCMSubscribeTimeLimitTask";

	private Context context;
	private Area area;

	public FCMSubscribeTimeLimitTask(Context context, Area area) {
		this.context = context;
		this.area = area;
	}

	/**
	 * An area without time limits sends an empty list. A failure is only logged.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		String areaId = area.getAreaId() != null ? area.getAreaId() : String.valueOf(area.getId());
		String url = Constants.URLPREFIX + "push/v1/devices/" + pathSegment(App.getInstance().id()) + "/areas/" + pathSegment(areaId) + "/timelimits";
		try {
			String body = area.getTimeLimit() != null ? Util.prepareTimeLimits(area.getTimeLimit()) : "{\"timelimits\":[]}";

			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "application/json");

			Util.executeHttp(url, null, headers, body, "PUT", LOG_TAG, context);
			Log.i(LOG_TAG, "Time limits of area " + areaId + " saved");
			return true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error saving time limits at url: " + url, e);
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
