package dk.dalretec.customers.vd.core.service.fcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registers this device and its push token with the push server:
 * POST push/v1/devices {"deviceId","appId","platform":"ANDROID","pushtoken","receivePush"}.
 * The server treats it as create-or-update, so it is also used to send a new token or the
 * current receive-push switch. The token itself is stored locally by the caller.
 */
public class FCMRegisterTask extends AsyncTask<Void, Void, Boolean> {

	private static final String LOG_TAG = "FCMRegisterTask";

	private Context context;
	private String token;

	public FCMRegisterTask(Context context, String token) {
		this.context = context;
		this.token = token;
	}

	/**
	 * Returns whether the server accepted the registration. A failure is only logged; the next
	 * FCMCheckPush registers again.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		String url = Constants.URLPREFIX + "push/v1/devices";
		try {
			JSONObject body = new JSONObject();
			body.put("deviceId", App.getInstance().id());
			body.put("appId", Util.getAppName());
			body.put("platform", "ANDROID");
			body.put("pushtoken", token != null ? token : "");
			body.put("receivePush", App.getInstance().getSettings().isReceivePush(context));

			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "application/json");

			Util.executeHttp(url, null, headers, body.toString(), "POST", LOG_TAG, context);
			Log.i(LOG_TAG, "Device registered for push");
			return true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error registering device at url: " + url, e);
			return false;
		}
	}
}
