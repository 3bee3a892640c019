package dk.dalretec.customers.vd.core.service.fcm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.model.Project;
import dk.dalretec.customers.vd.core.util.Util;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subscribes this device to a project's push messages, or updates that subscription:
 * PUT push/v1/devices/<deviceId>/projects/<projectId>
 * {"category":categoryTotal,"timelimits":[...],"rushHourWatch":bool}.
 * The caller has already stored the project as subscribed. On failure the local broadcast
 * "projectSubscriptionFailed" carries the project id in "message", and the project screens turn
 * the switch and the stored flag back.
 */
public class FCMSubscribeProjectTask extends AsyncTask<Void, Void, Boolean> {

	private static final String LOG_TAG = "FCMSubscribeProjectTask";

	private Context context;
	private Project project;

	public FCMSubscribeProjectTask(Context context, Project project) {
		this.context = context;
		this.project = project;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		String url = Constants.URLPREFIX + "push/v1/devices/" + pathSegment(App.getInstance().id()) + "/projects/" + project.getProjectID();
		try {
			JSONObject body = new JSONObject();
			body.put("category", project.getCategoryTotal());
			body.put("timelimits", getTimeLimits());
			body.put("rushHourWatch", project.isRushHourWatch());

			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "application/json");

			Util.executeHttp(url, null, headers, body.toString(), "PUT", LOG_TAG, context);
			Log.i(LOG_TAG, "Subscribed project " + project.getProjectID());
			return true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error subscribing project at url: " + url, e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (!success) {
			Intent intent = new Intent("projectSubscriptionFailed");
			intent.putExtra("message", String.valueOf(project.getProjectID()));
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

	/**
	 * The "timelimits" list of the project's prepared time limits; an empty list when there are
	 * none or they cannot be read.
	 */
	private JSONArray getTimeLimits() {
		if (project.getTimeLimit() == null) {
			return new JSONArray();
		}
		try {
			JSONArray timelimits = new JSONObject(Util.prepareTimeLimits(project.getTimeLimit())).optJSONArray("timelimits");
			return timelimits != null ? timelimits : new JSONArray();
		} catch (JSONException e) {
			Log.w(LOG_TAG, "Unreadable time limits of project " + project.getProjectID(), e);
			return new JSONArray();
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
