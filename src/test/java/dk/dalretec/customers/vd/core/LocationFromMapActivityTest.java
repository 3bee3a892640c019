package dk.dalretec.customers.vd.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * "Vælg på kort" from the address search: the map opens on the point being edited and "Vælg"
 * returns the map centre as "bundle"/"position".
 */
@RunWith(RobolectricTestRunner.class)
public class LocationFromMapActivityTest {

	@Test
	public void choosingReturnsTheMapCentre() {
		LatLng odense = new LatLng(55.403756, 10.402370);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationFromMapActivity.class);
		intent.putExtra("editLocation", odense);
		LocationFromMapActivity activity = Robolectric.buildActivity(LocationFromMapActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

		activity.findViewById(R.id.location_from_map_choose).performClick();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Bundle bundle = shadowOf(activity).getResultIntent().getParcelableExtra("bundle");
		LatLng position = bundle.getParcelable("position");
		assertEquals(odense.latitude, position.latitude, 1e-6);
		assertEquals(odense.longitude, position.longitude, 1e-6);
	}
}
