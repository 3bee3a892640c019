/*
 * Covers the road-project features against the test server. These are the project list reached
 * from the side menu, one project's screen with its messages and traffic map, and the per-project
 * notification settings sent as PUT and DELETE to the device's project endpoint. They also include
 * project push messages that raise in-app popups, and the PROJECT redirect. Most tests start with
 * startMain, which waits until three projects are stored and the server knows the device. Started
 * screens are found by draining the shadow's started-activity queue with next, and popups by
 * scanning the window manager's root views.
 */
package dk.dalretec.customers.vd.trafikinfo;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.activities.CalendarActivity;
import dk.dalretec.customers.vd.core.activities.ProjectActivity;
import dk.dalretec.customers.vd.core.activities.ProjectSettingsActivity;
import dk.dalretec.customers.vd.core.fragments.ProjectListActivity;
import dk.dalretec.customers.vd.core.fragments.project.ProjectTrafficFragment;
import dk.dalretec.customers.vd.core.model.Project;
import dk.dalretec.customers.vd.core.model.RoadWork;
import dk.dalretec.customers.vd.core.model.Traffic;
import dk.dalretec.customers.vd.core.service.fcm.FCMessagingService;
import standin.server.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Projects: list from the side menu, project screen, settings, main-screen popups and the redirect. */
public class ProjectsTest extends AppTest {

	/**
	 * Set by startMain or by the redirect test; openListFromMenu opens the side menu from it.
	 */
	private MainActivity main;

	/** The main screen with the projects fetched and the device registered for push. */
	private void startMain(Intent intent) {
		main = launch(MainActivity.class, intent);
		// Three stored projects and a registered device are both needed, since the list and popups
		// read the projects and the settings calls address the device id.
		waitFor("projects and push registration", () -> App.getInstance().getSettings().getProjects(context()).length() == 3
				&& server.device(App.getInstance().id()) != null);
	}

	private ProjectListActivity openListFromMenu() {
		tapMenu(openMenu(main), "Projekter");
		return launch(ProjectListActivity.class, next(main, ProjectListActivity.class));
	}

	private static Intent next(Activity from, Class<?> target) {
		Intent i = shadowOf(from).getNextStartedActivity();
		// Skips intents that have no component or that name another class, so other started
		// activities in the queue are passed over.
		while (i != null && (i.getComponent() == null || !target.getName().equals(i.getComponent().getClassName()))) {
			i = shadowOf(from).getNextStartedActivity();
		}
		// If the queue runs dry, i is null, and the test fails here on the class-name comparison
		// rather than with a NullPointerException further on.
		assertEquals(target.getName(), i == null ? null : i.getComponent().getClassName());
		return i;
	}

	private static View row(RecyclerView rv, int i) {
		// A measure and a layout in a fixed 1080 × 5000 box make the RecyclerView create its child
		// views; without a layout pass it has no children and getChildAt returns null.
		rv.measure(0, 0);
		rv.layout(0, 0, 1080, 5000);
		return rv.getChildAt(i);
	}

	private JSONObject lastPut() throws Exception {
		// Reads the last request to project 1 on this device's endpoint and requires a PUT, so a
		// DELETE there fails the check.
		Request r = server.lastReceived("push/v1/devices/" + App.getInstance().id() + "/projects/1");
		assertEquals("PUT", r.method);
		return new JSONObject(r.body);
	}

	@Test
	public void projectListFromTheSideMenuShowsTheFeedWithImages() throws Exception {
		startMain(new Intent(context(), MainActivity.class));
		final RecyclerView rv = openListFromMenu().findViewById(R.id.project_list);
		// Waits until each of the three rows has a hero image drawable, so the images have been
		// fetched and bound.
		waitFor("hero images", () -> {
			for (int i = 0; i < 3; i++) {
				if (((ImageView) row(rv, i).findViewById(R.id.project_item_hero_graphic)).getDrawable() == null) return false;
			}
			return true;
		});
		assertEquals(3, rv.getAdapter().getItemCount());
		assertEquals("Udvidelse af Køge Bugt Motorvejen", ((TextView) row(rv, 0).findViewById(R.id.project_item_title)).getText().toString());
		assertEquals("2018 – 2026", ((TextView) row(rv, 1).findViewById(R.id.project_item_timeframe)).getText().toString());
		// The Køge Bugt image path must have been requested from the server.
		assertTrue(server.lastReceived("/projects/koege-bugt.png") != null);
	}

