package dk.dalretec.customers.vd.core.service.fcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.util.Util;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Follows or unfollows one entity (traffic event, road work, winter area, municipality) on the
 * push server.
 * Follow: POST push/v1/devices/<deviceId>/subscriptions {"entityId","entityType","category"}.
 * Unfollow: DELETE push/v1/devices/<deviceId>/subscriptions/<entityType>/<entityId>.
 * The caller has already saved the subscription list locally.
 */
public class FCMSubscribeTask extends AsyncTask<Void, Void, Boolean> {

	private static final String LOG_TAG = "FCMSubscribeTask";

	private Context context;
	private String entityId;
	private String entityType;
	private int category;
	private boolean unsubscribe = false;

	public FCMSubscribeTask(Context context, String entityId, String entityType, int category) {
		this.context = context;
		this.entityId = entityId;
		this.entityType = entityType;
		this.category = category;
	}

	public void setUnsubscribe(boolean unsubscribe) {
		this.unsubscribe = unsubscribe;
	}

	/**
	 * A failure is only logged; the local subscription list stays as the user left it.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		String url = Constants.URLPREFIX + "push/v1/devices/" + pathSegment(App.getInstance().id()) + "/subscriptions";
		try {
			if (unsubscribe) {
				url += "/" + pathSegment(entityType) + "/" + pathSegment(entityId);
				Util.executeHttp(url, null, null, null, "DELETE", LOG_TAG, context);
				Log.i(LOG_TAG, "Unsubscribed " + entityType + " " + entityId);
			} else {
				JSONObject body = new JSONObject();
				body.put("entityId", entityId);
				body.put("entityType", entityType);
				body.put("category", category);

				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json");

				Util.executeHttp(url, null, headers, body.toString(), "POST", LOG_TAG, context);
				Log.i(LOG_TAG, "Subscribed " + entityType + " " + entityId + " category " + category);
			}
			return true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error " + (unsubscribe ? "unsubscribing" : "subscribing") + " at url: " + url, e);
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
