/*
 * Drives the sound service from outside the app. With autoplay on, leaving the app keeps the
 * foreground player notification, and its buttons are tapped by inflating the notification's
 * expanded view and handing the resulting service intent to soundService by hand. With autoplay
 * off, the service stops itself and posts nothing. A saved autoplay setting survives a process
 * restart through the boot receiver, which asks for the service with both traffic and P4 extras
 * set.
 */
package dk.dalretec.customers.vd.trafikinfo;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;


import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.StartupIntentReceiver;
import dk.dalretec.customers.vd.core.service.sound.SoundService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Leaving the app: with autoplay on, playback goes on behind the player notification, whose
 * buttons play, stop and skip; with autoplay off the player stops. After a restart the boot
 * receiver's process start brings autoplay back.
 */
public class BackgroundPlayerTest extends AppTest {

	static final String TR = "https://audio-cdn.example/traffic/TR-";

	@Test
	public void withAutoplayThePlayerNotificationPlaysStopsAndSkips() {
		// Every served file lasts 20 s, so none ends on its own while the test steps through the
		// buttons.
		registerAudio(20000);
		MainActivity main = openMainAt(55.68, 12.55, new LatLng(55.6, 11.5));
		// Switching autoplay on starts the nearest event's file.
		menuRow(openMenu(main), "Autoafspilning").<CompoundButton>findViewById(R.id.p4_audioautobutton).performClick();
		waitFor("the nearest event", () -> playing(TR + "1001.wav"));

		// Pauses and stops every launched screen, as the Home button would.
		leaveApp();
		waitFor("the player notification", () -> shownPlayer() != null);
		// The service is put in the foreground under the same id that shownPlayer reads the
		// notification by.
		assertEquals(R.id.notification_sound_service, shadowOf(soundService).getLastForegroundNotificationId());
		assertTrue(playing(TR + "1001.wav"));
		View player = shownPlayer();
		// The text is checked here while playing, and again after the stop, when it gives a
		// different count.
		assertEquals("Der er i øjeblikket 2 meldinger.", ((TextView) player.findViewById(R.id.notification_text)).getText().toString());
		assertImage(player, R.id.playpause, R.drawable.ic_action_stop2_dark);
		assertImage(player, R.id.next, R.drawable.ic_action_next2_dark);

		// Next skips from TR-1001 to TR-1004 without waiting for the 20 s to pass.
		tap(R.id.next);
		waitFor("the next event", () -> playing(TR + "1004.wav"));

		tap(R.id.playpause);
		waitFor("stopped", () -> !soundService.isPlaying());
		idle(100);
		// Once stopped, the play/pause button turns from the stop icon to the play icon.
		assertImage(shownPlayer(), R.id.playpause, R.drawable.ic_action_play2_dark);
		assertEquals("Der er i øjeblikket 4 meldinger.", ((TextView) shownPlayer().findViewById(R.id.notification_text)).getText().toString());

		// A second tap on play/pause starts the default queue, which begins with the newest KH4
		// file.
		tap(R.id.playpause);
		waitFor("the default queue", () -> playing("https://audio-cdn.example/p4/KH4-1.mp3"));
	}

	@Test
	public void withoutAutoplayLeavingStopsThePlayer() {
		registerAudio(20000);
		MainActivity main = openMainAt(55.68, 12.55, new LatLng(55.6, 11.5));
		// With autoplay off, a tap on the screen's icon plays the newest KH4 file.
		main.findViewById(R.id.icon).performClick();
		waitFor("the newest KH4 file", () -> playing("https://audio-cdn.example/p4/KH4-1.mp3"));

		leaveApp();
		waitFor("stopped", () -> !soundService.isPlaying());
		// The service ended itself rather than being stopped from outside, and the null below
		// shows that it posted no player notification.
		assertTrue(shadowOf(soundService).isStoppedBySelf());
		assertNull(shownPlayer());
	}

	@Test
	public void afterARestartTheBootReceiverBringsAutoplayBack() throws Exception {
		Application app = (Application) context();
		// No service has been started before the restart, so the one read below comes from the
		// boot broadcast.
		assertNull(shadowOf(app).peekNextStartedService());
		App.getInstance().getSettings().setDoAutoSound(true); // switched on before the restart
		// updateSettings applies the changed setting, so the restart finds autoplay saved as on.
		App.getInstance().updateSettings();

		// The restart: a new process, which the host starts for the boot broadcast.
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		// The manifest routes the boot broadcast to StartupIntentReceiver.
		assertEquals(StartupIntentReceiver.class.getName(), app.getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);
		// startAgain clears App's instance and P4 areas and runs the Application's onCreate again,
		// as a new process would.
		startAgain();
		app.sendBroadcast(boot);

		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(SoundService.class.getName(), start.getComponent().getClassName());
		assertTrue(start.getBooleanExtra("doTraffic", false) && start.getBooleanExtra("doP4Sound", false));
		// Nothing runs a started service here, so its intent is handed to the bound service by
		// hand.
		soundService.onStartCommand(start, 0, 1);
		// A request to the traffic sync path shows that the refresh has started in the new
		// process.
		waitFor("the refresh running", () -> server.received("traffic2/json/synced").size() > 0);
	}

	/** The player notification as posted, laid out, or null. */
	static View shownPlayer() {
		android.app.Notification n = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.notification_sound_service);
		// Returns null when no notification is posted or it has no expanded view. Otherwise the
		// view is inflated into a throwaway FrameLayout, so each call builds a fresh view.
		return n == null || n.bigContentView == null ? null : n.bigContentView.apply(context(), new FrameLayout(context()));
	}

	/** Taps a button of the player notification; the host delivers its intent to the service. */
	void tap(int button) {
		// Draining the queue first makes the next started service the one that the click below
		// produces.
		while (shadowOf((Application) context()).getNextStartedService() != null) {
			// the starts the app made before
		}
		shownPlayer().findViewById(button).performClick();
		// getNextStartedService returns null if the click started nothing, and onStartCommand then
		// receives that null.
		soundService.onStartCommand(shadowOf((Application) context()).getNextStartedService(), 0, 1);
		idle(100);
	}
}
