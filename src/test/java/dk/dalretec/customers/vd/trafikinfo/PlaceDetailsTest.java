/*
 * Taps markers on the main map and checks the detail screen that each tap starts. The ferry marker
 * opens the route's departures with their status. The open bridge opens the webcam the test adds
 * under sync id 299, and the tunnel starts no screen with a component. On the Rastepladser tab, a
 * parking place opens its free count, capacity and facilities. Each started intent is taken from
 * the main activity and launched, and betweenPopups runs between taps.
 */
package dk.dalretec.customers.vd.trafikinfo;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import dk.dalretec.customers.vd.core.activities.FerryDetailedActivity;
import dk.dalretec.customers.vd.core.activities.PlacesDetailedActivity;
import dk.dalretec.customers.vd.core.activities.WebcamDetailedActivity;
import dk.dalretec.customers.vd.core.model.WebCam;

import static dk.dalretec.customers.vd.trafikinfo.MapTabsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A ferry marker opens the ferry's departures with their status, an open bridge its webcam (a
 * tunnel marker opens nothing), a place marker the place's parking and facilities.
 */
public class PlaceDetailsTest extends AppTest {

	@Test
	public void ferryBridgeAndPlaceMarkersOpenTheirDetails() throws Exception {
		// Adds a webcam with syncId 299 titled like the bridge, so the bridge tap can be
		// identified by the webcam it carries.
		putLike(server, "webcam", "WC-2", "{'syncId':'299','title':'Limfjordsbroen'}");
		MainActivity main = start(this);
		GoogleMap map = map(main);
		tapAt(map, 56.15, 10.225);
		FerryDetailedActivity ferry = launch(FerryDetailedActivity.class, started(main, FerryDetailedActivity.class));
		assertEquals("Aarhus – Odden", text(ferry, R.id.detailed_title));
		assertEquals("Overfart: 1 time og 15 minutter", text(ferry, R.id.detailed_transport_time));
		LinearLayout departures = ferry.findViewById(R.id.detailed_departure_container);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < departures.getChildCount(); i++) {
			TextView row = departures.getChildAt(i).findViewById(R.id.ferry_departure_list_item_text);
			// Leading times are replaced by HH:MM so the rows don't depend on the clock, and
			// opaque red text (0xFFFF0000) is tagged; for example, "09:30: Forsinket" in red
			// becomes "HH:MM: Forsinket (red)".
			rows.add(row.getText().toString().replaceAll("^\\d\\d:\\d\\d", "HH:MM") + (row.getCurrentTextColor() == 0xFFFF0000 ? " (red)" : ""));
		}
		// The second row is checked by its index, while the delayed departure may sit anywhere in
		// the list.
		assertEquals("HH:MM: Normal drift", rows.get(1));
		assertTrue(rows.contains("HH:MM: Forsinket (red)"));
		// The detail screen's own map must also show a marker at the ferry's position.
		assertNotNull(markerAt(heroMap(ferry, R.id.detailed_map), 56.15, 10.225));

		// The open bridge shows the bridge's webcam; the tunnel opens nothing.
		betweenPopups();
		tapAt(map, 57.053, 9.9205);
		// The started intent's "event" extra carries the WebCam parcel, and its sync id ties it to
		// the webcam added above.
		WebCam bridgeCam = started(main, WebcamDetailedActivity.class).getParcelableExtra("event");
		assertEquals("299", bridgeCam.getSyncId());
		betweenPopups();
		tapAt(map, 57.056, 9.9345);
		idle(100);
		// Drains every activity started after the tunnel tap; intents without a component pass,
		// and any with one fails the test.
		for (android.content.Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
			assertNull(next.getComponent());
		}

		betweenPopups();
		tab(main, "Rastepladser");
		tapAt(map, 55.641, 12.115);
		PlacesDetailedActivity place = launch(PlacesDetailedActivity.class, started(main, PlacesDetailedActivity.class));
		assertEquals("Park & Ride Roskilde Øst", text(place, R.id.detailed_title));
		assertEquals("Der er 42 ledige parkeringspladser", text(place, R.id.detailed_free_text));
		assertEquals("Kapacitet: 180.", text(place, R.id.detailed_capacity_text));
		assertEquals("Cykelparkering, busforbindelse mod København.", text(place, R.id.facility_text));
		// As on the ferry screen, the place's detail map must show its marker at the tapped
		// position.
		assertNotNull(markerAt(heroMap(place, R.id.detailed_map), 55.641, 12.115));
	}
}
