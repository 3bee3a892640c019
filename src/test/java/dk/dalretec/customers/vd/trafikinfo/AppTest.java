package dk.dalretec.customers.vd.trafikinfo;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.VDApplication;
import dk.dalretec.customers.vd.core.model.Area;
import dk.dalretec.customers.vd.core.provider.VDContentProvider;
import dk.dalretec.customers.vd.core.service.AbstractContentProvider;
import dk.dalretec.customers.vd.core.service.ContextualBicycleDataProvider;
import dk.dalretec.customers.vd.core.service.GeofenceHandler;
import dk.dalretec.customers.vd.core.service.sound.NotificationPlayerController;
import dk.dalretec.customers.vd.core.service.sound.SoundService;
import dk.dalretec.customers.vd.core.service.sound.SoundUtil;
import standin.server.ApiServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the stand-in server up and reset, the app as the host starts it
 * (Robolectric builds TrafikinfoApplication from the manifest), and after each test the database
 * closed and the process-wide singletons cleared, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected ApiServer server;
	protected SoundService soundService;

	@Before
	public void startServer() throws Exception {
		if (System.getProperty("showLog") != null) {
			ShadowLog.stream = System.out;
		}
		server = ApiServer.start();
		server.reset();
		// Static copies of the process's context and settings, as a new process would have them.
		field(SoundUtil.class, "ctx").set(null, App.getInstance().getContext());
		field(SoundUtil.class, "settings").set(null, App.getInstance().getSettings());
		// The host creates the sound service and hands its binder to whoever binds it.
		soundService = Robolectric.buildService(SoundService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context(), SoundService.class), soundService.onBind(new Intent(context(), SoundService.class)));
	}

	private final List<ActivityController<?>> launched = new ArrayList<ActivityController<?>>();

	/** Sets the activity up as the host starts it; it is stopped and destroyed after the test, so its timers end with it. */
	protected <T extends Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		launched.add(c);
		return c.get();
	}

	@After
	public void endProcess() throws Exception {
		for (int i = launched.size() - 1; i >= 0; i--) {
			try {
				launched.get(i).pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// already finished by the app
			}
		}
		ContentProviderClient client = context().getContentResolver().acquireContentProviderClient(VDContentProvider.AUTHORITY);
		if (client != null) {
			ContentProvider provider = client.getLocalContentProvider();
			SQLiteDatabase db = (SQLiteDatabase) field(AbstractContentProvider.class, "mDb").get(provider);
			if (db != null) {
				db.close();
			}
			client.close();
		}
		for (String name : new String[] {"instance", "p4Areas", "sID", "bottomMenuItems", "dataFeedConfiguration", "dataFeedConfigurationIndex"}) {
			field(App.class, name).set(null, null);
		}
		field(VDApplication.class, "instance").set(null, null);
		field(NotificationPlayerController.class, "insctance").set(null, null);
		field(GeofenceHandler.class, "instance").set(null, null);
		// It keeps the first Application it saw and hands that context to every receiver.
		field(android.support.v4.content.LocalBroadcastManager.class, "mInstance").set(null, null);
		field(ContextualBicycleDataProvider.class, "instance").set(null, null);
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** The process ends, its refresh loop with it, and the host starts it again with what it stored. */
	protected static void startAgain() throws Exception {
		App.getInstance().getRefreshHandler().removeCallbacksAndMessages(null);
		for (String name : new String[] {"instance", "p4Areas"}) {
			field(App.class, name).set(null, null);
		}
		RuntimeEnvironment.getApplication().onCreate();
	}

	/** The area "Hjem" around Copenhagen's west, as the user draws it. */
	protected static Area homeArea() {
		Area area = new Area();
		area.setName("Hjem");
		area.setLatitude1(55.6);
		area.setLongitude1(12.0);
		area.setLatitude2(55.7);
		area.setLongitude2(12.2);
		return area;
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper and lets background work go on until the condition holds. */
	protected static void waitFor(String what, Callable<Boolean> condition) {
		waitFor(what, 30000, condition);
	}

	protected static void waitFor(String what, long millis, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + millis;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					if (System.getProperty("showLog") != null) {
						for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
							System.out.println("THREAD " + t.getKey().getName());
							for (StackTraceElement e : t.getValue()) {
								System.out.println("    at " + e);
							}
						}
					}
					fail("Timed out waiting for " + what);
				}
				idle(50);
				Thread.sleep(20);
			}
		} catch (RuntimeException | AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Advances the main looper's clock by the given milliseconds, running what falls due. */
	protected static void idle(long millis) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		looper.idleFor(java.time.Duration.ofMillis(millis));
	}

	/** The last MediaPlayer the app made (set by registerAudio). */
	protected android.media.MediaPlayer player;

	/** The device's part: every sound file the stand-in serves plays for the given time. */
	protected void registerAudio(int millis) {
		org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((p, s) -> player = p);
		java.util.List<String> urls = new java.util.ArrayList<>(java.util.Arrays.asList("https://audio-cdn.example/noevents_female.mp3"));
		for (org.json.JSONObject o : server.items("sound")) urls.add(o.optString("link"));
		for (org.json.JSONObject o : server.items("traffic")) urls.add(o.optString("soundFileLink"));
		for (dk.dalretec.customers.vd.core.model.P4Area a : App.p4Areas) urls.add(dk.dalretec.customers.vd.core.Constants.SERVER_HTTP + "/p4/noevents/" + a.getAreaCode());
		for (String u : urls) {
			org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(u), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(millis, 0));
		}
	}

	/** The main screen with the user at the given place, once the sound files are registered; the user then zooms the map out on mapCenter. */
	protected MainActivity openMainAt(double latitude, double longitude, com.google.android.gms.maps.model.LatLng mapCenter) {
		android.location.Location location = new android.location.Location("network");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		App.getInstance().onLocationChanged(location);
		MainActivity main = launch(MainActivity.class, new Intent(context(), MainActivity.class));
		waitFor("sound files registered", 40000, () -> count(dk.dalretec.customers.vd.core.model.AudioFile.CONTENT_URI, "type=?", "P4") == 6
				&& count(dk.dalretec.customers.vd.core.model.AudioFile.CONTENT_URI, "type=?", "TRAFFICEVENTSOUND") >= 3);
		App.getInstance().getMap().moveCameraByGesture(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(mapCenter, 7));
		idle(500);
		return main;
	}

	/** The user leaves the app (Home): the launched screens are paused and stopped. */
	protected void leaveApp() {
		for (ActivityController<?> c : launched) {
			c.pause().stop();
		}
		idle(100);
	}

	/** Asserts the drawable resource the ImageView with the id shows. */
	protected static void assertImage(android.view.View parent, int id, int drawable) {
		org.junit.Assert.assertEquals(drawable, shadowOf(((android.widget.ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId());
	}

	/** True while the player plays the given URL. */
	protected boolean playing(String url) {
		return player != null && shadowOf(player).getState() == org.robolectric.shadows.ShadowMediaPlayer.State.STARTED
				&& org.robolectric.shadows.util.DataSource.toDataSource(url).equals(shadowOf(player).getDataSource());
	}

	/** Opens the side menu as the user does (the toolbar's drawer button) and returns its list. */
	protected static android.widget.ListView openMenu(Activity main) {
		android.support.v4.widget.DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		if (!drawer.isDrawerOpen(android.view.Gravity.START)) {
			shadowOf(main).clickMenuItem(android.R.id.home);
		}
		android.graphics.Canvas frame = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 40 && !drawer.isDrawerOpen(android.view.Gravity.START); i++) {
			idle(50);
			main.getWindow().getDecorView().draw(frame); // frames drive the drawer's slide
		}
		idle(100);
		return main.findViewById(R.id.left_drawer).findViewById(android.R.id.list);
	}

	/** The side menu's row showing the text, scrolled into view. */
	protected static android.view.View menuRow(android.widget.ListView menu, String text) {
		for (int i = 0; i < menu.getCount(); i++) {
			Object item = menu.getItemAtPosition(i);
			if (item instanceof dk.dalretec.customers.vd.core.sidemenu.MenuItem && text.equals(((dk.dalretec.customers.vd.core.sidemenu.MenuItem) item).getText())) {
				menu.setSelection(i);
				idle(50);
				return menu.getChildAt(i - menu.getFirstVisiblePosition());
			}
		}
		throw new AssertionError("No menu row " + text);
	}

	/** Taps the side menu's row showing the text. */
	protected static void tapMenu(android.widget.ListView menu, String text) {
		android.view.View row = menuRow(menu, text);
		menu.performItemClick(row, menu.getPositionForView(row), 0);
		idle(100);
	}

	private final java.util.Map<Activity, Object[]> openers = new java.util.HashMap<Activity, Object[]>();

	/** Sets up the screen the given one started for a result, as the host would. */
	protected <T extends Activity> T startedFrom(Activity from, Class<T> type) {
		org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
		org.junit.Assert.assertEquals(type.getName(), next.intent.getComponent().getClassName());
		T screen = launch(type, next.intent);
		openers.put(screen, new Object[] {from, next.intent});
		return screen;
	}

	/** Hands the finished screen's result to the screen that started it. */
	protected void resultBack(Activity screen) {
		idle(100);
		org.junit.Assert.assertTrue(screen.isFinishing());
		Object[] opener = openers.get(screen);
		// The result goes through a parcel, as between two screens on a device.
		Intent result = shadowOf(screen).getResultIntent();
		if (result != null) {
			android.os.Parcel parcel = android.os.Parcel.obtain();
			result.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			result = Intent.CREATOR.createFromParcel(parcel);
			parcel.recycle();
		}
		shadowOf((Activity) opener[0]).receiveResult((Intent) opener[1], shadowOf(screen).getResultCode(), result);
	}

	/** Lets the app's start register the device with the push server (the refresh's first pass, 2 s after the first screen). */
	protected void waitForPushRegistration() {
		waitFor("push registration", () -> server.device(App.getInstance().id()) != null);
	}

	protected static int count(Uri uri, String where, String... args) {
		Cursor c = context().getContentResolver().query(uri, null, where, args.length == 0 ? null : args, null);
		if (c == null) {
			return -1;
		}
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/** A column of the first matching row, through the provider; null when no row matches. */
	protected static String value(Uri uri, String column, String where, String... args) {
		Cursor c = context().getContentResolver().query(uri, null, where, args, null);
		try {
			return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
		} finally {
			c.close();
		}
	}
}
