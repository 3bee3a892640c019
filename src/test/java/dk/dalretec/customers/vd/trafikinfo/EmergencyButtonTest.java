/*
 * Tests the map's emergency button against MainActivity, which is built by its own controller so
 * the test can restart it. A network location fix is planted first, because the service intent
 * carries the position. The side-menu switch shows and hides the button. The first tap explains
 * the button before calling; later taps ask with a five-second countdown. Calling opens the dialer
 * and starts MailIntentService, whose posts to call/info are counted on the server. The test runs
 * that service itself, in real time, until returning to the map sends a DELETE carrying the device
 * id.
 */
package dk.dalretec.customers.vd.trafikinfo;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.service.mailer.MailIntentService;
import standin.server.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The emergency button on the map: the side menu's switch shows it; a tap asks, then opens the
 * dialer and starts MailIntentService, which posts the position to call/info again and again until
 * the user, back from a short call, makes MailCallHangupHandler send the cancel.
 */
public class EmergencyButtonTest extends AppTest {

	private ActivityController<MainActivity> controller;

	@After
	public void closeMain() {
		controller.pause().stop().destroy();
	}

	private MainActivity startMain() {
		controller = Robolectric.buildActivity(MainActivity.class, new Intent(context(), MainActivity.class)).setup();
		idle(500);
		// Drains the activities the start itself opened, so later getNextStartedActivity calls see
		// only what the button starts.
		while (shadowOf(controller.get()).getNextStartedActivity() != null) {
			// what the start itself opened
		}
		return controller.get();
	}

	private static AlertDialog answer(String title, int button) {
		// Takes the latest dialog, checks its title so a wrong dialog fails the test, and clicks
		// the given button.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		dialog.getButton(button).performClick();
		idle(500);
		return dialog;
	}

	private static Intent mailService() {
		Intent started;
		// Consumes every started service up to the first MailIntentService and returns it, or null
		// once the queue is empty.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (started.getComponent().getClassName().equals(MailIntentService.class.getName())) {
				return started;
			}
		}
		return null;
	}

	@Test
	public void callOpensTheDialerAndPostsThePositionUntilTheUserHangsUp() throws Exception {
		// The device: location allowed and a fresh network fix.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(55.6761);
		fix.setLongitude(12.5683);
		// An accuracy of 25 is sent later as the string "25.0".
		fix.setAccuracy(25);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		MainActivity main = startMain();
		View button = main.findViewById(R.id.emergencyButton);

		CompoundButton toggle = menuRow(openMenu(main), "Vis Opkaldsknap").findViewById(R.id.audioautobutton);
		// The switch starts checked, so the button is shown by default.
		assertTrue(toggle.isChecked());
		toggle.setChecked(false);
		// The hidden state is checked only after 1 s of looper time has passed.
		idle(1000);
		assertEquals(View.GONE, button.getVisibility());
		toggle.setChecked(true);
		idle(100);
		// Switching back on asks for confirmation; only after the positive answer is the button
		// visible and the setting stored.
		answer("Opkaldsknap", AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, button.getVisibility());
		assertTrue(App.getInstance().getSettings().isEmergencyButtonChecked(main));

		// The first tap explains the button; "RING OP" calls.
		button.performClick();
		idle(100);
		answer("Opkaldsknap", AlertDialog.BUTTON_POSITIVE);
		Intent dial = shadowOf(main).getNextStartedActivity();
		// ACTION_DIAL opens the dialer with the number filled in and places no call.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:80202060"), dial.getData());
		Intent mail = mailService();
		// The fix planted above travels to the service as a Location extra.
		assertEquals(55.6761, ((Location) mail.getParcelableExtra(MailIntentService.INPUT_LOCATION)).getLatitude(), 0);

		// The host runs the service while the user talks: the position goes out again and again.
		Robolectric.buildService(MailIntentService.class, mail).create().startCommand(0, 1);
		waitFor("repeated posts", () -> server.received("call/info").size() >= 3);
		String deviceId = App.getInstance().id();
		JSONObject call = server.callInfo(deviceId);
		assertEquals("55.6761", call.getString("latitude"));
		assertEquals("12.5683", call.getString("longitude"));
		// All three fields arrive as strings, and accuracy carries the float's decimal form.
		assertEquals("25.0", call.getString("accuracy"));
		for (Request post : server.received("call/info")) {
			// Every repeated post carries the same callId as the stored call.
			assertEquals(call.getString("callId"), post.formParams().get("callId"));
		}

		// Back from a short call, the map sends the cancel and the posts stop.
		controller.pause().stop().restart().start().resume();
		waitFor("the cancel", () -> server.lastReceived("call/info").method.equals("DELETE"));
		assertEquals(deviceId, server.lastReceived("call/info").param("deviceId"));
		// Two real 300 ms pauses with an equal count in between show that the posts have stopped,
		// not merely slowed.
		Thread.sleep(300);
		int posts = server.received("call/info").size();
		Thread.sleep(300);
		assertEquals(posts, server.received("call/info").size());
	}

	@Test
	public void laterTapsAskWithACountdownThatCallsByItself() {
		// Marks the explanation as already shown, so the tap goes straight to the countdown
		// dialog.
		App.getInstance().getSettings().setEmergencyButtonPopupShown(context());
		MainActivity main = startMain();
		View button = main.findViewById(R.id.emergencyButton);

		button.performClick();
		idle(300);
		// The positive button shows the seconds left, starting at 5.
		assertEquals("Ja (5)", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		answer("Ring til Trafikcenteret", AlertDialog.BUTTON_NEGATIVE);
		// Waiting the full countdown after "No" shows that the cancelled countdown neither dials
		// nor starts the service.
		idle(5000);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertNull(mailService());

		button.performClick();
		// 5100 ms is just past the five-second countdown: the dialog closes by itself, the dialer
		// opens, and the mail service starts.
		idle(5100);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(Uri.parse("tel:80202060"), shadowOf(main).getNextStartedActivity().getData());
		assertTrue(mailService() != null);
	}
}
