package dk.dalretec.customers.vd.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import dk.dalretec.customers.vd.core.fragments.NewAreaActivity;
import dk.dalretec.customers.vd.core.fragments.NewRouteActivity;
import dk.dalretec.customers.vd.core.model.Area;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * "Ny tilmelding" asks area or route, and hands the new subscription back to its caller.
 */
@RunWith(RobolectricTestRunner.class)
public class AreaOrRouteActivityTest {

	@Test
	public void routeChoiceOpensNewRouteAndPassesItsResultBack() {
		AreaOrRouteActivity chooser = Robolectric.buildActivity(AreaOrRouteActivity.class).setup().get();
		chooser.findViewById(R.id.area_or_route_route).performClick();

		ShadowActivity.IntentForResult started = shadowOf(chooser).getNextStartedActivityForResult();
		assertEquals(NewRouteActivity.class.getName(), started.intent.getComponent().getClassName());

		Area route = new Area();
		route.setName("Rute 1");
		route.setIsRoute(true);
		Intent result = new Intent();
		result.putExtra("area", (Parcelable) route);
		result.putExtra("newArea", true);
		shadowOf(chooser).receiveResult(started.intent, Activity.RESULT_OK, result);

		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		Intent passed = shadowOf(chooser).getResultIntent();
		assertTrue(passed.getBooleanExtra("newArea", false));
		assertEquals("Rute 1", ((Area) passed.getParcelableExtra("area")).getName());
	}

	@Test
	public void backingOutOfTheAreaScreenKeepsTheChoiceAndBackCancels() {
		AreaOrRouteActivity chooser = Robolectric.buildActivity(AreaOrRouteActivity.class).setup().get();
		chooser.findViewById(R.id.area_or_route_area).performClick();

		ShadowActivity.IntentForResult started = shadowOf(chooser).getNextStartedActivityForResult();
		assertEquals(NewAreaActivity.class.getName(), started.intent.getComponent().getClassName());
		shadowOf(chooser).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertFalse(chooser.isFinishing());

		chooser.onBackPressed();
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
	}
}
