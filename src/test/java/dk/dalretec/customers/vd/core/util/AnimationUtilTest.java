package dk.dalretec.customers.vd.core.util;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/**
 * Callers decide from getVisibility() whether to animate a view in or out, so each animation
 * leaves the view's final visibility as soon as it starts; an animation only built changes nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AnimationUtilTest {

	@Test
	public void animationsSetTheFinalVisibilityWhenStarted() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		View fab = new View(activity);
		View toolbar = new View(activity);
		root.addView(fab, 100, 100);
		root.addView(toolbar, 300, 50);
		activity.setContentView(root);
		fab.setVisibility(View.GONE);

		Animation in = AnimationUtil.getFabInAnimation(activity, fab, true, "");
		Animation out = AnimationUtil.getFabOutAnimation(activity, fab, false);
		assertEquals(View.GONE, fab.getVisibility());
		fab.startAnimation(in);
		assertEquals(View.VISIBLE, fab.getVisibility());
		fab.startAnimation(out);
		assertEquals(View.GONE, fab.getVisibility());

		AnimationUtil.slideToolbarUp(toolbar, 300);
		assertEquals(View.GONE, toolbar.getVisibility());
		AnimationUtil.slideToolbarDown(toolbar, 300);
		assertEquals(View.VISIBLE, toolbar.getVisibility());
		AnimationUtil.fadeOut(toolbar, 300);
		assertEquals(View.GONE, toolbar.getVisibility());
		AnimationUtil.fadeIn(toolbar, 300);
		assertEquals(View.VISIBLE, toolbar.getVisibility());

		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.GONE, fab.getVisibility());
		assertEquals(View.VISIBLE, toolbar.getVisibility());
	}
}
