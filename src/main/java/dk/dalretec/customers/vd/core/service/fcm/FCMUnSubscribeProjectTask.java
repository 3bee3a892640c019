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

/**
 * Ends this device's subscription to a project's push messages:
 * DELETE push/v1/devices/<deviceId>/projects/<projectId>.
 * The caller has already stored the project as unsubscribed. On failure the local broadcast
 * "projectSubscriptionFailed" carries the project id in "message", and the project screens turn
 * the switch and the stored flag back.
 */
public class FCMUnSubscribeProjectTask extends AsyncTask<Void, Void, Boolean> {

	private static final String LOG_TAG = "FCMUnSubscribeProjectTask";

	private Context context;
	private Project project;

	public FCMUnSubscribeProjectTask(Context context, Project project) {
		this.context = context;
		this.project = project;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		String url = Constants.URLPREFIX + "push/v1/devices/" + pathSegment(App.getInstance().id()) + "/projects/" + project.getProjectID();
		try {
			Util.executeHttp(url, null, null, null, "DELETE", LOG_TAG, context);
			Log.i(LOG_TAG, "Unsubscribed project " + project.getProjectID());
			return true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error unsubscribing project at url: " + url, e);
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

	private static String pathSegment(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (Exception e) {
			return value;
		}
	}
}
