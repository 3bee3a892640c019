/*
 * Follows the real start path: the launch intent from the package manager names the first
 * activity, which is built and set up. The test then polls for each activity it starts, builds
 * GeofenceAcceptActivity and MainActivity from those intents by hand, and passes the consent
 * result back with receiveResult. Native graphics mode lets the main screen be drawn into a
 * bitmap. The second test stops the splash before the aggregated feed arrives and checks that it
 * still moves on to the consent screen after a restart.
 */
package dk.dalretec.customers.vd.trafikinfo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import dk.dalretec.customers.vd.core.activities.GeofenceAcceptActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start as the host runs it: the launcher from the manifest, the first-start geofence consent
 * screen, then the main screen with its bottom tabs, filled from the stand-in server. Prints the
 * screen's texts and leaves a picture of it in target/start-screen.png (the README's start
 * command runs this test).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

	@Test
	public void launcherReachesTheMainScreenWithTheFiveDefaultTabs() throws Exception {
		// The launcher activity's class is read from the launch intent, so the test does not name
		// it.
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		Activity splashActivity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

		// First start: the splash waits for the aggregated feed, then asks for geofence consent.
		Intent consent = waitForStarted(splashActivity, GeofenceAcceptActivity.class);
		Activity accept = Robolectric.buildActivity(GeofenceAcceptActivity.class, consent).setup().get();
		// Denying consent still produces a result, which is delivered to the splash by hand
		// through receiveResult.
		accept.findViewById(R.id.deny_button).performClick();
		idle(100);
		shadowOf(splashActivity).receiveResult(consent, shadowOf(accept).getResultCode(), shadowOf(accept).getResultIntent());

		Intent main = waitForStarted(splashActivity, MainActivity.class);
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		// The first refresh fills the traffic tab's map from the server.
		waitFor("traffic on the map", new java.util.concurrent.Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The map can still be null here, so it is checked before its visible markers are
				// counted.
				GoogleMap map = MapTabsTest.map(activity);
				return map != null && visibleMarkers(map) > 0;
			}
		});
		System.out.println("Markers on the map: " + visibleMarkers(MapTabsTest.map(activity)));

		BottomNavigationView tabs = activity.findViewById(R.id.bottom_navigation);
		Menu menu = tabs.getMenu();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		// The bottom navigation must hold exactly five items, the first titled with the traffic
		// density string.
		assertEquals(5, titles.size());
		assertEquals(context().getString(R.string.mapsection_traffic_density), titles.get(0));

		printScreen(activity);
	}

	@Test
	public void aSplashLeftBeforeTheFirstFeedStillMovesOnWhenTheUserComesBack() throws Exception {
		// The one-element array lets the anonymous receiver count every aggregated-feed broadcast
		// in a value the test can read.
		final int[] feeds = new int[1];
		LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				feeds[0]++;
			}
		}, new IntentFilter("AGGREGATED_FEED_BROADCAST"));
		// Left before the main looper runs again, so the feed can only arrive after the stop.
		ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).create().start().resume();
		splash.pause().stop();
		waitFor("the first feed", new java.util.concurrent.Callable<Boolean>() {
			@Override
			public Boolean call() {
				return feeds[0] > 0;
			}
		});
		// Restarting the stopped splash must pick up the feed that arrived meanwhile and start the
		// consent screen.
		splash.restart().start().resume();
		waitForStarted(splash.get(), GeofenceAcceptActivity.class);
	}

	/**
	 * Counts the markers whose isVisible is true; a map with no markers gives 0.
	 */
	private static int visibleMarkers(GoogleMap map) {
		int n = 0;
		for (Marker m : map.getMarkers()) {
			n += m.isVisible() ? 1 : 0;
		}
		return n;
	}

	/**
	 * Polls the started-activity queue of from, taking the next intent on each call, so intents
	 * for other classes are consumed and dropped. The first intent whose component class equals
	 * target's name is kept in the array and returned once the wait ends.
	 */
	private static Intent waitForStarted(final Activity from, final Class<?> target) {
		final Intent[] found = new Intent[1];
		waitFor(target.getSimpleName() + " started", new java.util.concurrent.Callable<Boolean>() {
			@Override
			public Boolean call() {
				Intent next = shadowOf(from).getNextStartedActivity();
				if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(target.getName())) {
					found[0] = next;
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	private static void printScreen(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		collectTexts(root, texts);
		System.out.println("Main screen texts:");
		for (String t : texts) {
			System.out.println("  " + t);
		}
		// Width and height are at least 1, so createBitmap gets a valid size even if the decor
		// view was never laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The picture is written to target/start-screen.png under the working directory; mkdirs
		// creates target first if it is absent.
		File out = new File("target", "start-screen.png");
		out.getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(out);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		System.out.println("Screen picture: " + out.getAbsolutePath());
		assertNotNull(bitmap);
	}

	/**
	 * Walks the view tree depth first, in child index order. A view that is not VISIBLE is skipped
	 * together with all its children, and the text of each TextView with non-empty text is
	 * collected.
	 */
	private static void collectTexts(View v, List<String> texts) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			texts.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectTexts(((ViewGroup) v).getChildAt(i), texts);
			}
		}
	}
}
