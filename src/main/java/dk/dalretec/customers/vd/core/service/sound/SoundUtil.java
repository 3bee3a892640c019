package dk.dalretec.customers.vd.core.service.sound;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.Location;
import android.media.AudioManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.Constants;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.model.AudioFile;
import dk.dalretec.customers.vd.core.model.P4Area;
import dk.dalretec.customers.vd.core.model.P4SoundFile;
import dk.dalretec.customers.vd.core.model.Settings;
import dk.dalretec.customers.vd.core.model.Traffic;
import dk.dalretec.customers.vd.core.util.StringUtils;
import dk.dalretec.customers.vd.core.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Contains static functions for working with AudioFiles */
public class SoundUtil {
    private final static String LOG_TAG = "SoundUtil";
    /**
     * The context and settings are read from the App singleton once, when this class is first
     * loaded, so App must already be set up before any member here is touched.
     */
    private static Context ctx = App.getInstance().getContext();
    private static Settings settings = App.getInstance().getSettings();

    public static boolean isAppInForeground() {
        return settings.isAppInForeground(ctx);
    }

    public static boolean isNotificationClosed() {
        return settings.isNotificationClosed(ctx);
    }

    public static boolean checkForAutoPlay() {
        return settings.isDoAutoSound();
    }

    public static boolean checkForP4AutoPlay() {
        return settings.isDoP4AutoSound();
    }


    /**
     * Converts a P4SoundFile into an AudioFile
     *
     * @param p4File a P4SoundFile to convert
     * @return the converted P4SoundFile
     */
    public static AudioFile p4SoundFileToAudioFile(P4SoundFile p4File) {
        // A null input gives a null result, not an empty AudioFile.
        AudioFile audioFile = null;
        if (p4File != null) {
            audioFile = new AudioFile();
            audioFile.setId(p4File.getId());
            audioFile.setTime(p4File.getTime().getTime());
            // The P4 link is used as unique id, remote URL and P4 link at once, so two P4 files
            // with the same link share one unique id.
            audioFile.setUniqueId(p4File.getLink());
            audioFile.setRemoteUrl(p4File.getLink());
            audioFile.setAudioState(p4File.getState());
            audioFile.setType("P4");
            // The local file name is the current time in milliseconds written as a decimal string.
            audioFile.setLocalfile("" + new Date().getTime());
            audioFile.setP4(true);
            audioFile.setP4SyncId(p4File.getSyncId());
            audioFile.setP4AreaCode(p4File.getAreaCode());
            audioFile.setP4Link(p4File.getLink());
        }
        return audioFile;
    }


    /**
     * Sorts the passed audioFiles so the newest are at the top.
     *
     * @param queue the list to sort
     */
    public static void sortNewestFirst(List<AudioFile> queue) {
        // An empty list is left as is; a null list throws a NullPointerException when isEmpty() is
        // called.
        if(!queue.isEmpty()) {
            Collections.sort(queue, new Comparator<AudioFile>() {
                public int compare(AudioFile a1, AudioFile a2) {
                    // Comparing a2 against a1 gives descending time. For example, times 100, 300
                    // and 200 sort to 300, 200, 100.
                    return Long.valueOf(a2.getTime()).compareTo(a1.getTime());
                }
            });
        }

    }


    public final static int PRIORITY_USER = 0;
    public final static int PRIORITY_P4 = 1;
    public final static int PRIORITY_VD = 2;

    public final static SimpleDateFormat AUDIO_TIME_FORMAT = new SimpleDateFormat("HH.mm");
    /**
     * This is fixed when the class loads and decides which branch getP4Area takes.
     */
    public final static String APP_NAME = App.getAppName();


    /**
     * These are the values to pass as allAudioFiles to getVDAudioFiles.
     */
    public static final boolean ALL_AUDIO_FILES = true;
    public static final boolean UNPLAYED_AUDIO_FILES = false;


    public static final String NOP4EVENT_ID = "NOP4EVENT";

    public static String getP4Area() {
        String p4Area;
        // "hovedstaden" always gets KH4 without looking at the location; every other app name uses
        // the nearest area.
        switch (APP_NAME) {
            case "hovedstaden":
                Log.i(LOG_TAG, "getP4Area(): " + "KH4");
                p4Area = "KH4";
                break;
            default:
                Log.i(LOG_TAG, "getP4Area(): " + getNearestArea());
                p4Area = getNearestArea();
                break;
        }
        return p4Area;
    }

