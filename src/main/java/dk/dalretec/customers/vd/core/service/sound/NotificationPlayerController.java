/*
 * Keeps a custom status notification in step with the sound service. After init, a single lazily
 * created instance listens for SoundService broadcasts whose ACTION extra is START or STOP. It
 * records the playing flag, refreshes the default queue, and binds the sound service to fetch a
 * PlayInfo snapshot. updateNotification then builds the notification views from that snapshot and
 * the queue: the play/stop icon, a Danish status text, a time stamp, the next button and the logo.
 * The last three are laid out differently when the app name is trafikinfo.
 */
package dk.dalretec.customers.vd.core.service.sound;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.VDApplication;
import dk.dalretec.customers.vd.core.model.AudioFile;
import dk.dalretec.customers.vd.core.model.Settings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotificationPlayerController {

    private final static String LOG_TAG = "NotificPlayerController";
    /**
     * Read once when the class loads; it selects between the two layouts in updateNotification.
     */
    private static String APP_NAME = App.getAppName();
    private static NotificationPlayerController insctance = null;

    /**
     * Last snapshot from the sound service; it stays null until the updatePlayInfo callback has
     * run, and while null updateNotification draws nothing.
     */
    private PlayInfo playInfo;
    private Settings settings = App.getInstance().getSettings();

    private int ic_hasNone = R.drawable.ic_action_play2_dark_inactive_20;
    private int ic_play = R.drawable.ic_action_play2_dark;
    private int ic_stop = R.drawable.ic_action_stop2_dark;
    private int ic_hasNext = R.drawable.ic_action_next2_dark;
    private int ic_noNext = R.drawable.ic_action_next2_dark_inactive_20;

    /**
     * Captured once, when the single instance is created.
     */
    private String notificationUrl = VDApplication.getInstance().getUrl();
    /**
     * Replaced from VDApplication on each broadcast that has extras; an empty list switches the
     * play button to its inactive icon.
     */
    private List<AudioFile> defaultQueue = new ArrayList<AudioFile>();
    /**
     * Set from START/STOP broadcasts and drives the play/stop icon, while the status text uses the
     * flag from playInfo instead.
     */
    private boolean isPlaying = false;

    private NotificationPlayerController() { }

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static NotificationPlayerController getInstance() {

        if(insctance == null){
            Log.i(LOG_TAG, "New instance");
            insctance = new NotificationPlayerController();
        }

        return insctance;
    }

    public void init() {

        App.getInstance().getContext().registerReceiver(receiver,
                new IntentFilter(SoundService.SOUNDSERVICE_NOTIFICATION));
    }

    /**
     * Unregistering a receiver that is not registered throws, so destroy can be called without a
     * prior init; the error is only logged.
     */
    public void destroy() {

        // handle exception if not found
        try {
            App.getInstance().getContext().unregisterReceiver(receiver);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error in unregisterReceiver: " + ex.getMessage());
        }
    }

    public BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts without extras are ignored entirely; any other ACTION value only
            // refreshes the queue.
            Bundle bundle = intent.getExtras();
            if (bundle != null) {

                String state = bundle.getString("ACTION");

                if ("START".equals(state)) {
                    isPlaying = true;
                    updatePlayInfo();
                } else if ("STOP".equals(state)) {
                    isPlaying = false;
                    updatePlayInfo();
                }
                defaultQueue = VDApplication.getInstance().getDefaultQueue();
            }
        }
    };

    private void updatePlayInfo(){
        // Binds the sound service, copies its PlayInfo, redraws, then unbinds, so the binding
        // lasts only for this one read.
        App.getInstance().getBoundSoundService(new App.SoundServiceBinderCallback() {
            @Override
            public void getSoundService(SoundService soundService, ServiceConnection connection) {
                playInfo = soundService.getPlayInfo();
                updateNotification();

                try {
                    App.getInstance().getContext().unbindService(connection);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Creates the base notification and clears the user's closed flag, which updateNotification
     * requires before it draws, then fetches play info.
     */
    public void startNotification(){

        SoundServiceNotification.create(App.getInstance().getContext(), true, "Playing in background", notificationUrl);
        settings.setIsNotificationClosed(App.getInstance().getContext(), false);

        updatePlayInfo();
    }

    static final String CHANNEL_ID = "notification_player_channel";
    /**
     * Only runs on Android O and later; low importance keeps the channel silent. Creating an
     * already existing channel ID again does not add a second channel, so this can run on every
     * update.
     */
    private void createNotificationChannel(NotificationManager manager) {

        // NotificationChannels are required for Notifications on O (API 26) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The id of the channel.
            String id = CHANNEL_ID;

            // The user-visible name of the channel.
            CharSequence channelName = "PlayerNotificationChannel";

            // The user-visible description of the channel.
            String description = "ChannelForNotificationPlayer";
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = new NotificationChannel(id, channelName, importance);

            // Configure the notification channel.
            mChannel.setDescription(description);

            manager.createNotificationChannel(mChannel);
        }
    }

    protected void updateNotification() {

        // Draws only when the user has not closed the notification, the app is in the background,
        // a snapshot exists and the API level is 16 (Jelly Bean) or higher, where bigContentView
        // is available.
        if(!(!SoundUtil.isNotificationClosed() && !SoundUtil.isAppInForeground() && playInfo != null
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)) {
            return;
        }

        Notification status = SoundServiceNotification.createCutomLayoutNotification(App.getInstance().getContext(), notificationUrl);
        NotificationManager manager = (NotificationManager) App.getInstance().getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        createNotificationChannel(manager);

        // With an empty default queue the button shows the inactive icon whatever the playing
        // state.
        if (!defaultQueue.isEmpty()) {
            status.bigContentView.setImageViewResource(R.id.playpause, (isPlaying) ? ic_stop : ic_play);
            status.contentView.setImageViewResource(R.id.playpause, (isPlaying) ? ic_stop : ic_play);
        } else {
            status.bigContentView.setImageViewResource(R.id.playpause, ic_hasNone);
            status.contentView.setImageViewResource(R.id.playpause, ic_hasNone);
        }

        String playingText;

        // Count text example: a size of 3 gives "Der er i øjeblikket 3 meldinger." and a size of 1
        // ends in "melding."; while playing with a size of 0 the count text is replaced by
        // "Afspiller melding.".
        if(playInfo.isPlaying()) {
            playingText = "Der er i øjeblikket " + playInfo.getQueueSize() + ((playInfo.getQueueSize() > 1) ? " meldinger." : " melding.");

            if (playInfo.getQueueSize() == 0) {
                playingText = "Afspiller melding.";
            }

        } else if(defaultQueue.isEmpty()) {
            playingText = App.getInstance().getContext().getResources().getString(R.string.audio_playback_no_notification);
        } else {
            playingText = "Der er i øjeblikket " + defaultQueue.size() + ((defaultQueue.size() > 1) ? " meldinger." : " melding.");
        }

        status.bigContentView.setTextViewText(R.id.notification_text, playingText);
        status.contentView.setTextViewText(R.id.notification_text, playingText);

        SoundUtil.AUDIO_TIME_FORMAT.format(new Date());

        String netTime;

        // Outside trafikinfo the time is always shown. It is the playing file's time, unless
        // nothing is playing or the file has the NOP4EVENT ID, in which case the newest P4 item's
        // time is used.
        if (!APP_NAME.equals("trafikinfo")) {
            status.bigContentView.setViewVisibility(R.id.notification_time, View.VISIBLE);

            if (playInfo.isPlaying() && playInfo.getAudioFile() != null
                    && !"NOP4EVENT".equals(playInfo.getAudioFile().getUniqueId())) {
                netTime = SoundUtil.AUDIO_TIME_FORMAT.format(new Date(playInfo.getAudioFile().getTime()));
            } else {
                netTime = SoundUtil.AUDIO_TIME_FORMAT.format(SoundUtil.getNewestP4().getTime());
            }

            status.bigContentView.setTextViewText(R.id.notification_time, netTime);
            status.contentView.setTextViewText(R.id.notification_time, netTime);
        } else  {

            // In trafikinfo the time is shown only when showTimeAndP4Logo allows it, and it uses
            // the current file's time whether or not that file is playing.
            status.bigContentView.setViewVisibility(R.id.notification_time, (showTimeAndP4Logo()) ? View.VISIBLE : View.GONE);

            if (playInfo.getAudioFile() != null){
                netTime = SoundUtil.AUDIO_TIME_FORMAT.format(playInfo.getAudioFile().getTime());
            } else {
                netTime = SoundUtil.AUDIO_TIME_FORMAT.format(SoundUtil.getNewestP4().getTime());
            }

            status.bigContentView.setTextViewText(R.id.notification_time, netTime);
            status.contentView.setTextViewText(R.id.notification_time, netTime);
        }

        // The next button is hidden outside trafikinfo; in trafikinfo its icon reflects
        // playInfo.hasNext.
        if (!APP_NAME.equals("trafikinfo")) {
            status.bigContentView.setViewVisibility(R.id.next, View.GONE);
        } else {
            status.bigContentView.setImageViewResource(R.id.next, (playInfo.hasNext()) ? ic_hasNext : ic_noNext);
        }

        if (!APP_NAME.equals("trafikinfo")) {
            status.bigContentView.setViewVisibility(R.id.notificatio_p4_logo, View.VISIBLE);
        } else {
            status.bigContentView.setViewVisibility(R.id.notificatio_p4_logo, (showTimeAndP4Logo()) ? View.VISIBLE : View.GONE);
        }

        // A fixed ID, so each call replaces the same notification instead of adding another.
        manager.notify(R.id.notification_sound_service, status);
    }

    /**
     * If the current file has an ID: a P4 file gives true unless its ID is NOP4EVENT, and a non-P4
     * file gives false. Without a current file or its ID, the result is true only when the first
     * default-queue item is P4. playInfo must be non-null.
     */
    private boolean showTimeAndP4Logo() {

        boolean isFirstP4 = (!defaultQueue.isEmpty()) && defaultQueue.get(0).isP4();
        AudioFile currentAudioFile = playInfo.getAudioFile();

        if (currentAudioFile != null && currentAudioFile.getUniqueId() != null) {
            if (currentAudioFile.isP4()) {
                if (currentAudioFile.getUniqueId().equals("NOP4EVENT")) {
                    return false;
                } else {
                    return true;
                }
            } else   if (!currentAudioFile.isP4()) {
                return false;
            }
        } else if (!isFirstP4) {

            return false;
        }

        return true;
    }
}
