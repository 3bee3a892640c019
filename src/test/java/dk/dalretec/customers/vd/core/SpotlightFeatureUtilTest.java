package dk.dalretec.customers.vd.core;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import dk.dalretec.customers.vd.trafikinfo.AboutActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The animated tip: a spotlight over the screen with the tip layout; only its close button ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class SpotlightFeatureUtilTest {

	@Test
	public void tipCoversTheScreenUntilItsCloseButton() {
		Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		int children = decor.getChildCount();
		View target = activity.findViewById(dk.dalretec.customers.vd.trafikinfo.R.id.about_icon);

		SpotlightFeatureUtil.showPopupCustom(target, activity, R.layout.spotlight_trafikinfo_tip_layout);
		assertEquals(children + 1, decor.getChildCount());
		View overlay = decor.getChildAt(children);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		// Touches outside the tip do not close it.
		overlay.performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(children + 1, decor.getChildCount());

		View close = overlay.findViewById(R.id.close_button);
		assertNotNull(close);
		close.performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(children, decor.getChildCount());
	}
}
