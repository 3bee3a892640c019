/*
 * Checks with Robolectric how ReceiverManager handles the two halves of a screen's receiver
 * pairing. An activity and its application context give the same manager. A receiver registered
 * twice still gets one delivery. It keeps receiving after its activity finishes, and unregistering
 * stops it. Removing a receiver that isn't registered, or is already gone, throws nothing. Every
 * broadcast is followed by idling the main looper so that pending deliveries run before the count
 * is checked.
 */
package dk.dalretec.customers.vd.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import dk.dalretec.customers.vd.trafikinfo.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * Screens register global receivers with getInstance(activity) and remove them with
 * getInstance(application context), in pairs that may repeat or miss (onResume/onPause).
 */
public class ReceiverManagerTest extends AppTest {

	/**
	 * Deliveries counted by the receiver below; JUnit makes a new test instance per method, so
	 * each test starts at 0.
	 */
	private int received;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received++;
		}
	};

	@Test
	public void registeredFromAnActivityRemovedThroughTheApplication() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Context app = activity.getApplicationContext();
		// Both lookups must return one manager, or a receiver registered through the activity
		// could not be removed through the application.
		assertSame(ReceiverManager.getInstance(activity), ReceiverManager.getInstance(app));

		ReceiverManager.getInstance(activity).registerReceiver(receiver, new IntentFilter(App.LOCATIONCHANGEDNOTIFICATION));
		// A second registration (onResume twice) must not deliver twice.
		ReceiverManager.getInstance(activity).registerReceiver(receiver, new IntentFilter(App.LOCATIONCHANGEDNOTIFICATION));
		app.sendBroadcast(new Intent(App.LOCATIONCHANGEDNOTIFICATION));
		ShadowLooper.idleMainLooper();
		// One broadcast after two registrations gives 1, not 2.
		assertEquals(1, received);

		// The receiver outlives the activity: it is bound to the application.
		activity.finish();
		app.sendBroadcast(new Intent(App.LOCATIONCHANGEDNOTIFICATION));
		ShadowLooper.idleMainLooper();
		// The finished activity doesn't end the registration: the count goes from 1 to 2.
		assertEquals(2, received);

		ReceiverManager.getInstance(app).unregisterReceiver(receiver);
		app.sendBroadcast(new Intent(App.LOCATIONCHANGEDNOTIFICATION));
		ShadowLooper.idleMainLooper();
		// After unregistering, the count stays at 2.
		assertEquals(2, received);
	}

	@Test
	public void unregisteringAnUnknownReceiverIsIgnored() {
		Context app = Robolectric.buildActivity(Activity.class).setup().get().getApplicationContext();
		// Unregistering before any registration must not throw.
		ReceiverManager.getInstance(app).unregisterReceiver(receiver);
		ReceiverManager.getInstance(app).registerReceiver(receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		ReceiverManager.getInstance(app).unregisterReceiver(receiver);
		// A second removal of the same receiver must not throw either.
		ReceiverManager.getInstance(app).unregisterReceiver(receiver);
		app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		ShadowLooper.idleMainLooper();
		// Nothing arrives after the removal, so the count is still 0.
		assertEquals(0, received);
	}
}
