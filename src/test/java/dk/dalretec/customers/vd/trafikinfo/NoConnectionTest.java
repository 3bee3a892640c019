/*
 * Checks how the main screen reacts to losing the network. An outage shorter than ten seconds must
 * leave the content frame and the side drawer untouched. An outage of ten seconds adds one overlay
 * child to the frame and locks the drawer closed, and both are undone once the network returns.
 * The network helper swaps the active network on the ConnectivityManager shadow and then
 * broadcasts CONNECTIVITY_ACTION, so the app learns of the change the same way it would on a
 * device.
 */
package dk.dalretec.customers.vd.trafikinfo;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import static dk.dalretec.customers.vd.trafikinfo.MapTabsTest.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** With the network gone for 10 s the no-connection overlay covers the main screen and the drawer locks. */
public class NoConnectionTest extends AppTest {

	@Test
	public void overlayAfterTenSecondsOfflineLiftsWhenTheNetworkReturns() {
		MainActivity main = start(this);
		RelativeLayout frame = main.findViewById(R.id.content_frame);
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		// The child count before any outage is the baseline; the overlay is detected as exactly
		// one extra child.
		int views = frame.getChildCount();

		// Back within 10 s: nothing changes.
		network(false);
		idle(9000);
		network(true);
		// The 9 s offline plus the 10 ms idle inside each network call stays under the 10 s
		// threshold; the further 2 s shows that no late overlay appears after reconnecting.
		idle(2000);
		assertEquals(views, frame.getChildCount());
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));

		network(false);
		idle(10000);
		assertEquals(views + 1, frame.getChildCount());
		assertEquals(context().getString(R.string.no_connection),
				((android.widget.TextView) ((android.view.ViewGroup) frame.getChildAt(views)).getChildAt(1)).getText().toString());
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));

		network(true);
		// Only 100 ms pass after reconnecting, so removal must follow the broadcast promptly.
		idle(100);
		assertEquals(views, frame.getChildCount());
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
	}

	/** The device's part: the active network changes and the system says so. */
	private static void network(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// The detailed state and the coarse state are both set. The network is Wi-Fi and available
		// in both cases; only the connection state differs.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		// Changing the shadow alone notifies no one; the broadcast makes registered receivers read
		// the active network again.
		context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(10);
	}
}
