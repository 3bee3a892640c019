package dk.dalretec.customers.vd.core.service.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.model.Area;
import dk.dalretec.customers.vd.core.model.Settings;
import dk.dalretec.customers.vd.core.model.Subscription;
import dk.dalretec.customers.vd.core.util.Util;

import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks this device's push registration at start and once a day:
 * GET push/v1/devices/<deviceId> answers 200 with
 * {"deviceId","pushtoken","receivePush","subscriptions":[{"entityId","entityType","category"}],
 * "areas":[{"category","area":{...},"isRoute","route","timelimits":[...]}],"projects":[...]}
 * or 404 when the server does not know the device.
 * On 404 the device is registered with the token the app holds. On 200 the areas,
 * subscriptions and receive-push switch the server holds and the app lacks are restored locally,
 * and the device registers again when the server's token or switch differ from the app's.
 * Projects are not restored here: the project feed carries their subscribed flags.
 */
public class FCMCheckPush extends PushTask {

	private static final String LOG_TAG = "FCMCheckPush";

	/**
	 * The key Settings keeps the receive-push switch under.
	 */
	private static final String KEY_RECEIVE_PUSH = "key_receivePush";

	/**
	 * The token to register with, read from App when the check starts; "" when the app has none.
	 */
	private String token;

	public FCMCheckPush(Context context) {
		super(context, LOG_TAG);
	}

	/**
	 * Returns whether the device must be registered; onPostExecute then starts FCMRegisterTask.
	 * Any other failure is logged and nothing local changes.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		token = App.getInstance().getRegistrationId();
		if (token == null) {
			token = "";
		}
		String url = ownDeviceUrl();
		JSONObject device;
		try {
			device = Util.executeHttp(url, null, null, null, "GET", LOG_TAG, context);
		} catch (FileNotFoundException e) {
			// 404: the server holds no registration for this device
			Log.i(LOG_TAG, "Device not registered, registering");
			return true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error checking push registration at url: " + url, e);
			return false;
		}

		try {
			restoreReceivePush(device);
			restoreAreas(device.optJSONArray("areas"));
			restoreSubscriptions(device.optJSONArray("subscriptions"));
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error restoring push state", e);
		}

		boolean receivePush = App.getInstance().getSettings().isReceivePush(context);
		boolean tokenDiffers = token.length() > 0 && !token.equals(device.optString("pushtoken", ""));
		boolean receivePushDiffers = device.has("receivePush") && device.optBoolean("receivePush") != receivePush;
		if (tokenDiffers || receivePushDiffers) {
			Log.i(LOG_TAG, "Registration differs, registering again (token " + tokenDiffers + ", receivePush " + receivePushDiffers + ")");
			return true;
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean register) {
		if (register) {
			new FCMRegisterTask(context, token).execute();
		}
	}

	/**
	 * The server's switch is taken only when the app has never stored one.
	 */
	private void restoreReceivePush(JSONObject device) {
		SharedPreferences prefs = context.getSharedPreferences(Settings.PREFERENCES, Context.MODE_PRIVATE);
		if (device.has("receivePush") && !prefs.contains(KEY_RECEIVE_PUSH)) {
			boolean receivePush = device.optBoolean("receivePush", true);
			App.getInstance().getSettings().setReceivePush(context, receivePush);
			Log.i(LOG_TAG, "Restored receivePush=" + receivePush);
		}
	}

	/**
	 * Inserts the server's areas whose areaId no local area has. A numeric areaId also becomes
	 * the row id, so the app's rule that a new area's areaId is its row id keeps giving unused
	 * ids.
	 */
	private void restoreAreas(JSONArray areas) {
		if (areas == null) {
			return;
		}
		List<String> localAreaIds = App.getInstance().getAreaIds();
		for (int i = 0; i < areas.length(); i++) {
			try {
				JSONObject areaJSON = areas.getJSONObject(i);
				Area area = new Area().buildFromJSON(areaJSON);
				if (area.getAreaId() == null || localAreaIds.contains(area.getAreaId())) {
					continue;
				}
				area.setIsRoute(areaJSON.optBoolean("isRoute", false));
				if (area.isRoute() && !areaJSON.isNull("route")) {
					area.setRoute(areaJSON.optString("route", ""));
				}
				try {
					area.setId(Long.valueOf(area.getAreaId()));
				} catch (NumberFormatException e) {
					area.setId(null);
				}
				context.getContentResolver().insert(Area.CONTENT_URI, area.getContentValues());
				localAreaIds.add(area.getAreaId());
				Log.i(LOG_TAG, "Restored area " + area.getAreaId() + " " + area.getName());
			} catch (Exception e) {
				Log.e(LOG_TAG, "Could not restore area " + i, e);
			}
		}
	}

	/**
	 * Inserts the server's subscriptions that the subscription table lacks.
	 */
	private void restoreSubscriptions(JSONArray subscriptions) throws JSONException {
		if (subscriptions == null) {
			return;
		}
		for (int i = 0; i < subscriptions.length(); i++) {
			JSONObject subscriptionJSON = subscriptions.getJSONObject(i);
			String entityId = subscriptionJSON.optString("entityId", null);
			String entityType = subscriptionJSON.optString("entityType", null);
			if (entityId == null || entityType == null) {
				continue;
			}
			Cursor c = context.getContentResolver().query(Subscription.CONTENT_URI, null,
					Subscription.CP.ENTITYID + "=? AND " + Subscription.CP.ENTITYTYPE + "=?",
					new String[] { entityId, entityType }, null);
			boolean exists = true;
			if (c != null) {
				try {
					exists = c.getCount() > 0;
				} finally {
					c.close();
				}
			}
			if (!exists) {
				Subscription subscription = new Subscription();
				subscription.setEntityId(entityId);
				subscription.setEntityType(entityType);
				subscription.setCategory(subscriptionJSON.optInt("category", -1));
				context.getContentResolver().insert(Subscription.CONTENT_URI, subscription.getContentValues());
				Log.i(LOG_TAG, "Restored subscription " + entityType + " " + entityId);
			}
		}
	}
}
