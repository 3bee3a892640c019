package dk.dalretec.customers.vd.core.service.fcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.util.Util;

import java.net.URLEncoder;

/**
 * Removes a device registration from the push server: DELETE push/v1/devices/<deviceId>. Used
 * when a push arrives for a device id that is not this installation's, so the server stops
 * sending this token messages meant for that old id. deviceId must be set before execute().
 */
public class FCMDeleteDeviceTask extends AsyncTask<Void, Void, Boolean> {

	private static final String LOG_TAG = "FCMDeleteDeviceTask";

	private Context context;

	/**
	 * The device id to unregister, set by the caller.
	 */
	String deviceId;

	public FCMDeleteDeviceTask(Context context) {
		this.context = context;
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
		String url = Constants.URLPREFIX + "push/v1/devices/" + pathSegment(deviceId);
		try {
			Util.executeHttp(url, null, null, null, "DELETE", LOG_TAG, context);
			Log.i(LOG_TAG, "Deleted device " + deviceId);
			return true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error deleting device at url: " + url, e);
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
