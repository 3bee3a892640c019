/*
 * Syncs traffic entities from the traffic2 sync endpoint and broadcasts the NOTIFICATION action
 * when listeners are notified. When sound download is enabled, it also queues each saved event's
 * sound file for download.
 */
package dk.dalretec.customers.vd.core.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.model.Traffic;
import dk.dalretec.customers.vd.core.service.sound.SoundUtil;

public class TrafficTask extends AbstractSyncEntityHandler<Traffic> {

	public static final String NOTIFICATION = "dk.dalretec.customers.vd.core.service.TrafficTask";

	private static final String LOG_TAG = "TrafficTask";
	/**
	 * Set from the flag that RefreshHandler's traffic intent carries; when false, afterSave does
	 * nothing.
	 */
	private boolean doSoundDownload = false;

	public TrafficTask(Context ctx, boolean doSoundDownload) {
		super(ctx, Constants.URLPREFIX+"traffic2/json/synced", Traffic.CONTENT_URI, "traffic");
		this.doSoundDownload = doSoundDownload;
	}

	public Traffic newInstance() {
		return new Traffic();
	}
	
	 /**
	  * The broadcast carries no extras, so receivers only learn that traffic data changed and must
	  * match on the action string.
	  */
	 @Override
		protected void notifyListeners(Context ctx) {
			 Log.i(LOG_TAG, "Sending heartbeat listeners.");
			 Intent intent = new Intent(NOTIFICATION);
			 ctx.sendBroadcast(intent);
		 }

	@Override
	protected void afterSave(Traffic t) {
		if (doSoundDownload) {
			AudioFileDownloaderTask downloader = new AudioFileDownloaderTask(context);
			// The key is mcId followed by version, so a new version of an event gets its own file.
			downloader.doNow(t.getSoundFileLink(), t.getMcId()+t.getVersion(), "TRAFFICEVENTSOUND", ""+SoundUtil.getSoundTime(t), t.getMcId());
		}
	}




}
