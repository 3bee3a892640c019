/*
 * Covers geofencing end to end: consent on the accept screen, the fence feed fetched and
 * registered, and hits posted to the server. Host takes the place of the GeofenceHandler
 * singleton's geofencing client before each test; it keeps the last GeofencingRequest and
 * PendingIntent, and transition fires that PendingIntent with the extras Play services adds, then
 * runs the service it started. Hits come from two paths: these transitions, and
 * App.onLocationChanged in the foreground. In both paths a repeated state must be posted only
 * once, and the "inside" flag in Settings follows the last change.
 */
package dk.dalretec.customers.vd.trafikinfo;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import android.support.v7.widget.RecyclerView;
import android.widget.CompoundButton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.activities.GeofenceAcceptActivity;
import dk.dalretec.customers.vd.core.fragments.ProjectListActivity;
import dk.dalretec.customers.vd.core.model.Project;
import dk.dalretec.customers.vd.core.model.Settings;
import dk.dalretec.customers.vd.core.service.GeofenceHandler;
import dk.dalretec.customers.vd.core.service.GeofenceTransitionsIntentService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Geofences: consent, the fence feed registered with Play services (played here by {@link Host},
 * which records what the app registers and fires the registered PendingIntent as Play services
 * does), hits from transitions and from the foreground check of location updates.
 */
public class GeofencesTest extends AppTest {

	/** Play services' geofencing side: records registrations and removals. */
	static class Host extends GeofencingClient {
		/**
		 * This is the last registered request; removeGeofences resets it to null, so the tests
		 * wait on it being non-null to know that fences were registered.
		 */
		GeofencingRequest request;
		/**
		 * The transition helper fires this PendingIntent, so addGeofences must have run first.
		 */
		PendingIntent pendingIntent;
		/**
		 * This counts the removals, so the deny path can be checked against a baseline taken just
		 * before it.
		 */
		int removals;

		Host(Context c) {
			super(c);
		}

		@Override
		public Task<Void> addGeofences(GeofencingRequest r, PendingIntent p) {
			// The request is stored and a completed task is returned at once, so the app's success
			// path runs without any real Play services.
			request = r;
			pendingIntent = p;
			return Tasks.forResult(null);
		}

		@Override
		public Task<Void> removeGeofences(PendingIntent p) {
			removals++;
			// Clearing the request means a later registration is visible again as a non-null
			// value.
			request = null;
			return Tasks.forResult(null);
		}
	}

	private Host host;
	private Settings settings;

	@Before
	public void playServices() throws Exception {
		// The permission is granted first, so the app takes the path that registers fences.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		host = new Host(context());
		// The private client field of the singleton is replaced by reflection; every
		// GeofenceHandler call in the test then goes to host.
		Field f = GeofenceHandler.class.getDeclaredField("mGeofencingClient");
		f.setAccessible(true);
		f.set(GeofenceHandler.getInstance(), host);
		settings = App.getInstance().getSettings();
	}

	@Test
	public void consentOnFirstStartFetchesAndRegistersTheFences() throws Exception {
		Intent consent = new Intent(context(), GeofenceAcceptActivity.class).putExtra("editMode", false);
		GeofenceAcceptActivity accept = launch(GeofenceAcceptActivity.class, consent);
		accept.findViewById(R.id.accept_button).performClick();
		// Accepting returns RESULT_OK to the caller and stores both the consent and the fact that
		// the screen was shown.
		assertEquals(Activity.RESULT_OK, shadowOf(accept).getResultCode());
		assertTrue(settings.geofenceAcceptanceStatus(context()));
		assertTrue(settings.hasShownGeofenceAcceptanceScreen(context()));

		launch(MainActivity.class, new Intent(context(), MainActivity.class));
		waitFor("fences registered", () -> host.request != null);
		// The feed holds three fences, and each starts with "inside" false.
		assertEquals(3, settings.getGeofences(context()).length());
		assertFalse(settings.getGeofences(context()).getJSONObject(0).getBoolean("inside"));
		List<String> ids = new ArrayList<String>();
		for (Geofence g : host.request.getGeofences()) {
			ids.add(g.getRequestId());
		}
		// The request IDs match the fence ids in feed order.
		assertEquals("[1, 2, 3]", ids.toString());
		// The PendingIntent targets GeofenceTransitionsIntentService, which is why the transition
		// helper can run that service on the intent it started.
		assertEquals(GeofenceTransitionsIntentService.class.getName(),
				shadowOf(host.pendingIntent).getSavedIntent().getComponent().getClassName());

		// Play services reports transitions; each change of state is posted once.
		Geofence first = host.request.getGeofences().get(0);
		transition(Geofence.GEOFENCE_TRANSITION_ENTER, first);
		// The second ENTER repeats the state the first one set, so the wait below expects exactly
		// one hit for fence 1.
		transition(Geofence.GEOFENCE_TRANSITION_ENTER, first);
		waitFor("enter posted", () -> server.geofenceHits("1").length() == 1);
		assertEquals("IN", server.geofenceHits("1").getJSONObject(0).getString("direction"));
		assertTrue(settings.getGeofence(context(), "1").getBoolean("inside"));
		transition(Geofence.GEOFENCE_TRANSITION_EXIT, first);
		waitFor("exit posted", () -> server.geofenceHits("1").length() == 2);
		assertEquals("OUT", server.geofenceHits("1").getJSONObject(1).getString("direction"));
	}

