/*
 * Keeps favourites as a JSON array of {id, favoritedTime} objects, stored under one key in a
 * private shared-preferences file. Every public call re-reads and re-parses that string through
 * getFavorited. The first read on a device without the key seeds it from webcam database rows that
 * carry a favourited time. Writes use commit(), so they are synchronous. Ids match without regard
 * to case.
 */
package dk.dalretec.customers.vd.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import dk.dalretec.customers.vd.core.model.WebCam;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Favorited {

    private static final String LOG_TAG = "Favorited";

    private static final String KEY = "key_favorited";
    private static final String ID = "id";
    private static final String FAVORITED_TIME = "favoritedTime";

    private static SharedPreferences getSharedPreferences(Context ctx) {
        return ctx.getSharedPreferences("TRAFIKKEN_GLOBAL_PREFERENCES", Context.MODE_PRIVATE);
    }

    /**
     * A string that cannot be parsed yields an empty array. The stored value stays as it is until
     * the next add or remove overwrites it.
     */
    private static JSONArray getFavorited(Context ctx) {
        JSONArray jsonArray = new JSONArray();

        SharedPreferences sharedPreferences = getSharedPreferences(ctx);
        if (sharedPreferences.contains(KEY)) {
            String favoritesString = sharedPreferences.getString(KEY, new JSONArray().toString());
            try {
                jsonArray = new JSONArray(favoritesString);

            } catch (JSONException e) {
                Log.w(LOG_TAG, "Failed to get favorites from SharedPreferences!", e);
                jsonArray = new JSONArray();
            }

        } else {
            // Migration stores the key, so the second lookup reads it
            migrateFavorited(ctx, sharedPreferences);
            // Recursion ends after one level because migrateFavorited has just written KEY. The
            // second call then takes the contains branch.
            jsonArray = getFavorited(ctx);

        }

        return jsonArray;
    }

    public static void addToFavorites(Context ctx, String id) {
        // The duplicate check is case-insensitive, so "A1" is not added when "a1" is stored. The
        // time stored is milliseconds since the epoch.
        if (!isFavorited(ctx, id)) {
            try {
                JSONArray favorites = getFavorited(ctx);
                JSONObject favoritedObject = new JSONObject();
                favoritedObject.put(ID, id);
                favoritedObject.put(FAVORITED_TIME, new Date().getTime());
                favorites.put(favoritedObject);
                getSharedPreferences(ctx).edit().putString(KEY, favorites.toString()).commit();

            } catch (JSONException e) {
                Log.w(LOG_TAG, "Failed to add to favorites!", e);

            }
        }

    }

    /**
     * Rebuilds the array without every entry whose id matches. If any element fails to parse, the
     * exception aborts the loop and nothing is written.
     */
    public static void removeFromFavorites(Context ctx, String id) {
        try {
            JSONArray favorites = getFavorited(ctx);
            JSONArray updatedFavorites = new JSONArray();

            for (int i = 0; i < favorites.length(); i++) {
                JSONObject object = favorites.getJSONObject(i);
                if (!object.getString(ID).equalsIgnoreCase(id)) {
                    updatedFavorites.put(object);

                }
            }

            getSharedPreferences(ctx).edit().putString(KEY, updatedFavorites.toString()).commit();

        } catch (JSONException e) {
            Log.w(LOG_TAG, "Failed to remove from favorites!", e);

        }
    }

    /**
     * Returns at the first match. A JSON error in any element makes the result false.
     */
    public static boolean isFavorited(Context ctx, String id) {
        boolean result = false;

        try {
            JSONArray favorites = getFavorited(ctx);

            for (int i = 0; i < favorites.length(); i++) {
                JSONObject object = favorites.getJSONObject(i);
                if (object.getString(ID).equalsIgnoreCase(id)) {
                    return true;

                }

            }

        } catch (JSONException e) {
            Log.w(LOG_TAG, "Failed to check if object is favorited!", e);

        }

        return result;
    }

    /**
     * Writes KEY even when no webcam is favourited, storing "[]", so migration runs only once.
     */
    private static void migrateFavorited(Context ctx, SharedPreferences sharedPreferences) {
        JSONArray array = new JSONArray();
        for (WebCam webCam : getWebcamsFromDatabase(ctx)) {
            if (webCam.getFavoritedTime() != null) {
                try {
                    JSONObject object = new JSONObject();
                    object.put(ID, webCam.getSyncId());
                    object.put(FAVORITED_TIME, webCam.getFavoritedTime().getTime());
                    array.put(object);

                } catch (JSONException e) {
                    Log.w(LOG_TAG, "Failed to migrate favorited webcam from Database to SharedPreferences!", e);
                }

            }
        }

        sharedPreferences.edit().putString(KEY, array.toString()).commit();
    }

    /**
     * Keeps the first row per syncId in _id order. There is no catch here, so an exception from
     * building a row reaches the caller after the cursor is closed.
     */
    private static List<WebCam> getWebcamsFromDatabase(Context ctx) {
        List<WebCam> webCams = new ArrayList<>();

        Cursor cursor = ctx.getContentResolver().query(WebCam.CONTENT_URI, null, null, null, "_id asc");
        if (cursor != null) {
            try {
                Set<String> filter = new HashSet<>();
                while (cursor.moveToNext()) {
                    WebCam webCam = new WebCam().buildFromCursor(cursor);

                    if (!filter.contains(webCam.getSyncId())) {
                        webCams.add(webCam);
                        filter.add(webCam.getSyncId());
                    }

                }
            } finally {
                cursor.close();
            }
        }

        return webCams;
    }

}
