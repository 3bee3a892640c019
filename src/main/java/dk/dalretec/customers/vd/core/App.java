/*
 * Holds the process-wide state that activities, services and map code share through a lazily
 * created singleton. On first access it loads or creates the single settings row from a content
 * provider, then builds the P4 areas, bottom-menu items and data-feed flags from that row or from
 * application defaults. `init` wires in the application object, the refresh handler and the sound
 * flags, and prepares a Play Services client for location and activity recognition;
 * `startLocation` connects it, and `onConnected` requests updates. `activityStarted` and
 * `activityStopped` keep a count of visible activities and start or stop the refresh handler and
 * location around it. Subscriptions, alerts, sync records and push areas are read from and written
 * to content providers, and the changes are mirrored to push tasks.
 */
package dk.dalretec.customers.vd.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import dk.dalretec.customers.vd.core.content.ContentSection;
import dk.dalretec.customers.vd.core.content.map.MapSection;
import dk.dalretec.customers.vd.core.content.map.overlays.MapOverlay;
import dk.dalretec.customers.vd.core.content.map.overlays.RoadStatusOverlay;
import dk.dalretec.customers.vd.core.fragments.Category;
import dk.dalretec.customers.vd.core.model.Alert;
import dk.dalretec.customers.vd.core.model.Area;
import dk.dalretec.customers.vd.core.model.BottomMenuItem;
import dk.dalretec.customers.vd.core.model.P4Area;
import dk.dalretec.customers.vd.core.model.Position;
import dk.dalretec.customers.vd.core.model.Project;
import dk.dalretec.customers.vd.core.model.Settings;
import dk.dalretec.customers.vd.core.model.Subscription;
import dk.dalretec.customers.vd.core.model.Sync;
import dk.dalretec.customers.vd.core.model.WinterArea;
import dk.dalretec.customers.vd.core.service.ActivityLocationPair;
import dk.dalretec.customers.vd.core.service.ActivityRecognitionService;
import dk.dalretec.customers.vd.core.service.RefreshHandler;
import dk.dalretec.customers.vd.core.service.fcm.FCMSubscribeAreaTask;
import dk.dalretec.customers.vd.core.service.fcm.FCMSubscribeProjectTask;
import dk.dalretec.customers.vd.core.service.fcm.FCMSubscribeTask;
import dk.dalretec.customers.vd.core.service.fcm.FCMSubscribeTimeLimitTask;
import dk.dalretec.customers.vd.core.service.fcm.FCMTogglePushTask;
import dk.dalretec.customers.vd.core.service.fcm.FCMUnSubscribeAreaTask;
import dk.dalretec.customers.vd.core.service.fcm.FCMUnSubscribeProjectTask;
import dk.dalretec.customers.vd.core.service.fcm.Followable;
import dk.dalretec.customers.vd.core.service.sound.SoundService;
import dk.dalretec.customers.vd.core.util.Util;
import dk.dalretec.customers.vd.core.util.analytics.Analytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton Application class to be used for communication between activities and other organisational tasks.
 */
