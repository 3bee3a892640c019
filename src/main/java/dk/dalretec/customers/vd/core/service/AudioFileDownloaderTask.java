package dk.dalretec.customers.vd.core.service;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import dk.dalretec.customers.vd.core.model.AudioFile;
import dk.dalretec.customers.vd.core.model.AudioFile.AudioFileState;
import dk.dalretec.customers.vd.core.util.StringUtils;
import dk.dalretec.customers.vd.core.util.Util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * AudioFileDownloaderTask is a simple asynctask which downloads an audio file from a remote URL
 * whenever this doesn't exist in the local storage
 */
public class AudioFileDownloaderTask extends AsyncTask<String, Void, Void> {

    private static final String LOG_TAG = "AudioFileDownloaderTask";

    /**
     * Applicaton context
     */
    Context context;

    //************ Public API ************


    /**
     * Constructor
     * @param context
     */
    public AudioFileDownloaderTask(Context context) {
        this.context = context;
    }

    /**
     * Delete all audiofiles with the given type from database
     * @param context
     */
    public static void deleteAllWithType(Context context, String type) {
        // An empty keep list deletes every row of this type.
        deleteAllWithType(context, type, new ArrayList<String>());
    }

    /**
     * Delete all audiofiles from db with a given type, except those defined in list notDelete.
     * Note that each entry is that list should be a String containing the uniqueid of the asset to keep.
     * @param context
     * @param type
     */
    public static void deleteAllWithType(Context context, String type, List<String> notDelete) {
        // All rows are read into a list first, so no delete runs while the cursor is being
        // advanced.
        Cursor cursor = context.getContentResolver()
                .query(AudioFile.CONTENT_URI, null, "type=?", new String[]{type}, null);
        List<AudioFile> audioFiles = new ArrayList<>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    audioFiles.add(new AudioFile().buildFromCursor(cursor));
                }
                for (AudioFile file : audioFiles) {
                    boolean delete = true;
                    // Matched by uniqueId using String equality.
                    if (notDelete.contains(file.getUniqueId())) {
                        delete = false;
                    }
                    if (delete) {
                        // Only the database row is deleted. The file in internal storage is not
                        // removed here.
                        context.getContentResolver().delete(AudioFile.CONTENT_URI, "_id=?", new String[]{file.getId().toString()});
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Cleanup old unused audiofiles
     * @param context
     */
    public static void cleanup(Context context) {
    }

    /**
     * Register the audio file in the database without downloading it
     * @param params String[]{remoteUrl, uniqueId, type, time, referenceMcId};
     * @return Void
     */
    public Void doNow(String... params) {
        // Needs at least five params. params[3] must parse as a long, or NumberFormatException is
        // thrown.
        String remoteUrl = params[0];
        String uniqueId = params[1];
        String type = params[2];
        long time = Long.valueOf(params[3]);
        String referenceMcId = params[4];

        Cursor cursor = context.getContentResolver()
                .query(AudioFile.CONTENT_URI, null, "uniqueid=?", new String[]{uniqueId}, null);
        AudioFile audioFile = null;

        if (cursor == null) {
            Log.e(LOG_TAG, "Error: Cursor is null. No audio file will be processed.");
        } else {
            try {
                Log.d(LOG_TAG, "SOUND AudioFileDownloaderTask cursor size " + cursor.getCount() + " " + uniqueId);
                if (cursor.moveToFirst()) {
                    audioFile = new AudioFile().buildFromCursor(cursor);
                }
            } finally {
                cursor.close();
            }
            if (audioFile == null) {
                if (StringUtils.isEmpty(remoteUrl)) {
                    Log.w(LOG_TAG,"AudioFileDownloaderTask - both given and model remote urls are null!");
                } else {
                    Log.d(LOG_TAG, "AudioFileDownloaderTask audioFile==null " + uniqueId);
                    audioFile = new AudioFile();
                    audioFile.setUniqueId(uniqueId);
                    // The local file name is the current time in milliseconds as text.
                    audioFile.setLocalfile("" + (new Date()).getTime());
                    audioFile.setRemoteUrl(remoteUrl);
                    audioFile.setType(type);
                    audioFile.setTime(time);
                    // Stored as DOWNLOADED without fetching. A later doInBackground with the same
                    // URL therefore returns early.
                    audioFile.setAudioState(AudioFileState.DOWNLOADED);
                    audioFile.setReferenceMcId(referenceMcId);
                    context.getContentResolver().insert(AudioFile.CONTENT_URI, audioFile.getContentValues());
                }
            } else if (audioFile.getRemoteUrl().equals(remoteUrl)
                    && !AudioFileState.NEWSOUNDFILE.equals(audioFile.getAudioState())) {
                // Same URL and not NEWSOUNDFILE: the row is left unchanged.
                Log.d(LOG_TAG, "SOUND AudioFileDownloaderTask not new remote and already exists " + uniqueId);
            } else {
                Log.d(LOG_TAG, "SOUND AudioFileDownloaderTask audioFile not null " + uniqueId);
                // An empty URL leaves the existing row unchanged.
                if (!StringUtils.isEmpty(remoteUrl)) {
                    audioFile.setRemoteUrl(remoteUrl);
                    audioFile.setAudioState(AudioFileState.DOWNLOADED);
                    context.getContentResolver().update(AudioFile.CONTENT_URI, audioFile.getContentValues(), "_id=?", new String[]{audioFile.getId().toString()});
                }
            }
        }
        return null;
    }

    //************ Private methods and API ************

    @Override
    protected Void doInBackground(String... params) {
        String remoteUrl = params[0];
        String uniqueId = params[1];
        String type = params[2];
        // Only the first four params are read here.
        long time = Long.valueOf(params[3]);

        Cursor cursor = context.getContentResolver()
                .query(AudioFile.CONTENT_URI, null, "uniqueid=?", new String[]{uniqueId}, null);
        AudioFile audioFile = null;
        try {
            if (cursor.moveToFirst()) {
                audioFile = new AudioFile().buildFromCursor(cursor);
            }
        } finally {
            cursor.close();
        }
        if (audioFile == null || StringUtils.isEmpty(audioFile.getRemoteUrl())) {
            if (StringUtils.isEmpty(remoteUrl)) {
                Log.w(LOG_TAG,"AudioFileDownloaderTask - both given and model remote urls are null!");
                return null;
            }
            System.out.println("AudioFileDownloaderTask audioFile==null " + uniqueId);
            audioFile = new AudioFile();
            audioFile.setUniqueId(uniqueId);
            audioFile.setLocalfile("" + (new Date()).getTime());
            audioFile.setRemoteUrl(remoteUrl);
            audioFile.setType(type);
            audioFile.setTime(time);
            context.getContentResolver().insert(AudioFile.CONTENT_URI, audioFile.getContentValues());
            // Each time we have a new soundfile to perform that isn't the same as the saved remote we will re-download regardless!
        } else if (audioFile.getRemoteUrl().equals(remoteUrl)
                && !audioFile.getAudioState().equals(AudioFileState.NEWSOUNDFILE)) {
            // DOWNLOADING is only set in memory, so the stored state is NEWSOUNDFILE during a
            // download. An interrupted or failed download is fetched again on the next call.
            return null;
        }
        // Set remote url in soundfile for usage
        audioFile.setRemoteUrl(remoteUrl);

        try {
            File outputFile = new File(context.getFilesDir(), audioFile.getLocalfile());
            // NEWSOUNDFILE is persisted before the file is touched, so a process killed
            // mid-download leads to a fresh download.
            audioFile.setAudioState(AudioFileState.NEWSOUNDFILE);
            context.getContentResolver().update(AudioFile.CONTENT_URI, audioFile.getContentValues(), "uniqueid=?", new String[]{uniqueId});
            if (outputFile.exists()) {
                outputFile.delete();
            }
            // Only spaces are encoded. For example, "a b.mp3" becomes "a%20b.mp3".
            URL url = null;

            // There are sometimes spaces in the string we get the URL from
            // We fix this by transforming any spaces to %20
            url = new URL(remoteUrl.replaceAll(" ","%20"));

            audioFile.setAudioState(AudioFileState.DOWNLOADING);
            // A non-HTTPS URL fails this cast. The catch below records NEWSOUNDFILE.
            HttpsURLConnection c = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            FileOutputStream fos = null;
            InputStream inputStream = null;
            try {
                Util.setSslSocketFactory(c, context);
                c.setRequestMethod("GET");
                c.setDoOutput(false);
                c.connect();

                // Writes to the same files-dir path as outputFile, which was deleted above.
                fos = context.openFileOutput(audioFile.getLocalfile(), Context.MODE_PRIVATE);
                context.getFilesDir();
                inputStream = c.getInputStream();

                // read returns -1 at end of stream. The loop also stops if it returns 0.
                byte[] buffer = new byte[1024];
                int bufferLength = 0; //used to store a temporary size of the buffer

                //now, read through the input buffer and write the contents to the file
                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    //add the data in the buffer to the file in the file output stream
                    //(the file in the app's internal storage)
                    fos.write(buffer, 0, bufferLength);
                }

                fos.close();
            } finally {
                closeQuietly(fos);
                closeQuietly(inputStream);
                c.disconnect();
            }
            audioFile.setAudioState(AudioFileState.DOWNLOADED);
        } catch (Exception e) {
            // Any failure leaves NEWSOUNDFILE, so the next call downloads again.
            audioFile.setAudioState(AudioFileState.NEWSOUNDFILE);
            e.printStackTrace();
        }
        // The final state is stored by uniqueId.
        context.getContentResolver().update(AudioFile.CONTENT_URI, audioFile.getContentValues(), "uniqueid=?", new String[]{uniqueId});
        return null;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Log.w(LOG_TAG, "Error closing stream", e);
        }
    }
}
