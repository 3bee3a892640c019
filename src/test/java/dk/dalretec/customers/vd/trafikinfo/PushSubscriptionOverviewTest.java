/*
 * Drives the subscription overview end to end against the server: the device is registered, then a
 * traffic event, a road work, an area and a project are followed through App, and the server's
 * device record is polled until all four have arrived. The overview is then launched again,
 * checked row by row and muted. It is then the caller of two child screens, whose result codes and
 * intents are handed back through receiveResult, so each deletion reaches the overview as an
 * activity result.
 */
package dk.dalretec.customers.vd.trafikinfo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.activities.TrafficDetailedActivity;
import dk.dalretec.customers.vd.core.fragments.RouteAreaEditorActivity;
import dk.dalretec.customers.vd.core.model.Area;
import dk.dalretec.customers.vd.core.model.Project;
import dk.dalretec.customers.vd.core.model.RoadWork;
import dk.dalretec.customers.vd.core.model.Traffic;
import dk.dalretec.customers.vd.core.service.ProjectTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * "Mine tilmeldinger" from the side menu: what the device follows, the push switch, and entries
 * deleted from their screens.
 */
public class PushSubscriptionOverviewTest extends AppTest {

	@Test
	public void overviewListsEverySubscriptionTogglesPushAndDeletedEntriesUnsubscribe() throws Exception {
		// The device id keys the server's record; it is read once and reused by every poll below.
		final String id = App.getInstance().id();
		// This first launch only hosts follow and push registration; its lists are built before
		// anything is followed, so the second launch below is the one checked.
		Activity first = launch(SubscriptionOverviewActivity.class, null);
		waitForPushRegistration();
		// Followed before: a traffic event, a road work, an area and a project.
		Traffic traffic = new Traffic().buildFromJSON(server.items("traffic").get(0));
		RoadWork roadWork = new RoadWork().buildFromJSON(server.items("roadwork").get(0));
		context().getContentResolver().insert(Traffic.CONTENT_URI, traffic.getContentValues());
		context().getContentResolver().insert(RoadWork.CONTENT_URI, roadWork.getContentValues());
		App.getInstance().follow(traffic, first);
		App.getInstance().follow(roadWork, first);
		App.getInstance().pushAreaSave(homeArea());
		// Projects arrive from the server asynchronously; the poll waits until the settings hold
		// at least one before index 0 is read.
		new ProjectTask(context()).askForProjects();
		waitFor("projects", () -> App.getInstance().getSettings().getProjects(context()).length() > 0);
		Project project = new Project(App.getInstance().getSettings().getProjects(context()).getJSONObject(0));
		// Only the local copy's flag is set here; updateProjects stores it in the settings and
		// sendProjectUpdateToMiddleman sends it to the server.
		project.setSubscribed(true);
		App.getInstance().getSettings().updateProjects(context(), project);
		App.getInstance().sendProjectUpdateToMiddleman(project);
		// All three counts must hold in the same check: one area from pushAreaSave, two
		// subscriptions (traffic and road work) and one project. The overview is launched only
		// after every follow has reached the server.
		waitFor("server", () -> server.device(id).getJSONArray("areas").length() == 1
				&& server.device(id).getJSONArray("subscriptions").length() == 2 && server.device(id).getJSONArray("projects").length() == 1);

		SubscriptionOverviewActivity overview = launch(SubscriptionOverviewActivity.class, new Intent(context(), SubscriptionOverviewActivity.class));
		// The idle lets the lists fill before rowTitle reads child 0 of each.
		idle(100);
		// Each section's first row must show the followed item: the area's name, the traffic and
		// road work heading texts (both sections use the same title view id) and the project
		// title.
		assertEquals("Hjem", rowTitle(overview, R.id.route_area_section_list, R.id.subscription_route_area_title));
		assertEquals(traffic.getHeadingText(), rowTitle(overview, R.id.traffic_section_list, R.id.subscription_traffic_title));
		assertEquals(roadWork.getHeadingText(), rowTitle(overview, R.id.roadwork_section_list, R.id.subscription_traffic_title));
		assertEquals(project.getTitle(), rowTitle(overview, R.id.project_section_list, R.id.subscription_project_title));

		((CompoundButton) overview.findViewById(R.id.mute_notifications_switch)).performClick();
		// The switch change reaches the server asynchronously; once receivePush is false there,
		// the local setting must agree.
		waitFor("push off", () -> !server.device(id).getBoolean("receivePush"));
		assertFalse(App.getInstance().getSettings().isReceivePush(context()));
		// The longer idle gives the traffic greyout time to become visible.
		idle(400);
		assertEquals(View.VISIBLE, overview.findViewById(R.id.traffic_section_greyout).getVisibility());

		// The area's editor deletes it.
		row(overview, R.id.route_area_section_list).performClick();
		// The row starts the editor for a result; the recorded intent is launched by hand, and the
		// editor's result code and intent are later passed to receiveResult on the overview.
		ShadowActivity.IntentForResult editor = shadowOf(overview).getNextStartedActivityForResult();
		RouteAreaEditorActivity editorScreen = launch(RouteAreaEditorActivity.class, editor.intent);
		editorScreen.findViewById(R.id.route_area_editor_delete_button).performClick();
		// The delete button opens a confirmation dialog, and the area is deleted only through its
		// positive button here.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		shadowOf(overview).receiveResult(editor.intent, shadowOf(editorScreen).getResultCode(), shadowOf(editorScreen).getResultIntent());
		waitFor("area deleted", () -> server.device(id).getJSONArray("areas").length() == 0);
		// After the result the area is gone in three places: the server record, the local Area
		// table and the overview's area list adapter.
		assertEquals(0, count(Area.CONTENT_URI, null));
		assertEquals(0, ((ListView) overview.findViewById(R.id.route_area_section_list)).getAdapter().getCount());

		// The traffic event's screen unfollows it.
		row(overview, R.id.traffic_section_list).performClick();
		ShadowActivity.IntentForResult detail = shadowOf(overview).getNextStartedActivityForResult();
		// A traffic row must open TrafficDetailedActivity for a result.
		assertEquals(TrafficDetailedActivity.class.getName(), detail.intent.getComponent().getClassName());
		TrafficDetailedActivity detailScreen = launch(TrafficDetailedActivity.class, detail.intent);
		// The follow action toggles an event that is already followed, so this click unfollows it;
		// back finishes the screen before its result is read.
		detailScreen.findViewById(R.id.detailed_action_follow).performClick();
		detailScreen.onBackPressed();
		shadowOf(overview).receiveResult(detail.intent, shadowOf(detailScreen).getResultCode(), shadowOf(detailScreen).getResultIntent());
		// Only the road work subscription remains, and with no followed traffic the whole traffic
		// section is GONE, not just emptied.
		waitFor("traffic unfollowed", () -> server.device(id).getJSONArray("subscriptions").length() == 1);
		assertEquals(View.GONE, overview.findViewById(R.id.traffic_section).getVisibility());
	}

	/**
	 * Returns the list's first child view, or null when the list has no laid-out rows; callers
	 * click it or read from it directly.
	 */
	private static View row(Activity screen, int list) {
		ListView listView = screen.findViewById(list);
		return listView.getChildAt(0);
	}

	/**
	 * Reads the text of the given title view in the list's first row; the traffic and road work
	 * sections pass the same title id.
	 */
	private static String rowTitle(Activity screen, int list, int title) {
		return ((TextView) row(screen, list).findViewById(title)).getText().toString();
	}
}
