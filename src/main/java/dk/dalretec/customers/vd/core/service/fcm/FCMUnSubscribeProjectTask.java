package dk.dalretec.customers.vd.core.service.fcm;

import android.content.Context;

import dk.dalretec.customers.vd.core.model.Project;

/**
 * Ends this device's subscription to a project's push messages:
 * DELETE push/v1/devices/<deviceId>/projects/<projectId>.
 * The caller has already stored the project as unsubscribed. On failure the local broadcast
 * "projectSubscriptionFailed" carries the project id in "message", and the project screens turn
 * the switch and the stored flag back.
 */
public class FCMUnSubscribeProjectTask extends PushTask {

	private static final String LOG_TAG = "FCMUnSubscribeProjectTask";

	private Project project;

	public FCMUnSubscribeProjectTask(Context context, Project project) {
		super(context, LOG_TAG);
		this.project = project;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return send("DELETE", ownDeviceUrl() + "/projects/" + project.getProjectID(), null,
				"Unsubscribed project " + project.getProjectID(), "unsubscribing project");
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (!success) {
			projectSubscriptionFailed(project);
		}
	}
}
