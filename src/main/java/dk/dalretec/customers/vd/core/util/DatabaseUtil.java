/*
 * Loads model objects from content providers. Each method walks every row in ascending _id order,
 * builds a model from each row and keeps only the first row for each syncId. On a read error it
 * logs and returns what it has collected so far. A null cursor gives an empty list.
 */
package dk.dalretec.customers.vd.core.util;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.google.android.gms.maps.model.LatLngBounds;

import dk.dalretec.customers.vd.core.model.WebCam;
import dk.dalretec.customers.vd.core.model.Wind;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DatabaseUtil {

    private static final String LOG_TAG = "DatabaseUtil";

    public static List<Wind> getWindFromDB(Context context) {
        List<Wind> windObjects = new ArrayList<>();

        Cursor cursor = context.getContentResolver().query(Wind.CONTENT_URI, null, null, null, "_id asc");
        if (cursor != null) {
            try {
                Set<String> filter = new HashSet<>();
                while (cursor.moveToNext()) {
                    Wind wind = new Wind().buildFromCursor(cursor);
                    // The set records syncIds already taken, so a later row with the same syncId
                    // is dropped.
                    if (!filter.contains(wind.getSyncId())) {
                        windObjects.add(wind);
                        filter.add(wind.getSyncId());
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Failed getting Wind objects from DB...", e);
            } finally {
                cursor.close();
            }
        }

        return windObjects;
    }

    public static List<WebCam> getWebcamsWithinBounds(Context context, LatLngBounds latLngBounds) {
        List<WebCam> webcamObjects = new ArrayList<>();

        Cursor cursor = context.getContentResolver().query(WebCam.CONTENT_URI, null, null, null, "_id asc");
        if (cursor != null) {
            try {
                Set<String> filter = new HashSet<>();
                while (cursor.moveToNext()) {
                    WebCam webCamObject = new WebCam().buildFromCursor(cursor);
                    // The bounds test runs first, so an out-of-bounds row does not reserve its
                    // syncId. A later in-bounds row with that syncId is still kept.
                    if (webCamObject.isWithinBounds(latLngBounds) && !filter.contains(webCamObject.getSyncId())) {
                        webcamObjects.add(webCamObject);
                        filter.add(webCamObject.getSyncId());
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Failed getting Webcams within BoundingBox...", e);
            } finally {
                cursor.close();
            }
        }

        return webcamObjects;
    }

}
