package dk.dalretec.customers.vd.trafikinfo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.content.ContentFragment;
import dk.dalretec.customers.vd.core.model.Settings;
import dk.dalretec.customers.vd.core.util.AnimationUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tips on the map screen: the push tip (ShowTipUtil, its page an asset) on the third start, and
 * the feature spotlight around the map-info button (Spotlight with a CustomTarget); each shows
 * once and is then flagged as shown.
 */
public class TipsTest extends AppTest {

	@Test
	public void tipsShowOnceAndAreThenFlaggedAsShown() throws Exception {
		SharedPreferences firstRun = context().getSharedPreferences("FIRST_RUN", 0);
		firstRun.edit().putInt("launch_count", 2).commit();
		MainActivity main = launch(MainActivity.class, new Intent(context(), MainActivity.class));
		waitFor("the push tip", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();

		assertTrue(tip.isShowing());
		WebView page = tip.getContentView().findViewById(R.id.wb_webview);
		assertEquals("file:///android_asset/tip_pushbeskeder/Animation.html", shadowOf(page).getLastLoadedUrl());
		context().getAssets().open("tip_pushbeskeder/Animation.html").close();
		assertTrue(firstRun.getBoolean("has_displayed_push_tip", false));
		assertTrue(App.getInstance().getSettings().hasShownTipInThisSession(context()));

		// Its action leads to a new route.
		while (shadowOf(main).getNextStartedActivity() != null) {
			// what the start itself opened
		}
		tip.getContentView().findViewById(R.id.action_button).performClick();
		assertFalse(tip.isShowing());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SubscriptionOverviewActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("skipToNewRoute", false));

		// A later session does not show it again.
		App.getInstance().getSettings().setTipShownInThisSession(context(), false);
		((ContentFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).showTipOnPush();
		assertSame(tip, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

		// The spotlight around the map-info button covers the screen until its close button.
		ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
		int children = decor.getChildCount();
		View mapInfo = main.findViewById(R.id.mapInfoButton);
		String tipId = main.getString(R.string.hasDisplayedAnimatedTipTrafikInfo);
		AnimationUtil.showAnimatedTip(main, mapInfo, tipId);
		assertEquals(children + 1, decor.getChildCount());
		View overlay = decor.getChildAt(children);
		idle(1000);
		overlay.performClick();
		idle(1000);
		assertEquals(children + 1, decor.getChildCount());
		overlay.findViewById(R.id.close_button).performClick();
		idle(1000);
		assertEquals(children, decor.getChildCount());
		assertTrue(main.getSharedPreferences(Settings.PREFERENCES, 0).getBoolean(tipId, false));

		AnimationUtil.showAnimatedTip(main, mapInfo, tipId);
		assertEquals(children, decor.getChildCount());
	}
}
