/*
 * Feeds locations and a recognised activity into the app and checks two things: they are queued
 * only while send-positions is on, and the refresh loop's minute pass posts them. minutePass
 * backdates the one-minute stamp by 61 s and sets every other stamp to now, so only the minute
 * pass is due when the loop is woken. A failed post must leave the queue intact for the next pass.
 * After that pass, the server's stored positions for this device are read back and checked field
 * by field.
 */
package dk.dalretec.customers.vd.trafikinfo;

import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.model.Settings;
import dk.dalretec.customers.vd.core.service.ActivityRecognitionService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Positions: with send-positions on, the activity Play services recognises and the location
 * updates it delivers are queued, and the refresh loop's minute pass posts them (RealtimeTask).
 */
public class PositionsTest extends AppTest {

	@Test
	public void recognisedActivityAndLocationsArePostedEachMinute() throws Exception {
		Settings settings = App.getInstance().getSettings();
		// Send-positions is still off, so this first location must not be queued.
		App.getInstance().onLocationChanged(at(55.60, 12.30, 1000));
		assertTrue("not queued while send-positions is off", App.getInstance().getSendPositionsList().isEmpty());
		settings.setSendpositions(true);

		// Play services delivers the recognised activity to the app's PendingIntent.
		ActivityRecognitionResult result = new ActivityRecognitionResult(
				new DetectedActivity(DetectedActivity.IN_VEHICLE, 90), System.currentTimeMillis(), SystemClock.elapsedRealtime());
		// The result travels as a serialised SafeParcelable under the extra key that
		// ActivityRecognitionResult reads it back from.
		Intent recognised = new Intent(context(), ActivityRecognitionService.class)
				.putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", SafeParcelableSerializer.serializeToBytes(result));
		// handleIntent runs the service's work on the test thread, so the activity is recorded
		// before the following locations arrive.
		Robolectric.buildIntentService(ActivityRecognitionService.class, recognised).create().handleIntent();
		App.getInstance().onLocationChanged(at(55.61, 12.31, 2000));
		App.getInstance().onLocationChanged(at(55.62, 12.32, 3000));

		// A failed post keeps the queue for the next minute.
		server.failNext("traffic2realtime/json/synced", 503);
		minutePass(settings);
		waitFor("failed post", () -> server.received("traffic2realtime/json/synced").size() == 1);
		idle(500);
		// Both locations queued after the setting was switched on are still there after the 503;
		// the one sent while it was off never was.
		assertEquals(2, App.getInstance().getSendPositionsList().size());

		minutePass(settings);
		waitFor("positions posted", () -> server.positions(App.getInstance().id()).length() == 2);
		JSONArray posted = server.positions(App.getInstance().id());
		assertEquals("IN_VEHICLE", posted.getJSONObject(0).getString("activity"));
		assertEquals(55.61, posted.getJSONObject(0).getDouble("latitude"), 1e-9);
		// The location's time was set to 2000, yet the posted timestamp must be exactly 2000.1.
		assertEquals(2000.1, posted.getJSONObject(0).getDouble("timestamp"), 1e-9);
		assertEquals(12.32, posted.getJSONObject(1).getDouble("longitude"), 1e-9);
		// The queue is checked by polling, as it must empty once the successful post completes.
		waitFor("queue emptied", () -> App.getInstance().getSendPositionsList().isEmpty());
	}

	/** Lets the refresh loop find its one-minute stamp more than a minute old and run its pass. */
	private static void minutePass(Settings s) {
		Date now = new Date();
		s.setUpdateInitial(now);
		s.setUpdateOneMinute(new Date(now.getTime() - 61000));
		// The other stamps set to now keep the initial, five-minute, hourly, daily and weekly
		// passes from also being due.
		s.setUpdateFiveMinute(now);
		s.setUpdateOneHour(now);
		s.setUpdateOneDay(now);
		s.setUpdateOneWeek(now);
		// Calling sleep with 0 asks the refresh handler to run again without delay.
		App.getInstance().getRefreshHandler().sleep(0);
		idle(10);
	}

	private static Location at(double lat, double lng, long time) {
		// Only latitude, longitude and time are set; every other field keeps Location's defaults.
		Location l = new Location("fused");
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(time);
		return l;
	}
}
