/*
 * Drives the subscription overview's "new route or area" flow as a user would, then checks what
 * the fake push server holds for this device and what the local Area table and the overview list
 * show. Each test launches the overview and waits for push registration, then clicks through the
 * chooser into the area or route screen. Results are handed back one screen at a time with
 * resultBack, so the order of startedFrom and resultBack calls mirrors the activity stack. The
 * helpers read the server's stored areas (area), reach the Google map inside a screen's map
 * fragment (map), and change a name through the editor's title dialog (rename).
 */
package dk.dalretec.customers.vd.trafikinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.AreaOrRouteActivity;
import dk.dalretec.customers.vd.core.LocationFromMapActivity;
import dk.dalretec.customers.vd.core.fragments.AddressSearchActivity;
import dk.dalretec.customers.vd.core.fragments.NewAreaActivity;
import dk.dalretec.customers.vd.core.fragments.NewRouteActivity;
import dk.dalretec.customers.vd.core.fragments.RouteAreaEditorActivity;
import dk.dalretec.customers.vd.core.model.Area;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * "Ny rute eller nyt område" in the subscription overview: an area drawn on the map, a route
 * from an address and a map point, and an area's categories and name in its editor.
 */
public class PushAreaAndRouteTest extends AppTest {

	/**
	 * The route's end point is picked here on the map. It must come back as the destination
	 * latitude of the directions request and as the saved route's northeast longitude.
	 */
	private static final LatLng KOEBENHAVN = new LatLng(55.676098, 12.568337);

	@Test
	public void newAreaIsSubscribedAndItsCategoriesAndNameFollow() throws Exception {
		SubscriptionOverviewActivity overview = overview();
		overview.findViewById(R.id.new_route_area_button).performClick();
		AreaOrRouteActivity chooser = startedFrom(overview, AreaOrRouteActivity.class);
		chooser.findViewById(R.id.area_or_route_area).performClick();
		NewAreaActivity draw = startedFrom(chooser, NewAreaActivity.class);
		idle(500);
		// The user fits the map to Aarhus and saves.
		map(draw, R.id.map).moveCameraByGesture(CameraUpdateFactory.newLatLngBounds(
				new LatLngBounds(new LatLng(56.10, 10.10), new LatLng(56.20, 10.30)), 0));
		idle(100);
		// The area is saved through its options menu item, the same path a tap on the toolbar
		// takes.
		shadowOf(draw).clickMenuItem(R.id.save);
		idle(500);
		// The drawing screen closes first, then the chooser, which brings control back to the
		// overview.
		resultBack(draw);
		resultBack(chooser);
		// area(0) waits until the server holds at least one area for this device, so the
		// assertions below do not race the upload.
		JSONObject saved = area(0);
		assertEquals("Område 1", saved.getJSONObject("area").getString("name"));
		// A freshly drawn area is sent with category 127, which the editor reduces below.
		assertEquals(127, saved.getInt("category"));
		double south = saved.getJSONObject("area").getDouble("southWestLatitude");
		double north = saved.getJSONObject("area").getDouble("northEastLatitude");
		// The stored bounds must enclose 56.15, the middle of the Aarhus box (56.10 to 56.20), and
		// span less than one degree of latitude. This shows the saved area follows the camera
		// rather than a wider default region.
		assertTrue(south < 56.15 && north > 56.15 && north - south < 1);
		assertEquals(1, count(Area.CONTENT_URI, "name=?", "Område 1"));
		ListView areas = overview.findViewById(R.id.route_area_section_list);
		assertEquals(1, areas.getAdapter().getCount());

		// The editor: one category off takes "all" with it; a name differing only in case is kept.
		idle(100);
		// Tapping the first row opens the editor for the area that was just saved.
		areas.getChildAt(0).performClick();
		RouteAreaEditorActivity editor = startedFrom(overview, RouteAreaEditorActivity.class);
		idle(500);
		ListView categories = editor.findViewById(R.id.route_area_editor_category_list);
		((CompoundButton) categories.getChildAt(1).findViewById(R.id.toggleButton)).performClick();
		// "OMRÅDE 1" differs from the current name only in case, so the title is expected to stay
		// "Område 1".
		rename(editor, "OMRÅDE 1");
		assertEquals("Område 1", editor.getSupportActionBar().getTitle());
		rename(editor, "Aarhus");
		// Leaving the editor is what sends the changes, so the wait checks the server's stored
		// name rather than the screen.
		editor.onBackPressed();
		waitFor("area changed", () -> "Aarhus".equals(area(0).getJSONObject("area").getString("name")));
		// 127 - 1 - 4 = 122 is the category expected after the single toggle made above.
		assertEquals(127 - 1 - 4, area(0).getInt("category"));
		resultBack(editor);
		idle(100);
		// Once back on the overview, its first row must show the new name.
		assertEquals("Aarhus", ((TextView) areas.getChildAt(0).findViewById(R.id.subscription_route_area_title)).getText());
	}

