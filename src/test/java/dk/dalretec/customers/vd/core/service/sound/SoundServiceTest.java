/*
 * Drives the sound service that AppTest provides, using Robolectric's fake media player. Each test
 * stores audio files through the content provider and registers a fake duration for each file's
 * URL. It then queues the files with replaceQueue at user or autoplay priority and lets time pass
 * with idle. setUp turns both autoplay settings off, so each test that needs autoplay turns it on
 * itself. Results are read from getPlayInfo and isPlaying, from the stored audio state, from the
 * service's last broadcast, and from the shadow's foreground notification.
 */
package dk.dalretec.customers.vd.core.service.sound;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.model.AudioFile;
import dk.dalretec.customers.vd.core.model.Settings;
import dk.dalretec.customers.vd.trafikinfo.AppTest;

import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sound service's rules that the app's screens don't reach on their own (the job tests in
 * trafikinfo cover playing, next, stop, autoplay and the player notification): unplayable files,
 * autoplay lists against the user's list and the setting, and leaving the app with Back.
 */
public class SoundServiceTest extends AppTest {

	/**
	 * Every fake file lasts 2000 ms, so idle(DURATION_MS + 100) lets the current file finish and
	 * the next one start.
	 */
	private static final int DURATION_MS = 2000;

	private Application app;
	private SoundService service;
	private Settings settings;

	@Before
	public void setUp() {
		app = (Application) context();
		service = soundService;
		settings = App.getInstance().getSettings();
		// Both autoplay switches are off by default; a test turns one on only where it needs it.
		settings.setDoAutoSound(false);
		settings.setDoP4AutoSound(false);
	}

	@Test
	public void aFileThatCannotBePlayedIsSkippedAndNotMarked() {
		AudioFile broken = storeVDFile("2001", null);
		// The URL is set only after storing, and no media info was registered for it.
		broken.setRemoteUrl("https://audio-cdn.example/missing.mp3"); // no media info: setDataSource fails
		AudioFile good = storeVDFile("2002", "https://audio-cdn.example/2002.mp3");

		service.replaceQueue(Arrays.asList(broken, good), SoundUtil.PRIORITY_USER);
		idle(100);

		// Unique ids are mcId + "1", so "20021" is the good file: within 100 ms the broken one has
		// been skipped.
		assertEquals("20021", service.getPlayInfo().getFileId());
		idle(DURATION_MS + 100);
		// The skipped file keeps DOWNLOADED, while the file that played to its end after 2000 ms
		// is LISTENEDTO.
		assertEquals(AudioFile.AudioFileState.DOWNLOADED, storedState("20011"));
		assertEquals(AudioFile.AudioFileState.LISTENEDTO, storedState("20021"));
	}

	@Test
	public void autoplayListWaitsForTheUsersListAndIsIgnoredWhileItsSettingIsOff() {
		AudioFile user = storeVDFile("3001", "https://audio-cdn.example/3001.mp3");
		AudioFile vd = storeVDFile("3002", "https://audio-cdn.example/3002.mp3");

		service.replaceQueue(Arrays.asList(vd), SoundUtil.PRIORITY_VD);
		idle(100);
		// An autoplay list while doAutoSound is off starts nothing.
		assertFalse(service.isPlaying());

		settings.setDoAutoSound(true);
		service.replaceQueue(Arrays.asList(user), SoundUtil.PRIORITY_USER);
		idle(100);
		// The autoplay list arrives while the user's file is playing.
		service.replaceQueue(Arrays.asList(vd), SoundUtil.PRIORITY_VD);
		// The user's file keeps playing, and the queue holds one waiting file.
		assertEquals("30011", service.getPlayInfo().getFileId());
		assertEquals(1, service.getPlayInfo().getQueueSize());

		idle(DURATION_MS + 100);
		// After the user's 2000 ms file ends, the waiting autoplay file 30021 plays.
		assertEquals("30021", service.getPlayInfo().getFileId());
	}

