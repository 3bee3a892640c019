package dk.dalretec.customers.vd.core.service.fcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.util.Util;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Tells the push server whether this device wants push messages at all:
 * PUT push/v1/devices/<deviceId>/push {"enabled":bool}. The caller has already stored the switch
 * locally (Settings receivePush).
 */
public class FCMTogglePushTask extends AsyncTask<Void, Void, Boolean> {

	private static final String LOG_TAG = "FCMTogglePushTask";

	private Context context;
	private boolean enabled;

	public FCMTogglePushTask(Context context, boolean enabled) {
		this.context = context;
		this.enabled = enabled;
	}

	/**
	 * A failure is only logged and the local switch stays as the user set it; FCMCheckPush
	 * sends it again when the server's value differs.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		String url = Constants.URLPREFIX + "push/v1/devices/" + pathSegment(App.getInstance().id()) + "/push";
		try {
			JSONObject body = new JSONObject();
			body.put("enabled", enabled);

			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "application/json");

			Util.executeHttp(url, null, headers, body.toString(), "PUT", LOG_TAG, context);
			Log.i(LOG_TAG, "Push enabled=" + enabled);
			return true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error toggling push at url: " + url, e);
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
