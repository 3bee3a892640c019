package dk.dalretec.customers.vd.core.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.model.Area;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The route screen: start, via and end come from the address search; a stored route is shown and
 * saved back; leaving a screen opened "skip to new route" tells the caller to close too.
 */
@RunWith(RobolectricTestRunner.class)
public class NewRouteActivityTest {

	private static final LatLng ROSKILDE = new LatLng(55.641910, 12.087845);
	private static final LatLng KOEBENHAVN = new LatLng(55.676098, 12.568337);

	@Test
	public void storedRouteIsShownAndSavedBack() throws Exception {
		List<LatLng> line = Arrays.asList(ROSKILDE, new LatLng(55.66, 12.3), KOEBENHAVN);
		JSONObject stored = new JSONObject()
				.put("legs", new JSONArray().put(new JSONObject().put("duration", new JSONObject().put("value", 1800))))
				.put("bounds", new JSONObject()
						.put("northeast", new JSONObject().put("lat", KOEBENHAVN.latitude).put("lng", KOEBENHAVN.longitude))
						.put("southwest", new JSONObject().put("lat", ROSKILDE.latitude).put("lng", ROSKILDE.longitude)))
				.put("overview_polyline", new JSONObject().put("points", PolyUtil.encode(line)))
				.put("fromAddress", "Roskilde, Danmark")
				.put("toAddress", "København, Danmark")
				.put("viaAddress", "")
				.put("viaLat", -1.0)
				.put("viaLng", -1.0);
		Area area = new Area();
		area.setName("Pendling");
		area.setIsRoute(true);
		area.setRoute(stored.toString());

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewRouteActivity.class);
		intent.putExtra("area", (Parcelable) area);
		intent.putExtra("editmode", true);
		intent.putExtra("fulledit", false);
		NewRouteActivity activity = Robolectric.buildActivity(NewRouteActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

		assertEquals("Roskilde, Danmark", ((TextView) activity.findViewById(R.id.new_route_from)).getText().toString());
		assertEquals("København, Danmark", ((TextView) activity.findViewById(R.id.new_route_to)).getText().toString());
		assertEquals(1, mapOf(activity).getPolylines().size());

		shadowOf(activity).clickMenuItem(R.id.save);

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertFalse(result.hasExtra("newArea"));
		Area saved = result.getParcelableExtra("area");
		assertTrue(saved.isRoute());
		assertEquals("Pendling", saved.getName());
		assertEquals(ROSKILDE.latitude, saved.getLatitude1(), 1e-9);
		assertEquals(KOEBENHAVN.longitude, saved.getLongitude2(), 1e-9);
		assertEquals("Roskilde, Danmark", new JSONObject(saved.getRoute()).getString("fromAddress"));
	}

	@Test
	public void startAndEndComeFromTheAddressSearch() {
		NewRouteActivity activity = Robolectric.buildActivity(NewRouteActivity.class).setup().get();

		activity.findViewById(R.id.new_route_from).performClick();
		ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(AddressSearchActivity.class.getName(), search.intent.getComponent().getClassName());
		Bundle place = new Bundle();
		place.putString("placeId", "dk-place-0010");
		shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("bundle", place));

		activity.findViewById(R.id.new_route_to).performClick();
		search = shadowOf(activity).getNextStartedActivityForResult();
		Bundle position = new Bundle();
		position.putParcelable("position", KOEBENHAVN);
		shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("bundle", position));

		TextView from = (TextView) activity.findViewById(R.id.new_route_from);
		TextView to = (TextView) activity.findViewById(R.id.new_route_to);
		waitFor(from, to);
		assertTrue(from.getText().toString().startsWith("Roskilde"));
		assertTrue(to.getText().length() > 0);

		// Editing the start again passes the current text and point to the search.
		activity.findViewById(R.id.new_route_from).performClick();
		search = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(from.getText().toString(), search.intent.getStringExtra("currentInput"));
		assertNotNull(search.intent.getParcelableExtra("editLocation"));
	}

	@Test
	public void leavingASkippedToRouteScreenClosesTheCallerToo() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewRouteActivity.class);
		intent.putExtra("skipToNewRoute", true);
		NewRouteActivity activity = Robolectric.buildActivity(NewRouteActivity.class, intent).setup().get();

		activity.onBackPressed();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("skipToNewRoute", false));
	}

	/**
	 * The place lookup and the reverse geocoding run off the main thread.
	 */
	private static void waitFor(TextView... views) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			boolean all = true;
			for (TextView v : views) {
				all &= v.getText().length() > 0;
			}
			if (all) return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static GoogleMap mapOf(NewRouteActivity activity) {
		final GoogleMap[] map = new GoogleMap[1];
		SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.new_route_map);
		fragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map[0] = googleMap;
			}
		});
		ShadowLooper.idleMainLooper();
		return map[0];
	}
}