	@Test
	public void newRouteFromAnAddressAndAMapPointIsSubscribedWithItsDirections() throws Exception {
		SubscriptionOverviewActivity overview = overview();
		overview.findViewById(R.id.new_route_area_button).performClick();
		AreaOrRouteActivity chooser = startedFrom(overview, AreaOrRouteActivity.class);
		chooser.findViewById(R.id.area_or_route_route).performClick();
		NewRouteActivity route = startedFrom(chooser, NewRouteActivity.class);

		// Start: typed, picked from the place predictions.
		route.findViewById(R.id.new_route_from).performClick();
		AddressSearchActivity search = startedFrom(route, AddressSearchActivity.class);
		AutoCompleteTextView input = search.findViewById(R.id.choose_location);
		// Characters are appended one at a time, as a keyboard would type them, so each letter is
		// a separate change to the field.
		for (char c : "Hol".toCharArray()) {
			input.append(String.valueOf(c));
		}
		// "Hol" yields two predictions; adding "b" must narrow them to the single "Holbæk,
		// Danmark".
		waitFor("predictions", () -> input.getAdapter().getCount() == 2);
		input.append("b");
		waitFor("fewer predictions", () -> input.getAdapter().getCount() == 1);
		assertEquals("Holbæk, Danmark", input.getAdapter().getItem(0));
		// Enter picks the only prediction left in the list.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		resultBack(search);
		TextView from = route.findViewById(R.id.new_route_from);
		// The start field is filled after the search screen returns, so the test waits for it.
		waitFor("start", () -> from.getText().toString().startsWith("Holbæk"));

		// End: a point chosen on the map.
		route.findViewById(R.id.new_route_to).performClick();
		search = startedFrom(route, AddressSearchActivity.class);
		search.findViewById(R.id.choose_on_map).performClick();
		LocationFromMapActivity pick = startedFrom(search, LocationFromMapActivity.class);
		idle(500);
		// Moving the camera to KOEBENHAVN at zoom 12 sets the point that the choose button takes.
		map(pick, R.id.location_from_map_map).moveCameraByGesture(CameraUpdateFactory.newLatLngZoom(KOEBENHAVN, 12));
		idle(100);
		pick.findViewById(R.id.location_from_map_choose).performClick();
		resultBack(pick);
		resultBack(search);
		GoogleMap routeMap = map(route, R.id.new_route_map);
		// Two or more polylines on the route map means the directions answer has arrived and been
		// drawn.
		waitFor("routes", () -> routeMap.getPolylines().size() >= 2);
		// The destination parameter is "lat,lng", so split(",")[0] gives the latitude, compared to
		// within 1e-5.
		assertEquals(KOEBENHAVN.latitude, Double.parseDouble(server.lastReceived("directions/json").param("destination").split(",")[0]), 1e-5);

		// Swapped while the directions fail: the old routes no longer fit the points, so none is saved.
		View progress = route.findViewById(R.id.new_route_progress);
		// The next directions request will answer 500, so the swap below gets no routes.
		server.failNext("directions/json", 500);
		route.findViewById(R.id.new_route_swap).performClick();
		// The progress view going GONE marks the end of the failed request.
		waitFor("the failed directions", () -> progress.getVisibility() == View.GONE);
		shadowOf(route).clickMenuItem(R.id.save);
		// With the points swapped and no route that fits them, save must leave the screen open.
		assertFalse(route.isFinishing());
		// A second swap restores the original order, and this time the directions succeed.
		route.findViewById(R.id.new_route_swap).performClick();
		waitFor("routes again", () -> progress.getVisibility() == View.GONE && routeMap.getPolylines().size() >= 2);

		shadowOf(route).clickMenuItem(R.id.save);
		resultBack(route);
		resultBack(chooser);
		JSONObject saved = area(0);
		assertTrue(saved.getBoolean("isRoute"));
		assertEquals("Rute 1", saved.getJSONObject("area").getString("name"));
		// The "route" field is itself a JSON string, so it is parsed again before reading
		// fromAddress.
		assertTrue(new JSONObject(saved.getString("route")).getString("fromAddress").startsWith("Holbæk"));
		// The eastern end of the route is København, so its longitude is the saved area's
		// northeast longitude.
		assertEquals(KOEBENHAVN.longitude, saved.getJSONObject("area").getDouble("northEastLongitude"), 1e-5);

		// Editing the stored route shows its addresses again.
		idle(100);
		((ListView) overview.findViewById(R.id.route_area_section_list)).getChildAt(0).performClick();
		RouteAreaEditorActivity editor = startedFrom(overview, RouteAreaEditorActivity.class);
		// The edit button reopens NewRouteActivity on the stored route.
		editor.findViewById(R.id.route_area_editor_edit_button).performClick();
		NewRouteActivity edit = startedFrom(editor, NewRouteActivity.class);
		idle(500);
		assertTrue(((TextView) edit.findViewById(R.id.new_route_from)).getText().toString().startsWith("Holbæk"));
	}

