/*
 * Serves three app messages and opens MainActivity. After each answer of the aggregated feed, the
 * test collects the titles of the alert dialogs shown in response. A local broadcast receiver
 * counts feed answers in feeds. shownAfterFeed waits until a new answer has arrived and message
 * 5002's stored shows count has reached the expected value, and only then reads the dialogs.
 */
package dk.dalretec.customers.vd.trafikinfo;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.service.AggregatedFeedTask;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** App messages of the aggregated feed: shown by messageId, highest first, each as often as its "shows" says. */
public class AppMessagesTest extends AppTest {

	/**
	 * Number of AGGREGATED_FEED_BROADCAST broadcasts received so far.
	 */
	private int feeds;

	@Test
	public void appMessagesShowByIdAsOftenAsTheirShowsSay() throws Exception {
		// 5002 has 2 shows, 5001 has 1 and 5000 has 0, so 5000 ("Set") is expected never to
		// appear.
		server.document("app").put("appmessages", new JSONArray()
				.put(new JSONObject("{\"messageId\":5001,\"title\":\"Velkommen\",\"body\":\"a\",\"shows\":1,\"icon\":\"info\"}"))
				.put(new JSONObject("{\"messageId\":5002,\"title\":\"Nyhed\",\"body\":\"b\",\"shows\":2,\"icon\":\"alert\"}"))
				.put(new JSONObject("{\"messageId\":5000,\"title\":\"Set\",\"body\":\"c\",\"shows\":0,\"icon\":\"app\"}")));
		LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				feeds++;
			}
		}, new IntentFilter(AggregatedFeedTask.AGGREGATED_FEED_BROADCAST));
		MainActivity main = launch(MainActivity.class, new Intent(context(), MainActivity.class));
		// On the launch's own feed, Nyhed (5002) comes before Velkommen (5001); 5002 then has 1
		// show left.
		assertEquals("[Nyhed, Velkommen]", shownAfterFeed(null, 1).toString());
		// After a refetch only Nyhed shows, since 5001 is used up; 5002 now has 0 left.
		assertEquals("[Nyhed]", shownAfterFeed(main, 0).toString());
		// A third answer shows nothing.
		assertEquals("[]", shownAfterFeed(main, 0).toString());
	}

	/** Titles of the app-message dialogs shown after the next feed answer (once message 5002 has showsLeft), in order. */
	private List<String> shownAfterFeed(MainActivity refetchFrom, final int showsLeft) {
		int before = ShadowDialog.getShownDialogs().size();
		// On the first call the launch's answer counts, so seen is 0; later calls count only an
		// answer newer than the current one.
		final int seen = refetchFrom == null ? 0 : feeds;
		if (refetchFrom != null) {
			new AggregatedFeedTask(refetchFrom).askForAggregatedFeed();
		}
		waitFor("feed shown", () -> {
			JSONArray stored = App.getInstance().getSettings().getAppMessages(context());
			for (int i = 0; i < stored.length(); i++) {
				// Done only when a new answer has come and 5002's stored shows equals showsLeft.
				if (stored.getJSONObject(i).getInt("messageId") == 5002) return feeds > seen && stored.getJSONObject(i).getInt("shows") == showsLeft;
			}
			return false;
		});
		List<String> titles = new ArrayList<String>();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The first call reads from the start of the list, so dialogs shown during the launch are
		// included.
		for (Dialog d : shown.subList(refetchFrom == null ? 0 : before, shown.size())) {
			CharSequence t = d instanceof android.app.AlertDialog ? ((ShadowAlertDialog) shadowOf(d)).getTitle() : null;
			// Keeps only titles found in the string "Nyhed Velkommen Set", which leaves out other
			// dialogs.
			if (t != null && "Nyhed Velkommen Set".contains(t)) titles.add(t.toString());
		}
		return titles;
	}
}
