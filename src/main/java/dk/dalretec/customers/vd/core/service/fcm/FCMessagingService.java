/*
 * Receives Firebase data messages, filters them by entity type and target device, and turns each
 * one into an in-app snackbar or a system notification that opens a matching screen.
 * onMessageReceived checks the type whitelist and the deviceId. It then sends project types
 * through senProjectNotification and displayProject, and all other types through sendNotification.
 * For traffic, roadwork and winter entities, getIntentForEntity first runs downloadAndSaveEntity,
 * save and getEntities to build the target Intent. Every notification path uses CHANNEL_ID, takes
 * the hash of entityId plus entityType as its id, and passes through updateNotificationList, which
 * caps the visible notifications with a SharedPreferences list.
 */
package dk.dalretec.customers.vd.core.service.fcm;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.VDApplication;
import dk.dalretec.customers.vd.core.activities.ProjectActivity;
import dk.dalretec.customers.vd.core.activities.RoadworkDetailedActivity;
import dk.dalretec.customers.vd.core.activities.Snackbarable;
import dk.dalretec.customers.vd.core.activities.TrafficDetailedActivity;
import dk.dalretec.customers.vd.core.activities.WinterAreaDetailedActivity;
import dk.dalretec.customers.vd.core.fragments.ProjectListActivity;
import dk.dalretec.customers.vd.core.model.AbstractEntity;
import dk.dalretec.customers.vd.core.model.ActionPopup;
import dk.dalretec.customers.vd.core.model.PopupEntity;
import dk.dalretec.customers.vd.core.model.RoadWork;
import dk.dalretec.customers.vd.core.model.Settings;
import dk.dalretec.customers.vd.core.model.Traffic;
import dk.dalretec.customers.vd.core.model.WinterArea;
import dk.dalretec.customers.vd.core.service.ProjectTask;
import dk.dalretec.customers.vd.core.util.StringUtils;
import dk.dalretec.customers.vd.core.util.Util;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FCMessagingService extends FirebaseMessagingService {

	/**
	 * Both fields are read from the App singleton once, when the service object is constructed, so
	 * that singleton must already be set up by then; the project paths use them.
	 */
	private Settings settings = App.getInstance().getSettings();
	private Context ctx = App.getInstance().getContext();

	private static final String LOG_TAG = "FCMessagingService";
	private static final String TRAFFIC_EVENT_A = "TrafficEventA";
	private static final String TRAFFIC_EVENT_B = "TrafficEventB";
	private static final String WINTER_AREA = "WinterArea";
	private static final String APP_MESSAGE = "appmessage";
	private static final String PROJECT_ID = "projectId";
	private static final String PROJECT = "vdproject_project";
	private static final String PROJECT_MESSAGE = "vdproject_message";

	/**
	 * Entity types accepted by isEntityTypeKnown, compared ignoring case; a message whose type is
	 * not listed is dropped before any device check. PROJECT_ID is not listed because it is a
	 * payload key, not a type.
	 */
	private final List<String> whiteList = new ArrayList<String>() {
		{
			add(TRAFFIC_EVENT_A);
			add(TRAFFIC_EVENT_B);
			add(WINTER_AREA);
			add(APP_MESSAGE);
			add(PROJECT);
			add(PROJECT_MESSAGE);

		}
	};

	/**
	 * Handles incoming push messages from the backend and shows them as a notification or a snackbar
	 * that opens the matching detail page.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.i(LOG_TAG,"-------------------------------");
		Log.i(LOG_TAG, "MessageType: " + remoteMessage.getMessageType());
		Log.i(LOG_TAG, "Data: " + remoteMessage.getData().toString());
		// Only the data payload is read; a message with an empty data map is logged and nothing
		// else happens.
		Map<String,String> data = remoteMessage.getData();
		if (!data.isEmpty()) {
				String title = data.get("title");
				String message = data.get("message");
				String entityId = data.get("entityId");
				String entityType = data.get("entityType");
				String deviceId = data.get("deviceId");
				String icon = data.get("icon");

				// A missing entityType is null and never matches, so such messages also return
				// here.
				if (!isEntityTypeKnown(entityType)) {
					Log.e(LOG_TAG, "EntityType NOT known!");
					return;
				}
				Log.i(LOG_TAG, "onHandleIntent() - title: " + title + ", message: " + message + ", entityId: " + entityId + " entityType: " + entityType + ", deviceId: " + deviceId + ", icon: " + icon);

				// Messages without a deviceId are logged and ignored, so the payload must name its
				// target device.
				if (!StringUtils.isEmpty(deviceId)) {
					Log.i(LOG_TAG, deviceId + ", " + App.getInstance().id());
					// The payload deviceId must equal App.getInstance().id(), ignoring case, for
					// anything to be shown.
					if (deviceId.equalsIgnoreCase(App.getInstance().id())) {
						// Project pushes take the project path, the rest sendNotification.
						if ("vdproject_project".equalsIgnoreCase(entityType) || "vdproject_message".equalsIgnoreCase(entityType)) {
							Log.i(LOG_TAG, "onHandleIntent() - Received project notification!");
							// The project id comes from the separate "projectId" payload key, and
							// senProjectNotification parses it as an integer.
							senProjectNotification(title, message, entityType, entityId, data.get(PROJECT_ID));
						} else {
							sendNotification(title, message, entityType, entityId, icon);
						}
					} else {
						// the deviceId in the push message doesn't match this app instances device ID
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								Log.e(LOG_TAG, "Received: not correct deviceId " + deviceId);

								// On a mismatch an FCMDeleteDeviceTask is created and executed on
								// the main thread for the deviceId carried in the message, and
								// nothing is shown to the user.
								FCMDeleteDeviceTask deleteDeviceTask = new FCMDeleteDeviceTask(FCMessagingService.this);
								deleteDeviceTask.deviceId = deviceId;
								deleteDeviceTask.execute();
							}
						});
					}
				} else {
					Log.i(LOG_TAG, "No device ID received from push message");
				}
		} else {
			Log.w(LOG_TAG, "No data in notification!");
		}
	}

	/**
	 * Linear, case-insensitive scan of whiteList: "trafficeventa" matches TRAFFIC_EVENT_A, while
	 * null returns false because equalsIgnoreCase(null) is false.
	 */
	private boolean isEntityTypeKnown(String entityType) {
		for (String element : whiteList) {
			if (element.equalsIgnoreCase(entityType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps the payload's "icon" value to a drawable. Unlike the type check, the switch is
	 * case-sensitive, so "Alert", any unknown value and null all fall back to the app logo.
	 */
	private int getIcon(String icon) {
		if (icon == null) {
			return R.drawable.applogo_notification;
		}
		switch (icon) {
			case "app" :
				return R.drawable.applogo_notification;
			case "info" :
				return R.drawable.ic_info_24dp;
			case "alert" :
				return R.drawable.ic_alert_24dp;
			case "error" :
				return R.drawable.ic_error_24dp;
		}
		return R.drawable.applogo_notification;
	}

	/**
	 * Shows an "appmessage" push as a snackbar when a Snackbarable activity is on top, and
	 * otherwise as a notification whose tap opens the app's main class; both carry the same
	 * Intent.
	 */
	private void displayAppMessage(NotificationManager mNotificationManager, String title, String msg, String entityType, String entityId, String icon) {

		Intent i = new Intent(this, VDApplication.getInstance().getMainClass());

		Activity topActivity = App.getInstance().getTopActivity();
		// Both conditions are needed: an app that has active activities but whose top one cannot
		// host a snackbar still gets a system notification.
		if (App.getInstance().hasActiveActivities() && topActivity instanceof Snackbarable) {

			// do the snackbar stuff
			int resourceId = getIcon(icon);
			topActivity.runOnUiThread(new InnerRunnable(topActivity, msg, i, resourceId));
		} else {

			int resourceId = getIcon(icon);
			// The key joins entityId and entityType, so "42" and "appmessage" give "42appmessage".
			// Its hash is both the PendingIntent request code and the notification id, so a repeat
			// push for the same entity replaces the earlier one instead of stacking. A null
			// entityId contributes the text "null".
			String concat = entityId + entityType;
			PendingIntent contentIntent;
			// With activities alive, the Intent is wrapped directly, and FLAG_UPDATE_CURRENT
			// replaces the extras of an existing PendingIntent with the same code; with none
			// alive, Settings.addBackStack builds the PendingIntent instead.
			if (App.getInstance().hasActiveActivities()) {
				contentIntent = PendingIntent.getActivity(this, concat.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				contentIntent = App.getInstance().getSettings().addBackStack(this, i, concat.hashCode());
			}

			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(this, CHANNEL_ID)
							.setSmallIcon(resourceId)
							.setContentTitle(title).setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
							.setContentText(msg).setAutoCancel(true);
			mBuilder.setContentIntent(contentIntent);
			// The accent colour is set only when Util.isNewPushIcons() is true.
			if (Util.isNewPushIcons()) {
				mBuilder.setColor(ContextCompat.getColor(this, R.color.notification_background));
			}

			int notificationID = concat.hashCode();

			// This must run before notify. It records the id and returns either an older id to
			// cancel or this same id when it is already recorded, so that cancel followed by
			// notify reposts it as the newest.
			int notificationCancelID = updateNotificationList(getApplicationContext(), notificationID);
			if (notificationCancelID != -1) {
				mNotificationManager.cancel(notificationCancelID);
			}

			// On Android 8.0 and later, a notification posted to a channel that does not exist is
			// not shown, so the channel is ensured right before each notify.
			createNotificationChannel(mNotificationManager);
			mNotificationManager.notify(notificationID, mBuilder.build());

		}

	}

	/**
	 * A notification is posted only when no activity is active. Otherwise a ProjectTask fetches
	 * projects or project messages, and nothing is shown.
	 */
	private void displayProject(NotificationManager mNotificationManager, String title, String msg, String entityType, String entityId, int projectId) {

		Log.i(LOG_TAG, "displayProject()");

		if (!App.getInstance().hasActiveActivities()) {

			// default icon
			int resourceId = R.drawable.applogo_notification;
			String concat = entityId + entityType;

			JSONObject projectObject = settings.getProject(App.getInstance().getContext(), projectId);
			List<Intent> intentList = new ArrayList<>();

			// A project message whose project is found in Settings (a non-empty JSON object) gets
			// ProjectListActivity then ProjectActivity, both given the project id and the
			// fromNotification flag. Any other case opens the splash class with
			// INTENT_EXTRA_SKIP_FLASH set.
			if (PROJECT_MESSAGE.equalsIgnoreCase(entityType) && projectObject.length() > 0) {

				Intent projectListIntent = new Intent(this, ProjectListActivity.class);
				projectListIntent.putExtra("project", projectId);
				projectListIntent.putExtra("fromNotification", true);
				intentList.add(projectListIntent);

				Intent projectIntent = new Intent(this, ProjectActivity.class);
				projectIntent.putExtra("project", projectId);
				projectIntent.putExtra("fromNotification", true);
				intentList.add(projectIntent);
			} else {
				Intent defaultIntent = new Intent(this, VDApplication.getInstance().getSplashClass());
				defaultIntent.putExtra("INTENT_EXTRA_SKIP_FLASH", true);
				intentList.add(defaultIntent);
			}

			// addBackStack receives the whole intent list here rather than a single Intent.
			PendingIntent contentIntent = App.getInstance().getSettings().addBackStack(this, intentList, concat.hashCode());

			String finalMsg;
			// Only the expanded big text is cut: a 250-character message becomes its first 200
			// characters plus "...", while setContentText below still gets the full msg.
			if (msg.length() > 200) {
				finalMsg = msg.substring(0, 200);
				finalMsg = finalMsg + "...";
			} else {
				finalMsg = msg;
			}
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(ctx, CHANNEL_ID)
							.setSmallIcon(resourceId)
							.setContentTitle(title).setStyle(new NotificationCompat.BigTextStyle().bigText(finalMsg))
							.setContentText(msg).setAutoCancel(true);
			mBuilder.setContentIntent(contentIntent);
			if (Util.isNewPushIcons()) {
				mBuilder.setColor(ContextCompat.getColor(ctx, R.color.vdblue));
			}

			int notificationID = concat.hashCode();

			int notificationCancelID = updateNotificationList(ctx, notificationID);
			if (notificationCancelID != -1) {
				mNotificationManager.cancel(notificationCancelID);
			}

			createNotificationChannel(mNotificationManager);
			mNotificationManager.notify(notificationID, mBuilder.build());
		} else {
			// have active activities
			if (PROJECT.equalsIgnoreCase(entityType)) {
				new ProjectTask(ctx).askForProjects();
			} else {
				new ProjectTask(ctx).askForProjectMessages();
			}
		}

	}

	/**
	 * For a PROJECT push, the id is first added to the projects-to-show list in Settings;
	 * displayProject then runs for both project types.
	 */
	private void senProjectNotification(String title, String msg, String entityType, String entityId, String projectId) {
		Log.i(LOG_TAG, "senProjectNotification()");

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (PROJECT.equalsIgnoreCase(entityType)) {
			JSONArray projectIds = settings.getProjectsToShow(ctx);
			// Membership is tested on the JSON text with quotes around the id. With ["5","12"],
			// projectId "1" looks for "\"1\"", finds none and is appended; without the quotes it
			// would have matched inside "12".
			if(!projectIds.toString().contains("\"" + projectId + "\"")) {
				projectIds.put(projectId);
				settings.setProjectsToShow(ctx, projectIds);
			}
		}

		// Integer.valueOf throws NumberFormatException when projectId is null or not a decimal
		// integer, which ends handling of this message.
		displayProject(mNotificationManager, title, msg, entityType, entityId, Integer.valueOf(projectId));
	}

	/**
	 * App messages go straight to displayAppMessage. Other types need an Intent from
	 * getIntentForEntity, and when it returns null nothing is shown.
	 */
	private void sendNotification(String title, String msg, String entityType, String entityId, String icon) {

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Log.i(LOG_TAG, "sendNotification - entityType: " + entityType);

		if (APP_MESSAGE.equalsIgnoreCase(entityType)) {
			//Build and show basic notification directly
			displayAppMessage(mNotificationManager, title, msg, entityType, entityId, icon);

		} else {
			Intent i = getIntentForEntity(entityType, entityId);
			Log.i(LOG_TAG, "Intent i: " + i);
			if (i != null) {
				int defaultPushIconResId;
				// The default icon depends on the icon set, and a "resourceId" extra put by
				// getIntentForEntity overrides it.
				if (Util.isNewPushIcons()) {
					defaultPushIconResId = R.drawable.roadsign_trafikmelding_push_white;
				} else {
					defaultPushIconResId = R.drawable.roadsign_trafikmelding_push_color;
				}

				Activity topActivity = App.getInstance().getTopActivity();
				if (App.getInstance().hasActiveActivities() && topActivity instanceof Snackbarable) {
					int resourceId = i.getIntExtra("resourceId", defaultPushIconResId);
					// do the snackbar stuff
					topActivity.runOnUiThread(new InnerRunnable(topActivity, msg, i, resourceId));
				} else {
					int resourceId = i.getIntExtra("resourceId", defaultPushIconResId);

					// Same id scheme as displayAppMessage: entityId "A1" with "TrafficEventA"
					// gives the key "A1TrafficEventA", so an updated event replaces its own
					// notification.
					String concat = entityId + entityType;
					PendingIntent contentIntent;
					if (App.getInstance().hasActiveActivities()) {
						contentIntent = PendingIntent.getActivity(this, concat.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT);
					} else {
						contentIntent = App.getInstance().getSettings().addBackStack(this, i, concat.hashCode());
					}

					NotificationCompat.Builder mBuilder =
							new NotificationCompat.Builder(this, CHANNEL_ID)
									.setSmallIcon(resourceId)
									.setContentTitle(title).setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
									.setContentText(msg).setAutoCancel(true);
					mBuilder.setContentIntent(contentIntent);
					if (Util.isNewPushIcons()) {
						mBuilder.setColor(ContextCompat.getColor(this, R.color.notification_background));
					}

					int notificationID = concat.hashCode();

					int notificationCancelID = updateNotificationList(getApplicationContext(), notificationID);
					if (notificationCancelID != -1) {
						mNotificationManager.cancel(notificationCancelID);
					}

					createNotificationChannel(mNotificationManager);
					mNotificationManager.notify(notificationID, mBuilder.build());

				}
			}
		}
	}

	/**
	 * Shared by every builder in this class and package-private, so other code in the package can
	 * post on the same channel.
	 */
	static final String CHANNEL_ID = "traffic_event_channel";

	/**
	 * Re-creating a channel that already exists keeps the user's settings for it, so this can run
	 * before every notify.
	 */
	private void createNotificationChannel(NotificationManager notificationManager) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = "EventNotificationChannel";
			String description = "ChannelForTrafficEvents";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
			channel.setDescription(description);
			notificationManager.createNotificationChannel(channel);
		}
	}

	private int getNotificationImportance() {
		int importance;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			importance = NotificationManager.IMPORTANCE_DEFAULT;
		} else {
			importance = NotificationManager.IMPORTANCE_NONE;
		}
		return importance;
	}

	/**
	 * Keeps the number of shown notifications limited. The received notification ids are recorded in a pref,
	 * and when the max is exceeded the oldest one is returned for cancelling.
	 * @param ctx context used to access the pref
	 * @param notificationId id of the new notification
	 * @return the id of the notification to cancel, or -1 if none
	 */
	public int updateNotificationList(Context ctx, int notificationId) {

		// The check below is strictly greater than DATA_STORE_SIZE, so the list keeps up to five
		// ids. With "10,20,30,40,50" stored and new id 60, the five survivors exceed four, 10 is
		// returned for cancelling and "20,30,40,50,60" is stored.
		int DATA_STORE_SIZE = 4;
		String DATA_STORE = "AppNotificationsStore";
		String DATA_KEY = "AppNotificationsData";

		int cancelID = -1;
		SharedPreferences appNotificationsStore = ctx.getSharedPreferences(DATA_STORE, 0);
		String appNotificationsStoreString = appNotificationsStore.getString(DATA_KEY, "");

		// An empty pref splits into one empty string, which fails parsing and is skipped, so the
		// first call starts with an empty list; any other unparsable entry is dropped the same
		// way.
		String[] dataStoreIds = appNotificationsStoreString.split(",");
		List<Integer> filteredIds = new ArrayList<>();
		boolean idPresentInStore = false;
		for (String idStr : dataStoreIds) {
			try {
				int id = Integer.parseInt(idStr);
				// if id equals to notificationId, we need to update the position and not just cancel the previous one
				if (id != notificationId) {
					filteredIds.add(id);
				} else {
					idPresentInStore = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// A repeated id does not count against the limit. With "10,20,30" stored and new id 20, 20
		// is returned and "10,30,20" is stored, so the caller cancels it and reposts it as the
		// newest.
		if (idPresentInStore) {
			//exist already update its position with the next code
			cancelID = notificationId;
		} else {
			if (filteredIds.size() > DATA_STORE_SIZE) {
				cancelID = filteredIds.remove(0);
			}
		}

		String new_ids = "";
		for (Integer newid : filteredIds) {
			new_ids += "" + newid + ",";
		}
		// The new id always goes last, so the list stays oldest first and remove(0) drops the
		// oldest.
		new_ids += "" + notificationId;

		// commit writes synchronously, so the next push handled sees this list.
		appNotificationsStore.edit().putString(DATA_KEY, new_ids).commit();
		Log.i(LOG_TAG, "Notification List: [" + new_ids + "] new: " + notificationId + ", cancel: " + cancelID);
		return cancelID;
	}

	/**
	 * Runs a content provider query with one "?" argument sorted by _id ascending, so callers
	 * reading element 0 get the lowest _id. Each row is built by factory.buildFromCursor and cast
	 * to PopupEntity. A null cursor gives an empty list, and the cursor is closed even when
	 * building throws.
	 */
	protected List<PopupEntity> getEntities(Uri uri, String selection, String entityId, AbstractEntity factory) {
		Cursor cursor = getContentResolver().query(uri, null, selection, new String[]{entityId}, "_id asc");
		ArrayList<PopupEntity> filtereddata = new ArrayList<>();

		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					Object cursorObject = factory.buildFromCursor(cursor);
					if (cursorObject instanceof ActionPopup) {
						Log.i(LOG_TAG, "Processing ActionPopup " + cursorObject.toString());
					}

					PopupEntity PopupInterfaceEntity = (PopupEntity) cursorObject;
					filtereddata.add(PopupInterfaceEntity);

					if (cursorObject instanceof ActionPopup) {
						Log.i(LOG_TAG, "Succes: Processing ActionPopup " + cursorObject.toString());
					}
				}
			} finally {
				cursor.close();
			}
		}
		return filtereddata;
	}


	/**
	 * Fetches a TrafficEventA or TrafficEventB entity from the server and upserts it by syncId;
	 * any other type, WinterArea included, does nothing here. Both branches read the
	 * "trafficEvent" object, and a response without it is only logged.
	 */
	protected void downloadAndSaveEntity(final String entityType, final String entityId) throws Exception {
		if (TRAFFIC_EVENT_A.equalsIgnoreCase(entityType)) {
			Log.i(LOG_TAG, "Downloading TrafficEventA ");

			JSONObject jsonObject = null;
			String url = "";

			try {
				// The entity id is URL-encoded as UTF-8 before it becomes the syncId query
				// parameter.
				url = Constants.URLPREFIX + "traffic2realtime/json?syncId=" + URLEncoder.encode(entityId, "UTF-8");
				jsonObject = getJson(url);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error downloading json from url: " + url + "\n" + e.getMessage());
				throw e;
			}

			Traffic traffic = new Traffic();
			try {
				Log.i(LOG_TAG, "Traffic building");
				if (jsonObject.has("trafficEvent")) {
					JSONObject objectToParse = jsonObject.getJSONObject("trafficEvent");

					Log.i(LOG_TAG, "Traffic building " + objectToParse);
					// The result of buildFromJSON replaces the placeholder instance, and a null
					// result skips saving without an error.
					traffic = traffic.buildFromJSON(objectToParse);

					if (traffic != null) {
						Log.i(LOG_TAG, "Traffic built " + traffic.getSyncId());
						ContentValues contentValues = traffic.getContentValues();
						save(contentValues, entityId, Traffic.CONTENT_URI, "syncId");
					}
				} else {
					Log.w(LOG_TAG, "Traffic was not build.");
				}
			} catch (JSONException e) {
				// The URL and raw response are logged before rethrowing, so getIntentForEntity
				// sees the failure and returns no Intent.
				reportJSONError(entityId, entityType, url, (jsonObject != null ? jsonObject.toString() : "null"), e);
				throw e;
			}
		} else if (TRAFFIC_EVENT_B.equalsIgnoreCase(entityType)) {
			Log.i(LOG_TAG, "Downloading TrafficEventB ");

			JSONObject jsonObject = null;
			String url = "";

			try {
				// Same flow as TrafficEventA, but it uses the roadwork endpoint and stores a
				// RoadWork under RoadWork.CONTENT_URI.
				url = Constants.URLPREFIX + "roadwork/json?syncId=" + URLEncoder.encode(entityId, "UTF-8");
				jsonObject = getJson(url);
			} catch (IOException e) {
				Log.e(LOG_TAG, "Error downloading json from url: " + url + "\n" + e.getMessage());
				throw e;
			}

			RoadWork roadwork = new RoadWork();
			try {
				Log.i(LOG_TAG, "RoadWork building");

				if (jsonObject.has("trafficEvent")) {

					roadwork = roadwork.buildFromJSON(jsonObject.getJSONObject("trafficEvent"));

					if (roadwork != null) {
						Log.i(LOG_TAG, "RoadWork built " + roadwork);
						ContentValues contentValues = roadwork.getContentValues();
						save(contentValues, entityId, RoadWork.CONTENT_URI, "syncId");
					}
				} else {
					Log.w(LOG_TAG, "RoadWork was not build.");
				}
			} catch (JSONException e) {
				reportJSONError(entityId, entityType, url, (jsonObject != null ? jsonObject.toString() : "null"), e);
				throw e;
			}
		}
	}

	private void reportJSONError(final String entityId, final String entityType, final String url, final String json, final Exception e) {
		Log.e(LOG_TAG, "Error handling response from server. entityID: " + entityId + ", entityType: " + entityType + ", url: " + url + "\njson: " + json, e);
	}

	/**
	 * Upsert on idfield: a lookup with that field equal to entityId decides between updating the
	 * matching rows and inserting a new row.
	 */
	protected void save(ContentValues contentValues, String entityId, Uri uri, String idfield) {

		boolean found = false;
		Cursor cursor = getContentResolver().query(uri, null, idfield + "=?", new String[]{entityId}, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					found = true;
				}
			} finally {
				cursor.close();
			}
		}
		if (found) {
			Log.i(LOG_TAG, "save update entityId=" + entityId + " uri=" + uri + " idfield=" + idfield + " contentvalues=" + contentValues);
			// "_id" is removed so that the update cannot overwrite the key of the matched rows.
			contentValues.remove("_id");
			getContentResolver().update(uri, contentValues, idfield + "=?", new String[]{entityId});
		} else {
			Log.i(LOG_TAG, "save insert entityId=" + entityId + " uri=" + uri);
			getContentResolver().insert(uri, contentValues);
		}
	}

	/**
	 * Plain GET with an empty parameter map through Util.executeHttp; anything it throws
	 * propagates to downloadAndSaveEntity.
	 */
	protected JSONObject getJson(String url) throws Exception {
		Log.i(LOG_TAG, "Fetching URL: " + url);
		Map<String, String> parameters = new HashMap<String, String>();

		JSONObject result = Util.executeHttp(url, parameters, null, null, "GET", LOG_TAG, getApplicationContext());

		Log.i(LOG_TAG, "Downloaded push content: " + result);
		return result;
	}

	/**
	 * Returns the detail-screen Intent, or null when the type is empty, the download or save
	 * throws, or no stored row matches. The download runs first because the local query reads what
	 * save just wrote.
	 */
	protected Intent getIntentForEntity(String entityType, String entityId) {

		Intent i = null;

		if (StringUtils.isEmpty(entityType)) {
			Log.w(LOG_TAG, "getIntentForEntity: Entity type is null");
		} else {

			try {
				downloadAndSaveEntity(entityType,entityId);
			} catch (Exception e) {
				Log.w(LOG_TAG, "Failed to download and save entity!", e);
				return i;
			}

			if (TRAFFIC_EVENT_A.equalsIgnoreCase(entityType)) {
				// TrafficEventA and TrafficEventB rows are looked up by the "mcid" column,
				// WinterArea by "syncId", and the row with the lowest _id is used.
				List<PopupEntity> entities = getEntities(Traffic.CONTENT_URI, "mcid=?", entityId, new Traffic()); // hent filteret data
				if (entities.size() > 0) {
					Traffic trafficOne = (Traffic) entities.get(0);
					i = new Intent(this, TrafficDetailedActivity.class);
					// The entity's push icon travels as the "resourceId" extra, which
					// sendNotification reads, and the entity itself goes in "event" as a
					// Parcelable.
					i.putExtra("resourceId", trafficOne.getPushIconnameResourceId(this));
					i.putExtra("event", (Parcelable) trafficOne);
				}
			} else if (TRAFFIC_EVENT_B.equalsIgnoreCase(entityType)) {
				List<PopupEntity> entities = getEntities(RoadWork.CONTENT_URI, "mcid=?", entityId, new RoadWork()); // hent filteret data
				if (entities.size() > 0) {
					RoadWork roadWorkOne = (RoadWork) entities.get(0);
					i = new Intent(this, RoadworkDetailedActivity.class);
					i.putExtra("resourceId", roadWorkOne.getPushIconnameResourceId(this));
					i.putExtra("event", (Parcelable) roadWorkOne);
				}
			} else if (WINTER_AREA.equalsIgnoreCase(entityType)) {
				List<PopupEntity> entities = getEntities(WinterArea.CONTENT_URI, "syncId=?", entityId, new WinterArea()); // hent filteret data
				if (entities.size() > 0) {
					WinterArea winterArea = (WinterArea) entities.get(0);
					i = new Intent(this, WinterAreaDetailedActivity.class);
					// Winter areas always use the fixed icy-road push icon and carry the "icy" tag
					// extra.
					i.putExtra("resourceId", R.drawable.roadsign_glat_vej_push_white);
					i.putExtra("event", (Parcelable) winterArea);
					i.putExtra("tag", "icy");
				}
			}
		}
		return i;
	}

	@Override
	public void onNewToken(String token) {

		Log.d(LOG_TAG, "Refreshed token");

		// If you want to send messages to this application instance or
		// manage this apps subscriptions on the server side, send the
		// Instance ID token to your app server.
		sendRegistrationToServer(token);
		// The token is handed to FCMRegisterTask first and then stored on the App singleton.
		App.getInstance().storeRegistrationId(token);
	}

	/**
	 * Send this token to your own server
	 */
	private void sendRegistrationToServer(String token) {

		// Execute the registration immediately
		new FCMRegisterTask(App.getInstance().getContext(), token).execute();

	}

	/**
	 * Builds a custom snackbar on the given activity and must run on that activity's UI thread,
	 * which is why callers pass it to runOnUiThread. The activity must implement Snackbarable or
	 * the cast inside fails; that failure, like any other exception here, is only logged.
	 */
	class InnerRunnable implements Runnable {
		Activity topActivity;
		String message;
		Intent intent;
		int resourceId;

		InnerRunnable(Activity topActivity, String message, Intent intent, int resourceId) {
			this.topActivity = topActivity;
			this.message = message;
			this.intent = intent;
			this.resourceId = resourceId;
		}

		@Override
		public void run() {
			try {
				Log.i(LOG_TAG, "Building snackbar...");
				final Snackbar snackbar = Snackbar.make(((Snackbarable) topActivity).getSnackbarParentView(), "", Snackbar.LENGTH_LONG);
				Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
				// The default text view is hidden rather than removed, and the inflated
				// traffic_event_snackbar view is added into the same layout.
				layout.findViewById(android.support.design.R.id.snackbar_text).setVisibility(View.INVISIBLE);

				View snackView = topActivity.getLayoutInflater().inflate(R.layout.traffic_event_snackbar, null);
				ImageView imageView = (ImageView) snackView.findViewById(R.id.image);

				imageView.setImageBitmap(BitmapFactory.decodeResource(topActivity.getResources(), resourceId));

				TextView textViewTop = (TextView) snackView.findViewById(R.id.text);
				textViewTop.setText(message);
				layout.addView(snackView);

				// Tapping the custom view dismisses the snackbar and starts the Intent from the
				// activity, which is the same target the notification would open.
				snackView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						snackbar.dismiss();
						topActivity.startActivity(intent);
					}
				});

				// The explicit 7000 ms replaces the LENGTH_LONG passed to make.
				snackbar.setDuration(7000);
				Log.i(LOG_TAG, "Showing snackbar...");
				snackbar.show();
			} catch (Exception e) {
				Log.w(LOG_TAG, "Failed to build and show snackbar!", e);
			}
		}
	}
}