    private static String getNearestArea() {
        String nearestArea = "";

        LatLng loc = App.getInstance().getLastLocationOrMapCenter();
        // Areas are compared by straight distance in metres. A strict less-than means that on a
        // tie the first area in App.p4Areas wins.
        double shortestDist = Double.MAX_VALUE;
        if (loc != null) {
            for (P4Area area : App.p4Areas) {
                float[] result = new float[1];
                Location.distanceBetween(area.getLatitude(), area.getLongitude(), loc.latitude, loc.longitude, result);
                Double distanceCalc = (double) result[0];
                if (distanceCalc < shortestDist) {
                    shortestDist = distanceCalc;
                    nearestArea = area.getAreaCode();
                }
            }
        }
        // An empty result here means there was no location or no area list. The stored code is
        // then used, and a found code is written back so later calls without a location can reuse
        // it.
        if (!nearestArea.isEmpty()) {
            // save lastknown value
            settings.setP4AreaCode(ctx, nearestArea);
        } else {
            //If we don't have a location, because maybe we have never fetched one, get the last known value.

            nearestArea = settings.getP4AreaCode(ctx);
        }
        Log.i(SoundUtil.LOG_TAG, "Nearest area: " + nearestArea);
        return nearestArea;
    }

    public static AudioFile getNewestP4OrNoEvent(long timeLimit, boolean useP4NoEvent) {
        AudioFile nop4event;
        List<AudioFile> p4AudioFiles = getP4AudioFiles(timeLimit);
        // When no P4 file is newer than timeLimit, a no-event file is returned instead, so the
        // result is never null.
        if (p4AudioFiles.isEmpty()) {
            nop4event = getNoEventAudioFile(useP4NoEvent);
        } else {
            SoundUtil.sortNewestFirst(p4AudioFiles);
            nop4event = p4AudioFiles.get(0);
        }
        return nop4event;
    }

    public static AudioFile getNewestP4() {
        AudioFile newest;
        List<AudioFile> p4AudioFiles = getP4AudioFiles(Long.MAX_VALUE);
        // When nothing matches, a new empty AudioFile is returned rather than null.
        if (p4AudioFiles.isEmpty()) {
            newest = new AudioFile();
        } else {
            SoundUtil.sortNewestFirst(p4AudioFiles);
            newest = p4AudioFiles.get(0);
        }
        return newest;
    }

    public static List<AudioFile> getP4AudioFiles(long timeLimit) {
        List<AudioFile> p4AudioFiles = new ArrayList<>();

        // The area is resolved once, before the query, so every row is checked against the same
        // code. All rows are fetched and then filtered in memory by time and area.
        String p4Area = getP4Area();
        Cursor cursor = ctx.getContentResolver().query(P4SoundFile.CONTENT_URI,
                null,
                null,
                null,
                null);
        if(cursor!=null) {
            try {
                while (cursor.moveToNext()) {
                    P4SoundFile p4Sound = new P4SoundFile();
                    p4Sound = p4Sound.buildFromCursor(cursor);
                    if (p4Sound.isNewerThan(timeLimit) && p4Area.equals(p4Sound.getAreaCode())) {
                        p4AudioFiles.add(p4SoundFileToAudioFile(p4Sound));
                    }
                }
            } finally {
                // The cursor is closed in finally, so it is also closed if building a row throws.
                cursor.close();
            }
        }

        return p4AudioFiles;
    }

    /**
     * Creates a no event audio file, either from P4 or the static one.
     * @param useP4NoEvent if true the P4 no event sound for the current area is used
     * @return a no event audio file
     */
    public static AudioFile getNoEventAudioFile(boolean useP4NoEvent) {
        AudioFile audioFile = new AudioFile();
        // Every no-event file gets this same fixed unique id. It is created already marked
        // LISTENEDTO, a state the filters in this class treat as played.
        audioFile.setUniqueId(NOP4EVENT_ID);

        String url;
        audioFile.setLocalfile(null);

        audioFile.setAudioState(AudioFile.AudioFileState.LISTENEDTO);

        // Play noevent from VD-S3 or P4?
        if (useP4NoEvent) {
            //use noevents sound from p4 for the current area.
            audioFile.setP4(true);

            // The area code is appended straight after the resource string with no separator,
            // giving "<server>/<noeventsurl>KH4".
            url = Constants.SERVER_HTTP + "/" + ctx.getResources().getString(R.string.noeventsurl) + getP4Area();
        } else {
            // use noevents file from S3
            audioFile.setP4(false);
            url = "https://audio-cdn.example/noevents_female.mp3";
        }

        Log.i(LOG_TAG, "noEvent url " + url);
        audioFile.setRemoteUrl(url);
        return audioFile;
    }

    /**
     * The time an event's sound file carries: the updated time if set, otherwise the created
     * time, otherwise now.
     */
    public static long getSoundTime(Traffic traffic) {
        long timestamp;
        if (traffic.getUpdatedTime() == null) {
            if (traffic.getCreatedTime() == null) {
                timestamp = new Date().getTime();
            } else {
                timestamp = traffic.getCreatedTime().getTime();
            }
        } else {
            timestamp = traffic.getUpdatedTime().getTime();
        }
        return timestamp;
    }