public class App implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private static final String LOG_TAG = "AppClass";

	private static final int MILLISECONDS_PER_SECOND = 1000;
	/**
	 * Multiplied by MILLISECONDS_PER_SECOND this gives UPDATE_INTERVAL = 10 * 1000 = 10000 ms,
	 * which sets both the location request interval and the activity-recognition detection
	 * interval in onConnected.
	 */
	public static final int UPDATE_INTERVAL_IN_SECONDS = 10;
	// Update frequency in milliseconds
	private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
	// The fastest update frequency, in seconds
	private static final int FASTEST_INTERVAL_IN_SECONDS = 5;
	// A fast frequency ceiling in milliseconds
	private static final long FASTEST_INTERVAL =
			MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;


	// Holds the location client
	protected GoogleApiClient mGoogleApiClient;

	// Define an object that holds accuracy and frequency parameters
	LocationRequest mLocationRequest;

	/**
	 * Built in init from mLocationRequest only when Play Services are available; while null,
	 * checkLocationServicesAvailable does nothing.
	 */
	private LocationSettingsRequest.Builder mBuilder;
	/**
	 * Static, and getInstance treats null as "base objects not built yet", so buildBaseObjects
	 * runs again whenever this is null.
	 */
	public static List<P4Area> p4Areas;

	private List<ContentSection> infoContentSections = new ArrayList<ContentSection>();

	/**
	 * Request code handed to startResolutionForResult; the top activity gets it back with the
	 * outcome of the location-settings dialog.
	 */
	private static final int REQUEST_CHECK_SETTINGS = 1;

	/**
	 * Preference keys for the stored registration id and for the app version code it was saved
	 * under; getRegistrationId compares that version to detect updates.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Assigned only in init, so getVdApplication returns null until init has run.
	 */
	VDApplication vdApplication;
	/**
	 * Stays null until setupSettings runs; many methods dereference it without a check.
	 */
	Settings settings = null;

	/**
	 * Plain values behind the GST accessors; nothing else in the class reads or writes them.
	 */
	String GSTToken;
	Date GSTDate;
	boolean GSTTokenRequested = false;

	// Yes I know, this is a singleton
	static App instance;
	public static final String VINTERTRAFIK = "vinterapp";
	public static final String TRAFIKINFO = "trafikinfo";
	public static final String HOVEDSTADEN = "hovedstaden";
	//Variables used for GCM
	String regid;
	AtomicInteger msgId = new AtomicInteger();
	SharedPreferences prefs;
	private String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Latest known fix, written by onLocationChanged, onConnected and fastLocationFix; null until
	 * one of them supplies a location.
	 */
	private Location location = null;
	/**
	 * Makes the "no Play Services" dialog in activityStarted appear at most once per process.
	 */
	boolean playErrorShown = false;
	/**
	 * Number of started but not yet stopped activities; the 0 to 1 and 1 to 0 transitions drive
	 * the session start and end work.
	 */
	private int activityCounter = 0;
	/**
	 * Last activity passed to activityStarted; it is not cleared when activities stop, so it can
	 * point to a stopped activity.
	 */
	private Activity topActivity = null;
	private GoogleMap map;
	/**
	 * Overlay slots chosen by string key through getRoadStatusOverlay/getMapOverlay and their
	 * setters.
	 */
	private RoadStatusOverlay saltOverlay;
	private RoadStatusOverlay icyOverlay;
	private MapOverlay municipalityOverlay;
	private RoadStatusOverlay trafficDensityOverlay;
	private MapOverlay bicycleOverlay;
	private MapSection currentMapSection;
	private PendingIntent mPendingIntent;
	/**
	 * In-memory cache keyed by identifier; entries live for the whole process because nothing
	 * removes them.
	 */
	private Map<String, JSONObject> contextualDataMap = new HashMap<String, JSONObject>();
	private List<Category> categories;
	/**
	 * Two-level index from entity type to entity id to Subscription, rebuilt from the database by
	 * updateSubscriptionCache.
	 */
	private Map<String, Map<String, Subscription>> cachedSubscriptions = null;
	/**
	 * Activity label paired with each location in sendPositionsList; stays "UNKNOWN" until
	 * setLastActivity is called.
	 */
	private String lastActivity = "UNKNOWN";
	/**
	 * Becomes true once a location-settings resolution dialog has been started; from then on the
	 * settings request is built with setAlwaysShow(false).
	 */
	private boolean isAlertShownTwice = false;
	/**
	 * Copy-on-write so that readers can iterate over the queued pairs while onLocationChanged
	 * appends new ones.
	 */
	private CopyOnWriteArrayList<ActivityLocationPair> sendPositionsList = new CopyOnWriteArrayList<ActivityLocationPair>();
	/**
	 * File name of the per-install id file, and the static cache of its contents filled by id().
	 */
	private static final String INSTALLATION = "INSTALLATION";
	private static String sID = null;
	/**
	 * Loaded lazily from the database by getSubscriptions; after that this in-memory list is what
	 * saveSubscriptions writes back.
	 */
	private CopyOnWriteArrayList<Subscription> subscriptions = null;
	private int maxTopBottomBarPaddingInPixel = 0;

	public static List<BottomMenuItem> bottomMenuItems;
	public static Map<String, Boolean> dataFeedConfiguration;
	public static Map<String, Integer> dataFeedConfigurationIndex;


	/**
	 * Method for retrieving instance of the singleton
	 */
	public static App getInstance() {
		// The instance is created on first call and reused afterwards.
		if (instance == null) {
			instance = new App();
		}
		// p4Areas is assigned early in buildBaseObjects, so if a later step there throws,
		// getInstance will not retry the remaining setup.
		if (p4Areas == null) {
			// Uses VDApplication's context directly, so this works before init has supplied
			// vdApplication.
			instance.buildBaseObjects(VDApplication.getInstance().getApplicationContext());
		}
		return instance;
	}

	/**
	 * Settings must be loaded first because updateBottomMenuItems and updateDataFeedConfiguration
	 * both read from them.
	 */
	private void buildBaseObjects(Context ctx) {
		//Settings have more functionality for updating that should be in App
		if (settings == null) {
			setupSettings();
		}

		p4Areas = new ArrayList<P4Area>();

		// Eleven fixed entries, each given two strings and two decimal numbers; the list is
		// rebuilt from scratch on every call.
		p4Areas.add(new P4Area("ES4", "Esbjerg", 55.498792, 8.573535));
		p4Areas.add(new P4Area("HO4", "Midt og Vest", 56.420551, 8.626855));
		p4Areas.add(new P4Area("KH4", "København", 55.679017, 12.505005));
		p4Areas.add(new P4Area("NS4", "Nordvestsjælland", 55.745733, 11.335146));
		p4Areas.add(new P4Area("NV4", "Sjælland", 55.201794, 11.770697));
		p4Areas.add(new P4Area("OD4", "Fyn", 55.375333, 10.368541));
		p4Areas.add(new P4Area("ROE4", "Bornholm", 55.131529, 14.895915));
		p4Areas.add(new P4Area("TR4", "Trekanten", 55.517721, 9.472432));
		p4Areas.add(new P4Area("AAB4", "Syd", 55.044175, 9.306331));
		p4Areas.add(new P4Area("AAL4", "Nordjylland", 57.031087, 9.917219));
		p4Areas.add(new P4Area("AAR4", "Østjylland", 56.213541, 10.158073));

		updateBottomMenuItems(ctx);

		// Every known feed starts as false; updateDataFeedConfiguration then overwrites only the
		// keys that appear in the stored or default configuration, so a feed missing from both
		// stays off.
		dataFeedConfiguration = new HashMap<>();
		dataFeedConfiguration.put(ctx.getResources().getString(R.string.data_feed_traffic), false);
		dataFeedConfiguration.put(ctx.getResources().getString(R.string.data_feed_places), false);
		dataFeedConfiguration.put(ctx.getResources().getString(R.string.data_feed_p4), false);
		dataFeedConfiguration.put(ctx.getResources().getString(R.string.data_feed_traveltime), false);
		dataFeedConfiguration.put(ctx.getResources().getString(R.string.data_feed_roadwork), false);
		dataFeedConfiguration.put(ctx.getResources().getString(R.string.data_feed_webcams), false);
		dataFeedConfiguration.put(ctx.getResources().getString(R.string.data_feed_tunnel), false);
		dataFeedConfiguration.put(ctx.getResources().getString(R.string.data_feed_bridge), false);
		dataFeedConfiguration.put(ctx.getResources().getString(R.string.data_feed_ferries), false);
		dataFeedConfiguration.put(ctx.getResources().getString(R.string.data_feed_temperature), false);
		dataFeedConfiguration.put(ctx.getResources().getString(R.string.data_feed_wind), false);
		dataFeedConfiguration.put(ctx.getResources().getString(R.string.data_feed_bus), false);
		dataFeedConfiguration.put(ctx.getResources().getString(R.string.data_feed_train), false);
		dataFeedConfiguration.put(ctx.getResources().getString(R.string.data_feed_strain), false);
		dataFeedConfiguration.put(ctx.getResources().getString(R.string.data_feed_metro), false);
		dataFeedConfiguration.put(ctx.getResources().getString(R.string.data_feed_localtrain), false);
		dataFeedConfiguration.put(ctx.getResources().getString(R.string.data_feed_icy), false);
		dataFeedConfiguration.put(ctx.getResources().getString(R.string.data_feed_salt), false);
		dataFeedConfiguration.put(ctx.getResources().getString(R.string.data_feed_twitter), false);
		dataFeedConfiguration.put(ctx.getResources().getString(R.string.data_feed_saltbicycle), false);
		dataFeedConfiguration.put(ctx.getResources().getString(R.string.data_feed_service_levels), false);

		updateDataFeedConfiguration(ctx);
	}

	/**
	 * Rebuilds the list with twelve fresh items: the first two are the P4 list and "more" types,
	 * and the other ten are map tabs. Index and active state are set afterwards by
	 * updateBottomMenuItems.
	 */
	private void buildDefaultBottomMenuItems(Context ctx) {
		bottomMenuItems = new ArrayList<>();
		
		bottomMenuItems.add(new BottomMenuItem(
				ctx.getResources().getString(R.string.tab_p4),
				ctx.getResources().getString(R.string.buttom_menu_p4),
				R.drawable.ic_p4_white,
				BottomMenuItem.BottomMenuType.P4LIST));
		bottomMenuItems.add(new BottomMenuItem(
				ctx.getResources().getString(R.string.tab_more),
				ctx.getResources().getString(R.string.buttom_menu_more),
				R.drawable.ic_more_horiz_white_24dp, BottomMenuItem.BottomMenuType.MORE));
		bottomMenuItems.add(new BottomMenuItem(
				ctx.getResources().getString(R.string.tab_traffic),
				ctx.getResources().getString(R.string.mapsection_traffic_density),
				R.drawable.bottom_menu_traffic_24dp_white,
				BottomMenuItem.BottomMenuType.MAP));
		bottomMenuItems.add(new BottomMenuItem(
				ctx.getResources().getString(R.string.tab_roadwork),
				ctx.getResources().getString(R.string.mapsection_roadwork),
				R.drawable.bottom_menu_roadwork_24dp_white,
				BottomMenuItem.BottomMenuType.MAP));

		bottomMenuItems.add(new BottomMenuItem(
				ctx.getResources().getString(R.string.tab_webcam),
				ctx.getResources().getString(R.string.mapsection_webcam),
				R.drawable.bottom_menu_webcam_24dp_white,
				BottomMenuItem.BottomMenuType.MAP));
		bottomMenuItems.add(new BottomMenuItem(
				ctx.getResources().getString(R.string.tab_places),
				ctx.getResources().getString(R.string.mapsection_places),
				R.drawable.bottom_menu_places_24dp_white,
				BottomMenuItem.BottomMenuType.MAP));
		bottomMenuItems.add(new BottomMenuItem(
				ctx.getResources().getString(R.string.tab_temperature),
				ctx.getResources().getString(R.string.mapsection_temperature),
				R.drawable.bottom_menu_temperatur_24dp_white,
				BottomMenuItem.BottomMenuType.MAP));
		bottomMenuItems.add(new BottomMenuItem(
				ctx.getResources().getString(R.string.tab_wind),
				ctx.getResources().getString(R.string.mapsection_wind),
				R.drawable.bottom_menu_wind_24dp_white,
				BottomMenuItem.BottomMenuType.MAP));
		bottomMenuItems.add(new BottomMenuItem(
				ctx.getResources().getString(R.string.tab_icy),
				ctx.getResources().getString(R.string.mapsection_icy),
				R.drawable.bottom_menu_icy_24dp_white,
				BottomMenuItem.BottomMenuType.MAP));
		bottomMenuItems.add(new BottomMenuItem(
				ctx.getResources().getString(R.string.tab_salt),
				ctx.getResources().getString(R.string.mapsection_salting),
				R.drawable.ic_salt_bottommenu_icon,
				BottomMenuItem.BottomMenuType.MAP));
		bottomMenuItems.add(new BottomMenuItem(
				ctx.getResources().getString(R.string.tab_saltbicycle),
				ctx.getResources().getString(R.string.mapsection_bicycle_salting),
				R.drawable.icon_bicycle_salt,
				BottomMenuItem.BottomMenuType.MAP));
		bottomMenuItems.add(new BottomMenuItem(
				ctx.getResources().getString(R.string.tab_servicelevels),
				ctx.getResources().getString(R.string.mapsection_service_levels),
				R.drawable.bottom_menu_infosalt_24dp_white,
				BottomMenuItem.BottomMenuType.MAP));

	}


	public List<ContentSection> getInfoContentSections() {
		return infoContentSections;
	}

	public void setInfoContentSections(List<ContentSection> infoContentSections) {
		this.infoContentSections = infoContentSections;
	}


	/**
	 * @return Application's version code from the PackageManager.
	 */
	private static int getAppVersion(Context context) {
		// Looking up the app's own package should not fail; if it does, the checked exception is
		// rethrown as a RuntimeException.
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	public static String getAppName() {
		// split takes a regular expression, so the dot is quoted; otherwise "." would match every
		// character. For "a.b.c" the last part, "c", is returned.
		String[] packageNameParts = getInstance().getContext().getPackageName().split(Pattern.quote("."));
		String appName = packageNameParts[packageNameParts.length - 1];
		return appName;
	}

	/**
	 * From Android M on, the call is skipped silently when fine location is not granted, leaving
	 * the map's my-location layer unchanged.
	 */
	public static void setMyLocationEnabled(GoogleMap map, boolean status) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (App.getInstance().canAccessLocation()) {
				map.setMyLocationEnabled(status);
			}
		} else {
			map.setMyLocationEnabled(status);
		}
	}


	/**
	 * Returns true when the flag is missing, which is the default on first use. With setValue true
	 * it also clears the flag and records the first-run time and build version, so later calls
	 * return false. The returned value is the one read before any write.
	 */
	public Boolean checkFirstRun(SharedPreferences sharedPreferences, boolean setValue) {
		Boolean isFirst = sharedPreferences.getBoolean("isFirstRun", true);
		if (isFirst == false) {
			Log.i(LOG_TAG, "NOT firstRun");
		} else {

			if (setValue == true) {
				Log.i(LOG_TAG, "firstRun");
				sharedPreferences.edit().putBoolean("isFirstRun", false).apply();

				Long ll = new Date().getTime();
				Log.d("FirstRunTime", String.valueOf(ll));
				sharedPreferences.edit().putLong("firstRunTime", ll).apply();

				// hasAppBeenUpdated reads this key from the "FIRST_RUN" preferences, so the two
				// agree only when the caller passes that same preferences file here.
				sharedPreferences.edit().putInt("last_known_buildVersion", getVdApplication().getBuildVersion()).apply();
			}
		}
		return isFirst;
	}

	/**
	 * Example: stored 0 (never recorded) gives false and writes nothing; stored 41 with current 42
	 * stores 42 and returns true once, and the next call returns false; a current version lower
	 * than the stored one returns false.
	 */
	public boolean hasAppBeenUpdated() {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("FIRST_RUN", 0);
		int currentVersion = getVdApplication().getBuildVersion();
		int lastKnownVersion = sharedPreferences.getInt("last_known_buildVersion", 0);

		if (currentVersion > lastKnownVersion) {
			if (lastKnownVersion > 0) {
				// A stored build version lower than the current one means the app was updated
				sharedPreferences.edit().putInt("last_known_buildVersion", getVdApplication().getBuildVersion()).apply();
				return true;
			}
		}
		return false;
	}

	public void setMaxTopBottomBarPaddingInPixel(int padding){
		maxTopBottomBarPaddingInPixel = padding;
	}

	public int getMaxTopBottomBarPaddingInPixel(){
		return maxTopBottomBarPaddingInPixel;
	}

	/**
	 * Hits use containsKey, so an identifier cached with a null value still counts as cached.
	 */
	public boolean isContextualDataCashed(String identifier) {
		return contextualDataMap.containsKey(identifier);
	}

	public void cashContextualData(String identifier, JSONObject jsonobject) {
		contextualDataMap.put(identifier, jsonobject);
	}

	public JSONObject getCashedContextualData(String identifier) {
		// On a miss this returns a new empty JSONObject rather than null; the empty object is not
		// stored in the cache.
		return contextualDataMap.containsKey(identifier) ? contextualDataMap.get(identifier) : new JSONObject();
	}

	/**
	 * Uses the stored fix only if it is at most one hour old (60 * 60 * 1000 = 3,600,000 ms
	 * against the current epoch millis). Otherwise it uses the map camera's target, and returns
	 * null when there is no map.
	 */
	public LatLng getLastLocationOrMapCenter() {
		Location loc = getLastLocation();
		LatLng gloc = null;
		if (loc != null && loc.getTime() >= (System.currentTimeMillis() - 60 * 60 * 1000)) {
			gloc = new LatLng(loc.getLatitude(), loc.getLongitude());
		} else if (map != null) {
			gloc = map.getCameraPosition().target;
		}
		return gloc;
	}

	public void updateBottomMenuItems(Context ctx){
		// Starting from fresh default items discards the index and active values left by any
		// earlier call.
		buildDefaultBottomMenuItems(ctx);

		JSONArray tmpBottomMenuSettings = settings.getBottomMenuItems(ctx);
		try {
			JSONArray bottomMenuSettings = new JSONArray();

			// First pass: keeps only stored entries that have both keys and whose identifier
			// matches a known tab. Unknown or stale identifiers are dropped.
			for (int i = 0; i < tmpBottomMenuSettings.length(); i++) {
				JSONObject o = tmpBottomMenuSettings.getJSONObject(i);
				if (o.has("identifier") && o.has("active")) {
					String tabId = o.getString("identifier");
					for (BottomMenuItem item: bottomMenuItems) {
						if (tabId.equals(item.getTabId())) {
							bottomMenuSettings.put(o);
							break;
						}
					}
				}
			}

			// If nothing valid survives the first pass, the application's default menu settings
			// are used in full.
			if (bottomMenuSettings.length() < 1) {
				bottomMenuSettings = VDApplication.getInstance().getDefaultBottomMenuSettings();
			}

			for (int i = 0; i < bottomMenuSettings.length(); i++) {
				JSONObject o = bottomMenuSettings.getJSONObject(i);
				BottomMenuItem item = null;
				String tabId = o.getString("identifier");
				for (BottomMenuItem tmpItem : bottomMenuItems) {
					if (tabId.equals(tmpItem.getTabId())) {
						item = tmpItem;
						break;
					}
				}

				if (item != null) {
					// With more than five entries, positions 4 and above shift by one, which
					// leaves index 4 free. For twelve entries, positions 0–3 get 0–3, position 4
					// gets 5 and position 11 gets 12. With five or fewer entries the index equals
					// the position.
					if (bottomMenuSettings.length() > 5 && i >= 4) {
						item.setIndex(i+1);
					} else {
						item.setIndex(i);
					}
					// Items not named in the settings keep their constructor defaults for index
					// and active.
					item.setActive(o.getBoolean("active"));
				}
			}
		} catch (JSONException e) {
			// A missing key in a default entry throws here, and the remaining entries are left
			// unprocessed.
			e.printStackTrace();
		}
	}

	/**
	 * Requires dataFeedConfiguration to exist already, which buildBaseObjects ensures. Identifiers
	 * not among the preset keys are added too, and values from an earlier call survive for keys
	 * that are absent now.
	 */
	public void updateDataFeedConfiguration(Context ctx) {
		JSONArray tmpDataFeedConfiguration = settings.getDataFeedConfiguration(ctx);
		dataFeedConfigurationIndex = new HashMap<>();
		try {
			if (tmpDataFeedConfiguration.length() < 1) {
				// An empty stored configuration falls back to the application's default array.
				tmpDataFeedConfiguration = VDApplication.getInstance().getDefaultDataFeedConfiguration();
			}
			for (int i = 0; i < tmpDataFeedConfiguration.length(); i++) {
				JSONObject o = tmpDataFeedConfiguration.getJSONObject(i);
				if (o.has("identifier") && o.has("active")) {
					dataFeedConfiguration.put(o.getString("identifier"), o.getBoolean("active"));
					// The index is the position in the source array, including entries skipped for
					// missing keys. If entry 2 lacks "active", the next valid entry still gets
					// index 3.
					dataFeedConfigurationIndex.put(o.getString("identifier"), i);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public RefreshHandler getRefreshHandler() {
		return refreshHandler;
	}

	public void setLastActivity(String activityType) {
		lastActivity = activityType;
	}

	public CopyOnWriteArrayList<ActivityLocationPair> getSendPositionsList() {
		return sendPositionsList;
	}

	public GoogleMap getMap() {
		return map;
	}

	public void setMap(GoogleMap map) {
		this.map = map;
	}

	public MapSection getCurrentMapSection() {
		return this.currentMapSection;
	}

	public void setCurrentMapSection(MapSection section) {
		this.currentMapSection = section;
	}

	/**
	 * "WINTERICY" selects the icy overlay, "WINTERSALT" the salt overlay, and any other value the
	 * traffic-density overlay. dataType must not be null.
	 */
	public RoadStatusOverlay getRoadStatusOverlay(String dataType) {
		return (dataType.equals("WINTERICY") ? icyOverlay : (dataType.equals("WINTERSALT") ? this.saltOverlay : this.trafficDensityOverlay));
	}

	public void setRoadStatusOverlay(RoadStatusOverlay overlay, String dataType) {
		if (dataType.equals("WINTERICY")) {
			icyOverlay = overlay;
		} else if (dataType.equals("WINTERSALT")) {
			saltOverlay = overlay;
		} else {
			trafficDensityOverlay = overlay;
		}
	}

	public MapOverlay getMapOverlay(String kind) {
		// The constant is on the left, so a null kind is allowed. Both "Servicelevels" and any
		// unrecognised kind return the municipality overlay.
		return ("Servicelevels".equals(kind) ? this.municipalityOverlay : ("SuperBicycleDeicing".equals(kind) ? this.bicycleOverlay : this.municipalityOverlay));
	}

	public void setMapOverlay(MapOverlay overlay, String kind) {
		// Kinds other than the two named ones are ignored, so the overlay is not stored anywhere.
		if ("Servicelevels".equals(kind)) {
			this.municipalityOverlay = overlay;
		} else if ("SuperBicycleDeicing".equals(kind)) {
			this.bicycleOverlay = overlay;
		}
	}


	/**
	 * Tries to create the settings, if they don't already exists, and reads the settings from the data store
	 */
	private void setupSettings() {
		// Reads the newest row; if none exists, inserts a default row and reads again. settings
		// can still be null if that insert did not produce a readable row.
		settings = getSettingsFromDB();
		if (settings == null) {
			newSettings();
			settings = getSettingsFromDB();
		}
	}

	public VDApplication getVdApplication() {
		return vdApplication;
	}

	RefreshHandler refreshHandler;
	boolean doP4Sound;
	boolean doTrafficSound;
	/**
	 * Inits the application and it's instance
	 */
	protected void init(VDApplication vdApplication, boolean doP4Sound, boolean doTrafficSound, RefreshHandler handler) {
		Log.i(LOG_TAG, "App init");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// Disable HTTP keep-alive on old platforms
			System.setProperty("http.keepAlive", "false");
		}
		this.vdApplication = vdApplication;

		// Make sure the AsyncTask class is loaded
		try {
			// Forces AsyncTask's class to load on the thread running init, so its internal handler
			// binds to that thread; any failure is ignored.
			Class.forName("android.os.AsyncTask");
		} catch (Exception e) {

		}

		this.refreshHandler = handler;
		// Settings are loaded before CopyAsync starts, because its background work reads and
		// updates them.
		setupSettings();

		CopyAsync copyasync = new CopyAsync(getContext());
		copyasync.execute("");

		this.doP4Sound = doP4Sound;
		this.doTrafficSound = doTrafficSound;

		// The sound service and refresh handler start right away if either automatic sound option
		// is on.
		if (settings.isDoAutoSound() || settings.isDoP4AutoSound()) {
			startSoundService();
			startRefreshHandler();
		}
		// Records the current time in epoch milliseconds (as a Double) and writes it to the
		// settings row immediately.
		settings.setGCMTimestamp(new Double((new Date().getTime())));
		updateSettings();

		if (isPlayServicesAvailable()) {
			mGoogleApiClient = new GoogleApiClient.Builder(getContext())
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API)
					.addApi(ActivityRecognition.API)
					.build();

			// Set only on this branch; false tells activityStarted to show the
			// missing-Play-Services dialog and tells stopLocation not to disconnect.
			usingPlayServices = true;

			mLocationRequest = LocationRequest.create();
			// Low-power priority with a 10000 ms interval, a 5000 ms fastest interval and a 50 m
			// minimum displacement between updates.
			mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
			mLocationRequest.setInterval(UPDATE_INTERVAL);
			mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
			mLocationRequest.setSmallestDisplacement(50);

			mBuilder = new LocationSettingsRequest.Builder()
					.addLocationRequest(mLocationRequest);

			// Asks the settings dialog to appear without a "never" choice;
			// checkLocationServicesAvailable turns this off after the first dialog.
			mBuilder.setAlwaysShow(true);

		} else {
			// Only errors the user can resolve lead to a system notification; other error codes
			// are left alone.
			if (GooglePlayServicesUtil.isUserRecoverableError(getPlayServicesCode())) {
				GooglePlayServicesUtil.showErrorNotification(getPlayServicesCode(), getContext());
			}
		}
	}

	/**
	 * Caches the id in memory and saves it with the current version code; commit writes
	 * synchronously.
	 */
	public void storeRegistrationId(String registrationId) {
		regid = registrationId;
		final SharedPreferences prefs = getGCMPreferences(getContext());
		int appVersion = getAppVersion(getContext());
		Log.i(LOG_TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, registrationId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * 
	 * If result is empty, the registration ID is not found or application was
	 * updated.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(LOG_TAG, "Registration not found.");
			registrationId = "";
		} else {
			// Check if app was updated; if so, it must clear the registration ID
			// since the existing regID is not guaranteed to work with the new
			// app version.
			int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
			int currentVersion = getAppVersion(context);
			if (registeredVersion != currentVersion) {
				Log.i(LOG_TAG, "App version changed.");
				registrationId = "";
			}
		}
		return registrationId;
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		// This sample app persists the registration ID in shared preferences, but
		// how you store the regID in your app is up to you.
		return context.getSharedPreferences("test", Context.MODE_PRIVATE);
	}

	boolean usingPlayServices = false;
	/**
	 * Reads every settings row in ascending _id order and keeps the last one built, i.e. the
	 * highest id. Returns null if there are no rows or the cursor is null.
	 */
	protected Settings getSettingsFromDB() {
		Cursor c = getContext().getContentResolver().query(Settings.CONTENT_URI, null, null, null,
				"_id asc");
		Settings lastSettings = null;
		try {
			if (c != null) {
				while (c.moveToNext()) {
					lastSettings = new Settings().buildFromCursor(c);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return lastSettings;
	}

	//Settings have more functionality for updating that should be in App
	public Settings getSettings() {
		return settings;
	}

	/**
	 * Inserts a row with all update times null, automatic sound and follow off, and GCMTimestamp
	 * at -1.0; the caller must read it back to get its _id.
	 */
	protected void newSettings() {
		Settings initialSettings = new Settings();
		initialSettings.setPositionsCopied(false);
		initialSettings.setUpdateInitial(null);
		initialSettings.setUpdateOneMinute(null);
		initialSettings.setUpdateFiveMinute(null);
		initialSettings.setUpdateOneHour(null);
		initialSettings.setUpdateOneDay(null);
		initialSettings.setUpdateOneWeek(null);
		initialSettings.setSecurityText(3);
		initialSettings.setDoAutoSound(false);

		initialSettings.setGCMTimestamp(-1.0);
		initialSettings.setFollow(false);
		getContext().getContentResolver().insert(Settings.CONTENT_URI, initialSettings.getContentValues());
	}

	/**
	 * Matches on the settings object's id, so settings must have come from the database; an object
	 * never stored would update no row.
	 */
	public void updateSettings() {
		getContext().getContentResolver().update(Settings.CONTENT_URI, settings.getContentValues(),
				"_id=" + settings.getId(), null);
	}

	/**
	 * Inner class, so it reads and updates the enclosing App's settings.
	 */
	class CopyAsync extends AsyncTask<String, Integer, Void> {

		Context context;

		public CopyAsync(Context context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(String... arg0) {
			// Runs only until positionsCopied becomes true.
			if (settings.isPositionsCopied() == false) {
				// Copy file from assets
				try {
					String[] list = context.getResources().getAssets().list("cachedpos");
					for (String l : list) {
						String fileName = "cachedpos/" + l;
						InputStream in = context.getResources().getAssets().open(fileName);
						FileOutputStream fos = context.openFileOutput(l, Context.MODE_PRIVATE);
						Util.copyFile(in, fos);
						// The flag is saved after each file. If a later file fails, the copy is
						// not retried; if the asset folder is empty, the flag stays false and the
						// copy is attempted again on every init.
						settings.setPositionsCopied(true);
						updateSettings();

					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

	}

	/**
	 * Connects only an idle client; the location and activity-recognition requests themselves are
	 * made in onConnected.
	 */
	public void startLocation() {
		if (mGoogleApiClient != null && !mGoogleApiClient.isConnecting() &&
				!mGoogleApiClient.isConnected()) {
			mGoogleApiClient.connect();
			Log.i(LOG_TAG, "Starting Google Play Services for location.");
		} else {
			Log.i(LOG_TAG, "Skipping start of Google Play Services for location.");
		}
	}

	public void stopLocation() {
		// Skipped when Play Services were not set up.
		if (usingPlayServices && (mGoogleApiClient != null)) {
			mGoogleApiClient.disconnect();
			Log.i(LOG_TAG, "Stopping Google Play Services LOCATION_UPDATES.");
		} else {
			Log.i(LOG_TAG, "Skipping stopping Google Play Services LOCATION_UPDATES.");
		}
	}

	public boolean isConnected() {
		boolean con = false;
		if (mGoogleApiClient != null) {
			con = mGoogleApiClient.isConnected();
		}
		return con;
	}

	/**
	 * @return True if Google Play Services is available.
	 */
	public boolean isPlayServicesAvailable() {
		// A code of 0 (ConnectionResult.SUCCESS) means Play Services are ready; any other value is
		// an error code.
		return (getPlayServicesCode() == 0);
	}

	/**
	 * @return The ConnectionResult code received when attempting to connect or 0 if
	 * Google Play Services is available.
	 */
	public int getPlayServicesCode() {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext());
	}

	public void checkLocationServicesAvailable() {
		// The builder is mutated and kept, so once isAlertShownTwice is true every later check is
		// built with setAlwaysShow(false).
		if (isPlayServicesAvailable() && mGoogleApiClient != null && mBuilder != null) {

			if (isAlertShownTwice){
				mBuilder.setAlwaysShow(false);
			}

			PendingResult<LocationSettingsResult> res = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, mBuilder.build());
			res.setResultCallback(new ResultCallback<LocationSettingsResult>() {
				@Override
				public void onResult(LocationSettingsResult locationSettingsResult) {
					final Status status = locationSettingsResult.getStatus();
					switch (status.getStatusCode()) {
						// Only a status that needs user action is handled, by starting the
						// resolution dialog on the current top activity. Every other status is
						// ignored.
						case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
							try {
								status.startResolutionForResult(getTopActivity(), REQUEST_CHECK_SETTINGS);
								// Set only after the dialog was started successfully; if sending
								// the intent fails, the flag stays false.
								isAlertShownTwice = true;
							} catch (IntentSender.SendIntentException e) {
							}
							break;
						default:
							break;
					}
				}
			});
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.i(LOG_TAG, "Logging location " + location.toString() + " with activity " + lastActivity);
		String msg = "Updated Location: " +
				Double.toString(location.getLatitude()) + "," +
				Double.toString(location.getLongitude());
		Log.i(LOG_TAG, "Received location update from " + (usingPlayServices ? "Google Play Services" : "Legacy") + "Location provider.");
		Log.i(LOG_TAG, msg);
		this.location = location;
		if (this.getSettings().isSendpositions()) {
			sendPositionsList.add(new ActivityLocationPair(lastActivity, location));
		}
		Intent i = new Intent(LOCATIONCHANGEDNOTIFICATION);
		i.putExtra(LOCATION, location);
		getContext().sendBroadcast(i);
	}

	/**
	 * Name of the notification to receive when location changes.
	 */
	public static final String LOCATIONCHANGEDNOTIFICATION = "dk.dalretec.customers.vd.core.app.LOCATIONCHANGED";
	/**
	 * Extra key holding the Location in the broadcast sent with LOCATIONCHANGEDNOTIFICATION.
	 */
	public static final String LOCATION = "dk.dalretec.customers.vd.core.app.LOCATION";

	/**
	 * @return True if this application has a Location, either cached or by location services.
	 */
	public boolean hasLocation() {
		return true;
	}

	/**
	 * @return The last known location.
	 */
	public Location getLastLocation() {
		return location;
	}

	/**
	 * Fast fetching Location, but with lower accuracy.
	 */
	public void fastLocationFix() {
		// Acts only when no fix exists yet. It takes the network provider's last known location,
		// which needs fine-location permission from Android M on. Unlike onLocationChanged, it
		// does not queue the fix in sendPositionsList.
		if (location == null) {
			LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
			String locationProvider = LocationManager.NETWORK_PROVIDER;
			Location tempLocation = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (canAccessLocation()) {
					tempLocation = locationManager.getLastKnownLocation(locationProvider);
				}
			} else {
				tempLocation = locationManager.getLastKnownLocation(locationProvider);
			}
			if (tempLocation != null) {
				this.location = tempLocation;
				Intent i = new Intent(LOCATIONCHANGEDNOTIFICATION);
				i.putExtra(LOCATION, location);
				getContext().sendBroadcast(i);
			}
		}
	}

	/**
	 * Starts the refresh handler if it is not already running.
	 */
	protected void startRefreshHandler() {
		// The running flag makes repeated calls no-ops; refreshHandler must already be set by
		// init.
		if (!refreshHandlerRunning) {
			refreshHandler.restart();
			refreshHandler.sleep(2000);
			refreshHandlerRunning = true;
		}
	}

	/**
	 * Stops the refresh handler unless auto sound is enabled, and stores the current time stamp.
	 */
	protected void stopRefreshHandler() {
		// The handler keeps running while either automatic sound option is on; the time stamp is
		// written in every case.
		if (refreshHandlerRunning && !settings.isDoAutoSound() && !settings.isDoP4AutoSound()) {
			refreshHandler.stop();
			refreshHandlerRunning = false;
			Log.i(LOG_TAG, "Refresh all activities stoppped, stopping refreshhandler");
		}
		setRefreshHandlerTimeStamp(new Date());
	}

	/**
	 * Restart method for refresh handler, it calls the start and stop method to secure that all handler is started.
	 */
	protected void restartRefreshHandler() {
		// When automatic sound is on, the stop does nothing and the start then sees the running
		// flag, so nothing is restarted. Otherwise the handler is stopped and restarted.
		stopRefreshHandler();
		startRefreshHandler();
	}

	/**
	 * Accessor for the last time handles were active. 
	 * 
	 * @return time stamp for last active refresh handler or null if none is stored
	 */
	public Date getRefreshHandlerTimeStamp() {
		SharedPreferences prefs = getContext().getSharedPreferences("RefreshHandlerSharedPreferences", 0);
		long timestamp = prefs.getLong("RefreshHandlerTimeStamp", -1);
		// Both the -1 default and any non-positive stored value give null;
		// setRefreshHandlerTimeStamp(null) stores -1, so it reads back as null.
		return timestamp > 0 ? new Date(timestamp) : null;
	}

	/**
	 * Update the last refresh handler time stamp.
	 */
	public void setRefreshHandlerTimeStamp(Date date) {
		SharedPreferences preferences = getContext().getSharedPreferences("RefreshHandlerSharedPreferences", 0);
		SharedPreferences.Editor editor = preferences.edit();
		if (date != null) {
			editor.putLong("RefreshHandlerTimeStamp", date.getTime());
		} else {
			editor.putLong("RefreshHandlerTimeStamp", -1);

		}
		Log.i(LOG_TAG, "Updating time stamp for RefreshHandler: " + date);
		editor.commit();
	}

	/**
	 * Call this when an activity i currently shown to the user and set it to false when not in forground
	 * 
	 * @param appInForeground true if the user can see the activity.
	 */
	public void setAppInForeground(boolean appInForeground) {
		settings.setIsAppInForeground(getContext(), appInForeground);
	}

	/**
	 * Receives the service together with its ServiceConnection so that the caller can unbind
	 * later.
	 */
	public interface SoundServiceBinderCallback {
		void getSoundService(SoundService service, ServiceConnection sc);
	}

	public void getBoundSoundService(final SoundServiceBinderCallback callback) {
		Intent i = new Intent(getContext(), SoundService.class);
		// BIND_AUTO_CREATE creates the service if it is not running. This class keeps no reference
		// to the connection, so unbinding is left to whoever receives it in the callback.
		getContext().bindService(i, new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder service) {
				SoundService.SoundServiceBinder binder = (SoundService.SoundServiceBinder) service;
				if (callback != null) {
					callback.getSoundService(binder.getService(), this);
				}
			}

			public void onServiceDisconnected(ComponentName className) {
				Log.i(LOG_TAG, "SoundService disconnected");
			}
		}, Context.BIND_AUTO_CREATE);
	}

	public void startSoundService() {
		Intent i = new Intent(getContext(), SoundService.class);
		// Passes on the sound flags given to init.
		i.putExtra("doP4Sound", doP4Sound);
		i.putExtra("doTraffic", doTrafficSound);
		getContext().startService(i);
	}

	public Activity getTopActivity() {
		return this.topActivity;
	}

	/**
	 * @return True if there are any active activities.
	 */
	public boolean hasActiveActivities() {
		return activityCounter > 0;
	}

	boolean refreshHandlerRunning = false;

	/**
	 * The first visible activity begins a session: it resets the tip-shown flag, increments
	 * launch_count in "FIRST_RUN" unless the activity is finishing, and starts the refresh
	 * handler.
	 */
	public void activityStarted(Activity activity) {
		if (activityCounter == 0) {
			settings.setTipShownInThisSession(activity, false);

			if (!activity.isFinishing()) {
				SharedPreferences prefs = activity.getSharedPreferences("FIRST_RUN", 0);
				int count = prefs.getInt("launch_count", 0);
				count++;
				prefs.edit().putInt("launch_count", count).apply();
			}

			startRefreshHandler();
		}

		// Shown only on MainActivity, only when Play Services are missing, and only once per
		// process.
		if (!playErrorShown && !usingPlayServices && activity instanceof MainActivity) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
			dialog.setTitle(R.string.no_play_services)
					.setMessage(R.string.legacy_location_message)
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create()
					.show();

			playErrorShown = true;
		}

		activityCounter++;
		this.topActivity = activity;
		Log.d(LOG_TAG, "Activity started [" + activity.getClass().getName() + "] current number " + activityCounter);

		// A screen event is sent on every start, not just at session start.
		Analytics.doAnalyticsScreenEvent(activity, activity.getClass().getSimpleName());
	}

	/**
	 * Calls must pair with activityStarted; an extra stop makes the counter negative, and the zero
	 * check then no longer fires.
	 */
	public void activityStopped(Activity activity) {
		activityCounter--;
		Log.d(LOG_TAG, "Activity stopped [" + activity.getClass().getName() + "] current number " + activityCounter);
		if (activityCounter == 0) {
			stopRefreshHandler();

			settings.setTipShownInThisSession(activity, false);
			// When positions are being sent, location stays on after the last activity stops.
			if (!settings.isSendpositions()) {
				this.stopLocation();
			}
		}
	}

	public List<Category> getCategories() {
		return categories;
	}

	public void setCategories(List<Category> categories) {
		this.categories = categories;
	}

	/**
	 * @return The application context.
	 */
	public Context getContext() {
		// Looked up on every call, so it works before init.
		return VDApplication.getInstance()
				.getApplicationContext();
	}

	/**
	 * Cache of position lists keyed by id; the lint warning for using a HashMap with Long keys is
	 * suppressed.
	 */
	@SuppressLint("UseSparseArrays")
	Map<Long, ArrayList<Position>> positionsMap = new HashMap<Long, ArrayList<Position>>();

	public ArrayList<Position> getPositions(long id) {
		// The cached list itself is returned, not a copy, so changes by a caller show up in the
		// cache.
		ArrayList<Position> ret = positionsMap.get(id);

		if (ret == null) {
			try {
				// Falls back to the serialized file "<id>.pos", e.g. "7.pos" for id 7.
				FileInputStream fis = getContext().openFileInput(id + ".pos");
				try {
					ObjectInputStream iz = new ObjectInputStream(fis);
					ret = (ArrayList<Position>) iz.readObject();
					iz.close();
					positionsMap.put(id, ret);
				} finally {
					fis.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}

			// On any read failure the caller gets a new empty list that is not cached, so the next
			// call tries the file again.
			if (ret == null) {
				ret = new ArrayList<Position>();
			}
		}
		return ret;
	}

	public void setPositions(long id, ArrayList<Position> positions) {
		// Memory is updated before the write, so the cache holds the new list even if writing the
		// file fails.
		positionsMap.put(id, positions);

		try {
			FileOutputStream fo = getContext().openFileOutput(id + ".pos", Context.MODE_PRIVATE);
			ObjectOutputStream oz = new ObjectOutputStream(fo);
			oz.writeObject(positions);
			oz.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException npe) {
			HashMap<String, String> extraInfo = new HashMap<String, String>(2);
			extraInfo.put("On opening file", id + ".pos");
			extraInfo.put("Value of context", getContext() == null ? " was null" : getContext().toString());
			throw npe;
		}
	}


	public String getGSTToken() {
		return GSTToken;
	}

	public void setGSTToken(String gSTToken) {
		GSTToken = gSTToken;
	}

	public Date getGSTDate() {
		return GSTDate;
	}

	public void setGSTDate(Date gSTDate) {
		GSTDate = gSTDate;
	}

	public boolean getGSTTokenRequested() {
		return GSTTokenRequested;
	}

	public void setGSTTokenRequested(boolean gSTTokenRequested) {
		GSTTokenRequested = gSTTokenRequested;
	}

	/**
	 *
	 * @return true if we can access the user's location, false if not
	 */
	public boolean canAccessLocation() {
		// Only fine location counts; coarse permission alone returns false.
		return(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION));
	}
	
	/**
	 *
	 * @return true if we can access the user's phone, false if not
	 */
	public boolean canAccessPhone() {
		return(hasPermission(Manifest.permission.CALL_PHONE));
	}

	/**
	 *
	 * @param perm the system permission to check for
	 * @return true if the permission is granted, false if not
	 */
	public boolean hasPermission(String perm) {
		// Before Android M, permissions are granted at install time, so this returns true.
		return(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				getContext().checkSelfPermission(perm)== PackageManager.PERMISSION_GRANTED);
	}

	@Override
	public void onConnected(Bundle dataBundle) {
		Log.i(LOG_TAG, "onConnected()");
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (canAccessLocation()) {
					location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
				}
			} else {
				location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.getMessage() + ex.getStackTrace().toString());
		}

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Without permission on Android M and above, no location updates are requested,
				// but activity recognition is still set up below.
				if (canAccessLocation()) {
					LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
				}
			} else {
				LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.getMessage() + ex.getStackTrace().toString());
		}

		Intent intent = new Intent(getContext(), ActivityRecognitionService.class);
		// FLAG_UPDATE_CURRENT with request code 0 reuses the same PendingIntent across reconnects,
		// so the removal in onConnectionSuspended refers to the same registration.
		mPendingIntent = PendingIntent.getService(getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		try {
			long detectTime = UPDATE_INTERVAL;
			ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(mGoogleApiClient, detectTime, mPendingIntent);
		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.getMessage() + ex.getStackTrace().toString());
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
		// The connection has been interrupted.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			try {
				LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
				ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(mGoogleApiClient, mPendingIntent);
			} catch (Exception ex) {
				Log.e(LOG_TAG, ex.getMessage() + ex.getStackTrace().toString());
			}
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		if (connectionResult.hasResolution()) {
		}
	}

	/**
	 * Synchronized so that concurrent callers create the id file only once. The UUID is cached in
	 * a static field and kept in the app's files directory across restarts, and any I/O failure
	 * becomes a RuntimeException.
	 */
	public synchronized String id() {

		if (sID == null) {
			File installation = new File(getContext().getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists()) {
					writeInstallationFile(installation);
				}
				sID = readInstallationFile(installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return sID;
	}

	private String readInstallationFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		// Reads the whole file, and the string is decoded with the default charset, the same one
		// writeInstallationFile used to encode the UUID.
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	private void writeInstallationFile(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		String id = UUID.randomUUID().toString();
		out.write(id.getBytes());
		out.close();
	}

	/**
	 * Returns true when the call unfollowed. An entity that is already followed with category
	 * below 1 is unfollowed; otherwise it is (re)subscribed, so an entity followed with category 2
	 * gets a fresh subscription instead of being removed. The in-memory list is persisted before
	 * the push task runs.
	 */
	public boolean follow(Followable obj, Activity activity) {

		System.out.println("PUSH: Follow pressed " + obj.getFollowEntityId() + " " + obj.getFollowEntityType());
		FCMSubscribeTask task = new FCMSubscribeTask(getContext(), obj.getFollowEntityId(), obj.getFollowEntityType(), obj.getCategory());
		if (obj instanceof WinterArea) {
			// Winter areas are always subscribed with category -1
			task = new FCMSubscribeTask(getContext(), obj.getFollowEntityId(), obj.getFollowEntityType(), -1);
		}
		boolean toReturn = false;
		// isFollowing loads the subscriptions field through getSubscriptions, so it is non-null by
		// the time remove is called below.
		if ((this.isFollowing(obj) && obj.getCategory() < 1)) {
			Subscription toDelete = null;
			for (Subscription sub : getSubscriptions()) {
				if (sub.getEntityId()
						.equalsIgnoreCase(obj.getFollowEntityId()) &&
						sub.getEntityType()
								.equalsIgnoreCase(obj.getFollowEntityType())) {
					toDelete = sub;
				}
			}
			subscriptions.remove(toDelete);
			task.setUnsubscribe(true);
			toReturn = true;
			Analytics.doAnalyticsEvent(activity, Analytics.AnalyticsCategory.EVENT, Analytics.AnalyticsAction.UNFOLLOW, "" + obj.getFollowEntityType());
		} else {
			// The entity type is used as the alert id, so this explanation dialog appears once per
			// type, not once per entity.
			this.showAlert(obj.getFollowEntityType(), obj.getAlertTitle(), obj.getAlertMessage(), activity);
			Subscription subscriptionToSave = new Subscription();
			subscriptionToSave.setEntityId(obj.getFollowEntityId());
			subscriptionToSave.setEntityType(obj.getFollowEntityType());
			subscriptionToSave.setCategory(obj.getCategory());
			// Removing a matching entry first prevents duplicates when the category changes.
			removeSubscriptionIfExists(subscriptionToSave);
			getSubscriptions().add(subscriptionToSave);
			Analytics.doAnalyticsEvent(activity, Analytics.AnalyticsCategory.EVENT, Analytics.AnalyticsAction.FOLLOW, "" + obj.getFollowEntityType());
		}
		this.saveSubscriptions();
		task.execute();
		return toReturn;
	}

	/**
	 * Matching ignores case on both type and id; only the last match is removed.
	 */
	private void removeSubscriptionIfExists(Subscription sub) {
		Subscription toremove = null;
		for (Subscription subscription : getSubscriptions()) {
			if (subscription.getEntityType()
					.equalsIgnoreCase(sub.getEntityType()) &&
					subscription.getEntityId()
							.equalsIgnoreCase(sub.getEntityId())) {
				toremove = subscription;
			}
		}
		if (toremove != null) {
			subscriptions.remove(toremove);
		}
	}

	protected void saveSubscriptions() {
		// Replaces the whole table with the in-memory list, then rebuilds the lookup cache from
		// what was written.
		getContext().getContentResolver().delete(Subscription.CONTENT_URI, null, null);
		for (Subscription subscription : getSubscriptions()) {
			getContext().getContentResolver().insert(Subscription.CONTENT_URI, subscription.getContentValues());
		}
		updateSubscriptionCache();
	}

	public boolean isFollowing(Followable obj) {

		if (getSubscriptions() != null) {
			for (Subscription subscription : getSubscriptions()) {
				if (subscription.getEntityId()
						.equalsIgnoreCase(obj.getFollowEntityId()) &&
						subscription.getEntityType()
								.equalsIgnoreCase(obj.getFollowEntityType())) {
					return true;
				}
			}
		}
		return false;
	}

	public int getCategory(Followable obj) {
		// Unlike isFollowing, type and id must match exactly, including case. When nothing
		// matches, winter areas get 0 and everything else gets -1.
		for (Subscription subscription : getSubscriptions()) {
			if (subscription.getEntityType()
					.equals(obj.getFollowEntityType()) &&
					subscription.getEntityId()
							.equals(obj.getFollowEntityId())) {
				return subscription.getCategory();
			}
		}
		return obj instanceof WinterArea ? 0 : -1;
	}

	/**
	 * Always returns a list, which is empty when the cursor is null or there are no rows.
	 */
	protected CopyOnWriteArrayList<Subscription> getSubscriptionsFromDB() {
		Cursor c = getContext().getContentResolver().query(Subscription.CONTENT_URI, null, null, null,
				"_id asc");
		CopyOnWriteArrayList<Subscription> tempSubscriptons = new CopyOnWriteArrayList<Subscription>();
		try {
			if (c != null) {
				while (c.moveToNext()) {
					Subscription subscription = new Subscription().buildFromCursor(c);
					tempSubscriptons.add(subscription);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return tempSubscriptons;
	}

	protected CopyOnWriteArrayList<Subscription> getSubscriptions() {
		if (subscriptions == null) {
			subscriptions = getSubscriptionsFromDB();
		}
		return subscriptions;
	}

	public Subscription getSubscription(String entityId, String entityType) {
		// Synchronized on this App; the cache is built on first use and refreshed only by
		// saveSubscriptions.
		synchronized (this) {
			if (cachedSubscriptions == null) {
				this.updateSubscriptionCache();
			}
			Map<String, Subscription> entityIdToSubscriptionMap = cachedSubscriptions.get(entityType);
			return entityIdToSubscriptionMap != null ? entityIdToSubscriptionMap.get(entityId) : null;
		}
	}

	private void updateSubscriptionCache() {
		cachedSubscriptions = new HashMap<String, Map<String, Subscription>>();
		CopyOnWriteArrayList<Subscription> subscriptionList = this.getSubscriptionsFromDB();
		if (subscriptionList != null) {
			for (Subscription subscription : subscriptionList) {
				Map<String, Subscription> entityIdToSubscriptionMap = this.cachedSubscriptions.get(subscription.getEntityType());
				if (entityIdToSubscriptionMap == null) {
					entityIdToSubscriptionMap = new HashMap<String, Subscription>();
					cachedSubscriptions.put(subscription.getEntityType(), entityIdToSubscriptionMap);
				}
				// With duplicate type and id pairs, the row with the higher _id wins, because rows
				// arrive in ascending id order.
				entityIdToSubscriptionMap.put(subscription.getEntityId(), subscription);
			}
		}
	}

	protected Alert getAlertWithId(String alertid) {
		Cursor c = null;
		// If several rows share the alert id, the last one in _id order is returned.
		c = getContext().getContentResolver().query(Alert.CONTENT_URI, null, "alertid=?", new String[]{alertid}, "_id asc");
		Alert temp = null;
		try {
			if (c != null) {
				while (c.moveToNext()) {
					temp = new Alert().buildFromCursor(c);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return temp;
	}

	public void showAlert(String entityId, String title, String message, Activity activity) {
		showAlert(entityId, title, message, 1, activity);
	}

	/**
	 * Reports whether the alert is still below its limit without counting a showing; pair it with
	 * updateAlert. With timesMax 3, shown counts 0, 1 and 2 give true and 3 gives false.
	 */
	public boolean showAlert(String id, int timesMax) {
		Alert alert = getAlertWithId(id);
		if (alert == null) {
			alert = new Alert();
			alert.setAlertId(id);
			alert.setShown(0);
			// A missing record is created with a count of 0, then read back so it carries its
			// database id.
			getContext().getContentResolver().insert(Alert.CONTENT_URI, alert.getContentValues());
		}
		alert = getAlertWithId(id);
		if (alert == null || alert.getShown() < timesMax) {
			return true;
		} else {
			return false;
		}
	}

	public void updateAlert(String entityId) {
		Alert alert = getAlertWithId(entityId);
		if (alert == null) {
			alert = new Alert();
			alert.setAlertId(entityId);
			alert.setShown(0);
			getContext().getContentResolver().insert(Alert.CONTENT_URI, alert.getContentValues());
		}
		alert = getAlertWithId(entityId);
		if (alert != null) {
			alert.setShown(alert.getShown() + 1);
			// The row to update is found by its _id.
			this.getContext().getContentResolver().update(Alert.CONTENT_URI, alert.getContentValues(), "_id=?", new String[]{(Long.valueOf(alert.getId()).toString())});
		}
	}

	/**
	 * The counter is incremented and saved before the dialog is shown. With timesMax 1 only the
	 * first call shows a dialog, and a null activity leaves the count untouched.
	 */
	public void showAlert(String entityId, String title, String message, int timesMax, Activity activity) {
		if (activity != null) {
			Alert alert = getAlertWithId(entityId);
			if (alert == null) {
				alert = new Alert();
				alert.setAlertId(entityId);
				alert.setShown(0);
				getContext().getContentResolver().insert(Alert.CONTENT_URI, alert.getContentValues());
			}
			alert = getAlertWithId(entityId);
			if (alert != null && alert.getShown() < timesMax) {
				alert.setShown(alert.getShown() + 1);
				this.getContext().getContentResolver().update(Alert.CONTENT_URI, alert.getContentValues(), "_id=?", new String[]{(Long.valueOf(alert.getId()).toString())});
				AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
				alertDialog.setTitle(title);
				alertDialog.setMessage(message);
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				alertDialog.show();
			}
		}
	}

	public void touchSync(String syncname, boolean create) {
		Sync temp = this.getSync(syncname);
		// A missing record is created (version 0) only when create is true; the new id comes from
		// the last path segment of the returned URI. If the insert returns null, nothing else
		// happens.
		if (temp == null && create) {
			temp = new Sync();
			temp.setSyncName(syncname);
			temp.setSyncVersion(0L);
			Uri uri = this.getContext().getContentResolver().insert(Sync.CONTENT_URI, temp.getContentValues());
			if (uri == null) {
				return;
			}
			temp.setId(Long.valueOf(uri.getLastPathSegment()));
		}
		if (temp != null) {
			temp.setSyncDate(new Date());

			// Stamps the current date, matching the row by its exact name.
			this.getContext().getContentResolver().update(Sync.CONTENT_URI, temp.getContentValues(), "syncName=?", new String[]{syncname});
		}
	}

	public Sync getSync(String syncname) {
		Cursor c = null;
		Sync temp = null;
		try {
			c = this.getContext().getContentResolver().query(Sync.CONTENT_URI, null, null, null, null);
			if (c == null) {
				return null;
			} else {
				// Scans every row and returns the first whose name matches ignoring case. An
				// exception is logged and yields whatever was found before it, usually null.
				while (c.moveToNext()) {
					Sync tempsync = new Sync();
					tempsync = tempsync.buildFromCursor(c);
					if (tempsync.getSyncName().equalsIgnoreCase(syncname)) {
						temp = tempsync;
						break;
					}
				}
			}
		} catch (Exception e) {
			Log.w(LOG_TAG, "Failed to get Sync...", e);
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		return temp;
	}

	public void sendProjectUpdateToMiddleman(Project obj) {
		// The project's isSubscribed flag selects whether a subscribe or an unsubscribe task is
		// sent.
		if (obj.isSubscribed()) {
			FCMSubscribeProjectTask task = new FCMSubscribeProjectTask(getContext(), obj);
			task.execute();
		} else {
			FCMUnSubscribeProjectTask taskUnSubscribe = new FCMUnSubscribeProjectTask(getContext(), obj);
			taskUnSubscribe.execute();
		}
	}

	public void pushAreaSave(Area pushArea) {
		// A new area is inserted, takes its row id from the URI, uses that id as its areaId
		// string, and is updated once more so the stored row carries the areaId.
		if (pushArea.getId() == null) {
			Uri uri = getContext().getContentResolver().insert(Area.CONTENT_URI, pushArea.getContentValues());
			if (uri == null) {
				Log.e(LOG_TAG, "Not saving pushArea because providerUri is null... Returning");
				return;
			}
			pushArea.setId(Long.valueOf(uri.getLastPathSegment()));
			pushArea.setAreaId(pushArea.getId()
					.toString());
			getContext().getContentResolver().update(Area.CONTENT_URI, pushArea.getContentValues(), "_id== ?", new String[]{Long.toString(pushArea.getId())});
		} else {
			getContext().getContentResolver().update(Area.CONTENT_URI, pushArea.getContentValues(), "_id== ?", new String[]{Long.toString(pushArea.getId())});
		}
		// Both push tasks run after the row is saved, for new and existing areas alike.
		FCMSubscribeAreaTask task = new FCMSubscribeAreaTask(getContext(), pushArea);
		task.execute();
		pushTimelimitSave(pushArea);
	}

	public void pushTimelimitSave(Area pushArea) {
		FCMSubscribeTimeLimitTask task = new FCMSubscribeTimeLimitTask(getContext(), pushArea);
		task.execute();
	}

	public void pushToggle(boolean runInBackground) {
		FCMTogglePushTask task = new FCMTogglePushTask(getContext(), runInBackground);
		task.execute();
	}

	public int pushNumbersOfArea() {
		Cursor c = getContext().getContentResolver().query(Area.CONTENT_URI, null, null, null,
				"_id asc");
		try {
			if (c == null) {
				return 0;
			} else {
				// Returns the number of stored areas, and 0 when the query gives no cursor.
				return c.getCount();
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Area ids come back in ascending _id order; a null cursor gives an empty list.
	 */
	public List<String> getAreaIds() {
		List<String> tempAreaIds = new ArrayList<String>();
		Cursor c = null;
		c = getContext().getContentResolver().query(Area.CONTENT_URI, null, null, null, "_id asc");
		try {
			if (c != null) {
				while (c.moveToNext()) {
					Area area = new Area().buildFromCursor(c);
					tempAreaIds.add(area.getAreaId());
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return tempAreaIds;
	}

	public void pushDeleteArea(Area obj) {
		// The unsubscribe task starts before the row is deleted and gets the area object itself;
		// the area's id must be non-null.
		FCMUnSubscribeAreaTask task = new FCMUnSubscribeAreaTask(getContext(), obj);
		task.execute();
		getContext().getContentResolver().delete(Area.CONTENT_URI, "_id=?", new String[]{Long.toString(obj.getId())});
	}

	public Area pushAreaWithId(long id) {
		Cursor c = null;
		// Returns the last matching row, or null if none matches.
		c = getContext().getContentResolver().query(Area.CONTENT_URI, null, "_id=?", new String[]{Long.toString(id)}, "_id asc");
		Area temp = null;
		try {
			if (c != null) {
				while (c.moveToNext()) {
					temp = new Area().buildFromCursor(c);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return temp;
	}

	public Area pushAreaWithName(String name) {
		Cursor c = null;
		// Names are not unique here; the match with the highest _id wins.
		c = getContext().getContentResolver().query(Area.CONTENT_URI, null, "name=?", new String[]{name}, "_id asc");
		Area temp = null;
		try {
			if (c != null) {
				while (c.moveToNext()) {
					temp = new Area().buildFromCursor(c);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return temp;
	}

	public String getRegistrationId() {
		// An empty string from the lookup is cached too, so the value stays empty until
		// storeRegistrationId sets a new one.
		if (regid == null) {
			regid = this.getRegistrationId(this.getContext());
		}
		return regid;
	}

	public boolean isFollowing() {
		// Global follow flag in settings, separate from the per-entity subscriptions above;
		// doFollow and doUnFollow save it right away.
		return this.settings.isFollow();
	}

	public void doFollow() {
		this.settings.setFollow(true);
		this.updateSettings();
	}

	public void doUnFollow() {
		this.settings.setFollow(false);
		this.updateSettings();
	}

}
