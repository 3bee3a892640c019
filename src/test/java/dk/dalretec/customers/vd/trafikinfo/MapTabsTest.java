package dk.dalretec.customers.vd.trafikinfo;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.ListPopupWindow;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Iterator;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.content.ContentFragment;
import dk.dalretec.customers.vd.core.activities.GeofenceAcceptActivity;
import dk.dalretec.customers.vd.core.content.map.overlays.Overlay;
import standin.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's bottom tabs: each shows its map overlay from the stored rows (what the Maps
 * stand-in was given), the toolbar title follows the tab, clusters open on a tap, a camera stop
 * reloads; the tabs the aggregated feed turns on sit in the More popup, their rows downloaded by the
 * refresh.
 */
public class MapTabsTest extends AppTest {

	@Test
	public void eachTabShowsItsOverlayAndTitle() throws Exception {
		putLike(server, "traffic", "TR-1001", "{'syncId':'TR-L','mcid':'TR-L','infoType':'POLYLINE','bidirectional':true,'latitude':55.70,'longitude':12.50,"
				+ "'positions':[{'latitude':55.70,'longitude':12.50},{'latitude':55.71,'longitude':12.52},{'latitude':55.72,'longitude':12.55}]}");
		putLike(server, "traffic", "TR-1002", "{'syncId':'TR-A','mcid':'TR-A','infoType':'POLYGON','latitude':56.40,'longitude':9.40,"
				+ "'positions':[{'latitude':56.40,'longitude':9.40},{'latitude':56.45,'longitude':9.40},{'latitude':56.45,'longitude':9.50}]}");
		MainActivity activity = start(this);
		GoogleMap map = map(activity);

		// Overview of the country: the events crowd into clusters (at zoom 4 into one, whichever
		// event the clustering starts from), the area is drawn, and the traffic density lines come
		// from the server.
		map.moveCameraByGesture(CameraUpdateFactory.newLatLngZoom(new LatLng(55.9, 10.5), 4));
		waitFor("traffic cluster", 30000, () -> trafficCluster(map) != null);
		assertEquals("Trafik", activity.getSupportActionBar().getTitle());
		assertEquals(1, map.getPolygons().size());
		waitFor("density lines", () -> map.getPolylines().size() >= 4);

		// A cluster tap zooms in on its events.
		float zoom = map.getCameraPosition().zoom;
		map.clickMarker(trafficCluster(map));
		idle(100);
		assertTrue(map.getCameraPosition().zoom > zoom);

		// A camera stop reloads: the density lines for the new box, and from zoom 9 the event's line
		// with a marker at both ends (it runs both ways).
		int densityRequests = server.received("map/v2").size();
		map.moveCameraByGesture(CameraUpdateFactory.newLatLngZoom(new LatLng(55.71, 12.52), 11));
		waitFor("line with both end markers", () -> markerAt(map, 55.70, 12.50) != null && markerAt(map, 55.72, 12.55) != null && line(map, 55.70) != null);
		assertEquals(0xFFFF0000, line(map, 55.70).getColor());
		waitFor("density reload", () -> server.received("map/v2").size() > densityRequests);

		map.moveCameraByGesture(CameraUpdateFactory.newLatLngZoom(new LatLng(56.0, 10.5), 6));
		tab(activity, "Vejarbejde");
		waitFor("roadwork", () -> shows(map, ROADWORK) && !shows(map, TRAFFIC));
		tab(activity, "Webkamera");
		waitFor("webcams", () -> shows(map, WEBCAMS) && !shows(map, ROADWORK));
		tab(activity, "Rastepladser");
		waitFor("places", () -> shows(map, PLACES) && !shows(map, WEBCAMS));

		tab(activity, "P4 Trafik");
		ListView p4 = activity.findViewById(R.id.p4listview);
		assertEquals(View.VISIBLE, p4.getVisibility());
		assertTrue(p4.getCount() > 0);
	}