    /** Returns the stored AudioFile for a Traffic event, if its state is not
     * listenedto or deleted.
     * @param traffic a Traffic object to convert
     * @param ignoreState if true the AudioFile state will not be checked.
     * @return an AudioFile build from the Traffic event or null
     */
    public static AudioFile getVDAudioFile(Traffic traffic,
                                           boolean ignoreState) {

        // The key is mcId followed by version. It must match the key built in
        // getTrafficEventsInsideBox and the uniqueid stored on AudioFile rows.
        String uniqueId = traffic.getMcId() + traffic.getVersion();

        long timestamp = getSoundTime(traffic);

        // Get the audiofile if one has been created
        Cursor cursor = ctx.getContentResolver().query(AudioFile.CONTENT_URI,
                null,
                "uniqueid=?",
                new String[]{uniqueId},
                null);

        if (cursor != null) {
            try {
                AudioFile afile = null;
                // Only the first matching row is used.
                if (cursor.moveToFirst()) {
                    afile = new AudioFile().buildFromCursor(cursor);
                    afile.setTime(timestamp);
                    afile.setLatitude(traffic.getLatitude());
                    afile.setLongitude(traffic.getLongitude());
                    afile.setP4(false);
                } else {
                    Log.i(LOG_TAG, "getVDAudioFiles() - Not found " + uniqueId);
                }

                if (afile != null) {
                    if (ignoreState || !((afile.getAudioState() == AudioFile.AudioFileState.LISTENEDTO)
                            || (afile.getAudioState() == AudioFile.AudioFileState.DELETED))) {
                        Log.i(LOG_TAG, "getVDAudioFiles() - Adding " + uniqueId + " to the playList");
                        // Add the real audio files
                        return afile;
                    } else {
                        Log.i(LOG_TAG, "getVDAudioFiles() - Skipping " + uniqueId + " wrong state " + afile.getAudioState());
                    }
                }
            } finally {
                cursor.close();
            }
        } else {
            Log.e(LOG_TAG, "getVDAudioFiles() - Cursor was null!!");
        }
        // Null means the cursor was null, no row matched, or the state filter rejected the file.
        return null;
    }

    /** Return a List of AudioFiles with Traffic events within the visible bounds of the map
     */
    public static List<AudioFile> getVDAudioFiles(boolean allAudioFiles) {

        // All the traffic events within the visible area
        HashMap<String, Traffic> trafficEvents = getTrafficEventsInsideBox();
        List<AudioFile> audioFiles = new ArrayList<AudioFile>();
        for (String uniqueId : trafficEvents.keySet()) {
            Log.i(LOG_TAG, "getVDAudioFiles() - trafficEvents.size = " + trafficEvents.size() + " , uniqueId = " + uniqueId);

            // Get the audiofile if one has been created
            Cursor cursor = ctx.getContentResolver().query(AudioFile.CONTENT_URI,
                    null,
                    "uniqueid=?",
                    new String[]{uniqueId},
                    null);

            if (cursor != null) {
                try {
                    AudioFile afile = null;
                    if (cursor.moveToFirst()) {
                        afile = new AudioFile().buildFromCursor(cursor);
                        afile.setTime(getSoundTime(trafficEvents.get(uniqueId)));
                        afile.setLatitude(trafficEvents.get(uniqueId).getLatitude());
                        afile.setLongitude(trafficEvents.get(uniqueId).getLongitude());
                        afile.setP4(false);
                    } else {
                        Log.i(LOG_TAG, "getVDAudioFiles() - Not found " + uniqueId);
                    }

                    if (afile != null) {
                        if (allAudioFiles || !((afile.getAudioState() == AudioFile.AudioFileState.LISTENEDTO)
                                || (afile.getAudioState() == AudioFile.AudioFileState.DELETED))) {
                            Log.i(LOG_TAG, "getVDAudioFiles() - Adding " + uniqueId + " to the playList");
                            // Add the real audio files
                            audioFiles.add(afile);
                        } else {
                            Log.i(LOG_TAG, "getVDAudioFiles() - Skipping " + uniqueId + " wrong state " + afile.getAudioState());
                        }
                    }
                } finally {
                    cursor.close();
                }
            } else {
                Log.e(LOG_TAG, "getVDAudioFiles() - Cursor was null!!");
            }
        }
        return audioFiles;
    }

