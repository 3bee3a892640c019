package dk.dalretec.customers.vd.trafikinfo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLDecoder;
import java.util.Date;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.SurveyWebviewActivity;
import dk.dalretec.customers.vd.core.model.Settings;
import dk.dalretec.customers.vd.core.service.AggregatedFeedTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The questionnaire of the aggregated feed: the main screen asks, "Ja" opens the survey page with
 * its payload, and a page showing the questionnaire's end text marks it done; "Senere" waits for
 * the repeat delay, "Nej tak" ends the asking, leaving the page early asks first.
 */
public class SurveyTest extends AppTest {

	private static final String ASK = "Sp\u00f8rgeskema fra Vejdirektoratet";

	/** Aggregated-feed broadcasts seen (counted in the same dispatch as the main screen handles them). */
	private int feeds;

	private static Settings settings() {
		return App.getInstance().getSettings();
	}

	private MainActivity startMain() throws Exception {
		// Due at once rather than three days after the install.
		server.document("app").getJSONArray("questionnaires").getJSONObject(0).put("popupInitialDelay", 0);
		LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				feeds++;
			}
		}, new IntentFilter("AGGREGATED_FEED_BROADCAST"));
		MainActivity main = launch(MainActivity.class, new Intent(context(), MainActivity.class));
		// The first refresh notes the install time; a feed after it asks.
		waitFor("the first feed", () -> feeds > 0);
		waitFor("the first refresh", () -> settings().getUpdateInitial() != null);
		if (dialog(ASK) == null) {
			refetchFeed();
		}
		waitFor("the question", () -> dialog(ASK) != null);
		return main;
	}

	/** The showing dialog with this title, or null. */
	private static AlertDialog dialog(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	private static void answer(String title, int button) {
		dialog(title).getButton(button).performClick();
		idle(100);
	}

	/** The page loads and its HTML is read back, as the WebView does. */
	private static void pageShows(WebView web, String body) {
		ShadowWebView page = shadowOf(web);
		page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
		page.getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote("<head></head><body>" + body + "</body>"));
	}

	private void refetchFeed() {
		int fetched = feeds;
		new AggregatedFeedTask(context()).askForAggregatedFeed();
		waitFor("the feed", () -> feeds > fetched);
	}

	@Test
	public void yesOpensTheSurveyWithItsPayloadAndItsEndTextMarksItDone() throws Exception {
		MainActivity main = startMain();
		assertEquals("Vil du hj\u00e6lpe os med at g\u00f8re appen bedre?", shadowOf(dialog(ASK)).getMessage().toString());
		answer(ASK, AlertDialog.BUTTON_POSITIVE);
		SurveyWebviewActivity survey = launch(SurveyWebviewActivity.class, shadowOf(main).getNextStartedActivity());

		WebView web = survey.findViewById(R.id.webView);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://survey.example/trafik&payload="));
		JSONObject payload = new JSONObject(URLDecoder.decode(url.substring(url.indexOf("&payload=") + 9), "UTF-8"));
		assertEquals("Android 15", payload.getString("os"));
		assertEquals("robolectric", payload.getString("platform"));
		assertTrue(payload.getString("installDate").matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d"));
		assertTrue(payload.getString("answerDate").matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d"));

		pageShows(web, "Hvor tit bruger du appen?");
		assertFalse(settings().isSurveyFinished(survey));
		pageShows(web, "Tak for din besvarelse.");
		assertTrue(settings().isSurveyFinished(survey));
		assertEquals("Din besvarelse er registreret", ShadowToast.getTextOfLatestToast());
		survey.onBackPressed();
		assertTrue(survey.isFinishing());

		// Done: the menu no longer offers it and the next feed asks no more.
		try {
			menuRow(openMenu(main), "Hvad synes du om appen?");
			throw new IllegalStateException("the survey is still offered");
		} catch (AssertionError expected) {
			// no such row
		}
		refetchFeed();
		assertNull(dialog(ASK));
	}

	@Test
	public void withoutAStoredSurveyTheScreenClosesAndLoadsNoPage() throws Exception {
		SurveyWebviewActivity survey = launch(SurveyWebviewActivity.class, new Intent(context(), SurveyWebviewActivity.class));
		assertTrue(survey.isFinishing());
		WebView web = survey.findViewById(R.id.webView);
		assertNull(web == null ? null : shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void laterWaitsForTheRepeatDelayNoEndsTheAskingLeavingEarlyAsksFirst() throws Exception {
		startMain();
		answer(ASK, AlertDialog.BUTTON_NEUTRAL);
		refetchFeed();
		assertNull(dialog(ASK));

		// The repeat delay (a week) has passed.
		settings().setUpdateSurvey(context(), new Date(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L));
		refetchFeed();
		answer(ASK, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(settings().isShowSurvey(context()));
		settings().setUpdateSurvey(context(), new Date(0));
		refetchFeed();
		assertNull(dialog(ASK));

		SurveyWebviewActivity survey = launch(SurveyWebviewActivity.class, new Intent(context(), SurveyWebviewActivity.class));
		settings().setUpdateSurvey(context(), new Date(0));
		survey.onBackPressed();
		idle(100);
		assertFalse(survey.isFinishing());
		answer("Vil du afslutte?", AlertDialog.BUTTON_POSITIVE);
		assertTrue(survey.isFinishing());
		assertTrue(System.currentTimeMillis() - settings().getUpdateSurvey(context()).getTime() < 60000);
	}
}
