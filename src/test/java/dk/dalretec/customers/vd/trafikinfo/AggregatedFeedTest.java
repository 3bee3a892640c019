/*
 * Starts the app through its launcher activity against AppTest's test server and waits until the
 * start opens a given screen. Before starting, each test edits the server's app document or makes
 * it fail. Afterwards it checks what Settings, App.dataFeedConfiguration and BottomMenuUtil
 * report. A successful feed replaces the defaults and a failing one leaves them. The one helper
 * can also be used from other tests in the package.
 */
package dk.dalretec.customers.vd.trafikinfo;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.activities.GeofenceAcceptActivity;
import dk.dalretec.customers.vd.core.activities.VersionNotSupportetActivity;
import dk.dalretec.customers.vd.core.model.Settings;
import dk.dalretec.customers.vd.core.util.BottomMenuUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The aggregated feed at the first start: the launcher waits for it, stores what it carries and
 * takes its tabs and data feeds into use before going on.
 */
public class AggregatedFeedTest extends AppTest {

	@Test
	public void theFirstStartStoresTheFeedAndUsesItsConfiguration() throws Exception {
		JSONObject config = server.document("app").getJSONObject("appconfiguration");
		// Turns off the fifth tab and the ninth data feed in the served document; the asserts
		// below expect these to be tab_places and data_ferries.
		config.getJSONArray("tabs").getJSONObject(4).put("active", false);
		config.getJSONArray("data").getJSONObject(8).put("active", false);
		// data_ferries is on before the start, so reading false afterwards shows the feed's
		// settings were applied.
		assertTrue(App.dataFeedConfiguration.get("data_ferries"));
		startedFromLauncher(GeofenceAcceptActivity.class);

		Settings s = App.getInstance().getSettings();
		assertEquals("Vintertrafik", s.getDynamicLink(context()).getJSONObject(0).getString("menuText"));
		assertEquals(5001, s.getAppMessages(context()).getJSONObject(0).getInt("messageId"));
		assertEquals(7001, s.getSurvey(context()).getInt("id"));
		assertTrue(s.isShowSurvey(context()));
		assertFalse(App.dataFeedConfiguration.get("data_ferries"));
		assertFalse(BottomMenuUtil.isBottomMenuActive("tab_places"));
		assertTrue(BottomMenuUtil.isBottomMenuActive("tab_webcam"));
		// The request to v1/app must have carried the appVersion parameter 1217.
		assertEquals("1217", server.lastReceived("v1/app").param("appVersion"));
	}

	@Test
	public void anUnsupportedMinversionLeadsToTheUpdateScreen() throws Exception {
		// A minversion of 1218 is one above the 1217 the app sends, so the start must lead to the
		// update screen.
		server.document("app").getJSONObject("appconfiguration").put("minversion", 1218);
		startedFromLauncher(VersionNotSupportetActivity.class);
	}

	@Test
	public void aFailingFeedLeavesTheDefaultsAndTheStartGoesOn() throws Exception {
		// Every request to v1/app gets a 500 answer.
		server.failAlways("v1/app", 500);
		startedFromLauncher(GeofenceAcceptActivity.class);
		// Without a feed, the stored dynamic links stay an empty array and the tab and data feed
		// keep their defaults.
		assertEquals(new JSONArray().toString(), App.getInstance().getSettings().getDynamicLink(context()).toString());
		assertTrue(App.dataFeedConfiguration.get("data_ferries"));
		assertTrue(BottomMenuUtil.isBottomMenuActive("tab_places"));
	}

	/** Starts the launcher activity as the host does and waits until it starts the given one. */
	static Intent startedFromLauncher(final Class<?> target) throws Exception {
		// Finds the launcher activity from the package's launch intent instead of naming a class.
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		final Activity splash = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// A one-element array, because the anonymous Callable can't assign a local variable.
		final Intent[] found = new Intent[1];
		waitFor(target.getSimpleName() + " started", new Callable<Boolean>() {
			public Boolean call() {
				// Each check takes the next started activity from the splash's shadow; intents for
				// any other activity are consumed and dropped.
				Intent next = shadowOf(splash).getNextStartedActivity();
				if (next != null && next.getComponent().getClassName().equals(target.getName())) {
					found[0] = next;
				}
				return found[0] != null;
			}
		});
		return found[0];
	}
}