    private static HashMap<String, Traffic> getTrafficEventsInsideBox() {

        HashMap<String, Traffic> trafficEvents = new HashMap<String, Traffic>();
        // The filter is keyed by mcId alone. Only the first row the cursor returns for an mcId is
        // used, whatever its version.
        Set<String> filter = new HashSet<String>();
        // Find the bounds of the currently visible map
        LatLngBounds box = settings.getMapBounds(App.getInstance().getContext());

        Long now = new Date().getTime();
        // Events with no start time, or a start before now plus one day, pass the query. Events
        // starting within the next 24 hours are included.
        Long tomorrow = now + DateUtils.DAY_IN_MILLIS;

        // Try to check if the event has a future start date
        // Check for null and compare
        Cursor cursor = ctx.getContentResolver().query(Traffic.CONTENT_URI,
                null,
                "(DURATIONFROMTIME is null or DURATIONFROMTIME<?)",
                new String[]{tomorrow.toString()},
                null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Traffic trafficEvent = new Traffic();
                    trafficEvent = trafficEvent.buildFromCursor(cursor);

                    // Make sure the event is inside the bounds requested
                    if ((box != null && (trafficEvent.isWithinBounds(box))) && !filter.contains(trafficEvent.getMcId())) {
                        // Add the event to the array so we can add audiofile later
                        Log.i(LOG_TAG, "getTrafficEventsInsideBox() - Checking " + trafficEvent.getSoundFileLink() + " is inside");
                        // Ignore duplicates, just use the first event
                        trafficEvents.put(trafficEvent.getMcId() + trafficEvent.getVersion(), trafficEvent);
                        // remember that we already used that mcId, to avoid using the same traffic event two times.
                        filter.add(trafficEvent.getMcId());
                    } else {
                        // event is outside the requested box, skip to next event
                        Log.i(LOG_TAG, "getTrafficEventsInsideBox() - Checking " + trafficEvent.getSoundFileLink() + " is outside");

                    }
                }
            } finally {
                cursor.close();
            }

            Log.i(LOG_TAG, "getTrafficEventsInsideBox() - Found " + trafficEvents.size() + " trafficEvents inside the box.");

        } else {
            Log.i(LOG_TAG, "getTrafficEventsInsideBox() - cursor was null!");
        }
        return trafficEvents;
    }

    /**
     * The returned comparator is used to order a list of AudioFiles by distance from the user's
     * last location.
     */
    public static DistanceComparator getDistanceComparator() {
        return new DistanceComparator();
    }

    /**
     * The actual comparator used to order a list of AudioFiles
     */
    public static class DistanceComparator implements Comparator<AudioFile> {
        private DistanceComparator() {
            // Private constructor
        }

        public int compare(AudioFile aF1, AudioFile aF2) {
            // Nearest first, as the callers sort. For example, files at 5 km and 2 km come out as
            // 2 km, then 5 km. Without a location every distance is 0 and compare always returns 0.
            return Double.compare(getDistance(aF1), getDistance(aF2));
        }
    }

    private static double getDistance(AudioFile audioFile) {
        double distance;
        Location location = App.getInstance().getLastLocation();
        if (location != null) {
            float[] result = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), audioFile.getLatitude(), audioFile.getLongitude(), result);
            // Metres are divided by 1000 as a float, so 2500 m gives 2.5 km.
            Double distanceCalc = (double) (result[0] / 1000); // Convert to km
            distance = distanceCalc;
        } else {
            // Distance is 0 if we don't have a location
            distance = 0d;
        }
        return distance;
    }

    /**
     * Shows an alert if sound is turned so low that the user can't hear the audio.
     *
     * @param ctx the context to use for queries
     */
    public static void noSoundAlert(Context ctx) {
        AudioManager amanager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        int streamVolume = amanager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Only a music-stream volume of exactly 0 shows the dialog; a low but non-zero volume does
        // not. ctx must be able to host a dialog window, such as an Activity.
        if (streamVolume == 0) {
            Log.i(LOG_TAG, "noSoundAlert()!!");
            AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
            alertDialog.setTitle(ctx.getResources().getString(R.string.no_sound));
            alertDialog.setMessage(ctx.getResources().getString(R.string.no_sound_message));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                    ctx.getResources().getString(R.string.approve),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    });
            alertDialog.show();
        }
    }

    /**
     * A file is kept only if it has a non-empty referenceMcId and at least one traffic event with
     * that mcId is not in the future. The break stops a file from being added twice.
     */
    public static List<AudioFile> removeFutureEvents(List<AudioFile> audioFiles) {
        List<AudioFile> filteredList = new ArrayList<AudioFile>();

        List<Traffic> trafficEvents = Util.getTrafficEvents(App.getInstance().getContext());

        for (AudioFile aF : audioFiles) {

            String referenceMcId = aF.getReferenceMcId();
            if (!StringUtils.isEmpty(referenceMcId)) {
                // Search for trafficEvent with matching mcid, if not found the audio file is left out
                for (Traffic traffic : trafficEvents) {
                    if (traffic.getMcId().equals(referenceMcId)) {
                        if (!traffic.inTheFuture()) {
                            filteredList.add(aF);

                            // Escape inner loop
                            break;
                        }
                    }
                }
            }
        }

        return filteredList;
    }
}
