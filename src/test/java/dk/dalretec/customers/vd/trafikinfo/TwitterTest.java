package dk.dalretec.customers.vd.trafikinfo;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.ListViewActivity;
import dk.dalretec.customers.vd.core.content.ContentSection;
import dk.dalretec.customers.vd.core.content.TwitterContentSection;
import dk.dalretec.customers.vd.core.model.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Twitter section: with its data feed on (stored by an earlier run's aggregated feed), the
 * refresh loop's TwitterRunnerTask and TwitterClient (twitter4j, configured by the test resource
 * twitter4j.properties) fill it from the stand-in's timeline; a tap opens the tweet; a main screen
 * opened again lists it too.
 */
public class TwitterTest extends AppTest {

	@Test
	public void timelineFillsTheTwitterSectionAndATapOpensTheTweet() throws Exception {
		// An earlier run's feed turned the twitter data feed on; the process starts again with it.
		JSONArray config = ((TrafikinfoApplication) RuntimeEnvironment.getApplication()).getDefaultDataFeedConfiguration();
		new Settings().updateDataFeedConfiguration(context(), config.put(new JSONObject("{\"identifier\":\"data_twitter\",\"active\":true}")));
		startAgain();

		MainActivity main = launch(MainActivity.class, new Intent(context(), MainActivity.class));
		final TwitterContentSection[] twitter = new TwitterContentSection[1];
		for (ContentSection s : App.getInstance().getInfoContentSections()) {
			if (s instanceof TwitterContentSection) twitter[0] = (TwitterContentSection) s;
		}
		waitFor("timeline shown", () -> twitter[0].getChangeCount() == 2);
		assertTrue(server.lastReceived("twitter/1.1/statuses/user_timeline.json").headers.get("authorization").get(0).startsWith("OAuth"));

		main.findViewById(R.id.listViewButton).performClick();
		Intent listIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(ListViewActivity.class.getName(), listIntent.getComponent().getClassName());
		ListViewActivity list = launch(ListViewActivity.class, listIntent);
		ListView rows = list.findViewById(R.id.list_view_activity_list);
		int header = twitter[0].getListViewIndex();
		rows.performItemClick(null, header, header);
		TextView body = rows.getAdapter().getView(header + 1, null, rows).findViewById(R.id.infotable_body);
		assertEquals("Kø på Motorring 3 ved Brøndby efter uheld. Forvent forsinkelse.", body.getText().toString());
		rows.performItemClick(null, header + 1, header + 1);
		Intent tweet = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tweet.getAction());
		assertEquals("https://twitter.com/trafikinfo_dk/status/1071000000000000002", tweet.getDataString());

		// Back leaves the app; opened again in the same process, the main screen lists the same
		// tweets once the one-minute refresh (made due here) fetches the timeline again.
		main.onBackPressed();
		leaveApp();
		App.getInstance().getSettings().setUpdateOneMinute(new Date(System.currentTimeMillis() - 2 * 60 * 1000));
		launch(MainActivity.class, new Intent(context(), MainActivity.class));
		for (ContentSection s : App.getInstance().getInfoContentSections()) {
			if (s instanceof TwitterContentSection) twitter[0] = (TwitterContentSection) s;
		}
		waitFor("timeline shown again", () -> twitter[0].getChangeCount() == 2);
	}
}
