package dk.dalretec.customers.vd.trafikinfo;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import static dk.dalretec.customers.vd.trafikinfo.MapTabsTest.*;
import static org.junit.Assert.assertTrue;

/**
 * On the Rastepladser tab, the parking and lorry-parking markers draw their free-space count
 * inside the box below the icon (34 × 22 dp from 36 dp down).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParkingMarkersTest extends AppTest {

	@Test
	public void parkingMarkersShowTheirFreeCountInTheBox() throws Exception {
		MainActivity main = start(this);
		GoogleMap map = map(main);
		tab(main, "Rastepladser");
		for (LatLng place : new LatLng[] {new LatLng(55.641, 12.115), new LatLng(55.488, 9.872)}) {
			map.moveCameraByGesture(CameraUpdateFactory.newLatLngZoom(place, 12));
			waitFor("marker", () -> markerAt(map, place.latitude, place.longitude) != null);
			Bitmap icon = markerAt(map, place.latitude, place.longitude).getIcon().getBitmap();
			assertTrue("count drawn in the box at " + place, darkPixelsInTheBox(icon) > 10);
		}
	}

	/** Dark (text) pixels inside the box, clear of its border. */
	private static int darkPixelsInTheBox(Bitmap icon) {
		float dp = context().getResources().getDisplayMetrics().density;
		int n = 0;
		for (int y = Math.round(40 * dp); y < Math.round(55 * dp); y++) {
			for (int x = Math.round(4 * dp); x < Math.round(30 * dp); x++) {
				int c = icon.getPixel(x, y);
				n += Color.alpha(c) > 128 && Color.red(c) < 90 && Color.green(c) < 90 && Color.blue(c) < 90 ? 1 : 0;
			}
		}
		return n;
	}
}