	@Test
	public void theFeedTurnsOnMoreTabsShownInThePopup() throws Exception {
		turnOnAllTabs(server);

		MainActivity activity = start(this);
		GoogleMap map = map(activity);
		BottomNavigationView bar = activity.findViewById(R.id.bottom_navigation);
		assertEquals(5, bar.getMenu().size());
		assertEquals("Mere", bar.getMenu().getItem(4).getTitle());

		more(activity, "Temperatur");
		waitFor("temperature stations", () -> shows(map, 55.678, 12.347, 55.33, 11.1, 56.143, 10.118, 55.37, 10.32, 57.03, 9.96));
		// Wind comes with the five-minute refresh.
		App.getInstance().getSettings().setUpdateFiveMinute(new Date(System.currentTimeMillis() - 6 * 60 * 1000));
		more(activity, "Vind");
		waitFor("wind stations", () -> shows(map, 55.34, 11.03, 55.58, 12.68, 57.053, 9.92, 55.705, 9.6, 54.95, 11.98)
				&& !shows(map, 55.678, 12.347, 55.33, 11.1, 56.143, 10.118, 55.37, 10.32, 57.03, 9.96));
		// The winter feed's status message shows when the icy tab opens.
		Field slippery = dk.dalretec.customers.vd.core.MainActivity.class.getDeclaredField("slipperyRoadsOverlay");
		slippery.setAccessible(true);
		waitFor("winter status message", () -> ((Overlay) slippery.get(activity)).getStatusMessages().size() == 1);
		more(activity, "Glatføre");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Der er varslet glatføre i Nordjylland i nat."));
		waitFor("icy roads and areas", () -> shows(map, 55.6761, 12.5683, 56.1629, 10.2039, 57.0488, 9.9217) && line(map, 56.998) != null);
		assertTrue(server.lastReceived("map/v2").toString().contains("type=WINTERICY"));
		more(activity, "Saltning");
		waitFor("salted roads", () -> line(map, 55.644) != null && line(map, 56.998).getPoints().size() == 2);
		assertTrue(server.lastReceived("map/v2").toString().contains("type=WINTERSALT"));
		more(activity, "Cykelsaltning");
		waitFor("bicycle paths", () -> shows(map, 55.70, 12.45, 55.67, 12.49, 55.73, 12.5) && line(map, 55.657) != null);
		more(activity, "Serviceniveau");
		waitFor("service levels", () -> shows(map, 55.674, 12.5515) && line(map, 56.12) != null);
	}

	static final double[] TRAFFIC = {55.644, 12.4312, 55.3522, 10.302, 57.021, 9.958, 55.341, 11.033, 56.1572, 10.2107};
	static final double[] ROADWORK = {56.093, 10.088, 57.056, 9.9345, 55.643, 12.033};
	static final double[] WEBCAMS = {55.33, 10.98, 57.047, 9.933, 55.656, 12.417, 55.518, 9.749, 56.11, 10.12};
	static final double[] PLACES = {55.641, 12.115, 55.488, 9.872, 56.034, 9.947, 56.087, 10.037};

	// ---- helpers shared by the main screen's tests ----

	/**
	 * A feed that turns every tab and data feed on: the first start from the launcher stores it,
	 * then the app starts again (a new process) with it, and its refresh downloads the tabs' rows.
	 */
	static void turnOnAllTabs(ApiServer server) throws Exception {
		JSONArray tabs = new JSONArray();
		for (String t : new String[] {"traffic", "roadwork", "p4", "webcam", "places", "temperature", "wind", "icy", "salt", "saltbicycle", "servicelevels"}) {
			tabs.put(new JSONObject().put("identifier", "tab_" + t).put("active", true));
		}
		JSONArray feeds = new JSONArray();
		for (String f : new String[] {"traffic", "places", "p4", "traveltime", "roadwork", "webcams", "tunnel", "bridge", "ferries",
				"temperature", "wind", "icy", "salt", "saltbicycle", "service_levels"}) {
			feeds.put(new JSONObject().put("identifier", "data_" + f).put("active", true));
		}
		server.document("app").getJSONObject("appconfiguration").put("tabs", tabs).put("data", feeds);
		AggregatedFeedTest.startedFromLauncher(GeofenceAcceptActivity.class);
		startAgain();
	}

	static MainActivity start(AppTest test) {
		MainActivity activity = test.launch(MainActivity.class, new Intent(context(), MainActivity.class));
		waitFor("map", () -> map(activity) != null);
		return activity;
	}

