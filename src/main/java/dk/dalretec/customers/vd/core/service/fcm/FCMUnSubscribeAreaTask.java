package dk.dalretec.customers.vd.core.service.fcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.model.Area;
import dk.dalretec.customers.vd.core.util.Util;

import java.net.URLEncoder;

/**
 * Removes a push area or route from the push server:
 * DELETE push/v1/devices/<deviceId>/areas/<areaId>. The caller deletes the local row itself.
 */
public class FCMUnSubscribeAreaTask extends AsyncTask<Void, Void, Boolean> {

	private static final String LOG_TAG = "FCMUnSubscribeAreaTask";

	private Context context;
	private Area area;

	public FCMUnSubscribeAreaTask(Context context, Area area) {
		this.context = context;
		this.area = area;
	}

	/**
	 * A failure is only logged.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		String areaId = area.getAreaId() != null ? area.getAreaId() : String.valueOf(area.getId());
		String url = Constants.URLPREFIX + "push/v1/devices/" + pathSegment(App.getInstance().id()) + "/areas/" + pathSegment(areaId);
		try {
			Util.executeHttp(url, null, null, null, "DELETE", LOG_TAG, context);
			Log.i(LOG_TAG, "Area " + areaId + " removed");
			return true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error removing area at url: " + url, e);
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
