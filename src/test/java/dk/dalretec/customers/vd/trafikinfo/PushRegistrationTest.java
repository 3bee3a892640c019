/*
 * Exercises the device's push registration against the fake push server. It covers the
 * registration made when the app starts, a new token from FCMessagingService.onNewToken, and a
 * push addressed to a device id that is not this installation's. It also covers FCMCheckPush
 * pulling the server's areas, time limits, subscriptions and receivePush switch back into local
 * storage. post writes JSON straight to the server over HTTP, to set up what an earlier
 * installation would have left there.
 */
package dk.dalretec.customers.vd.trafikinfo;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.HttpURLConnection;
import java.net.URL;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.model.Area;
import dk.dalretec.customers.vd.core.model.Subscription;
import dk.dalretec.customers.vd.core.model.Traffic;
import dk.dalretec.customers.vd.core.service.fcm.FCMCheckPush;
import dk.dalretec.customers.vd.core.service.fcm.FCMSubscribeAreaTask;
import dk.dalretec.customers.vd.core.service.fcm.FCMSubscribeTask;
import dk.dalretec.customers.vd.core.service.fcm.FCMSubscribeTimeLimitTask;
import dk.dalretec.customers.vd.core.service.fcm.FCMessagingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The device's push registration: the start check, a new token from the push host, what the
 * server holds restored on this device, and a push meant for another device id.
 */
public class PushRegistrationTest extends AppTest {

	@Test
	public void startRegistersTheDeviceAndANewTokenIsSentAndKept() throws Exception {
		final String id = App.getInstance().id();
		// The app's start: the first screen starts the refresh, whose first pass checks push.
		launch(SubscriptionOverviewActivity.class, null);
		waitFor("registration", () -> server.device(id) != null);
		// The first request for this device is a GET, made before any registration is written.
		assertEquals("GET", server.received("push/v1/devices/" + id).get(0).method);
		assertEquals("ANDROID", server.device(id).getString("platform"));

		FCMessagingService service = Robolectric.buildService(FCMessagingService.class).create().get();
		// The new token must reach the server's record and also be kept by the app.
		service.onNewToken("token-2");
		waitFor("new token", () -> "token-2".equals(server.device(id).optString("pushtoken")));
		assertEquals("token-2", App.getInstance().getRegistrationId());

		// A push for an id this installation no longer has removes that registration.
		post("/api/push/v1/devices", "{\"deviceId\":\"old-device\"}");
		service.onMessageReceived(new RemoteMessage.Builder("push").addData("deviceId", "old-device")
				.addData("entityType", "TrafficEventA").addData("entityId", "TR-1001").build());
		waitFor("old device removed", () -> server.device("old-device") == null);
		assertTrue(server.device(id) != null);
	}

	@Test
	public void checkRestoresTheServersAreasSubscriptionsAndSwitch() throws Exception {
		final String id = App.getInstance().id();
		// The server starts with receivePush false, so the check can be seen restoring that
		// switch.
		post("/api/push/v1/devices", "{\"deviceId\":\"" + id + "\",\"pushtoken\":\"token-1\",\"receivePush\":false}");
		Area home = homeArea();
		home.setAreaId("7");
		home.setCategory(36);
		// Day 0 with one window from 21600 s (6:00) to 32400 s (9:00).
		home.setTimeLimit("{\"timelimits\":[{\"day\":0,\"times\":[{\"start\":21600,\"end\":32400}]}]}");
		// Three tasks fill the server: the area, its time limits, and a TrafficEventA subscription
		// for TR-1002 with category -1.
		new FCMSubscribeAreaTask(context(), home).execute();
		new FCMSubscribeTimeLimitTask(context(), home).execute();
		new FCMSubscribeTask(context(), "TR-1002", "TrafficEventA", -1).execute();
		waitFor("server state", () -> server.device(id).getJSONArray("subscriptions").length() == 1
				&& server.device(id).getJSONArray("areas").getJSONObject(0).has("timelimits"));

		new FCMCheckPush(context()).execute();
		// FCMCheckPush must bring back exactly one subscription and one area.
		waitFor("restored", () -> count(Subscription.CONTENT_URI, null) == 1 && count(Area.CONTENT_URI, null) == 1);
		Area restored = App.getInstance().pushAreaWithId(7);
		assertEquals("Hjem", restored.getName());
		assertEquals(36, restored.getCategory());
		// 9 * 3600 = 32400, the end time stored above.
		assertEquals(9 * 3600, new JSONObject(restored.getTimeLimit()).getJSONArray("timelimits")
				.getJSONObject(0).getJSONArray("times").getJSONObject(0).getInt("end"));
		Traffic followed = new Traffic();
		followed.setMcId("TR-1002");
		assertTrue(App.getInstance().isFollowing(followed));
		assertEquals(false, App.getInstance().getSettings().isReceivePush(context()));

		// The server holds a token other than the app's: the check registers again.
		App.getInstance().storeRegistrationId("token-3");
		new FCMCheckPush(context()).execute();
		waitFor("token sent", () -> "token-3".equals(server.device(id).optString("pushtoken")));
		assertEquals(1, count(Area.CONTENT_URI, null));
	}

	/** What an earlier installation sent to the push server. */
	private void post(String path, String json) throws Exception {
		// Opens a plain HTTP connection to the server's address and port, writes the body as UTF-8
		// JSON, and expects 200.
		HttpURLConnection c = (HttpURLConnection) new URL("http", server.address().getHostAddress(), server.httpPort(), path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		c.getOutputStream().write(json.getBytes("UTF-8"));
		assertEquals(200, c.getResponseCode());
		c.disconnect();
	}
}
