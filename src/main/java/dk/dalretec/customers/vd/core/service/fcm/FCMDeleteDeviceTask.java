package dk.dalretec.customers.vd.core.service.fcm;

import android.content.Context;
import android.util.Log;

/**
 * Removes a device registration from the push server: DELETE push/v1/devices/<deviceId>. Used
 * when a push arrives for a device id that is not this installation's, so the server stops
 * sending this token messages meant for that old id. deviceId must be set before execute().
 */
public class FCMDeleteDeviceTask extends PushTask {

	private static final String LOG_TAG = "FCMDeleteDeviceTask";

	/**
	 * The device id to unregister, set by the caller.
	 */
	String deviceId;

	public FCMDeleteDeviceTask(Context context) {
		super(context, LOG_TAG);
	}

	/**
	 * Nothing local changes. A missing deviceId or a failed call is only logged.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		if (deviceId == null || deviceId.length() == 0) {
			Log.w(LOG_TAG, "No deviceId to delete");
			return false;
		}
		return send("DELETE", deviceUrl(deviceId), null, "Deleted device " + deviceId, "deleting device");
	}
}
