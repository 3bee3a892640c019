package dk.dalretec.customers.vd.core.service.sound;

import android.app.Notification;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.VDApplication;
import dk.dalretec.customers.vd.core.model.AudioFile;
import dk.dalretec.customers.vd.core.model.P4SoundFile;
import dk.dalretec.customers.vd.core.model.Settings;
import dk.dalretec.customers.vd.core.service.SoundTask;
import dk.dalretec.customers.vd.core.service.TrafficTask;
import dk.dalretec.customers.vd.core.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Plays AudioFiles straight from their remote URL with a MediaPlayer; no file is downloaded.
 *
 * The service keeps one queue per priority (SoundUtil.PRIORITY_*, a lower number goes first):
 * <ul>
 * <li>PRIORITY_USER (0): a list the user asked for. It replaces whatever plays: the current file
 * stops and every queue is dropped.</li>
 * <li>PRIORITY_P4 (1) and PRIORITY_VD (2): the autoplay lists of the P4 and VD generators. Each
 * new list replaces the older list of its own priority, without interrupting the file that plays;
 * a P4 list therefore plays before the rest of a VD list, and both wait for a user list.</li>
 * </ul>
 * A file that plays to its end is marked LISTENEDTO in the database (P4 files also in the P4
 * table), so the generators don't hand it out again. Autoplay lists also skip, for the life of the
 * service, the files the user skipped or stopped.
 *
 * Every change of what plays is broadcast as {@link #SOUNDSERVICE_NOTIFICATION} with the extra
 * "ACTION" "START" (a file starts) or "STOP" (playback ended or was stopped). The zero-volume
 * warning is left to the screens that start playback, which can show a dialog.
 */
public class SoundService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

	private static final String LOG_TAG = "SoundService";

	/**
	 * The broadcast action sent whenever playback starts or stops.
	 */
	public static final String SOUNDSERVICE_NOTIFICATION = "dk.dalretec.customers.vd.core.service.sound.SoundService";

	/**
	 * Actions of the player notification's buttons, appended to
	 * VDApplication.getSoundServiceNotificationString().
	 */
	static final String ACTION_PLAYPAUSE = ".PLAYPAUSE";
	static final String ACTION_NEXT = ".NEXT";
	static final String ACTION_CLOSE = ".CLOSE";

	/**
	 * The running instance, so the static notification calls can move it in and out of the
	 * foreground. Set in onCreate, cleared in onDestroy.
	 */
	private static SoundService runningService = null;

	private final IBinder binder = new SoundServiceBinder();

	/**
	 * Files waiting to be played, by priority, lowest priority number first.
	 */
	private final TreeMap<Integer, List<AudioFile>> queues = new TreeMap<Integer, List<AudioFile>>();

	/**
	 * Unique ids autoplay lists leave out: files that played to the end or that the user skipped or
	 * stopped.
	 */
	private final Set<String> doneIds = new HashSet<String>();

	private MediaPlayer mediaPlayer;
	private AudioManager audioManager;

	private AudioFile currentAudioFile = null;
	private int currentPriority = SoundUtil.PRIORITY_USER;
	/**
	 * True from the moment a file is handed to the player (while it prepares as well) until
	 * playback ends or is stopped.
	 */
	private boolean playing = false;
	private boolean inForeground = false;

	private boolean doP4Sound = false;
	private boolean doTraffic = false;

	public class SoundServiceBinder extends Binder {
		public SoundService getService() {
			return SoundService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(LOG_TAG, "onCreate()");
		runningService = this;

		// Until a start command says otherwise, the application decides which sounds exist.
		VDApplication application = VDApplication.getInstance();
		if (application != null) {
			doP4Sound = application.doP4Sound();
			doTraffic = application.doTrafficSound();
		}

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Paired with destroy() in onDestroy.
		NotificationPlayerController.getInstance().init();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			doP4Sound = intent.getBooleanExtra("doP4Sound", doP4Sound);
			doTraffic = intent.getBooleanExtra("doTraffic", doTraffic);

			String action = intent.getAction();
			if (action != null) {
				handleNotificationAction(action);
			}
		}
		// Nothing is left to play after the process is gone, so the service isn't restarted.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "onDestroy()");
		queues.clear();
		halt();
		abandonAudioFocus();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (inForeground) {
			stopForeground(true);
			inForeground = false;
		}
		NotificationPlayerController.getInstance().destroy();
		if (runningService == this) {
			runningService = null;
		}
		super.onDestroy();
	}

	// ************ Public API ************

	/**
	 * Replaces the queue of the given priority with audioFiles. PRIORITY_USER stops what plays and
	 * drops every queue; an autoplay list (PRIORITY_P4, PRIORITY_VD) is ignored while its autoplay
	 * setting is off, leaves out the file that plays and the files already done, and starts only
	 * if nothing plays.
	 */
	public void replaceQueue(List<AudioFile> audioFiles, int priority) {
		List<AudioFile> queue = new ArrayList<AudioFile>();
		if (audioFiles != null) {
			for (AudioFile audioFile : audioFiles) {
				if (audioFile != null) {
					queue.add(audioFile);
				}
			}
		}
		Log.i(LOG_TAG, "replaceQueue() - " + queue.size() + " files, priority " + priority);

		if (priority <= SoundUtil.PRIORITY_USER) {
			queues.clear();
			queues.put(SoundUtil.PRIORITY_USER, queue);
			halt();
			playNext();
			return;
		}

		if (!isAutoPlayOn(priority)) {
			Log.i(LOG_TAG, "replaceQueue() - autoplay is off for priority " + priority + ", ignoring");
			return;
		}

		List<AudioFile> autoplayQueue = new ArrayList<AudioFile>();
		for (AudioFile audioFile : queue) {
			if (!isDone(audioFile) && !isCurrent(audioFile)) {
				autoplayQueue.add(audioFile);
			}
		}
		queues.put(priority, autoplayQueue);

		if (playing) {
			// The queue length shown by the player changed.
			sendState("START");
		} else {
			playNext();
		}
	}

	public boolean isPlaying() {
		return playing;
	}

	/**
	 * Stops playback and drops every queue. A stopped autoplay file isn't played again by autoplay.
	 */
	public void stop() {
		Log.i(LOG_TAG, "stop()");
		if (playing && currentAudioFile != null && currentPriority != SoundUtil.PRIORITY_USER) {
			markDone(currentAudioFile);
		}
		queues.clear();
		halt();
		abandonAudioFocus();
		sendState("STOP");

		// In the background without the player notification nothing is left to do. The player
		// counts as closed, so neither the generators nor NotificationPlayerController bring it
		// back.
		Settings settings = App.getInstance().getSettings();
		if (!inForeground && !settings.isAppInForeground(this)) {
			settings.setIsNotificationClosed(this, true);
			stopSelf();
		}
	}

	/**
	 * Skips the current file and plays the next one in the queue, or stops if there is none.
	 */
	public void next() {
		Log.i(LOG_TAG, "next()");
		if (currentAudioFile != null) {
			markDone(currentAudioFile);
		}
		halt();
		playNext();
	}

	/**
	 * @return the file that plays (null when nothing plays), whether more files wait, how many and
	 * whether something plays.
	 */
	public PlayInfo getPlayInfo() {
		int waiting = countWaiting();
		return new PlayInfo(playing ? currentAudioFile : null, waiting > 0, waiting, playing);
	}

	/**
	 * Reads the VD autoplay setting. When it is on, the VD autoplay generator is asked for a new
	 * list right away, instead of at the next traffic sync; when it is off, the VD autoplay list is
	 * dropped and a VD autoplay file that plays is stopped.
	 *
	 * @return true if VD autoplay is on
	 */
	public boolean checkForAutoPlay() {
		boolean autoPlay = isAutoPlayOn(SoundUtil.PRIORITY_VD);
		if (autoPlay) {
			sendBroadcast(new Intent(TrafficTask.NOTIFICATION));
		} else {
			dropQueue(SoundUtil.PRIORITY_VD);
		}
		return autoPlay;
	}

	/**
	 * Same as {@link #checkForAutoPlay()} for the P4 autoplay setting and generator.
	 *
	 * @return true if P4 autoplay is on
	 */
	public boolean checkForP4AutoPlay() {
		boolean autoPlay = isAutoPlayOn(SoundUtil.PRIORITY_P4);
		if (autoPlay) {
			sendBroadcast(new Intent(SoundTask.NOTIFICATION));
		} else {
			dropQueue(SoundUtil.PRIORITY_P4);
		}
		return autoPlay;
	}

	/**
	 * Shows the background player notification; the service becomes a foreground service so
	 * playback goes on while the app is in the background.
	 */
	public void startNotification() {
		Log.i(LOG_TAG, "startNotification()");
		NotificationPlayerController.getInstance().startNotification();
	}

	/**
	 * Called when the user leaves the app. With autoplay on, playback goes on behind the player
	 * notification; otherwise playback stops and the service ends.
	 */
	public void closingAppCheckForAutoPlay() {
		if (isAutoPlayOn(SoundUtil.PRIORITY_VD) || isAutoPlayOn(SoundUtil.PRIORITY_P4)) {
			Log.i(LOG_TAG, "closingAppCheckForAutoPlay() - autoplay on, starting the player notification");
			startNotification();
		} else {
			Log.i(LOG_TAG, "closingAppCheckForAutoPlay() - autoplay off, stopping");
			stop();
			stopSelf();
		}
	}

	// ************ MediaPlayer callbacks ************

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (playing && mp == mediaPlayer) {
			Log.i(LOG_TAG, "onPrepared() - starting " + currentAudioFile.getUniqueId());
			mp.start();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != mediaPlayer || currentAudioFile == null) {
			return;
		}
		Log.i(LOG_TAG, "onCompletion() - " + currentAudioFile.getUniqueId());
		markPlayed(currentAudioFile);
		halt();
		playNext();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(LOG_TAG, "onError() - what " + what + ", extra " + extra + ", skipping "
				+ (currentAudioFile == null ? null : currentAudioFile.getUniqueId()));
		if (mp == mediaPlayer) {
			halt();
			playNext();
		}
		// Handled: no onCompletion follows, so the failed file isn't marked as played.
		return true;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Another app took the audio, for good or for a while (a player, a call). Losses that
		// allow ducking only duck us.
		if ((focusChange == AudioManager.AUDIOFOCUS_LOSS
				|| focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) && playing) {
			Log.i(LOG_TAG, "onAudioFocusChange() - focus lost, stopping");
			stop();
		}
	}

	// ************ Notification hooks ************

	/**
	 * @return the action the player notification sends for one of the ACTION_* names
	 */
	static String getNotificationAction(String name) {
		VDApplication application = VDApplication.getInstance();
		String prefix = (application == null) ? SoundService.class.getPackage().getName()
				: application.getSoundServiceNotificationString();
		return prefix + name;
	}

	/**
	 * Makes notification the foreground notification of the running service.
	 *
	 * @return false if no service runs, so the caller has to post the notification itself
	 */
	static boolean showAsForeground(Notification notification) {
		SoundService service = runningService;
		if (service == null) {
			return false;
		}
		service.startForeground(R.id.notification_sound_service, notification);
		service.inForeground = true;
		return true;
	}

	/**
	 * Takes the running service, if any, out of the foreground and removes its notification.
	 */
	static void leaveForeground() {
		SoundService service = runningService;
		if (service != null && service.inForeground) {
			service.stopForeground(true);
			service.inForeground = false;
		}
	}

	private void handleNotificationAction(String action) {
		if (action.equals(getNotificationAction(ACTION_PLAYPAUSE))) {
			if (playing) {
				stop();
			} else {
				replaceQueue(VDApplication.getInstance().getDefaultQueue(), SoundUtil.PRIORITY_USER);
			}
		} else if (action.equals(getNotificationAction(ACTION_NEXT))) {
			next();
		} else if (action.equals(getNotificationAction(ACTION_CLOSE))) {
			Log.i(LOG_TAG, "Player notification closed");
			// The generators stop building lists while the app is away and the player is closed.
			App.getInstance().getSettings().setIsNotificationClosed(this, true);
			SoundServiceNotification.cancel(this);
			stop();
		}
	}

	// ************ Private methods ************

	/**
	 * The autoplay settings as SoundUtil.checkForAutoPlay/checkForP4AutoPlay read them, taken from
	 * the current App settings.
	 */
	private boolean isAutoPlayOn(int priority) {
		Settings settings = App.getInstance().getSettings();
		if (priority == SoundUtil.PRIORITY_P4) {
			return doP4Sound && settings.isDoP4AutoSound();
		} else if (priority == SoundUtil.PRIORITY_VD) {
			return doTraffic && settings.isDoAutoSound();
		}
		return false;
	}

	/**
	 * Takes the next file to play, lowest priority number first, and hands it to the player. Files
	 * whose URL can't be set are skipped. With nothing left, playback ends.
	 */
	private void playNext() {
		while (true) {
			AudioFile audioFile = null;
			int priority = SoundUtil.PRIORITY_USER;

			for (Map.Entry<Integer, List<AudioFile>> entry : queues.entrySet()) {
				List<AudioFile> queue = entry.getValue();
				while (!queue.isEmpty()) {
					AudioFile candidate = queue.remove(0);
					if (entry.getKey() == SoundUtil.PRIORITY_USER || !isDone(candidate)) {
						audioFile = candidate;
						priority = entry.getKey();
						break;
					}
				}
				if (audioFile != null) {
					break;
				}
			}

			if (audioFile == null) {
				Log.i(LOG_TAG, "playNext() - queue is empty");
				halt();
				abandonAudioFocus();
				sendState("STOP");
				return;
			}

			if (startPlayer(audioFile, priority)) {
				sendState("START");
				return;
			}
		}
	}

	/**
	 * Resets the player and starts preparing audioFile's remote URL; onPrepared starts it.
	 *
	 * @return false if the file can't be played
	 */
	private boolean startPlayer(AudioFile audioFile, int priority) {
		String url = audioFile.getRemoteUrl();
		if (StringUtils.isEmpty(url)) {
			Log.w(LOG_TAG, "startPlayer() - no remote url for " + audioFile.getUniqueId() + ", skipping");
			return false;
		}

		currentAudioFile = audioFile;
		currentPriority = priority;
		playing = true;

		try {
			MediaPlayer player = getMediaPlayer();
			player.reset();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				player.setAudioAttributes(new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_MEDIA)
						.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
						.build());
			} else {
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
			// Some links hold spaces, as in AudioFileDownloaderTask.
			player.setDataSource(url.replaceAll(" ", "%20"));
			requestAudioFocus();
			player.prepareAsync();
			Log.i(LOG_TAG, "startPlayer() - preparing " + audioFile.getUniqueId() + " " + url);
			return true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "startPlayer() - can't play " + url + ": " + e.getMessage());
			halt();
			return false;
		}
	}

	private MediaPlayer getMediaPlayer() {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			// Keeps the CPU awake while playing with the screen off.
			mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		}
		return mediaPlayer;
	}

	/**
	 * Stops the player and forgets the current file. The queues are kept.
	 */
	private void halt() {
		if (mediaPlayer != null) {
			try {
				mediaPlayer.reset();
			} catch (Exception e) {
				Log.e(LOG_TAG, "halt() - reset failed: " + e.getMessage());
			}
		}
		currentAudioFile = null;
		currentPriority = SoundUtil.PRIORITY_USER;
		playing = false;
	}

	/**
	 * Drops the autoplay list of priority; if one of its files plays, it stops and the next file
	 * of another queue plays.
	 */
	private void dropQueue(int priority) {
		boolean hadQueue = queues.remove(priority) != null;
		if (playing && currentPriority == priority) {
			halt();
			playNext();
		} else if (hadQueue && playing) {
			sendState("START");
		}
	}

	private int countWaiting() {
		int waiting = 0;
		for (Map.Entry<Integer, List<AudioFile>> entry : queues.entrySet()) {
			for (AudioFile audioFile : entry.getValue()) {
				if (entry.getKey() == SoundUtil.PRIORITY_USER || !isDone(audioFile)) {
					waiting++;
				}
			}
		}
		return waiting;
	}

	private boolean isCurrent(AudioFile audioFile) {
		return playing && currentAudioFile != null && audioFile.getUniqueId() != null
				&& audioFile.getUniqueId().equals(currentAudioFile.getUniqueId());
	}

	private boolean isDone(AudioFile audioFile) {
		return audioFile.getUniqueId() != null && doneIds.contains(audioFile.getUniqueId());
	}

	private void markDone(AudioFile audioFile) {
		if (audioFile.getUniqueId() != null) {
			doneIds.add(audioFile.getUniqueId());
		}
	}

	/**
	 * Stores audioFile as LISTENEDTO: the audiofile row with its unique id and, for a P4 file, the
	 * P4 sound row with its link. The no-event file has no row.
	 */
	private void markPlayed(AudioFile audioFile) {
		markDone(audioFile);
		audioFile.setAudioState(AudioFile.AudioFileState.LISTENEDTO);

		String uniqueId = audioFile.getUniqueId();
		if (uniqueId == null || SoundUtil.NOP4EVENT_ID.equals(uniqueId)) {
			return;
		}

		String listenedTo = AudioFile.AudioFileState.LISTENEDTO.toString();
		try {
			if (audioFile.isP4()) {
				String link = StringUtils.isEmpty(audioFile.getP4Link()) ? uniqueId : audioFile.getP4Link();
				ContentValues p4Values = new ContentValues();
				p4Values.put(P4SoundFile.CP.STATE, listenedTo);
				getContentResolver().update(P4SoundFile.CONTENT_URI, p4Values,
						P4SoundFile.CP.LINK + "=?", new String[]{link});
			}

			ContentValues values = new ContentValues();
			values.put(AudioFile.CP.STATE, listenedTo);
			getContentResolver().update(AudioFile.CONTENT_URI, values,
					AudioFile.CP.UNIQUEID + "=?", new String[]{uniqueId});
			Log.i(LOG_TAG, "markPlayed() - " + uniqueId);
		} catch (Exception e) {
			Log.e(LOG_TAG, "markPlayed() - failed for " + uniqueId + ": " + e.getMessage());
		}
	}

	@SuppressWarnings("deprecation")
	private void requestAudioFocus() {
		if (audioManager != null) {
			audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
		}
	}

	@SuppressWarnings("deprecation")
	private void abandonAudioFocus() {
		if (audioManager != null) {
			audioManager.abandonAudioFocus(this);
		}
	}

	private void sendState(String state) {
		Intent intent = new Intent(SOUNDSERVICE_NOTIFICATION);
		intent.putExtra("ACTION", state);
		sendBroadcast(intent);
	}
}
