/*
 * Opens the side menu of MainActivity and reads every row as a text and icon pair, then taps rows
 * and follows the started intents into the screens they name. The h1600dp qualifier gives a tall
 * screen, and since ListView creates child views only for rows on screen, the row loop can reach
 * each row through getChildAt. The autoplay test reads the Settings table after each switch. The
 * guide test writes the FIRST_RUN preference to test the wait before the guide starts unforced.
 */
package dk.dalretec.customers.vd.trafikinfo;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.GuideActivity;
import dk.dalretec.customers.vd.core.SurveyWebviewActivity;
import dk.dalretec.customers.vd.core.fragments.FeedbackActivity;
import dk.dalretec.customers.vd.core.fragments.ProjectListActivity;
import dk.dalretec.customers.vd.core.model.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The side menu as the user opens it on the main screen: its rows in the order MenuFragment
 * builds them (the dynamic link and the questionnaire come from the aggregated feed), and what a
 * tap or a switch on each row does.
 */
@Config(qualifiers = "h1600dp")
public class SideMenuTest extends AppTest {

	/**
	 * One day in milliseconds, 24 * 3600 * 1000 = 86,400,000; the L suffix keeps this and its
	 * multiples long, like currentTimeMillis.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	/**
	 * Launches MainActivity with the first questionnaire due at once. It returns only after the
	 * settings hold both a survey with a url and at least one project, which the menu's
	 * questionnaire and project rows need.
	 */
	private MainActivity startMain() throws Exception {
		// A questionnaire due at once, so the menu offers it.
		server.document("app").getJSONArray("questionnaires").getJSONObject(0).put("popupInitialDelay", 0);
		MainActivity main = launch(MainActivity.class, new Intent(context(), MainActivity.class));
		waitFor("the aggregated feed and the projects", () -> App.getInstance().getSettings().getSurvey(context()).has("url")
				&& App.getInstance().getSettings().getProjects(context()).length() > 0);
		idle(500);
		return main;
	}

	@Test
	public void menuListsItsRowsInOrderAndEachRowOpensWhatItsItemNames() throws Exception {
		MainActivity main = startMain();
		ListView menu = openMenu(main);

		List<String> rows = new ArrayList<String>();
		// Header views come first among the list's children, so the loop skips them. A row may use
		// either the plain or the P4 layout ids, and a row with no text is recorded as "-", which
		// marks the separators in the expected list.
		for (int i = menu.getHeaderViewsCount(); i < menu.getChildCount(); i++) {
			View row = menu.getChildAt(i);
			TextView text = row.findViewById(R.id.text) != null ? row.<TextView>findViewById(R.id.text) : row.<TextView>findViewById(R.id.p4_text);
			ImageView icon = row.findViewById(R.id.menuimage) != null ? row.<ImageView>findViewById(R.id.menuimage) : row.<ImageView>findViewById(R.id.p4_menuimage);
			// The icon is named by the resource entry its drawable was created from, giving
			// entries such as Mine tilmeldinger:icon_756_bell.
			rows.add(text == null ? "-" : text.getText() + ":" + context().getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId()));
		}
		assertEquals(Arrays.asList("Mine tilmeldinger:icon_756_bell", "Autoafspilning:icon_774_sound_3", "P4 Trafik:icon_774_sound_3",
				"Vis Opkaldsknap:menuicon_exclamation_mark", "-", "Projekter:icon_758_megaphone", "-",
				"Vintertrafik:traffic_forecast", "Hvad synes du om appen?:icon_survey", "-",
				"Om app'en:icon_724_info", "Brugerguide:icon_724_info", "Giv feedback:icon_758_megaphone", "-",
				"Vintertrafik app:vd_icon_bl"), rows);
		// The Autoafspilning row uses the P4 layout and shows the side menu logo.
		ImageView vdLogo = menuRow(menu, "Autoafspilning").findViewById(R.id.p4_imageViewP4Logo);
		assertEquals(R.drawable.sidemenu_vd_logo, shadowOf(vdLogo.getDrawable()).getCreatedFromResId());

		// Each row opens what its item names.
		while (shadowOf(main).getNextStartedActivity() != null) {
			// what the start itself opened
		}

