/*
 * Checks the follow switches of the traffic, roadwork and winter area detail screens and of the
 * project list, each against two places: the local Subscription table, read through count, and the
 * device record on the fake push server, read through subscriptions() or its "projects" array.
 * Each test launches a screen with a Parcelable event or the stored projects, waits for push
 * registration, clicks switches, and waits for the server to reflect the change. Failures are
 * forced with server.failNext; the error toast then marks the point after which the project's
 * stored state must show the change turned back. The scroll helper moves list rows off the screen
 * and back, so that recycled rows can be checked for changes they should not make.
 */
package dk.dalretec.customers.vd.trafikinfo;

import android.content.Intent;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.widget.CompoundButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.activities.RoadworkDetailedActivity;
import dk.dalretec.customers.vd.core.activities.TrafficDetailedActivity;
import dk.dalretec.customers.vd.core.activities.WinterAreaDetailedActivity;
import dk.dalretec.customers.vd.core.fragments.ProjectListActivity;
import dk.dalretec.customers.vd.core.model.Project;
import dk.dalretec.customers.vd.core.model.RoadWork;
import dk.dalretec.customers.vd.core.model.Subscription;
import dk.dalretec.customers.vd.core.model.Traffic;
import dk.dalretec.customers.vd.core.model.WinterArea;
import dk.dalretec.customers.vd.core.service.ProjectTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The follow switches of the detail screens and the project list: the subscription the app keeps
 * and the one the push server holds, with the explanation shown on the first follow of a kind.
 */
public class PushFollowTest extends AppTest {