	@Test
	public void foregroundCheckOfLocationUpdatesPostsEachChangeOnce() throws Exception {
		// Consent is set directly, skipping the accept screen, so the start goes straight to
		// fetching and registering.
		settings.setGeofenceAcceptanceStatus(context(), true);
		launch(MainActivity.class, new Intent(context(), MainActivity.class));
		waitFor("fences registered", () -> host.request != null);
		App.getInstance().onLocationChanged(at(54.9651, 11.9001));
		// Two fixes close together, both inside fence 2, must give a single IN hit.
		App.getInstance().onLocationChanged(at(54.9652, 11.9002));
		waitFor("enter posted", () -> server.geofenceHits("2").length() == 1);
		// This point lies outside fence 2, which gives the one OUT hit.
		App.getInstance().onLocationChanged(at(55.3, 11.9));
		waitFor("exit posted", () -> server.geofenceHits("2").length() == 2);
		assertEquals("IN", server.geofenceHits("2").getJSONObject(0).getString("direction"));
		assertEquals("OUT", server.geofenceHits("2").getJSONObject(1).getString("direction"));
		// Neither fix touched fences 1 and 3, so they have no hits.
		assertEquals(0, server.geofenceHits("1").length() + server.geofenceHits("3").length());
		assertFalse(settings.getGeofence(context(), "2").getBoolean("inside"));

		// A fence the feed moves is kept at its new place.
		server.put("geofences", new JSONObject(server.items("geofences").get(1).toString()).put("latitude", 55.0));
		// A new start fetches the feed again, and the stored fence takes the moved latitude.
		launch(MainActivity.class, new Intent(context(), MainActivity.class));
		waitFor("moved fence stored", () -> settings.getGeofence(context(), "2").getDouble("latitude") == 55.0);
	}

	@Test
	public void consentFromTheProjectListDecidesTheRushHourSubscription() throws Exception {
		launch(MainActivity.class, new Intent(context(), MainActivity.class));
		waitFor("projects and push registration", () -> settings.getProjects(context()).length() == 3
				&& server.device(App.getInstance().id()) != null);
		ProjectListActivity list = launch(ProjectListActivity.class, new Intent(context(), ProjectListActivity.class));
		RecyclerView rv = list.findViewById(R.id.project_list);
		// With no measure and layout the RecyclerView has no children, and getChildAt would return
		// null.
		rv.measure(0, 0);
		rv.layout(0, 0, 1080, 5000);
		// Child 2 is the row whose consent intent carries project 3, as the consent helper checks.
		CompoundButton rushHour = rv.getChildAt(2).findViewById(R.id.project_item_toggle_button);

		// Denied: no fences, nothing subscribed.
		rushHour.performClick();
		// The tap asks for consent first, so the toggle stays off until an answer comes.
		assertFalse(rushHour.isChecked());
		GeofenceAcceptActivity deny = launch(GeofenceAcceptActivity.class, consent(list));
		// The removal count is taken just before denying, since the start may already have removed
		// fences.
		int removals = host.removals;
		deny.findViewById(R.id.deny_button).performClick();
		assertFalse(settings.geofenceAcceptanceStatus(context()));
		// Denying removes the fences exactly once.
		assertEquals(removals + 1, host.removals);
		assertFalse(new Project(settings.getProject(context(), 3)).isSubscribed());

		// Accepted: the fences are fetched and registered, the project subscribed and sent.
		rushHour.performClick();
		Intent again = consent(list);
		GeofenceAcceptActivity accept = launch(GeofenceAcceptActivity.class, again);
		accept.findViewById(R.id.accept_button).performClick();
		// Robolectric does not deliver results between activities by itself, so the accept
		// screen's result is handed to the list here; this is what makes the list subscribe.
		shadowOf(list).receiveResult(again, shadowOf(accept).getResultCode(), shadowOf(accept).getResultIntent());
		waitFor("fences registered and project sent", () -> host.request != null
				&& server.device(App.getInstance().id()).getJSONArray("projects").length() == 1);
		assertTrue(new Project(settings.getProject(context(), 3)).isSubscribed());
		// The subscription for project 3 is sent with rushHourWatch true.
		assertTrue(new JSONObject(server.lastReceived("push/v1/devices/" + App.getInstance().id() + "/projects/3").body).getBoolean("rushHourWatch"));
	}

	/**
	 * This takes the next activity the list started and checks that it is the consent screen in
	 * edit mode for project 3.
	 */
	private static Intent consent(Activity from) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(GeofenceAcceptActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("editMode", false));
		assertEquals(3, i.getIntExtra("project", -1));
		return i;
	}

	private static Location at(double lat, double lng) {
		Location l = new Location("fused");
		l.setLatitude(lat);
		l.setLongitude(lng);
		// The fix carries the current time, so it counts as a fresh location.
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/** Fires the registered PendingIntent as Play services does; the host then runs the service. */
	private void transition(int type, Geofence g) throws Exception {
		ArrayList<byte[]> list = new ArrayList<byte[]>();
		// Play services passes the triggering fences as serialized SafeParcelables in this extra,
		// so the service's parsing is exercised as it is on a device.
		list.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) g));
		Intent fillIn = new Intent()
				.putExtra("com.google.android.location.intent.extra.transition", type)
				.putExtra("com.google.android.location.intent.extra.geofence_list", list);
		// Started services are cleared first, so the next started service is the one this send
		// produced.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		host.pendingIntent.send(context(), 0, fillIn);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Sending only queues the service intent; here it is run synchronously on that intent.
		Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, started).create().handleIntent();
		idle(100);
	}
}
