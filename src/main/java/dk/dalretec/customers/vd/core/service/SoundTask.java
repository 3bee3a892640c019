package dk.dalretec.customers.vd.core.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.model.P4SoundFile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SoundTask extends AbstractSyncEntityHandler<P4SoundFile> {
	
	public static final String NOTIFICATION = "dk.dalretec.customers.vd.core.service.SoundTask";
	private static final String LOG_TAG = "SoundTask";
	
	/**
	 * Links of files saved in this run. A new task is made for each run, so the list starts empty.
	 */
	List<String> uniqueIds = new ArrayList<String>();
	
	public SoundTask(Context ctx) {
		super(ctx, Constants.URLPREFIX+"drsoundfile/json/synced", P4SoundFile.CONTENT_URI, "sound");
	}
	
	public P4SoundFile newInstance() {
		return new P4SoundFile();
	}

	@Override
	protected void afterSave(P4SoundFile soundfile) {
		// Each saved file starts an audio download keyed by its link and tagged with its time in
		// epoch millis.
		AudioFileDownloaderTask downloader = new AudioFileDownloaderTask(context);
		downloader.doNow(soundfile.getLink(), soundfile.getLink(), "P4", ""+soundfile.getTime().getTime(), "");
		uniqueIds.add(soundfile.getLink());
	}
	
	@Override
	protected void afterSaving(int inserted, JSONObject result) throws JSONException {
		super.afterSaving(inserted, result);
		// A sync brings only new and changed files, so the links kept are those of every P4 row the
		// feed still has after the whole sync is saved.
		for (Object soundfile : newInstance().getEntities(context.getContentResolver())) {
			uniqueIds.add(((P4SoundFile) soundfile).getLink());
		}
		AudioFileDownloaderTask.deleteAllWithType(context, "P4", uniqueIds);
	}
	 @Override
	protected void notifyListeners(Context ctx) {
		 Log.i(LOG_TAG, "Sending heartbeat listeners.");
		 Intent intent = new Intent(NOTIFICATION);
		 ctx.sendBroadcast(intent);
	 }

	/*
	 * Keeps the id and state of the old entity on the new one.
	 */
	@Override
	public P4SoundFile merge(P4SoundFile oldEntity, P4SoundFile newEntity) {
		// Keeping the old id makes the save update the existing row instead of adding one.
		newEntity.setId(oldEntity.getId());
		newEntity.setState(oldEntity.getState());
		return newEntity;
	}
	
	
}