	@Test
	public void trafficFollowSwitchSubscribesAndUnsubscribesAndExplainsOnce() throws Exception {
		Traffic traffic = new Traffic().buildFromJSON(server.items("traffic").get(0));
		// The detail screen is given both an "event" and a "list" extra; here the list is empty,
		// so there are no other events.
		Intent open = new Intent(context(), TrafficDetailedActivity.class).putExtra("event", (Parcelable) traffic)
				.putParcelableArrayListExtra("list", new ArrayList<Parcelable>());
		TrafficDetailedActivity screen = launch(TrafficDetailedActivity.class, open);
		waitForPushRegistration();
		CompoundButton follow = screen.findViewById(R.id.detailed_action_follow);

		// The first follow shows the explanation dialog with the event's alert message, adds a
		// local row for TR-1001 of type TrafficEventA, and sends one subscription.
		follow.performClick();
		assertEquals(traffic.getAlertMessage(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(1, count(Subscription.CONTENT_URI, "entityid=? AND entitytype=?", "TR-1001", "TrafficEventA"));
		waitFor("subscribed", () -> subscriptions().length() == 1);
		assertEquals("TR-1001", subscriptions().getJSONObject(0).getString("entityId"));

		// The second click unfollows and clears both the local row and the server subscription;
		// the third click follows again.
		follow.performClick();
		waitFor("unsubscribed", () -> subscriptions().length() == 0);
		assertEquals(0, count(Subscription.CONTENT_URI, null));
		follow.performClick();
		waitFor("subscribed again", () -> subscriptions().length() == 1);
		// Only one dialog was shown across two follows of the same kind, so the explanation
		// appears once.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void anotherEventTappedOnTheSmallMapLeavesTheFollowedOneFollowed() throws Exception {
		Traffic traffic = new Traffic().buildFromJSON(server.items("traffic").get(0));
		// Copying through toString gives a separate object, so the server's own item stays
		// unchanged. The copy gets the id TR-1009 and positions close by, so it shows as a
		// separate marker on the small map.
		JSONObject nearby = new JSONObject(server.items("traffic").get(0).toString()).put("mcid", "TR-1009").put("syncId", "TR-1009")
				.put("positions", new JSONArray("[{\"latitude\": 55.650, \"longitude\": 12.425}, {\"latitude\": 55.655, \"longitude\": 12.420}]"));
		ArrayList<Parcelable> list = new ArrayList<Parcelable>(Arrays.asList(traffic, new Traffic().buildFromJSON(nearby)));
		TrafficDetailedActivity screen = launch(TrafficDetailedActivity.class, new Intent(context(), TrafficDetailedActivity.class)
				.putExtra("event", (Parcelable) traffic).putParcelableArrayListExtra("list", list));
		waitForPushRegistration();
		CompoundButton follow = screen.findViewById(R.id.detailed_action_follow);
		follow.performClick();
		assertEquals(1, count(Subscription.CONTENT_URI, "entityid=?", "TR-1001"));

		GoogleMap small = MapTabsTest.heroMap(screen, R.id.detailed_map);
		// A one-element array lets the lambda keep the marker it finds, since a lambda can only
		// capture effectively final locals.
		Marker[] other = new Marker[1];
		waitFor("nearby marker", () -> {
			for (Marker m : small.getMarkers()) {
				if ("TR-1009".equals(m.getTitle())) {
					other[0] = m;
				}
			}
			return other[0] != null;
		});
		// Tapping the other marker moves the screen to TR-1009, whose switch is off. TR-1001 must
		// stay followed, and TR-1009 must get no row.
		small.clickMarker(other[0]);
		idle(100);
		assertFalse(follow.isChecked());
		assertEquals(1, count(Subscription.CONTENT_URI, "entityid=?", "TR-1001"));
		assertEquals(0, count(Subscription.CONTENT_URI, "entityid=?", "TR-1009"));
	}

	@Test
	public void roadworkAndWinterAreaSwitchesFollowTheirKind() throws Exception {
		RoadWork roadWork = new RoadWork().buildFromJSON(server.items("roadwork").get(0));
		RoadworkDetailedActivity roadworkScreen = launch(RoadworkDetailedActivity.class,
				new Intent(context(), RoadworkDetailedActivity.class).putExtra("event", (Parcelable) roadWork)
						.putParcelableArrayListExtra("list", new ArrayList<Parcelable>()));
		waitForPushRegistration();
		((CompoundButton) roadworkScreen.findViewById(R.id.detailed_action_follow)).performClick();
		waitFor("roadwork followed", () -> subscriptions().length() == 1);
		// A roadwork follow is sent to the server with the entity type TrafficEventB.
		assertEquals("TrafficEventB", subscriptions().getJSONObject(0).getString("entityType"));
		assertEquals(roadWork.getAlertMessage(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// A winter area has two switches sharing one follow, subscribed with category -1.
		JSONObject aalborg = server.items("winterarea").get(0);
		WinterArea area = new WinterArea().buildFromJSON(aalborg);
		// The winter area is stored locally before its screen opens, and the screen is opened
		// under the "icy" tag.
		context().getContentResolver().insert(WinterArea.CONTENT_URI, area.getContentValues());
		WinterAreaDetailedActivity winterScreen = launch(WinterAreaDetailedActivity.class,
				new Intent(context(), WinterAreaDetailedActivity.class).putExtra("event", (Parcelable) area).putExtra("tag", "icy"));
		((CompoundButton) winterScreen.findViewById(R.id.winter_municipality_icy_follow)).performClick();
		// Checking the icy switch also checks the salt switch, since both stand for one follow.
		assertTrue(((CompoundButton) winterScreen.findViewById(R.id.winter_municipality_salt_follow)).isChecked());
		assertEquals(area.getAlertTitle(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		waitFor("winter area followed", () -> subscriptions().length() == 2);
		// Index 1 is the winter area, after the roadwork subscription from above. It is sent with
		// category -1 and its syncId as entityId.
		assertEquals(-1, subscriptions().getJSONObject(1).getInt("category"));
		assertEquals(aalborg.getString("syncId"), subscriptions().getJSONObject(1).getString("entityId"));

		((CompoundButton) winterScreen.findViewById(R.id.winter_municipality_salt_follow)).performClick();
		waitFor("winter area unfollowed", () -> subscriptions().length() == 1);
		assertFalse(((CompoundButton) winterScreen.findViewById(R.id.winter_municipality_icy_follow)).isChecked());
	}

	@Test
	public void projectSwitchSubscribesAndAFailedChangeIsTurnedBack() throws Exception {
		// The projects are fetched into the settings first, because the list is built from them.
		new ProjectTask(context()).askForProjects();
		waitFor("projects", () -> App.getInstance().getSettings().getProjects(context()).length() > 0);
		ProjectListActivity list = launch(ProjectListActivity.class, new Intent(context(), ProjectListActivity.class));
		waitForPushRegistration();
		RecyclerView rows = list.findViewById(R.id.project_list);
		CompoundButton subscribe = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.project_item_toggle_button);
		int projectId = new Project(App.getInstance().getSettings().getProjects(context()).getJSONObject(0)).getProjectID();

		subscribe.performClick();
		waitFor("project subscribed", () -> server.device(App.getInstance().id()).getJSONArray("projects").length() == 1);
		assertTrue(new Project(App.getInstance().getSettings().getProject(context(), projectId)).isSubscribed());

		server.failNext("push/v1/devices", 500);
		// The switch is fetched again from the current view holder rather than reusing the earlier
		// reference.
		subscribe = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.project_item_toggle_button);
		subscribe.performClick();
		// Once the error toast shows, the project must still be subscribed locally and the server
		// must still hold one project.
		waitFor("turned back", () -> "Der opstod desværre en fejl. Prøv igen senere.".equals(ShadowToast.getTextOfLatestToast()));
		idle(100);
		assertTrue(new Project(App.getInstance().getSettings().getProject(context(), projectId)).isSubscribed());
		assertEquals(1, server.device(App.getInstance().id()).getJSONArray("projects").length());
	}

	@Test
	public void scrollingTheProjectListChangesNoOtherProjectAndAFailureOutOfSightIsTurnedBack() throws Exception {
		// Three copies of the second project are added, with ids 4 to 6, giving six projects in
		// all as the wait below expects, so the list can scroll.
		for (int id = 4; id <= 6; id++) {
			server.put("projects", new JSONObject(server.items("projects").get(1).toString()).put("id", id));
		}
		new ProjectTask(context()).askForProjects();
		waitFor("projects", () -> App.getInstance().getSettings().getProjects(context()).length() == 6);
		ProjectListActivity list = launch(ProjectListActivity.class, new Intent(context(), ProjectListActivity.class));
		waitForPushRegistration();
		RecyclerView rows = list.findViewById(R.id.project_list);
		// Prefix of the per-project requests for this device, used to count how many were sent.
		String sent = "push/v1/devices/" + App.getInstance().id() + "/projects/";

		rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.project_item_toggle_button).performClick();
		waitFor("project subscribed", () -> server.device(App.getInstance().id()).getJSONArray("projects").length() == 1);
		// Scrolling to the end and back moves rows off the screen and on again. A single request
		// under the prefix, with projects 2 to 6 still unsubscribed, shows no other row's switch
		// fired.
		scroll(rows, 1);
		scroll(rows, -1);
		idle(500);
		assertEquals(1, server.received(sent).size());
		for (int id = 2; id <= 6; id++) {
			assertFalse(new Project(App.getInstance().getSettings().getProject(context(), id)).isSubscribed());
		}

		// The unfollow fails after its row has left the screen.
		server.failNext("push/v1/devices", 500);
		rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.project_item_toggle_button).performClick();
		// The row leaves the screen before the failed unfollow is answered, yet project 1, shown
		// in row 0, must end up subscribed again.
		scroll(rows, 1);
		waitFor("turned back", () -> "Der opstod desværre en fejl. Prøv igen senere.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(new Project(App.getInstance().getSettings().getProject(context(), 1)).isSubscribed());
		scroll(rows, -1);
		// Back at the top, the unfollow is tried again and this time empties the server's project
		// list.
		rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.project_item_toggle_button).performClick();
		waitFor("unfollow sent", () -> server.device(App.getInstance().id()).getJSONArray("projects").length() == 0);
	}

	/** Scrolls the list to its end (1) or its start (-1), as a finger does. */
	private static void scroll(RecyclerView rows, int direction) {
		// Moves 100 pixels per step in the given direction and stops once canScrollVertically
		// reports no further room, so a list that cannot scroll is left as it is.
		while (rows.canScrollVertically(direction)) {
			rows.scrollBy(0, 100 * direction);
		}
	}

	/**
	 * The device's "subscriptions" array as the push server holds it now.
	 */
	private JSONArray subscriptions() throws Exception {
		return server.device(App.getInstance().id()).getJSONArray("subscriptions");
	}
}
