package dk.dalretec.customers.vd.trafikinfo;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import dk.dalretec.customers.vd.core.activities.BicycleDetailedActivity;
import dk.dalretec.customers.vd.core.activities.FerryDetailedActivity;
import dk.dalretec.customers.vd.core.activities.PlacesDetailedActivity;
import dk.dalretec.customers.vd.core.activities.RoadworkDetailedActivity;
import dk.dalretec.customers.vd.core.activities.ServicelevelsDetailedActivity;
import dk.dalretec.customers.vd.core.activities.TrafficDetailedActivity;
import dk.dalretec.customers.vd.core.activities.WebcamDetailedActivity;
import dk.dalretec.customers.vd.core.activities.WinterAreaDetailedActivity;

import static dk.dalretec.customers.vd.trafikinfo.MapTabsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Tapping a marker on the main screen opens the entity's detail screen with its data and small map. */
public class DetailScreensTest extends AppTest {

	public void eventMarkersOpenTheirDetails() throws Exception {
		MainActivity main = start(this);
		GoogleMap map = map(main);
		tapAt(map, 55.644, 12.4312);
		TrafficDetailedActivity traffic = launch(TrafficDetailedActivity.class, started(main, TrafficDetailedActivity.class));
		System.out.println("TITLE " + text(traffic, R.id.detailed_title) + " / " + text(traffic, R.id.detailed_bodytext));
		dump(heroMap(traffic, R.id.detailed_map));
		System.out.println("RECEIVED " + server.received("v1/map"));

		tab(main, "Vejarbejde");
		Thread.sleep(2000);
		tapAt(map, 56.093, 10.088);
		RoadworkDetailedActivity roadwork = launch(RoadworkDetailedActivity.class, started(main, RoadworkDetailedActivity.class));
		System.out.println("TITLE " + text(roadwork, R.id.detailed_title));
		dump(heroMap(roadwork, R.id.detailed_map));
	}

	public void webcamDetailRefreshesItsImagesAndListsTheCamsAtTheSamePlace() throws Exception {
		putLike(server, "webcam", "WC-3", "{'syncId':'WC-3N','title':'Motorring 3 ved Brøndby, nord','direction':0,'link':'https://images.example/webcam/m3-nord.png'}");
		MainActivity main = start(this);
		GoogleMap map = map(main);
		tab(main, "Webkamera");
		tapAt(map, 55.656, 12.417);
		WebcamDetailedActivity webcam = launch(WebcamDetailedActivity.class, started(main, WebcamDetailedActivity.class));
		dump(heroMap(webcam, R.id.detailed_map));
		RecyclerView cams = webcam.findViewById(R.id.webcam_recycler_view);
		System.out.println("CAMS " + (cams.getAdapter() == null ? -1 : cams.getAdapter().getItemCount()));
		System.out.println("IMAGES " + server.received("/webcam/"));
		Thread.sleep(5000);
		idle(10000);
		Thread.sleep(2000);
		idle(100);
		System.out.println("IMAGES " + server.received("/webcam/"));
	}

	public void ferryPlaceAndBridgeMarkersOpenTheirDetails() throws Exception {
		putLike(server, "webcam", "WC-2", "{'syncId':'299','title':'Limfjordsbroen'}");
		MainActivity main = start(this);
		GoogleMap map = map(main);
		tapAt(map, 56.15, 10.225);
		FerryDetailedActivity ferry = launch(FerryDetailedActivity.class, started(main, FerryDetailedActivity.class));
		System.out.println("FERRY " + text(ferry, R.id.detailed_title) + " / " + text(ferry, R.id.detailed_transport_time));
		LinearLayout departures = ferry.findViewById(R.id.detailed_departure_container);
		for (int i = 0; i < departures.getChildCount(); i++) System.out.println("  DEP " + ((TextView) departures.getChildAt(i).findViewById(R.id.ferry_departure_list_item_text)).getText());
		dump(heroMap(ferry, R.id.detailed_map));

		Thread.sleep(2000);
		tapAt(map, 57.053, 9.9205);
		WebcamDetailedActivity bridge = launch(WebcamDetailedActivity.class, started(main, WebcamDetailedActivity.class));
		System.out.println("BRIDGE " + bridge.getSupportActionBar().getTitle());

		Thread.sleep(2000);
		tab(main, "Rastepladser");
		tapAt(map, 55.641, 12.115);
		PlacesDetailedActivity place = launch(PlacesDetailedActivity.class, started(main, PlacesDetailedActivity.class));
		System.out.println("PLACE " + text(place, R.id.detailed_title) + " / " + text(place, R.id.detailed_free_text) + " / " + text(place, R.id.detailed_capacity_text) + " / " + text(place, R.id.facility_text));
		dump(heroMap(place, R.id.detailed_map));
	}

	@Test
	public void winterServiceLevelAndBicycleMarkersOpenTheirDetails() throws Exception {
		turnOnAllTabs(server);
		MainActivity main = start(this);
		GoogleMap map = map(main);
		more(main, "Glatføre");
		tapAt(map, 57.0488, 9.9217);
		WinterAreaDetailedActivity winter = launch(WinterAreaDetailedActivity.class, started(main, WinterAreaDetailedActivity.class));
		System.out.println("WINTER " + winter.getSupportActionBar().getTitle() + " roads " + ((LinearLayout) winter.findViewById(R.id.winter_municipality_icy_list)).getChildCount());
		dump(heroMap(winter, R.id.detailed_map_icy));
		dump(heroMap(winter, R.id.detailed_map_salt));

		Thread.sleep(2000);
		more(main, "Serviceniveau");
		tapAt(map, 55.674, 12.5515);
		ServicelevelsDetailedActivity levels = launch(ServicelevelsDetailedActivity.class, started(main, ServicelevelsDetailedActivity.class));
		System.out.println("LEVELS " + levels.getSupportActionBar().getTitle());
		dump(heroMap(levels, R.id.detailed_map));

		Thread.sleep(2000);
		more(main, "Cykelsaltning");
		tapAt(map, 55.67, 12.49);
		Thread.sleep(3000);
		idle(100);
		System.out.println("NEXT " + org.robolectric.Shadows.shadowOf(main).peekNextStartedActivity());
		BicycleDetailedActivity bicycle = launch(BicycleDetailedActivity.class, started(main, BicycleDetailedActivity.class));
		System.out.println("BICYCLE " + text(bicycle, R.id.detailed_title) + " / " + text(bicycle, R.id.detailed_free_text));
		dump(heroMap(bicycle, R.id.detailed_map));
		System.out.println("RECEIVED " + server.received("v1/"));
	}

	/** Zooms in on the place, waits for its marker and taps it. */
	static void tapAt(GoogleMap map, double lat, double lng) {
		map.moveCameraByGesture(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 12));
		waitFor("marker", 30000, () -> markerAt(map, lat, lng) != null);
		map.clickMarker(markerAt(map, lat, lng));
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void dump(GoogleMap map) throws Exception {
		Thread.sleep(1500);
		idle(500);
		System.out.println("CAMERA " + map.getCameraPosition());
		for (Marker m : map.getMarkers()) System.out.println("MARKER " + m.getPosition() + " vis=" + m.isVisible() + " title=" + m.getTitle() + " icon=" + m.getIcon());
		for (Polyline m : map.getPolylines()) System.out.println("LINE " + m.getPoints() + " color=" + Integer.toHexString(m.getColor()));
		for (Polygon m : map.getPolygons()) System.out.println("POLY " + m.getPoints().size());
	}
}
