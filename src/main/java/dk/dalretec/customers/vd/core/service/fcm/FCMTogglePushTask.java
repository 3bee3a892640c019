package dk.dalretec.customers.vd.core.service.fcm;

import android.content.Context;

import org.json.JSONObject;

/**
 * Tells the push server whether this device wants push messages at all:
 * PUT push/v1/devices/<deviceId>/push {"enabled":bool}. The caller has already stored the switch
 * locally (Settings receivePush).
 */
public class FCMTogglePushTask extends PushTask {

	private static final String LOG_TAG = "FCMTogglePushTask";

	private boolean enabled;

	public FCMTogglePushTask(Context context, boolean enabled) {
		super(context, LOG_TAG);
		this.enabled = enabled;
	}

	/**
	 * A failure is only logged and the local switch stays as the user set it; FCMCheckPush
	 * sends it again when the server's value differs.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		return send("PUT", ownDeviceUrl() + "/push", () -> {
			JSONObject body = new JSONObject();
			body.put("enabled", enabled);
			return body.toString();
		}, "Push enabled=" + enabled, "toggling push");
	}
}
