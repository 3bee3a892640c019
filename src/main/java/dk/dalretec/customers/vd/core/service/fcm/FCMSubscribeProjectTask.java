package dk.dalretec.customers.vd.core.service.fcm;

import android.content.Context;
import android.util.Log;

import dk.dalretec.customers.vd.core.model.Project;
import dk.dalretec.customers.vd.core.util.Util;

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
public class FCMSubscribeProjectTask extends PushTask {

	private static final String LOG_TAG = "FCMSubscribeProjectTask";

	private Project project;

	public FCMSubscribeProjectTask(Context context, Project project) {
		super(context, LOG_TAG);
		this.project = project;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return send("PUT", ownDeviceUrl() + "/projects/" + project.getProjectID(), () -> {
			JSONObject body = new JSONObject();
			body.put("category", project.getCategoryTotal());
			body.put("timelimits", getTimeLimits());
			body.put("rushHourWatch", project.isRushHourWatch());
			return body.toString();
		}, "Subscribed project " + project.getProjectID(), "subscribing project");
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (!success) {
			projectSubscriptionFailed(project);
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
}
