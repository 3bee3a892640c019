package dk.dalretec.customers.vd.trafikinfo;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import dk.dalretec.customers.vd.core.ListViewActivity;
import dk.dalretec.customers.vd.core.activities.PopupEntityDetailedActivity;
import dk.dalretec.customers.vd.core.activities.RoadworkDetailedActivity;
import dk.dalretec.customers.vd.core.activities.TrafficDetailedActivity;

import static dk.dalretec.customers.vd.trafikinfo.MapTabsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A traffic or roadwork marker opens the event's detail screen: its texts and a small map with the
 * event's line, its neighbours and the travel-time feed; a travel-time row of the list opens its
 * route.
 */
public class EventDetailsTest extends AppTest {

	@Test
	public void eventMarkersAndRouteRowsOpenTheirDetails() throws Exception {
		MainActivity main = start(this);
		GoogleMap map = map(main);
		tapAt(map, 55.644, 12.4312);
		TrafficDetailedActivity traffic = launch(TrafficDetailedActivity.class, started(main, TrafficDetailedActivity.class));
		assertEquals("Kø på Motorring 3", text(traffic, R.id.detailed_title));
		assertTrue(text(traffic, R.id.detailed_bodytext).startsWith("Motorring 3 (M3) i retning mod Helsingør"));
		GoogleMap small = heroMap(traffic, R.id.detailed_map);
		// The event's red line over its halo, its sign, the webcam beside it, and the feed's
		// travel-time segment.
		waitFor("small map", () -> line(small, 55.63) != null);
		assertEquals(0xFFC62828, line(small, 55.63).getColor());
		assertTrue(server.lastReceived("v1/map").toString().contains("profile=Trim"));
		assertEquals(Arrays.asList(0xA51BAED7, 0xFFFF0000), colors(small, 55.644));
		assertNotNull(markerAt(small, 55.644, 12.4312));
		Marker cam = markerAt(small, 55.656, 12.417);
		assertEquals("WC-3", cam.getTitle());
		// Its webcam marker shows the camera instead.
		small.clickMarker(cam);
		idle(100);
		assertEquals(View.VISIBLE, traffic.findViewById(R.id.detailed_content_webcam_container).getVisibility());
		assertEquals(View.GONE, traffic.findViewById(R.id.detailed_content_traffic).getVisibility());

		betweenPopups();
		tab(main, "Vejarbejde");
		tapAt(map, 56.093, 10.088);
		RoadworkDetailedActivity roadwork = launch(RoadworkDetailedActivity.class, started(main, RoadworkDetailedActivity.class));
		assertEquals("Vejarbejde på Østjyske Motorvej", text(roadwork, R.id.detailed_title));
		GoogleMap small2 = heroMap(roadwork, R.id.detailed_map);
		waitFor("roadwork line", () -> colors(small2, 56.1105).size() == 2);
		// A current roadwork's line is red, as a current traffic event's.
		assertEquals(Arrays.asList(0xA51BAED7, 0xFFFF0000), colors(small2, 56.1105));
		assertNotNull(markerAt(small2, 56.093, 10.088));

		betweenPopups();
		// The list shows what lies in the map's box.
		map.moveCameraByGesture(CameraUpdateFactory.newLatLngZoom(new LatLng(55.55, 12.3), 9));
		idle(100);
		main.findViewById(R.id.listViewButton).performClick();
		ListViewActivity list = launch(ListViewActivity.class, started(main, ListViewActivity.class));
		ListView rows = list.findViewById(R.id.list_view_activity_list);
		InfoListTest.tap(rows, "Rejsetider");
		InfoListTest.tap(rows, "Køge – København");
		PopupEntityDetailedActivity route = launch(PopupEntityDetailedActivity.class, started(main, PopupEntityDetailedActivity.class));
		assertEquals("Rejsetider", route.getSupportActionBar().getTitle());
		assertEquals("Køge – København", text(route, R.id.detailed_title));
		String html = shadowOf((WebView) route.findViewById(R.id.detailed_webview_content)).getLastLoadData().data;
		assertTrue(html, html.contains("<p><b>Køge – Greve</b></p><p>Aktuel rejsetid <b>9 min.</b> <b>(+1 min.)</b></p>"));
	}

	/** The colours of the lines that start at the latitude, halo first. */
	private static List<Integer> colors(GoogleMap map, double startLatitude) {
		List<Integer> colors = new ArrayList<>();
		for (Polyline p : map.getPolylines()) {
			if (p.getPoints().get(0).latitude == startLatitude) {
				colors.add(p.getColor());
			}
		}
		Collections.sort(colors);
		return colors;
	}
}
