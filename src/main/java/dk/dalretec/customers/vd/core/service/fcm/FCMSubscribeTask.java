package dk.dalretec.customers.vd.core.service.fcm;

import android.content.Context;

import org.json.JSONObject;

/**
 * Follows or unfollows one entity (traffic event, road work, winter area, municipality) on the
 * push server.
 * Follow: POST push/v1/devices/<deviceId>/subscriptions {"entityId","entityType","category"}.
 * Unfollow: DELETE push/v1/devices/<deviceId>/subscriptions/<entityType>/<entityId>.
 * The caller has already saved the subscription list locally.
 */
public class FCMSubscribeTask extends PushTask {

	private static final String LOG_TAG = "FCMSubscribeTask";

	private String entityId;
	private String entityType;
	private int category;
	private boolean unsubscribe = false;

	public FCMSubscribeTask(Context context, String entityId, String entityType, int category) {
		super(context, LOG_TAG);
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
		String url = ownDeviceUrl() + "/subscriptions";
		if (unsubscribe) {
			return send("DELETE", url + "/" + pathSegment(entityType) + "/" + pathSegment(entityId), null,
					"Unsubscribed " + entityType + " " + entityId, "unsubscribing");
		}
		return send("POST", url, () -> {
			JSONObject body = new JSONObject();
			body.put("entityId", entityId);
			body.put("entityType", entityType);
			body.put("category", category);
			return body.toString();
		}, "Subscribed " + entityType + " " + entityId + " category " + category, "subscribing");
	}
}
