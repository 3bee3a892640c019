/*
 * Keeps the sound service's P4 queue current while P4 autoplay is on. Each broadcast with the
 * SoundTask action reaches heartbeatReceiver, which calls buildAndSendPlaylist. That method checks
 * visibility and P4 autoplay, collects P4 audio files and drops listened and deleted ones. It
 * sorts the rest newest first and, if any remain, briefly binds the sound service to replace its
 * queue at P4 priority. registerReceiver must run before any heartbeat arrives, and
 * unregisterReceiver stops them.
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
import dk.dalretec.customers.vd.core.service.sound.P4AutoplayListGenerator;
import dk.dalretec.customers.vd.core.service.sound.SoundService;
import dk.dalretec.customers.vd.core.service.sound.SoundUtil;

import java.util.ArrayList;
import java.util.List;

public class P4AutoplayListGeneratorTrafikinfo extends P4AutoplayListGenerator {

	private static final String LOG_TAG = "P4ListGenerator";

	private Context ctx = App.getInstance().getContext();

	@Override
	public void registerReceiver() {
		Log.i(LOG_TAG, "registerReceiver...");

		App.getInstance().getContext()
				.registerReceiver(heartbeatReceiver, new IntentFilter("dk.dalretec.customers.vd.core.service.SoundTask"));
	}

	@Override
	public void unregisterReceiver() {
		// unregisterReceiver throws if the receiver is not registered, for example on a second
		// call, so the error is logged instead of propagated.
		try {
			Log.i(LOG_TAG, "unregisterReceiver...");
			App.getInstance().getContext().unregisterReceiver(heartbeatReceiver);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error in unregisterReceiver: " + e.getMessage());
		}
	}

	public BroadcastReceiver heartbeatReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			Log.i(LOG_TAG, "Heartbeat!");

			buildAndSendPlaylist();
		}
	};

	private void buildAndSendPlaylist() {

		// Stops only when the app is in the background and the notification player is closed;
		// either one being visible lets the rebuild go on.
		if (!SoundUtil.isAppInForeground() && SoundUtil.isNotificationClosed()) {
			Log.i(LOG_TAG, "buildAndSendPlaylist() - App NOT in foreground AND noticicationPlayer is CLOSED... Returning");
			return;
		}

		// START Check if we're autoplaying AND has got P4 play on ---------------
		if (!(SoundUtil.checkForP4AutoPlay())) {
			Log.i(LOG_TAG, "buildAndSendPlaylist() - NOT autoplaying... Returning");
			return;
		}
		// END Check ---------------------------------------------------------------

		final List<AudioFile> audioFiles = new ArrayList<AudioFile>();

		List<AudioFile> unfilteredAudioFiles = SoundUtil.getP4AudioFiles(3600 * 1000);

		// Example: three files in states LISTENEDTO, DELETED and any other state leave a queue of
		// one file.
		for (AudioFile af : unfilteredAudioFiles) {
			// Add only files which aren't listened to or deleted
			if (af.getAudioState() != AudioFile.AudioFileState.LISTENEDTO
					&& af.getAudioState() != AudioFile.AudioFileState.DELETED) {
				audioFiles.add(af);
			}
		}

		// With nothing left the service is not bound, and its current queue stays as it was.
		if (!audioFiles.isEmpty()) {

			// P4 List is newest first!
			SoundUtil.sortNewestFirst(audioFiles);

			App.getInstance().getBoundSoundService(new App.SoundServiceBinderCallback() {
				@Override
				public void getSoundService(SoundService soundService, ServiceConnection serviceConnection) {

					Log.i(LOG_TAG, "buildAndSendPlaylist() - Replaces queue on soundService...");

					soundService.replaceQueue(audioFiles, SoundUtil.PRIORITY_P4);

					try {
						// The binding serves only the single replaceQueue call, so it is released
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
