/*
 * Keeps the sound service's VD queue current while autoplay is on. A rebuild runs on each
 * broadcast with the TrafficTask action and on each boundsUpdated call. Both paths go through
 * buildAndSendPlaylist, which checks visibility and autoplay, gathers VD audio files and removes
 * future events. It then sorts the files nearest first and, if any remain, binds the sound
 * service, replaces its queue at VD priority and unbinds.
 */
package dk.dalretec.customers.vd.trafikinfo.service.sound;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.util.Log;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.model.AudioFile;
import dk.dalretec.customers.vd.core.service.sound.SoundService;
import dk.dalretec.customers.vd.core.service.sound.SoundUtil;
import dk.dalretec.customers.vd.core.service.sound.VDAutoplayListGenerator;

import java.util.Collections;
import java.util.List;

public class VDAutoplayListGeneratorTrafikinfo extends VDAutoplayListGenerator {

    private static final String LOG_TAG = "VDListGenerator";

    /**
     * Application context taken at construction; the same context is used to register, unregister
     * and unbind.
     */
    private Context ctx = App.getInstance().getContext();

    @Override
    public void registerReceiver() {
        Log.i(LOG_TAG, "registerReceiver...");
        ctx.registerReceiver(heartbeatReceiver, new IntentFilter("dk.dalretec.customers.vd.core.service.TrafficTask"));
    }

    @Override
    public void unregisterReceiver() {
        try {
            Log.i(LOG_TAG, "unregisterReceiver...");
            // Unregistering a receiver that is not registered throws, so the error is logged
            // rather than propagated.
            ctx.unregisterReceiver(heartbeatReceiver);
        } catch (Exception e) {
            Log.e(LOG_TAG, "unregisterReceiver() - Error in unregisterReceiver: " + e.getMessage());
        }
    }

    @Override
    public void boundsUpdated() {
        Log.i(LOG_TAG, "boundsUpdated...");
        // A bounds change updates the queue right away instead of waiting for the next heartbeat.
        buildAndSendPlaylist();
    }

    public BroadcastReceiver heartbeatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i(LOG_TAG, "Heartbeat!");

            buildAndSendPlaylist();
        }
    };

    private void buildAndSendPlaylist() {

        // Stops only when the app is in the background and the notification player is closed.
        if (!SoundUtil.isAppInForeground() && SoundUtil.isNotificationClosed()) {
            Log.i(LOG_TAG, "buildAndSendPlaylist() - App NOT in foreground AND noticicationPlayer is CLOSED... Returning");
            return;
        }

        // START Check if we're autoplaying ---------------
        if (!(SoundUtil.checkForAutoPlay())) {
            Log.i(LOG_TAG, "buildAndSendPlaylist() - NOT autoplaying... Returning");
            return;
        }
        // END Check ---------------------------------------------------------------

        List<AudioFile> audioFiles = SoundUtil.getVDAudioFiles(false);
        // Declared final so that the anonymous callback below can read it.
        final List<AudioFile> audioFilesWithoutFutureEvents = SoundUtil.removeFutureEvents(audioFiles);

        // An empty result skips binding, which leaves the service's existing queue in place.
        if (!audioFilesWithoutFutureEvents.isEmpty()) {

            // ####################################################
            // Nearest first
            Collections.sort(audioFilesWithoutFutureEvents, SoundUtil.getDistanceComparator());
            // ####################################################

            App.getInstance().getBoundSoundService(new App.SoundServiceBinderCallback() {
                @Override
                public void getSoundService(SoundService soundService, ServiceConnection serviceConnection) {

                    Log.i(LOG_TAG, "buildAndSendPlaylist() - Replaces queue on soundService...");

                    soundService.replaceQueue(audioFilesWithoutFutureEvents, SoundUtil.PRIORITY_VD);

                    try {
                        // The connection serves only this one replaceQueue call, so it is released
                        // at once; a failed unbind is printed and ignored.
                        ctx.unbindService(serviceConnection);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

        }

    }
}