	@Test
	public void projectScreenShowsDescriptionMessagesAndTrafficMap() throws Exception {
		startMain(new Intent(context(), MainActivity.class));
		// Both events must be stored before the project screen opens, because the traffic page
		// below is expected to list one road work and one traffic event.
		waitFor("events stored", () -> count(RoadWork.CONTENT_URI, "syncId=?", "RW-2004") + count(Traffic.CONTENT_URI, "syncId=?", "TR-1001") == 2);
		ProjectListActivity list = openListFromMenu();
		row((RecyclerView) list.findViewById(R.id.project_list), 0).findViewById(R.id.project_title_container).performClick();
		final ProjectActivity project = launch(ProjectActivity.class, next(list, ProjectActivity.class));

		assertEquals("Motorvejen udvides med et ekstra spor i hver retning mellem Greve og Solrød.",
				((TextView) project.findViewById(R.id.project_description)).getText().toString());
		final RecyclerView messages = project.findViewById(R.id.project_message_list);
		// Both messages must be listed, and message 12 recorded as shown on the stored project.
		waitFor("messages shown", () -> messages.getAdapter().getItemCount() == 2
				&& new Project(App.getInstance().getSettings().getProject(context(), 1)).hasShownMessage("12"));
		assertEquals("Nyt spor åbnet", ((TextView) row(messages, 0).findViewById(R.id.project_message_list_item_title)).getText().toString());
		assertEquals("Natlukning af frakørsel 29", ((TextView) row(messages, 1).findViewById(R.id.project_message_list_item_title)).getText().toString());

		((ViewPager) project.findViewById(R.id.project_viewpager)).setCurrentItem(ProjectActivity.PROJECT_TRAFFIC);
		// Switching the pager to the traffic page brings up its fragment, which the test takes as
		// index 2 of the manager's fragment list.
		final ProjectTrafficFragment traffic = (ProjectTrafficFragment) project.getSupportFragmentManager().getFragments().get(2);
		waitFor("map drawn", () -> {
			SupportMapFragment f = (SupportMapFragment) traffic.getChildFragmentManager().findFragmentById(R.id.project_trafficinfo_map);
			GoogleMap map = f == null ? null : f.getGoogleMap();
			// The traffic map must hold one polygon and two markers before its lists are checked.
			return map != null && map.getPolygons().size() == 1 && map.getMarkers().size() == 2;
		});
		assertEquals(1, ((ListView) traffic.getView().findViewById(R.id.project_roadwork_section_list)).getAdapter().getCount());
		assertEquals(1, ((ListView) traffic.getView().findViewById(R.id.project_traffic_section_list)).getAdapter().getCount());
	}

	@Test
	public void projectSettingsAreSavedAndSent() throws Exception {
		startMain(new Intent(context(), MainActivity.class));
		ProjectListActivity list = openListFromMenu();
		row((RecyclerView) list.findViewById(R.id.project_list), 0).findViewById(R.id.project_item_settings_button).performClick();
		Intent settingsIntent = next(list, ProjectSettingsActivity.class);
		ProjectSettingsActivity settings = launch(ProjectSettingsActivity.class, settingsIntent);
		CompoundButton service = settings.findViewById(R.id.project_settings_servicemessage_switch);
		CompoundButton traffic = settings.findViewById(R.id.project_settings_trafficmessage_switch);
		// The traffic-message switch starts disabled and must become enabled once service messages
		// are switched on.
		assertFalse(traffic.isEnabled());
		service.performClick();
		waitFor("subscription sent", () -> server.device(App.getInstance().id()).getJSONArray("projects").length() == 1);
		// With only service messages on, the PUT carries category 127 and rushHourWatch false.
		assertEquals(127, lastPut().getInt("category"));
		assertFalse(lastPut().getBoolean("rushHourWatch"));
		assertTrue(traffic.isEnabled());

		traffic.performClick();
		settings.findViewById(R.id.project_settings_time_restriction_container).performClick();
		Intent calendarIntent = shadowOf(settings).getNextStartedActivity();
		CalendarActivity calendar = launch(CalendarActivity.class, calendarIntent);
		ListView days = calendar.findViewById(R.id.caledar_list);
		// Row 1 of the day list is the weekdays row; toggling it gives the "Hverdage: (Hele
		// døgnet)" subtitle checked below.
		View weekdays = days.getAdapter().getView(1, null, days);
		((CompoundButton) weekdays.findViewById(R.id.toggleButton)).performClick();
		calendar.onBackPressed();
		// The calendar's result is handed back to the settings screen by hand with the calendar's
		// result code and intent.
		shadowOf(settings).receiveResult(calendarIntent, shadowOf(calendar).getResultCode(), shadowOf(calendar).getResultIntent());
		assertEquals("Hverdage: (Hele døgnet)", ((TextView) settings.findViewById(R.id.project_settings_time_restriction_subtitle)).getText().toString());

		// Counts the PUTs so far; leaving the screen must add exactly one more.
		int puts = server.received("push/v1/devices/" + App.getInstance().id() + "/projects/1").size();
		settings.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		waitFor("settings sent", () -> server.received("push/v1/devices/" + App.getInstance().id() + "/projects/1").size() == puts + 1);
		// After the traffic switch and the weekday choice, the PUT must carry category 0 and a
		// time limit for day 7, and the stored project must agree and still be subscribed.
		assertEquals(0, lastPut().getInt("category"));
		assertTrue(lastPut().getJSONArray("timelimits").toString().contains("\"day\":7"));
		Project stored = new Project(App.getInstance().getSettings().getProject(context(), 1));
		assertEquals(0, stored.getCategoryTotal());
		assertTrue(stored.isSubscribed());

		// Turned off again, the subscription is deleted.
		settings = launch(ProjectSettingsActivity.class, settingsIntent);
		((CompoundButton) settings.findViewById(R.id.project_settings_servicemessage_switch)).performClick();
		// Switching service messages off again empties the device's project list on the server,
		// and the last call to the endpoint must be a DELETE.
		waitFor("unsubscribed", () -> server.device(App.getInstance().id()).getJSONArray("projects").length() == 0);
		assertEquals("DELETE", server.lastReceived("push/v1/devices/" + App.getInstance().id() + "/projects/1").method);
	}

