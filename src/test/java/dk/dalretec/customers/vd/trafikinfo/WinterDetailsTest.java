/*
 * Walks one main screen through three map tabs in turn (Glatføre, Serviceniveau, Cykelsaltning).
 * On each tab it taps a marker, launches the detail activity that the tap started, and checks its
 * title, lists and small maps. It waits until lines appear on those maps before it reads colours
 * or point counts. Each tab after the first comes after a betweenPopups call and reuses the same
 * main map, so the steps must stay in this order.
 */
package dk.dalretec.customers.vd.trafikinfo;

import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;

import dk.dalretec.customers.vd.core.activities.BicycleDetailedActivity;
import dk.dalretec.customers.vd.core.activities.ServicelevelsDetailedActivity;
import dk.dalretec.customers.vd.core.activities.WinterAreaDetailedActivity;

import static dk.dalretec.customers.vd.trafikinfo.MapTabsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * On the tabs the feed turns on, a winter area, a municipality's service level and a bicycle path
 * open their detail screens, whose small maps draw the entity's map feed.
 */
public class WinterDetailsTest extends AppTest {

	@Test
	public void winterServiceLevelAndBicycleMarkersOpenTheirDetails() throws Exception {
		// Changes the server's feed before the app starts, so the main screen that start opens has
		// the tabs that more selects below.
		turnOnAllTabs(server);
		MainActivity main = start(this);
		GoogleMap map = map(main);
		more(main, "Glatføre");
		tapAt(map, 57.0488, 9.9217);
		WinterAreaDetailedActivity winter = launch(WinterAreaDetailedActivity.class, started(main, WinterAreaDetailedActivity.class));
		assertEquals("Aalborg", winter.getSupportActionBar().getTitle());
		assertEquals(2, ((LinearLayout) winter.findViewById(R.id.winter_municipality_icy_list)).getChildCount());
		assertTrue(InfoListTest.texts(winter.findViewById(R.id.winter_municipality_salt_list)).contains("Saltes før kl. 6"));
		GoogleMap icy = heroMap(winter, R.id.detailed_map_icy);
		GoogleMap salt = heroMap(winter, R.id.detailed_map_salt);
		// Lines appear on the small maps only after their data arrive, so the colour and polygon
		// checks below run only once waitFor sees a line on both maps; reading earlier could find
		// null.
		waitFor("icy and salt maps", () -> line(icy, 57.0) != null && line(salt, 57.0) != null);
		assertEquals(0xFFC62828, line(icy, 57.0).getColor());
		assertEquals(0xFF2E7D32, line(salt, 57.0).getColor());
		assertEquals(1, icy.getPolygons().size());

		betweenPopups();
		more(main, "Serviceniveau");
		tapAt(map, 55.674, 12.5515);
		ServicelevelsDetailedActivity levels = launch(ServicelevelsDetailedActivity.class, started(main, ServicelevelsDetailedActivity.class));
		assertEquals("København", levels.getSupportActionBar().getTitle());
		GoogleMap municipality = heroMap(levels, R.id.detailed_map);
		waitFor("municipality map", () -> line(municipality, 55.66) != null && municipality.getPolygons().size() == 1);
		assertTrue(server.lastReceived("v1/map/contextual").toString().contains("tag=101"));

		betweenPopups();
		more(main, "Cykelsaltning");
		tapAt(map, 55.67, 12.49);
		// The path's data come from the server first.
		BicycleDetailedActivity bicycle = launch(BicycleDetailedActivity.class, started(main, BicycleDetailedActivity.class));
		assertEquals("Albertslundruten", text(bicycle, R.id.detailed_title));
		assertTrue(text(bicycle, R.id.detailed_free_text).matches("Længde: 16.40 km."));
		GoogleMap path = heroMap(bicycle, R.id.detailed_map);
		waitFor("bicycle path", () -> line(path, 55.657) != null);
		assertEquals(4, line(path, 55.657).getPoints().size());
		assertTrue(server.lastReceived("v1/entity/vd.geo.bicyclepath/single/1") != null);
	}
}
