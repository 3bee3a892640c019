package dk.dalretec.customers.vd.trafikinfo;

import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.Polygon;

import org.junit.Test;
import org.robolectric.Robolectric;

import dk.dalretec.customers.vd.core.content.ContentFragment;
import dk.dalretec.customers.vd.core.model.Traffic;

public class MapTabsTest extends AppTest {

	@Test
	public void explore() throws Exception {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(context(), MainActivity.class)).setup().get();
		final ContentFragment cf = (ContentFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		waitFor("traffic rows", () -> count(Traffic.CONTENT_URI, null) > 0);
		final GoogleMap map = cf.getGoogleMap();
		try { waitFor("markers", () -> map.getMarkers().size() > 3); } catch (Throwable t) { System.out.println("NO MARKERS"); }
		System.out.println("CAMERA " + map.getCameraPosition());
		for (Marker m : map.getMarkers()) System.out.println("MARKER " + m.getPosition() + " vis=" + m.isVisible() + " title=" + m.getTitle());
		for (Polyline m : map.getPolylines()) System.out.println("LINE " + m.getPoints().size() + " color=" + Integer.toHexString(m.getColor()));
		for (Polygon m : map.getPolygons()) System.out.println("POLY " + m.getPoints().size());
		System.out.println("RECEIVED " + server.received().size());
		for (standin.server.Request r : server.received()) System.out.println("  " + r);
	}
}