	/** Zooms in on the place, waits for its marker and taps it, as the user does to open its details. */
	static void tapAt(GoogleMap map, double lat, double lng) {
		map.moveCameraByGesture(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 12));
		waitFor("marker", 30000, () -> markerAt(map, lat, lng) != null);
		map.clickMarker(markerAt(map, lat, lng));
	}

	/** The app opens one detail screen per two seconds: the next tap waits that long. */
	static void betweenPopups() throws InterruptedException {
		Thread.sleep(2000);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The activity of the type the screen starts (others, like the permission request, are passed over). */
	static Intent started(Activity from, Class<?> type) {
		Intent[] found = new Intent[1];
		waitFor(type.getSimpleName() + " started", () -> {
			for (Intent next; found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null; ) {
				if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
					found[0] = next;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** A detail screen's small map, once it has been moved to the entity. */
	static GoogleMap heroMap(FragmentActivity detail, int id) {
		SupportMapFragment f = (SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(id);
		waitFor("small map", () -> f.getGoogleMap() != null && !f.getGoogleMap().getCameraUpdates().isEmpty());
		return f.getGoogleMap();
	}

	static GoogleMap map(MainActivity activity) {
		return ((ContentFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getGoogleMap();
	}

	/** Taps the bottom tab with the title. */
	static void tab(MainActivity activity, String title) {
		BottomNavigationView tabs = activity.findViewById(R.id.bottom_navigation);
		Menu menu = tabs.getMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				tabs.findViewById(menu.getItem(i).getItemId()).performClick();
				idle(300);
				if (!"Mere".equals(title)) {
					assertEquals(title, activity.getSupportActionBar().getTitle());
				}
				return;
			}
		}
		throw new AssertionError("no tab " + title);
	}

	/** Taps the More tab, then the popup's row with the title. */
	static void more(MainActivity activity, String title) throws Exception {
		tab(activity, "Mere");
		Field f = dk.dalretec.customers.vd.core.MainActivity.class.getDeclaredField("popupMenu");
		f.setAccessible(true);
		ListView rows = ((ListPopupWindow) f.get(activity)).getListView();
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			if (title.equals(((TextView) row.findViewById(R.id.popup_menu_row_title)).getText().toString())) {
				rows.performItemClick(row, i, i);
				idle(300);
				assertEquals(title, activity.getSupportActionBar().getTitle());
				return;
			}
		}
		throw new AssertionError("no popup row " + title);
	}

	static Marker markerAt(GoogleMap map, double lat, double lng) {
		return markerAt(map, lat, lng, false);
	}

	/** Whether a marker (one item's or a cluster's, which sits on one of its items) shows at one of the places. */
	static boolean shows(GoogleMap map, double... latLngs) {
		for (int i = 0; i < latLngs.length; i += 2) {
			if (markerAt(map, latLngs[i], latLngs[i + 1]) != null) {
				return true;
			}
		}
		return false;
	}

	/** A cluster of the traffic events: they are drawn by the cluster manager over their hidden markers. */
	static Marker trafficCluster(GoogleMap map) {
		for (Marker hidden : map.getMarkers()) {
			Marker c = hidden.isVisible() ? null : cluster(map, hidden.getPosition().latitude, hidden.getPosition().longitude);
			if (c != null) {
				return c;
			}
		}
		return null;
	}

	/** A cluster's marker: its icon is drawn (with the count), not a plain resource. */
	static Marker cluster(GoogleMap map, double lat, double lng) {
		return markerAt(map, lat, lng, true);
	}

	private static Marker markerAt(GoogleMap map, double lat, double lng, boolean drawnIcon) {
		for (Marker m : map.getMarkers()) {
			if (m.isVisible() && Math.abs(m.getPosition().latitude - lat) < 1e-6 && Math.abs(m.getPosition().longitude - lng) < 1e-6
					&& (!drawnIcon || m.getIcon().getBitmap() != null)) {
				return m;
			}
		}
		return null;
	}

	static Polyline line(GoogleMap map, double startLatitude) {
		for (Polyline p : map.getPolylines()) {
			if (p.getPoints().get(0).latitude == startLatitude) {
				return p;
			}
		}
		return null;
	}

	/** Serves a copy of a shipped item with some fields changed. */
	static void putLike(ApiServer server, String feed, String key, String changes) throws Exception {
		for (JSONObject item : server.items(feed)) {
			if (key.equals(item.optString("syncId"))) {
				JSONObject c = new JSONObject(changes);
				for (Iterator<String> k = c.keys(); k.hasNext(); ) {
					String name = k.next();
					item.put(name, c.get(name));
				}
				server.put(feed, item);
				return;
			}
		}
		throw new AssertionError("no " + key + " in " + feed);
	}
}