	@Test
	public void projectPushOffersThePopupAndUnseenMessagesShowOneByOne() throws Exception {
		startMain(new Intent(context(), MainActivity.class));
		// The messaging service is created directly and handed a RemoteMessage built here as a
		// data message for project 1, addressed to this device.
		FCMessagingService push = org.robolectric.Robolectric.buildService(FCMessagingService.class).create().get();
		RemoteMessage.Builder b = new RemoteMessage.Builder("push");
		b.addData("entityType", "vdproject_project").addData("entityId", "1").addData("projectId", "1")
				.addData("deviceId", App.getInstance().id()).addData("title", "Nyt projekt").addData("message", "Følg projektet");
		push.onMessageReceived(b.build());
		waitFor("subscribe popup", () -> popup(R.id.project_subscribe_popup_confirm) != null);
		assertEquals("Udvidelse af Køge Bugt Motorvejen", ((TextView) popup(R.id.project_subscribe_popup_title)).getText().toString());
		// Confirming the popup must subscribe the device to project 1 on the server.
		popup(R.id.project_subscribe_popup_confirm).performClick();
		waitFor("subscribed", () -> server.device(App.getInstance().id()).getJSONArray("projects").length() == 1);

		// Two messages published after the subscription, shown one at a time, each once.
		server.put("projectmessages", "{\"id\":13,\"projectId\":1,\"title\":\"Spor lukket\",\"shortDescription\":\"s\",\"html\":\"<p>a</p>\",\"created\":\"+1m\",\"published\":\"+1m\"}");
		server.put("projectmessages", "{\"id\":14,\"projectId\":1,\"title\":\"Spor åbnet\",\"shortDescription\":\"s\",\"html\":\"<p>b</p>\",\"created\":\"+2m\",\"published\":\"+2m\"}");
		// Asks for project messages at once, with the main activity as context.
		new dk.dalretec.customers.vd.core.service.ProjectTask(main).askForProjectMessages();
		waitFor("first message", () -> popup(R.id.project_message_popup_projectmessage_title) != null);
		List<String> shown = new ArrayList<String>();
		// Each close must bring up the next unseen message, so two passes read both titles in
		// order.
		for (int i = 0; i < 2; i++) {
			shown.add(((TextView) popup(R.id.project_message_popup_projectmessage_title)).getText().toString());
			popup(R.id.project_message_popup_close).performClick();
			idle(100);
		}
		assertEquals("[Spor lukket, Spor åbnet]", shown.toString());
		// Once both popups are closed none remains, and messages 13 and 14 must be stored as shown
		// while 11 is not.
		assertEquals(null, popup(R.id.project_message_popup_projectmessage_title));
		Project p = new Project(App.getInstance().getSettings().getProject(context(), 1));
		assertTrue(p.hasShownMessage("13") && p.hasShownMessage("14") && !p.hasShownMessage("11"));
	}

	@Test
	public void projectRedirectOpensThatProject() throws Exception {
		// The redirect extras carry the PROJECT key and project 2; the wait polls the
		// application's started-activity queue for a ProjectActivity intent with project 2.
		main = launch(MainActivity.class, new Intent(context(), MainActivity.class).putExtra("redirectKey", "PROJECT").putExtra("project", 2));
		waitFor("project opened", () -> {
			Intent i = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return i != null && ProjectActivity.class.getName().equals(i.getComponent().getClassName()) && i.getIntExtra("project", -1) == 2;
		});
	}

	/** A view of a popup window the app shows, or null. */
	@SuppressWarnings("unchecked")
	private static View popup(int id) throws Exception {
		// Reads WindowManagerGlobal's private mViews by reflection to get every root view added to
		// a window, popup windows included.
		Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
		java.lang.reflect.Field f = global.getClass().getDeclaredField("mViews");
		f.setAccessible(true);
		// The list is copied before it is scanned, and only attached roots count, so a dismissed
		// popup yields null.
		for (View root : new ArrayList<View>((List<View>) f.get(global))) {
			View v = root.findViewById(id);
			if (v != null && root.isAttachedToWindow()) return v;
		}
		return null;
	}
}
