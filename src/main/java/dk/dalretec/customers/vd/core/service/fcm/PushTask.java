package dk.dalretec.customers.vd.core.service.fcm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.model.Area;
import dk.dalretec.customers.vd.core.model.Project;
import dk.dalretec.customers.vd.core.util.Util;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * What the push tasks share: the push server's device URLs, the encoding of a path segment and
 * one call with its logging.
 */
abstract class PushTask extends AsyncTask<Void, Void, Boolean> {

	/**
	 * Builds the JSON body of a call; it runs inside the call, so a failure counts as a failed call.
	 */
	interface Body {
		String build() throws Exception;
	}

	final Context context;
	private final String logTag;

	PushTask(Context context, String logTag) {
		this.context = context;
		this.logTag = logTag;
	}

	/**
	 * Sends method to url, with the JSON body when body is not null. Logs done when the server
	 * accepted it, otherwise "Error <failing> at url: <url>". Returns whether it was accepted.
	 */
	final Boolean send(String method, String url, Body body, String done, String failing) {
		try {
			Map<String, String> headers = null;
			String data = null;
			if (body != null) {
				data = body.build();
				headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json");
			}
			Util.executeHttp(url, null, headers, data, method, logTag, context);
			Log.i(logTag, done);
			return true;
		} catch (Exception e) {
			Log.e(logTag, "Error " + failing + " at url: " + url, e);
			return false;
		}
	}

	/**
	 * Tells the project screens that a project's subscription change failed: the local broadcast
	 * "projectSubscriptionFailed" with the project id in "message".
	 */
	final void projectSubscriptionFailed(Project project) {
		Intent intent = new Intent("projectSubscriptionFailed");
		intent.putExtra("message", String.valueOf(project.getProjectID()));
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * push/v1/devices/<deviceId> on the push server.
	 */
	static String deviceUrl(String deviceId) {
		return Constants.URLPREFIX + "push/v1/devices/" + pathSegment(deviceId);
	}

	/**
	 * The URL of this installation's device.
	 */
	static String ownDeviceUrl() {
		return deviceUrl(App.getInstance().id());
	}

	/**
	 * The id an area has on the push server: its areaId, or its row id when it has none.
	 */
	static String areaId(Area area) {
		return area.getAreaId() != null ? area.getAreaId() : String.valueOf(area.getId());
	}

	/**
	 * The URL of this installation's area areaId.
	 */
	static String areaUrl(String areaId) {
		return ownDeviceUrl() + "/areas/" + pathSegment(areaId);
	}

	static String pathSegment(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (Exception e) {
			return value;
		}
	}
}
