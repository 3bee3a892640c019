/*
 * Models a named area at a fixed point that holds up to three of its newest sound files, plus a
 * collapsed flag. updateP4Area reads every sound file from the content provider, keeps those whose
 * area code matches, and passes them to setSoundFiles, which sorts newest first and trims the list
 * to three. The persistence hooks from the entity base class return empty names, SQL and values,
 * and the builders ignore their input. getDistance measures in kilometres from the app's last
 * location or map center.
 */
package dk.dalretec.customers.vd.core.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.provider.VDContentProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class P4Area extends GeoPointAbstractEntity<P4Area> {

    /**
     * Tag used for logging using Android's Log class.
     */
    private static final String LOG_TAG = "P4Area";

    /**
     * Points at the provider root with no entity path after the slash.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + VDContentProvider.AUTHORITY + "/");

    private String areaCode;
    private String areaName;
    private List<P4SoundFile> soundFiles = new ArrayList<P4SoundFile>();
    private boolean isCollapsed = true;

    public P4Area(String areaCode, String areaName, double latitude, double longitude) {
        // Init position
        this.areaCode = areaCode;
        this.areaName = areaName;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    /**
     * Sorts the stored list in place on every call and returns that same list object rather than a
     * copy.
     */
    public List<P4SoundFile> getSoundFiles() {
        sortNewestFirst(soundFiles);
        return soundFiles;
    }

    /**
     * Sorts the caller's list in place, then keeps either it or a subList view of its first three
     * entries; for example, five files leave the three newest. A view stays backed by the caller's
     * list, so later changes to that list show through here.
     */
    public void setSoundFiles(List<P4SoundFile> soundFiles) {
        sortNewestFirst(soundFiles);

        if (soundFiles.size() > 3) {
            this.soundFiles = soundFiles.subList(0, 3);
        } else {
            this.soundFiles = soundFiles;
        }
    }

    public boolean isCollapsed() {
        return isCollapsed;
    }

    public void setCollapsed(boolean isCollapsed) {
        this.isCollapsed = isCollapsed;
    }

    public void updateP4Area(Context context) {
        // Queries every sound file with no projection or selection, so filtering by area happens
        // below, one row at a time.
        Cursor cursor = context.getContentResolver().query(P4SoundFile.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            List<P4SoundFile> p4soundFiles = new ArrayList<P4SoundFile>();
            try {
                while (cursor.moveToNext()) {
                    P4SoundFile p4SoundFile = new P4SoundFile();
                    p4SoundFile = p4SoundFile.buildFromCursor(cursor);

                    if (p4SoundFile.getAreaCode().equals(areaCode) ) {
                        p4soundFiles.add(p4SoundFile);
                    }
                }
            } finally {
                // Closing in finally releases the cursor even if building a row throws.
                cursor.close();
            }

            // When no file matches, the current list is kept rather than cleared.
            if (!p4soundFiles.isEmpty()) {
                setSoundFiles(p4soundFiles);
            }
        }
    }


    @Override
    public String getEntityName() {
        return "";
    }

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    public String getContentType() {
        return "";
    }

    @Override
    public String getCreateTable() {
        return "";
    }

    @Override
    public String getDropTable() {
        return "";
    }

    @Override
    public P4Area buildFromCursor(Cursor cursor) {
        // Ignores the cursor and returns a placeholder area with code and name NONE at fixed
        // coordinates; buildFromJSON does the same with its JSON.
        return new P4Area("NONE", "NONE", 55.602043, 10.092893);
    }

    @Override
    public P4Area buildFromJSON(JSONObject jsonObject) throws JSONException {
        return new P4Area("NONE", "NONE", 55.602043, 10.092893);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues entry = new ContentValues();

        return entry;
    }

    private void sortNewestFirst(List<P4SoundFile> soundFiles) {
        if (!soundFiles.isEmpty()) {
            Collections.sort(soundFiles, new Comparator<P4SoundFile>() {
                @Override
                public int compare(P4SoundFile lhs, P4SoundFile rhs) {
                    // Compares rhs against lhs, so later timestamps come first; for example, times
                    // 100, 300 and 200 sort as 300, 200, 100.
                    return Long.valueOf(rhs.getTime().getTime()).compareTo(lhs.getTime().getTime());
                }
            });
        }
    }

    @Override
    public double getDistance() {
        LatLng lastLocation = App.getInstance().getLastLocationOrMapCenter();
        // With neither a location nor a map center, the previously stored distance is returned
        // unchanged.
        if (lastLocation != null) {
            float[] result = new float[1];
            Location.distanceBetween(lastLocation.latitude, lastLocation.longitude, getLatitude(), getLongitude(), result);
            // distanceBetween puts metres in result[0], and dividing by 1000 gives kilometres; for
            // example, 2500 m becomes 2.5.
            Double distanceCalc = (double)(result[0] / 1000);

            distance = distanceCalc;
        }
        return distance;
    }


}