		assertEquals(SubscriptionOverviewActivity.class.getName(), tap(main, "Mine tilmeldinger").getComponent().getClassName());
		assertEquals(ProjectListActivity.class.getName(), tap(main, "Projekter").getComponent().getClassName());
		assertEquals(FeedbackActivity.class.getName(), tap(main, "Giv feedback").getComponent().getClassName());
		assertEquals(SurveyWebviewActivity.class.getName(), tap(main, "Hvad synes du om appen?").getComponent().getClassName());
		// Vintertrafik is the dynamic link: it opens a VIEW intent on the link's address instead
		// of a screen of the app.
		Intent link = tap(main, "Vintertrafik");
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(Uri.parse("https://vejinfo.example/vinter"), link.getData());
		// The winter app is not installed: its Play store page opens.
		assertEquals(Uri.parse("market://details?id=dk.dalretec.customers.vd.vinterapp"), tap(main, "Vintertrafik app").getData());

		// About shows the app name and the version with its build number; the home menu item
		// finishes it.
		AboutActivity about = launch(AboutActivity.class, tap(main, "Om app'en"));
		assertEquals("Trafikinfo", ((TextView) about.findViewById(R.id.about_app_name)).getText().toString());
		assertEquals("Version 5.0 (1217)", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
		assertTrue(((TextView) about.findViewById(R.id.about_text)).getText().length() > 0);
		shadowOf(about).clickMenuItem(android.R.id.home);
		assertTrue(about.isFinishing());

		// The guide: eight pages of image and title, stepped through until the last page's button closes it.
		GuideActivity guide = launch(GuideActivity.class, tap(main, "Brugerguide"));
		ViewPager pager = guide.findViewById(R.id.guide_pager);
		TextView indicator = guide.findViewById(R.id.guide_page_indicator);
		TextView next = guide.findViewById(R.id.guide_next);
		assertEquals(8, pager.getAdapter().getCount());
		assertEquals("1/8", indicator.getText().toString());
		assertEquals("Brugerguide", ((TextView) pager.getChildAt(0).findViewById(R.id.guide_page_title)).getText().toString());
		// Seven clicks step from page 1 to page 8, each followed by an idle for the page change;
		// on the last page the button shows the done text and finishes the guide.
		for (int i = 1; i < 8; i++) {
			next.performClick();
			idle(500);
		}
		assertEquals("8/8", indicator.getText().toString());
		assertEquals(guide.getString(R.string.guide_done), next.getText().toString());
		next.performClick();
		assertTrue(guide.isFinishing());
	}

	@Test
	public void autoplaySwitchesAreStoredInTheSettings() throws Exception {
		MainActivity main = startMain();
		ListView menu = openMenu(main);
		// Both autoplay flags start off in the Settings table.
		assertEquals(0, count(Settings.CONTENT_URI, "doautosound=1 OR dop4autosound=1"));

		((CompoundButton) menuRow(menu, "Autoafspilning").findViewById(R.id.p4_audioautobutton)).setChecked(true);
		idle(100);
		// Turning autoplay on first asks in a dialog; its positive button stores doautosound=1
		// while P4 autoplay stays 0.
		assertEquals("Automatisk afspilning", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(1, count(Settings.CONTENT_URI, "doautosound=1 AND dop4autosound=0"));

		((CompoundButton) menuRow(openMenu(main), "P4 Trafik").findViewById(R.id.p4_audioautobutton)).setChecked(true);
		idle(100);
		// The P4 switch on the reopened menu sets dop4autosound with no dialog answered, so both
		// flags are now 1.
		assertEquals(1, count(Settings.CONTENT_URI, "doautosound=1 AND dop4autosound=1"));
	}

	@Test
	public void guideWithoutForceWaitsThreeDaysFromTheFirstRun() {
		// With the first run stored two days ago, an unforced launchGuide starts nothing; at four
		// days it starts GuideActivity, so the wait ends between the two.
		context().getSharedPreferences("FIRST_RUN", 0).edit().putLong("firstRunTime", System.currentTimeMillis() - 2 * DAY).commit();
		MainGuideMenuItem.launchGuide(context(), false);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		context().getSharedPreferences("FIRST_RUN", 0).edit().putLong("firstRunTime", System.currentTimeMillis() - 4 * DAY).commit();
		MainGuideMenuItem.launchGuide(context(), false);
		assertEquals(GuideActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Opens the menu afresh, taps the row with this text and returns the intent that the tap
	 * started, or null if it started none.
	 */
	private static Intent tap(MainActivity main, String text) {
		tapMenu(openMenu(main), text);
		return shadowOf(main).getNextStartedActivity();
	}
}