	@Test
	public void backingOutKeepsTheOverviewUnlessItSkippedToANewRoute() {
		SubscriptionOverviewActivity overview = overview();
		overview.findViewById(R.id.new_route_area_button).performClick();
		AreaOrRouteActivity chooser = startedFrom(overview, AreaOrRouteActivity.class);
		chooser.findViewById(R.id.area_or_route_area).performClick();
		NewAreaActivity draw = startedFrom(chooser, NewAreaActivity.class);
		// The toolbar's home item backs out of drawing without saving, and the chooser stays open.
		shadowOf(draw).clickMenuItem(android.R.id.home);
		resultBack(draw);
		assertFalse(chooser.isFinishing());
		chooser.onBackPressed();
		resultBack(chooser);
		assertFalse(overview.isFinishing());
		// Backing out of both screens leaves no Area row.
		assertEquals(0, count(Area.CONTENT_URI, null));

		// The tip's "skip to new route" opens the route screen at once; leaving it leaves both.
		SubscriptionOverviewActivity skipped = launch(SubscriptionOverviewActivity.class,
				new Intent(context(), SubscriptionOverviewActivity.class).putExtra("skipToNewRoute", true));
		NewRouteActivity route = startedFrom(skipped, NewRouteActivity.class);
		route.onBackPressed();
		resultBack(route);
		assertTrue(skipped.isFinishing());
	}

	/**
	 * Waiting for push registration means the server holds the device before any area or route is
	 * sent.
	 */
	private SubscriptionOverviewActivity overview() {
		SubscriptionOverviewActivity overview = launch(SubscriptionOverviewActivity.class, new Intent(context(), SubscriptionOverviewActivity.class));
		waitForPushRegistration();
		return overview;
	}

	/**
	 * Waits until the server's "areas" array for this app's id has more than index entries, then
	 * reads that entry; index 0 therefore needs one stored area.
	 */
	private JSONObject area(int index) throws Exception {
		waitFor("area on the server", () -> server.device(App.getInstance().id()).getJSONArray("areas").length() > index);
		return server.device(App.getInstance().id()).getJSONArray("areas").getJSONObject(index);
	}

	/**
	 * Throws ClassCastException if the screen is not a support FragmentActivity or if the fragment
	 * with this id is not a SupportMapFragment.
	 */
	private static GoogleMap map(Activity screen, int fragmentId) {
		return ((SupportMapFragment) ((android.support.v4.app.FragmentActivity) screen).getSupportFragmentManager()
				.findFragmentById(fragmentId)).getGoogleMap();
	}

	/**
	 * Opens the title dialog from the menu and writes the name into the dialog view's first child,
	 * which must be an EditText. It then confirms with the positive button and idles so the new
	 * title can take effect.
	 */
	private static void rename(RouteAreaEditorActivity editor, String name) {
		shadowOf(editor).clickMenuItem(R.id.edit_title);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
	}
}
