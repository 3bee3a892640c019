/*
 * Hands FCMessagingService push messages built with RemoteMessage.Builder and checks the effects
 * of each. The tests look at which entities are fetched from the server and stored, which
 * notifications the NotificationManager holds, and which screen each notification's content intent
 * opens. receive builds each message from an entity type, id, title, message and icon, and adds a
 * device id only when one is given. notifications and opens read the posted notifications back
 * through Robolectric shadows.
 */
package dk.dalretec.customers.vd.trafikinfo;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.activities.RoadworkDetailedActivity;
import dk.dalretec.customers.vd.core.activities.TrafficDetailedActivity;
import dk.dalretec.customers.vd.core.activities.WinterAreaDetailedActivity;
import dk.dalretec.customers.vd.core.model.RoadWork;
import dk.dalretec.customers.vd.core.model.Traffic;
import dk.dalretec.customers.vd.core.model.WinterArea;
import dk.dalretec.customers.vd.core.service.fcm.FCMessagingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Messages the push host hands to FCMessagingService.onMessageReceived while no screen is open.
 */
public class PushMessagesReceivedTest extends AppTest {

	@Test
	public void followedEventIsDownloadedStoredAndItsNotificationOpensTheDetailScreen() throws Exception {
		// A followed traffic event is fetched by its syncId from traffic2realtime/json and stored.
		// Its notification then carries the downloaded event to TrafficDetailedActivity.
		receive("TrafficEventA", "TR-1001", App.getInstance().id(), "Motorring 3", "Længere kø");

		assertEquals(1, count(Traffic.CONTENT_URI, "mcid=?", "TR-1001"));
		assertEquals("TR-1001", server.lastReceived("traffic2realtime/json").param("syncId"));
		Intent open = opens("Motorring 3", TrafficDetailedActivity.class);
		assertEquals(server.items("traffic").get(0).getString("headingText"), ((Traffic) open.getParcelableExtra("event")).getHeadingText());

		// A TrafficEventB message is stored as a roadwork, and its notification is added to the
		// first, giving two.
		receive("TrafficEventB", "RW-2001", App.getInstance().id(), "E45", "Nyt om vejarbejdet");
		assertEquals(1, count(RoadWork.CONTENT_URI, "mcid=?", "RW-2001"));
		assertEquals(2, notifications().size());
		opens("E45", RoadworkDetailedActivity.class);
	}

	@Test
	public void appAndWinterMessagesAreShownAndMessagesForNoDeviceDropped() throws Exception {
		receive("appmessage", "m1", App.getInstance().id(), "Ny version", "Opdater appen");
		// An app message opens MainActivity.
		opens("Ny version", MainActivity.class);

		// A winter area is not downloaded: the stored row is shown.
		JSONObject area = server.items("winterarea").get(0);
		context().getContentResolver().insert(WinterArea.CONTENT_URI, new WinterArea().buildFromJSON(area).getContentValues());
		// Clearing the received requests lets the check below show that the winter message made no
		// request.
		server.clearReceived();
		receive("WinterArea", area.getString("syncId"), App.getInstance().id(), "Glatføre", "Glat i Aalborg");
		Intent open = opens("Glatføre", WinterAreaDetailedActivity.class);
		assertEquals("icy", open.getStringExtra("tag"));
		assertEquals("Aalborg", ((WinterArea) open.getParcelableExtra("event")).getMunicipalName());
		assertTrue(server.received().isEmpty());

		// A message without a device id and one of an unknown entity type "Municipality" both post
		// nothing, so the count stays at the app and winter notifications, and neither makes a
		// request.
		receive("TrafficEventA", "TR-1001", null, "Uden enhed", "Droppes");
		receive("Municipality", "851", App.getInstance().id(), "Ukendt type", "Droppes");
		idle(100);
		assertEquals(2, notifications().size());
		assertTrue(server.received().isEmpty());

		// An app message without an icon is shown too.
		Robolectric.buildService(FCMessagingService.class).create().get().onMessageReceived(new RemoteMessage.Builder("push@stand-in")
				.addData("entityType", "appmessage").addData("entityId", "m2").addData("deviceId", App.getInstance().id())
				.addData("title", "Uden ikon").addData("message", "Opdater appen").build());
		opens("Uden ikon", MainActivity.class);
	}

	/**
	 * Each call creates a new service instance, and the device id is only added when it is
	 * non-null.
	 */
	private static void receive(String entityType, String entityId, String deviceId, String title, String message) {
		RemoteMessage.Builder push = new RemoteMessage.Builder("push@stand-in")
				.addData("entityType", entityType).addData("entityId", entityId)
				.addData("title", title).addData("message", message).addData("icon", "info");
		if (deviceId != null) {
			push.addData("deviceId", deviceId);
		}
		Robolectric.buildService(FCMessagingService.class).create().get().onMessageReceived(push.build());
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The screen the notification with this title opens: the top of its back stack. */
	private static Intent opens(String title, Class<?> screen) {
		for (Notification n : notifications()) {
			if (title.equals(shadowOf(n).getContentTitle())) {
				Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
				Intent top = stack[stack.length - 1];
				assertEquals(screen.getName(), top.getComponent().getClassName());
				return top;
			}
		}
		throw new AssertionError("no notification " + title);
	}
}
