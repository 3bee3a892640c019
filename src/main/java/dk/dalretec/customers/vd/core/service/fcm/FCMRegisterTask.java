package dk.dalretec.customers.vd.core.service.fcm;

import android.content.Context;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.util.Util;

import org.json.JSONObject;

/**
 * Registers this device and its push token with the push server:
 * POST push/v1/devices {"deviceId","appId","platform":"ANDROID","pushtoken","receivePush"}.
 * The server treats it as create-or-update, so it is also used to send a new token or the
 * current receive-push switch. The token itself is stored locally by the caller.
 */
public class FCMRegisterTask extends PushTask {

	private static final String LOG_TAG = "FCMRegisterTask";

	private String token;

	public FCMRegisterTask(Context context, String token) {
		super(context, LOG_TAG);
		this.token = token;
	}

	/**
	 * Returns whether the server accepted the registration. A failure is only logged; the next
	 * FCMCheckPush registers again.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		return send("POST", Constants.URLPREFIX + "push/v1/devices", () -> {
			JSONObject body = new JSONObject();
			body.put("deviceId", App.getInstance().id());
			body.put("appId", Util.getAppName());
			body.put("platform", "ANDROID");
			body.put("pushtoken", token != null ? token : "");
			body.put("receivePush", App.getInstance().getSettings().isReceivePush(context));
			return body.toString();
		}, "Device registered for push", "registering device");
	}
}