	@Test
	public void aStoppedAutoplayFileIsNotStartedAgainByTheNextList() {
		settings.setDoAutoSound(true);
		AudioFile vd = storeVDFile("5001", "https://audio-cdn.example/5001.mp3");

		service.replaceQueue(Arrays.asList(vd), SoundUtil.PRIORITY_VD);
		idle(100);
		service.stop();
		// stop sends a SOUNDSERVICE_NOTIFICATION broadcast whose ACTION extra is "STOP".
		assertEquals("STOP", lastSoundBroadcast());

		service.replaceQueue(Arrays.asList(vd), SoundUtil.PRIORITY_VD);
		idle(100);
		// The same autoplay list does not restart the file the user stopped.
		assertFalse(service.isPlaying());

		// The user can still play it.
		service.replaceQueue(Arrays.asList(vd), SoundUtil.PRIORITY_USER);
		idle(100);
		assertTrue(service.isPlaying());
	}

	@Test
	public void aCallTakingTheAudioStopsPlayback() {
		AudioFile file = storeVDFile("8001", "https://audio-cdn.example/8001.mp3");
		service.replaceQueue(Arrays.asList(file), SoundUtil.PRIORITY_USER);
		idle(100);
		assertTrue(service.isPlaying());

		// A call takes the audio for a while.
		shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener
				.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		// The listener is taken from the last focus request the service made; a transient loss is
		// enough to stop playback.
		assertFalse(service.isPlaying());
	}

	@Test
	public void backWithoutAutoplayStopsAndWithAutoplayShowsThePlayerThatReturningRemoves() {
		AudioFile file = storeVDFile("7001", "https://audio-cdn.example/7001.mp3");
		service.replaceQueue(Arrays.asList(file), SoundUtil.PRIORITY_USER);
		idle(100);

		// With autoplay off, closing the app stops playback and the service stops itself.
		service.closingAppCheckForAutoPlay();

		assertFalse(service.isPlaying());
		assertTrue(shadowOf(service).isStoppedBySelf());

		settings.setDoAutoSound(true);
		// With autoplay on, the same call instead puts the service in the foreground with the
		// player notification.
		service.closingAppCheckForAutoPlay();

		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertNotNull(notification);
		assertEquals(R.id.notification_sound_service, shadowOf(service).getLastForegroundNotificationId());
		assertFalse(settings.isNotificationClosed(app));

		// Cancelling the player notification takes the service out of the foreground.
		SoundServiceNotification.cancel(app);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	// ************ helpers ************

	private AudioFile storeVDFile(String mcId, String url) {
		// Stores a downloaded traffic-event file whose unique id is mcId + "1" and returns it.
		AudioFile file = new AudioFile();
		file.setUniqueId(mcId + "1");
		file.setRemoteUrl(url);
		file.setType("TRAFFICEVENTSOUND");
		file.setTime(new Date().getTime());
		file.setLocalfile("" + new Date().getTime());
		file.setAudioState(AudioFile.AudioFileState.DOWNLOADED);
		file.setReferenceMcId(mcId);
		app.getContentResolver().insert(AudioFile.CONTENT_URI, file.getContentValues());
		// A null URL registers no media info, so the player can't open that file.
		if (url != null) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(DURATION_MS, 10));
		}
		return file;
	}

	private AudioFile.AudioFileState storedState(String uniqueId) {
		// Reads the row back by its uniqueid column; the assert fails the test if the row is
		// missing.
		Cursor cursor = app.getContentResolver().query(AudioFile.CONTENT_URI, null, "uniqueid=?", new String[]{uniqueId}, null);
		try {
			assertTrue(cursor.moveToFirst());
			return new AudioFile().buildFromCursor(cursor).getAudioState();
		} finally {
			cursor.close();
		}
	}

	private String lastSoundBroadcast() {
		String action = null;
		// Keeps the ACTION extra of the last sound-service broadcast; it stays null if none was
		// sent.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (SoundService.SOUNDSERVICE_NOTIFICATION.equals(intent.getAction())) {
				action = intent.getStringExtra("ACTION");
			}
		}
		return action;
	}
}
