package dk.dalretec.customers.vd.core.service.sound;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.model.AudioFile;
import dk.dalretec.customers.vd.core.model.P4SoundFile;
import dk.dalretec.customers.vd.core.model.Settings;
import dk.dalretec.customers.vd.trafikinfo.AppTest;

import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sound service as the app drives it: through the binder App.getBoundSoundService hands out,
 * with files from the database, played by the (shadowed) MediaPlayer.
 */
public class SoundServiceTest extends AppTest {

	private static final int DURATION_MS = 2000;

	private Application app;
	private ServiceController<SoundService> controller;
	private SoundService service;
	private Settings settings;

	@Before
	public void setUp() {
		app = (Application) context();
		controller = Robolectric.buildService(SoundService.class).create();
		service = controller.get();
		// bindService under Robolectric hands out only the binder registered here.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundService.class),
				service.onBind(new Intent(app, SoundService.class)));
		settings = App.getInstance().getSettings();
		settings.setDoAutoSound(false);
		settings.setDoP4AutoSound(false);
	}

	@After
	public void destroyService() {
		controller.destroy();
		ShadowMediaPlayer.resetStaticState();
	}

	@Test
	public void userQueuePlaysToTheEndMarksTheFileAndBroadcasts() {
		AudioFile file = storeVDFile("1001", "https://audio-cdn.example/1001.mp3");

		service.replaceQueue(Arrays.asList(file), SoundUtil.PRIORITY_USER);
		idle(100);

		assertTrue(service.isPlaying());
		assertEquals("10011", service.getPlayInfo().getFileId());
		assertEquals("START", lastSoundBroadcast());

		idle(DURATION_MS + 100);

		assertFalse(service.isPlaying());
		assertNull(service.getPlayInfo().getFileId());
		assertEquals("STOP", lastSoundBroadcast());
		assertEquals(AudioFile.AudioFileState.LISTENEDTO, storedState("10011"));
	}

	@Test
	public void aFileThatCannotBePlayedIsSkippedAndNotMarked() {
		AudioFile broken = storeVDFile("2001", null);
		broken.setRemoteUrl("https://audio-cdn.example/missing.mp3"); // no media info: setDataSource fails
		AudioFile good = storeVDFile("2002", "https://audio-cdn.example/2002.mp3");

		service.replaceQueue(Arrays.asList(broken, good), SoundUtil.PRIORITY_USER);
		idle(100);

		assertEquals("20021", service.getPlayInfo().getFileId());
		idle(DURATION_MS + 100);
		assertEquals(AudioFile.AudioFileState.DOWNLOADED, storedState("20011"));
		assertEquals(AudioFile.AudioFileState.LISTENEDTO, storedState("20021"));
	}

	@Test
	public void autoplayListsWaitForTheUserAndP4GoesBeforeVD() {
		settings.setDoAutoSound(true);
		settings.setDoP4AutoSound(true);
		AudioFile user = storeVDFile("3001", "https://audio-cdn.example/3001.mp3");
		AudioFile vd = storeVDFile("3002", "https://audio-cdn.example/3002.mp3");
		AudioFile p4 = storeP4File("https://audio-cdn.example/p4-3003.mp3");

		service.replaceQueue(Arrays.asList(user), SoundUtil.PRIORITY_USER);
		idle(100);
		service.replaceQueue(Arrays.asList(vd), SoundUtil.PRIORITY_VD);
		service.replaceQueue(Arrays.asList(p4), SoundUtil.PRIORITY_P4);

		PlayInfo playInfo = service.getPlayInfo();
		assertEquals("30011", playInfo.getFileId());
		assertEquals(2, playInfo.getQueueSize());
		assertTrue(playInfo.hasNext());

		idle(DURATION_MS + 100);
		assertEquals(p4.getUniqueId(), service.getPlayInfo().getFileId());
		idle(DURATION_MS + 100);
		assertEquals("30021", service.getPlayInfo().getFileId());
		idle(DURATION_MS + 100);
		assertFalse(service.isPlaying());

		assertEquals(AudioFile.AudioFileState.LISTENEDTO, storedP4State(p4.getUniqueId()));
		assertEquals(AudioFile.AudioFileState.LISTENEDTO, storedState("30021"));
	}

	@Test
	public void autoplayListIsIgnoredWhileItsSettingIsOffAndDroppedWhenSwitchedOff() {
		AudioFile vd = storeVDFile("4001", "https://audio-cdn.example/4001.mp3");

		service.replaceQueue(Arrays.asList(vd), SoundUtil.PRIORITY_VD);
		idle(100);
		assertFalse(service.isPlaying());

		settings.setDoAutoSound(true);
		service.replaceQueue(Arrays.asList(vd), SoundUtil.PRIORITY_VD);
		idle(100);
		assertTrue(service.isPlaying());

		settings.setDoAutoSound(false);
		assertFalse(service.checkForAutoPlay());
		assertFalse(service.isPlaying());
		assertEquals(AudioFile.AudioFileState.DOWNLOADED, storedState("40011"));
	}

	@Test
	public void aStoppedAutoplayFileIsNotStartedAgainByTheNextList() {
		settings.setDoAutoSound(true);
		AudioFile vd = storeVDFile("5001", "https://audio-cdn.example/5001.mp3");

		service.replaceQueue(Arrays.asList(vd), SoundUtil.PRIORITY_VD);
		idle(100);
		service.stop();
		assertEquals("STOP", lastSoundBroadcast());

		service.replaceQueue(Arrays.asList(vd), SoundUtil.PRIORITY_VD);
		idle(100);
		assertFalse(service.isPlaying());

		// The user can still play it.
		service.replaceQueue(Arrays.asList(vd), SoundUtil.PRIORITY_USER);
		idle(100);
		assertTrue(service.isPlaying());
	}

	@Test
	public void nextSkipsToTheFollowingFile() {
		AudioFile first = storeVDFile("6001", "https://audio-cdn.example/6001.mp3");
		AudioFile second = storeVDFile("6002", "https://audio-cdn.example/6002.mp3");

		service.replaceQueue(Arrays.asList(first, second), SoundUtil.PRIORITY_USER);
		idle(100);
		service.next();
		idle(100);

		assertEquals("60021", service.getPlayInfo().getFileId());
		assertFalse(service.getPlayInfo().hasNext());
		assertEquals(AudioFile.AudioFileState.DOWNLOADED, storedState("60011"));
	}

	@Test
	public void leavingTheAppWithAutoplayShowsThePlayerAndReturningRemovesIt() {
		settings.setDoAutoSound(true);

		service.closingAppCheckForAutoPlay();

		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertNotNull(notification);
		assertEquals(R.id.notification_sound_service, shadowOf(service).getLastForegroundNotificationId());
		assertFalse(settings.isNotificationClosed(app));

		SoundServiceNotification.cancel(app);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void leavingTheAppWithoutAutoplayStops() {
		AudioFile file = storeVDFile("7001", "https://audio-cdn.example/7001.mp3");
		service.replaceQueue(Arrays.asList(file), SoundUtil.PRIORITY_USER);
		idle(100);

		service.closingAppCheckForAutoPlay();

		assertFalse(service.isPlaying());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void thePlayerNotificationHasTheViewsThePlayerControllerFills() {
		Notification notification = SoundServiceNotification.createCutomLayoutNotification(app, "trafikinfo://");

		assertNotNull(notification.contentView);
		assertNotNull(notification.bigContentView);
		assertEquals(R.layout.sound_service_notification, notification.contentView.getLayoutId());
		assertEquals(R.layout.sound_service_notification_big, notification.bigContentView.getLayoutId());
	}

	// ************ helpers ************

	private AudioFile storeVDFile(String mcId, String url) {
		AudioFile file = new AudioFile();
		file.setUniqueId(mcId + "1");
		file.setRemoteUrl(url);
		file.setType("TRAFFICEVENTSOUND");
		file.setTime(new Date().getTime());
		file.setLocalfile("" + new Date().getTime());
		file.setAudioState(AudioFile.AudioFileState.DOWNLOADED);
		file.setReferenceMcId(mcId);
		app.getContentResolver().insert(AudioFile.CONTENT_URI, file.getContentValues());
		if (url != null) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(DURATION_MS, 10));
		}
		return file;
	}

	private AudioFile storeP4File(String link) {
		P4SoundFile p4 = new P4SoundFile();
		p4.setLink(link);
		p4.setTime(new Date());
		p4.setSyncId("p4-" + link.hashCode());
		p4.setAreaCode("KH4");
		app.getContentResolver().insert(P4SoundFile.CONTENT_URI, p4.getContentValues());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link), new ShadowMediaPlayer.MediaInfo(DURATION_MS, 10));
		return SoundUtil.p4SoundFileToAudioFile(p4);
	}

	private AudioFile.AudioFileState storedState(String uniqueId) {
		Cursor cursor = app.getContentResolver().query(AudioFile.CONTENT_URI, null, "uniqueid=?", new String[]{uniqueId}, null);
		try {
			assertTrue(cursor.moveToFirst());
			return new AudioFile().buildFromCursor(cursor).getAudioState();
		} finally {
			cursor.close();
		}
	}

	private AudioFile.AudioFileState storedP4State(String link) {
		Cursor cursor = app.getContentResolver().query(P4SoundFile.CONTENT_URI, null, "link=?", new String[]{link}, null);
		try {
			assertTrue(cursor.moveToFirst());
			return new P4SoundFile().buildFromCursor(cursor).getState();
		} finally {
			cursor.close();
		}
	}

	private String lastSoundBroadcast() {
		String action = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (SoundService.SOUNDSERVICE_NOTIFICATION.equals(intent.getAction())) {
				action = intent.getStringExtra("ACTION");
			}
		}
		return action;
	}
}
