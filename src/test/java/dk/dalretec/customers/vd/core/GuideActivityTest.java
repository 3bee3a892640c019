package dk.dalretec.customers.vd.core;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import dk.dalretec.customers.vd.trafikinfo.MainGuideMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The side menu's guide item opens the guide: eight pages of image and title, stepped through
 * with "Næste" until the last page's button closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

	@Test
	public void guideFromMenuStepsThroughItsPagesAndCloses() {
		Application app = RuntimeEnvironment.getApplication();
		new MainGuideMenuItem().showGuide(app);

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), started.getComponent().getClassName());

		ActivityController<GuideActivity> controller = Robolectric.buildActivity(GuideActivity.class, started).setup();
		GuideActivity guide = controller.get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_pager);
		TextView indicator = (TextView) guide.findViewById(R.id.guide_page_indicator);
		TextView next = (TextView) guide.findViewById(R.id.guide_next);

		assertEquals(8, pager.getAdapter().getCount());
		assertEquals("1/8", indicator.getText().toString());
		TextView firstTitle = (TextView) pager.getChildAt(0).findViewById(R.id.guide_page_title);
		assertEquals("Brugerguide", firstTitle.getText().toString());

		for (int i = 1; i < 8; i++) {
			next.performClick();
			shadowOf(guide.getMainLooper()).idle();
		}
		assertEquals(7, pager.getCurrentItem());
		assertEquals("8/8", indicator.getText().toString());
		assertEquals(guide.getString(R.string.guide_done), next.getText().toString());

		next.performClick();
		assertTrue(guide.isFinishing());
		controller.pause().stop().destroy();
	}
}
