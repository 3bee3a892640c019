/*
 * Holds the app's settings in two stores. One is a single-table database row addressed through the
 * content provider: the CP constants define the columns, and buildFromCursor and getContentValues
 * convert between a row and the fields. The other is the SharedPreferences file named by
 * PREFERENCES, which holds per-device flags, counters, JSON arrays and map bounds. Most JSON
 * getters re-parse the stored string on every call and keep the result in a field. Their setters
 * serialize the value and commit it synchronously, so a get after a set sees the new value. The
 * class also builds back-stack PendingIntents for launching activities.
 */
package dk.dalretec.customers.vd.core.model;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.provider.VDContentProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the row value and as the factory for rows: buildFromCursor and buildFromJSON return
 * new instances rather than filling this one, so callers must use the returned object.
 */
public class Settings  extends AbstractEntity<Settings> implements Upgradeable {

    private static final String LOG_TAG = "Settings";

    private static final long serialVersionUID = 1L;

    public static final String ENTITYNAME = "settings";
    /**
     * MIME type for a directory of settings rows, e.g. "vnd.android.cursor.dir/vnd.vd.settings".
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.vd."
            + ENTITYNAME;
    public static final Uri CONTENT_URI = Uri.parse("content://"
            + VDContentProvider.AUTHORITY + "/" + ENTITYNAME);

    /**
     * Column names and their positions in a full row. buildFromCursor reads by position, so each
     * *_COLUMN index must match the column order in CREATETABLE (0 = _id through 21 =
     * sendpositions). A cursor with a narrower or reordered projection would read the wrong
     * values.
     */
    public static final class CP implements BaseColumns{

        /**
         * Position of the _id column inherited from BaseColumns.
         */
        public static final int ID_COLUMN = 0;

        public static final String NAME = "name";
        public static final int NAME_COLUMN = 1;

        public static final String DONE = "done";
        public static final int DONE_COLUMN = 2;

        public static final String SHOWDETAILS = "showdetails";
        public static final int SHOWDETAILS_COLUMN = 3;

        public static final String LATITUDE = "latitude";
        public static final int LATITUDE_COLUMN = 4;

        public static final String LONGITUDE = "longitude";
        public static final int LONGITUDE_COLUMN = 5;

        public static final String POSCACHED = "poscached";
        public static final int POSCACHED_COLUMN = 6;

        public static final String SECURITYTEXT = "securityText";
        public static final int SECURITYTEXT_COLUMN = 7;

        public static final String ROUTEMODEL = "routeModel";
        public static final int ROUTEMODEL_COLUMN = 8;

        public static final String SEGMENTSMODEL = "segmentsModel";
        public static final int SEGMENTSMODEL_COLUMN = 9;

        public static final String UPDATEINITIAL = "updateinitial";
        public static final int UPDATEINITIAL_COLUMN = 10;

        public static final String UPDATEONEMINUTE = "updateoneminute";
        public static final int UPDATEONEMINUTE_COLUMN = 11;

        public static final String UPDATEFIVEMINUTE = "updatefiveminute";
        public static final int UPDATEFIVEMINUTE_COLUMN = 12;

        public static final String UPDATEONEHOUR = "updateonehour";
        public static final int UPDATEONEHOUR_COLUMN = 13;

        public static final String UPDATEONEDAY = "updateoneday";
        public static final int UPDATEONEDAY_COLUMN = 14;

        public static final String UPDATEONEWEEK = "updateoneweek";
        public static final int UPDATEONEWEEK_COLUMN = 15;

        public static final String DATAPRELOADED = "datapreloaded";
        public static final int DATAPRELOADED_COLUMN = 16;

        public static final String DOAUTOSOUND = "doautosound";
        public static final int DOAUTOSOUND_COLUMN = 17;

        public static final String DOP4AUTOSOUND = "dop4autosound";
        public static final int DOP4AUTOSOUND_COLUMN = 18;

        /**
         * Stored as REAL and read back with getDouble, unlike the other numeric flags, which are
         * INTEGER.
         */
        public static final String GCMTIMESTAMP = "gcmtimestamp";
        public static final int GCMTIMESTAMP_COLUMN = 19;

        public static final String DOFOLLOW = "dofollow";
        public static final int DOFOLLOW_COLUMN = 20;

        public static final String SENDPOSITIONS = "sendpositions";
        public static final int SENDPOSITIONS_COLUMN = 21;

        /**
         * Booleans are stored as INTEGER 0/1 and dates as INTEGER values produced by
         * getLongFromDate. Adding a column means appending it here, adding a matching *_COLUMN
         * index, and mapping it in both buildFromCursor and getContentValues.
         */
        public static final String CREATETABLE =
                "CREATE TABLE " + ENTITYNAME + " (_id INTEGER PRIMARY KEY"
                        + " AUTOINCREMENT, name TEXT, done INTEGER,showdetails INTEGER"
                        + ", latitude REAL, longitude REAL, poscached INTEGER, " +
                        "securityText INTEGER, routeModel INTEGER, segmentsModel INTEGER, " +
                        "updateinitial INTEGER, updateoneminute INTEGER, " +
                        "updatefiveminute INTEGER, updateonehour INTEGER, " +
                        "updateoneday INTEGER, updateoneweek INTEGER, " +
                        "datapreloaded INTEGER, " +
                        "doautosound INTEGER, dop4autosound INTEGER, " +
                        "gcmtimestamp REAL, " +
                        "dofollow INTEGER, " +
                        "sendpositions INTEGER );";

        /**
         * Uses IF EXISTS, so dropping a table that was never created does not fail.
         */
        public static final String DROPTABLE = "DROP TABLE IF EXISTS " + ENTITYNAME + ";";

    }

    /**
     * The five overrides below expose the static constants through instance methods, so code
     * holding only the entity type can reach the table name, URI, MIME type and DDL.
     */
    @Override
    public String getEntityName() {
        return ENTITYNAME;
    }

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    public String getContentType() {
        return CONTENT_TYPE;
    }

    @Override
    public String getCreateTable() {
        return CP.CREATETABLE;
    }

    @Override
    public String getDropTable() {
        return CP.DROPTABLE;
    }


    /**
     * Name of the private SharedPreferences file that every Context-taking method below reads and
     * writes. Every key in this class is scoped to this one file.
     */
    public static final String PREFERENCES = "TRAFIKKEN_GLOBAL_PREFERENCES";

    // Cached settings
    int securityText;
    int segmentsModel;
    int routeModel;
    /**
     * The fields from here to name mirror the database columns; showDetails has no mapping in
     * buildFromCursor or getContentValues.
     */
    private double latitude;
    double longitude;
    private boolean follow;
    private boolean sendpositions;
    boolean done;
    boolean positionsCopied;
    boolean showDetails;
    String name;

    /**
     * Date fields persisted as INTEGER through getLongFromDate and restored with getDateFromLong.
     */
    Date updateInitial;
    Date updateOneMinute;

    Date updateFiveMinute;
    Date updateOneHour;
    Date updateOneDay;
    Date updateOneWeek;
    /**
     * Unlike the other dates, updateSurvey lives in SharedPreferences under key_updateSurvey, not
     * in the table.
     */
    Date updateSurvey;
    /**
     * Boxed Double initialised to -1 until a row or caller sets it; the boxed value is handed
     * directly to ContentValues.
     */
    private Double GCMTimestamp = -1d;
    /**
     * Kept only in memory for this instance; nothing in this class persists it.
     */
    Map<Integer, Bitmap> projectHeroImgMap = new HashMap<>();
    /**
     * These JSON fields hold the last value read or written through the matching Context-taking
     * methods; they are refreshed on every get, not only on first use.
     */
    JSONArray projects;
    JSONArray projectsToShow;
    JSONArray projectMessages;
    JSONArray appMessages;
    JSONArray dataFeedConfiguration;
    JSONArray bottomMenuItems;
    JSONArray geofences;
    JSONArray dynamicLink;
    JSONObject survey;
    boolean dataPreloaded;
    boolean doAutoSound;
    boolean doP4AutoSound;
    boolean showSurvey;
    boolean surveyFinished;

    public boolean isDataPreloaded() {
        return dataPreloaded;
    }


    public void setDataPreloaded(boolean dataPreloaded) {
        this.dataPreloaded = dataPreloaded;
    }

    public int getSecurityText() {
        return securityText;
    }

    public void setSecurityText(int securityText) {
        this.securityText = securityText;
    }

    public int getSegmentsModel() {
        return segmentsModel;
    }

    public void setSegmentsModel(int segmentsModel) {
        this.segmentsModel = segmentsModel;
    }

    public int getRouteModel() {
        return routeModel;
    }

    public void setRouteModel(int routeModel) {
        this.routeModel = routeModel;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public boolean isPositionsCopied() {
        return positionsCopied;
    }

    public void setPositionsCopied(boolean positionsCopied) {
        this.positionsCopied = positionsCopied;
    }


    /**
     * Returns the boxed value, so it can be null if a caller set null.
     */
    public Double getGCMTimestamp() {
        return GCMTimestamp;
    }

    public void setGCMTimestamp(Double gCMTimestamp) {
        GCMTimestamp = gCMTimestamp;
    }

    public boolean isFollow() {
        return follow;
    }

    public void setFollow(boolean follow) {
        this.follow = follow;
    }

    public boolean isSendpositions() {
        return sendpositions;
    }

    public void setSendpositions(boolean sendpositions) {
        this.sendpositions = sendpositions;
    }

    /**
     * Builds a new Settings from the cursor's current row using fixed column positions. Booleans
     * are true only when the stored number is exactly 1; for example, a stored 2 or NULL (read as
     * 0) yields false. The cursor must already be positioned on a row.
     */
    @Override
    public Settings buildFromCursor(Cursor c) {
        Settings settings = new Settings();
        settings.setId(c.getLong(CP.ID_COLUMN));
        settings.setName(c.getString(CP.NAME_COLUMN));
        settings.setDone(c.getLong(CP.DONE_COLUMN) == 1);
        settings.setLatitude(c.getDouble(CP.LATITUDE_COLUMN));
        settings.setLongitude(c.getDouble(CP.LONGITUDE_COLUMN));
        settings.setPositionsCopied(c.getLong(CP.POSCACHED_COLUMN) == 1);

        settings.setSecurityText(c.getInt(CP.SECURITYTEXT_COLUMN));
        settings.setSegmentsModel(c.getInt(CP.SEGMENTSMODEL_COLUMN));
        settings.setRouteModel(c.getInt(CP.ROUTEMODEL_COLUMN));

        // Each stored long is turned back into a Date by getDateFromLong, the inverse of the
        // getLongFromDate calls in getContentValues.
        settings.setUpdateInitial(getDateFromLong(c.getLong(CP.UPDATEINITIAL_COLUMN)));
        settings.setUpdateOneMinute(getDateFromLong(c.getLong(CP.UPDATEONEMINUTE_COLUMN)));
        settings.setUpdateFiveMinute(getDateFromLong(c.getLong(CP.UPDATEFIVEMINUTE_COLUMN)));
        settings.setUpdateOneHour(getDateFromLong(c.getLong(CP.UPDATEONEHOUR_COLUMN)));
        settings.setUpdateOneDay(getDateFromLong(c.getLong(CP.UPDATEONEDAY_COLUMN)));
        settings.setUpdateOneWeek(getDateFromLong(c.getLong(CP.UPDATEONEWEEK_COLUMN)));

        settings.setDataPreloaded(c.getLong(CP.DATAPRELOADED_COLUMN) == 1);

        settings.setDoAutoSound(c.getLong(CP.DOAUTOSOUND_COLUMN) == 1);
        settings.setDoP4AutoSound(c.getLong(CP.DOP4AUTOSOUND_COLUMN) == 1);

        // getDouble on a NULL REAL returns 0.0, so a row without a timestamp yields 0 rather than
        // the -1 field default.
        settings.setGCMTimestamp(c.getDouble(CP.GCMTIMESTAMP_COLUMN));
        settings.setFollow(c.getLong(CP.DOFOLLOW_COLUMN) == 1);
        settings.setSendpositions(c.getLong(CP.SENDPOSITIONS_COLUMN) == 1);

        return settings;
    }

    /**
     * Returns a fresh Settings whose fields keep their Java defaults, plus GCMTimestamp -1 and an
     * empty image map; obj is not read.
     */
    @Override
    public Settings buildFromJSON(JSONObject obj) throws JSONException {

        Settings settings = new Settings();

        return settings;
    }

    /**
     * Produces the values for an insert or update. _id is put only when getId() is non-null, so a
     * new row gets its id from AUTOINCREMENT. Booleans are written as 1/0, the inverse of the == 1
     * test in buildFromCursor.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        if(this.getId() != null){
            contentValues.put(CP._ID, this.getId());
        }
        contentValues.put(CP.NAME, this.getName());
        contentValues.put(CP.DONE, this.isDone() ? 1 : 0);
        contentValues.put(CP.LATITUDE, this.getLatitude());
        contentValues.put(CP.LONGITUDE, this.getLongitude());
        contentValues.put(CP.POSCACHED, this.isPositionsCopied() ? 1 : 0);

        contentValues.put(CP.SECURITYTEXT, this.getSecurityText());
        contentValues.put(CP.SEGMENTSMODEL, this.getSegmentsModel());
        contentValues.put(CP.ROUTEMODEL, this.getRouteModel());

        // Dates go through getLongFromDate, so whatever it produces for an unset date is what ends
        // up in the column.
        contentValues.put(CP.UPDATEINITIAL, getLongFromDate(this.getUpdateInitial()));
        contentValues.put(CP.UPDATEONEMINUTE, getLongFromDate(this.getUpdateOneMinute()));
        contentValues.put(CP.UPDATEFIVEMINUTE, getLongFromDate(this.getUpdateFiveMinute()));
        contentValues.put(CP.UPDATEONEHOUR, getLongFromDate(this.getUpdateOneHour()));
        contentValues.put(CP.UPDATEONEDAY, getLongFromDate(this.getUpdateOneDay()));
        contentValues.put(CP.UPDATEONEWEEK, getLongFromDate(this.getUpdateOneWeek()));

        contentValues.put(CP.DATAPRELOADED, this.isDataPreloaded() ? 1 : 0);

        contentValues.put(CP.DOAUTOSOUND, this.isDoAutoSound() ? 1 : 0);
        contentValues.put(CP.DOP4AUTOSOUND, this.isDoP4AutoSound() ? 1 : 0);

        // Writes the boxed Double as-is, so a row written before any timestamp was set stores -1.
        contentValues.put(CP.GCMTIMESTAMP, this.getGCMTimestamp());
        contentValues.put(CP.DOFOLLOW, this.isFollow() ? 1 : 0);
        contentValues.put(CP.SENDPOSITIONS, this.isSendpositions() ? 1 : 0);

        return contentValues;
    }

    public Date getUpdateInitial() {
        return updateInitial;
    }

    public void setUpdateInitial(Date updateInitial) {
        this.updateInitial = updateInitial;
    }

    public Date getUpdateOneMinute() {
        return updateOneMinute;
    }

    public void setUpdateOneMinute(Date updateOneMinute) {
        this.updateOneMinute = updateOneMinute;
    }

    public Date getUpdateFiveMinute() {
        return updateFiveMinute;
    }

    public void setUpdateFiveMinute(Date updateFiveMinute) {
        this.updateFiveMinute = updateFiveMinute;
    }

    public Date getUpdateOneHour() {
        return updateOneHour;
    }

    public void setUpdateOneHour(Date updateOneHour) {
        this.updateOneHour = updateOneHour;
    }

    public Date getUpdateOneDay() {
        return updateOneDay;
    }

    public void setUpdateOneDay(Date updateOneDay) {
        this.updateOneDay = updateOneDay;
    }

    public Date getUpdateOneWeek() {
        return updateOneWeek;
    }

    public void setUpdateOneWeek(Date updateOneWeek) {
        this.updateOneWeek = updateOneWeek;
    }

    public boolean isDoAutoSound() {
        return doAutoSound;
    }

    public void setDoAutoSound(boolean doAutoSound) {
        this.doAutoSound = doAutoSound;
    }

    public boolean isDoP4AutoSound() {
        return doP4AutoSound;
    }

    public void setDoP4AutoSound(boolean doP4AutoSound) {
        this.doP4AutoSound = doP4AutoSound;
    }

    /*
     * Settings meant to be saved locally on the actual device
     */

    public boolean isReceivePush(Context ctx) {
        // Reads key_receivePush, which defaults to true when it has never been written, so push is
        // on until set otherwise.
        SharedPreferences prefs = ctx
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        boolean receivePush = prefs.getBoolean("key_receivePush", true);
        return receivePush;
    }

    public void setReceivePush(Context ctx, boolean set) {
        SharedPreferences prefs = ctx
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // commit() writes to disk synchronously on the calling thread and returns a success flag
        // that is ignored here.
        prefs.edit().putBoolean("key_receivePush", set).commit();
    }

    /**
     * Serializes the array with toString(). Unlike setProjects, there is no null fallback, so a
     * null array throws a NullPointerException before anything is written.
     */
    public void updateBottomMenuItems(Context ctx, JSONArray menuItems) {
        SharedPreferences prefs = ctx
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putString("key_bottom_menu_items", menuItems.toString()).commit();
    }

    /**
     * Falls back to "[]", so a first run yields an empty array. If the stored string fails to
     * parse, a new empty array is returned and the bottomMenuItems field keeps its previous value,
     * because the assignment only happens after parsing succeeds.
     */
    public JSONArray getBottomMenuItems(Context ctx) {
        SharedPreferences prefs = ctx
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String jsonString = prefs.getString("key_bottom_menu_items", "[]");
        try {
            bottomMenuItems = new JSONArray(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONArray();
        }
        return bottomMenuItems;
    }

    /**
     * Replaces the whole stored configuration; a null array throws before anything is written.
     */
    public void updateDataFeedConfiguration(Context ctx, JSONArray dataFeedConfig) {
        SharedPreferences prefs = ctx
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putString("key_data_feed_configuration", dataFeedConfig.toString()).commit();
    }

    /**
     * Same pattern as getBottomMenuItems: the default is "[]", and a parse failure returns an
     * empty array without touching the field.
     */
    public JSONArray getDataFeedConfiguration(Context ctx) {
        SharedPreferences prefs = ctx
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String jsonString = prefs.getString(
                "key_data_feed_configuration", "[]");
        try {
            dataFeedConfiguration = new JSONArray(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONArray();
        }
        return dataFeedConfiguration;
    }

    /**
     * Overwrites the full geofence list under key_geofences; updateGeofence and getGeofences use
     * the same key.
     */
    public void updateGeofences(Context ctx, JSONArray geofences) {
        SharedPreferences prefs = ctx
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putString("key_geofences", geofences.toString()).commit();
    }

    /**
     * Re-reads and re-parses the stored list on every call; getGeofence and updateGeofence both
     * rely on this fresh copy.
     */
    public JSONArray getGeofences(Context ctx) {
        SharedPreferences prefs = ctx
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String jsonString = prefs.getString("key_geofences", "[]");
        try {
            geofences = new JSONArray(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONArray();
        }
        return geofences;
    }

    /**
     * Scans the stored list linearly and returns the first element whose "id" string equals
     * geofenceId. If none matches it returns an empty JSONObject. Any element that is not an
     * object or lacks "id" throws and aborts the whole scan, so later matches are missed. A null
     * geofenceId throws a NullPointerException on the first element; it is caught here and also
     * yields an empty object.
     */
    public JSONObject getGeofence(Context ctx, String geofenceId) {
        JSONObject result = new JSONObject();
        try {
            JSONArray geofences = getGeofences(ctx);
            for (int i = 0; i < geofences.length(); i++) {
                JSONObject feature = geofences.getJSONObject(i);
                if (geofenceId.equals(feature.getString("id"))) {
                    result = feature;
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error getting geofence with id: " + geofenceId);
        }
        return result;
    }

    /**
     * Rewrites the stored list, replacing every element with the same "id" by geofence and keeping
     * the order. If no id matches, the list is saved unchanged and geofence is not appended. A
     * JSONException, such as geofence lacking "id" when the list is non-empty, stops the method
     * before the write, so storage stays as it was.
     */
    public void updateGeofence(Context ctx, JSONObject geofence) {
        try {
            JSONArray oldGeofences = getGeofences(ctx);
            JSONArray newGeofences = new JSONArray();
            for (int i = 0; i < oldGeofences.length(); i ++) {
                JSONObject loopGeofence = oldGeofences.getJSONObject(i);
                if (geofence.getString("id").equals(loopGeofence.getString("id"))) {
                    newGeofences.put(geofence);
                } else {
                    newGeofences.put(loopGeofence);
                }
            }

            SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            prefs.edit().putString("key_geofences", newGeofences.toString()).commit();

        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error trying to update geofence...");
        }
    }

    /**
     * Defaults to true, so the button counts as checked until explicitly cleared.
     */
    public void setEmergencyButtonChecked(Context ctx, boolean value) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putBoolean("key_emergencyButton", value).commit();
    }

    public boolean isEmergencyButtonChecked(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getBoolean("key_emergencyButton", true);
    }

    /**
     * One-way flag: this method only ever stores true.
     */
    public void setEmergencyButtonPopupShown(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putBoolean("key_emergencyButtonPopup", true).commit();
    }

    public boolean hasShownEmergencyButtonPopup(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getBoolean("key_emergencyButtonPopup", false);
    }

    /**
     * Stored in SharedPreferences, so the value survives process restarts unless a caller resets
     * it to false.
     */
    public void setTipShownInThisSession(Context ctx, boolean bool) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putBoolean("key_hasShownTipInThisSession", bool).commit();
    }

    public boolean hasShownTipInThisSession(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getBoolean("key_hasShownTipInThisSession", false);
    }

    /**
     * Increments a persistent counter. This read-then-write is not atomic, so two concurrent calls
     * can both read the same value and one increment can be lost.
     */
    public void autoPlayPopupShown(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        int autoPlayPopupCount = prefs.getInt("key_autoPlayPopup", 0);
        prefs.edit().putInt("key_autoPlayPopup", autoPlayPopupCount + 1).commit();
    }

    /**
     * Returns true while fewer than two showings have been recorded. For example, counts 0 and 1
     * give true; after the second autoPlayPopupShown the count is 2 and the result is false.
     */
    public boolean shouldShowAutoPlayPopup(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        int autoPlayPopupCount = prefs.getInt("key_autoPlayPopup", 0);
        return autoPlayPopupCount < 2;
    }

    /**
     * Separate counter for the P4 variant, with the same increment-by-one behaviour as
     * autoPlayPopupShown.
     */
    public void p4AutoPlayPopupShown(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        int p4AutoPlayPopupCount = prefs.getInt("key_p4AutoPlayPopup", 0);
        prefs.edit().putInt("key_p4AutoPlayPopup", p4AutoPlayPopupCount + 1).commit();
    }

    /**
     * Same threshold of 2 as shouldShowAutoPlayPopup, applied to key_p4AutoPlayPopup.
     */
    public boolean shouldShowP4AutoPlayPopup(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        int p4AutoPlayPopupCount = prefs.getInt("key_p4AutoPlayPopup", 0);
        return p4AutoPlayPopupCount < 2;
    }

    /**
     * A null array is stored as "[]", so getDynamicLink later returns an empty array, while the
     * field itself is left null until the next read.
     */
    public void setDynamicLink(Context ctx, JSONArray dynLink) {
        this.dynamicLink = dynLink;
        SharedPreferences prefs = ctx
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putString("key_dynamic_link", (dynamicLink != null) ? dynamicLink.toString() : "[]").commit();
    }

    /**
     * Refreshes the dynamicLink field from storage; a parse failure returns an empty array and
     * leaves the field as it was.
     */
    public JSONArray getDynamicLink(Context ctx) {
        SharedPreferences prefs = ctx
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String jsonString = prefs.getString("key_dynamic_link", "[]");
        try {
            dynamicLink = new JSONArray(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONArray();
        }
        return dynamicLink;
    }

    /**
     * Stores the raw JSON array; it is parsed into objects only when read back by
     * getMunicipalityInfo.
     */
    public void setMunicipalityInfo(Context ctx, JSONArray municipalityInfoJson) {
        SharedPreferences prefs = ctx
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putString("key_municipalityinfo", (municipalityInfoJson != null) ? municipalityInfoJson.toString() : "[]").commit();
    }

    /**
     * Parses the stored array into a map keyed by each entry's getId(). Each element is built in
     * its own try block, so a malformed entry is logged and skipped while the rest still load.
     * Entries with duplicate ids overwrite earlier ones. If the whole string is unparsable, an
     * empty map is returned.
     */
    public Map<Integer, MunicipalityInfo> getMunicipalityInfo(Context ctx) {
        SharedPreferences prefs = ctx
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String jsonString = prefs.getString("key_municipalityinfo", "[]");
        Map<Integer, MunicipalityInfo> municipalityInfo = new HashMap<>();

        try {
            JSONArray municipalityArray = new JSONArray(jsonString);
            for (int i = 0; i < municipalityArray.length(); i++) {
                try {
                    MunicipalityInfo municipality = new MunicipalityInfo().buildFromJson(municipalityArray.getJSONObject(i));
                    municipalityInfo.put(municipality.getId(), municipality);
                } catch (Exception e) {
                    Log.w(LOG_TAG, "Failed to build MunicipalityInfo!", e);
                }
            }
        } catch (JSONException e) {
            Log.w(LOG_TAG, "Failed retrieve array of MunicipalityInfo!", e);
        }
        return municipalityInfo;
    }

    /**
     * Keys are project ids boxed to Integer. Images are kept only in this instance's map and are
     * lost with it.
     */
    public void setProjectHeroImg(int key, Bitmap value) {
        projectHeroImgMap.put(key, value);
    }

    /**
     * Returns null both when the key is absent and when null was stored for it.
     */
    public Bitmap getProjectHeroImg(int key) {
        Bitmap img = null;
        if (projectHeroImgMap.containsKey(key))
            img = projectHeroImgMap.get(key);
        return img;
    }

    /**
     * Reads the project list fresh from preferences. Elements that are not objects or lack an
     * integer "id" are skipped with a stack trace rather than ending the scan.
     */
    public boolean hasProject(Context ctx, int projectId) {
        boolean hasProject = false;
        JSONArray projects = getProjects(ctx);
        for (int i = 0; i < projects.length(); i++) {
            try {
                int currentProjectId = projects.getJSONObject(i).getInt("id");
                if (currentProjectId == projectId) {
                    hasProject = true;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return hasProject;
    }

    /**
     * A null array is persisted as "[]", while the projects field is set to null until the next
     * getProjects.
     */
    public void setProjects(Context ctx, JSONArray p) {
        this.projects = p;
        SharedPreferences prefs = ctx
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putString("key_projects", (projects != null) ? projects.toString() : "[]").commit();
    }

    /**
     * Default "[]" means no projects before the first setProjects; a parse failure returns an
     * empty array and leaves the field unchanged.
     */
    public JSONArray getProjects(Context ctx) {
        SharedPreferences prefs = ctx
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String jsonString = prefs.getString("key_projects", "[]");
        try {
            projects = new JSONArray(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONArray();
        }
        return projects;
    }

    /**
     * Returns the first project whose integer "id" equals projectId, skipping unreadable elements
     * with a warning. Returns an empty JSONObject when nothing matches, so callers must check for
     * missing keys rather than null.
     */
    public JSONObject getProject(Context ctx, int projectId) {
        JSONObject currentProject;
        JSONArray projects = getProjects(ctx);
        for (int i = 0; i < projects.length(); i++) {
            try {
                currentProject = projects.getJSONObject(i);
                int currentProjectId = currentProject.getInt("id");
                if (currentProjectId == projectId) {
                    return currentProject;
                }
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Failed to get project with id=" + projectId, e);
            }
        }
        return new JSONObject();
    }


    /**
     * Rebuilds the list with the element whose id equals updateProject.getProjectID() replaced by
     * its JSON, saves it through setProjects and returns it. With no match, the list is saved and
     * returned unchanged. On a JSONException nothing is saved, but the partly built array is still
     * returned.
     */
    public JSONArray updateProjects(Context ctx, Project updateProject) {
        JSONArray newProjects = new JSONArray();

        try {
            JSONArray curProjects = getProjects(ctx);
            for(int i = 0; i < curProjects.length(); i++) {
                JSONObject curProject = curProjects.getJSONObject(i);
                if (curProject.getInt("id") == updateProject.getProjectID())
                    newProjects.put(updateProject.getProjectJSON());
                else
                    newProjects.put(curProject);
            }
            setProjects(ctx, newProjects);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return newProjects;
    }

    /**
     * A null array is stored as "[]"; the field keeps the given reference.
     */
    public void setProjectsToShow(Context ctx, JSONArray p) {
        projectsToShow = p;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putString("key_projects_to_show", (projectsToShow != null) ? projectsToShow.toString() : "[]").commit();
    }

    /**
     * The empty-array default and the parse-failure fallback behave the same as getProjects.
     */
    public JSONArray getProjectsToShow(Context ctx) {
        SharedPreferences prefs = ctx
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String jsonString = prefs.getString("key_projects_to_show", "[]");
        try {
            projectsToShow = new JSONArray(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONArray();
        }
        return projectsToShow;
    }

    /**
     * A null list is persisted as "[]".
     */
    public void setProjectMessages(Context ctx, JSONArray messages) {
        projectMessages = messages;
        SharedPreferences prefs = ctx
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putString("key_project_messages", (projectMessages != null) ? projectMessages.toString() : "[]").commit();
    }

    /**
     * Re-reads key_project_messages on every call, so a value committed by setProjectMessages is
     * seen at once.
     */
    public JSONArray getProjectMessages(Context ctx) {
        SharedPreferences prefs = ctx
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String jsonString = prefs.getString("key_project_messages", "[]");
        try {
            projectMessages = new JSONArray(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONArray();
        }
        return projectMessages;
    }

    /**
     * A null list is persisted as "[]".
     */
    public void setAppMessages(Context ctx, JSONArray m) {
        appMessages = m;
        SharedPreferences prefs = ctx
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putString("key_appmessages", (appMessages != null) ? appMessages.toString() : "[]").commit();
    }

    /**
     * Returns an empty array when nothing is stored or the string fails to parse; in the second
     * case the appMessages field keeps its old value.
     */
    public JSONArray getAppMessages(Context ctx) {
        SharedPreferences prefs = ctx
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String jsonString = prefs.getString("key_appmessages", "[]");
        try {
            appMessages = new JSONArray(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONArray();
        }
        return appMessages;
    }


    /**
     * A null survey is stored as "{}", so getSurvey returns an empty object rather than null.
     */
    public void setSurvey(Context ctx, JSONObject s) {
        survey = s;
        SharedPreferences prefs = ctx
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putString("key_survey", (survey != null) ? survey.toString() : "{}").commit();
    }

    /**
     * Defaults to "{}", so callers always get a JSONObject and must test for expected keys.
     */
    public JSONObject getSurvey(Context ctx) {
        SharedPreferences prefs = ctx
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String jsonString = prefs.getString("key_survey", "{}");
        try {
            survey = new JSONObject(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
        return survey;
    }


    /**
     * Returns the epoch (Date(0)) when no timestamp has been stored, so any real update date
     * compares as later than it.
     */
    public Date getUpdateSurvey(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        long timestamp = prefs.getLong("key_updateSurvey", 0L);
        if (timestamp == 0L)
            updateSurvey = new Date(0L);
        else
            updateSurvey = new Date(timestamp);
        return updateSurvey;
    }

    /**
     * The field is assigned before date.getTime(), so a null date throws a NullPointerException
     * after the field has been set to null but before anything is written.
     */
    public void setUpdateSurvey(Context ctx, Date date) {
        updateSurvey = date;
        long timestamp = date.getTime();
        SharedPreferences prefs = ctx
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putLong("key_updateSurvey", timestamp).commit();
    }

    /**
     * Defaults to true: the survey is shown until a caller stores false.
     */
    public boolean isShowSurvey(Context ctx) {
        SharedPreferences prefs = ctx
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        showSurvey = prefs.getBoolean("key_showSurvey", true);
        return showSurvey;
    }

    public void setShowSurvey(Context ctx, boolean flag) {
        showSurvey = flag;
        SharedPreferences prefs = ctx
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putBoolean("key_showSurvey", flag).commit();
    }

    /**
     * Reads the key key_surveyActive, which setIsSurveyFinished also writes; it defaults to false.
     */
    public boolean isSurveyFinished(Context ctx) {
        SharedPreferences prefs = ctx
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        surveyFinished = prefs.getBoolean("key_surveyActive", false);
        return surveyFinished;
    }

    /**
     * Uses an explicit Editor, with the same synchronous commit as the one-line setters.
     */
    public void setIsSurveyFinished(Context ctx, boolean flag) {
        surveyFinished = flag;
        SharedPreferences prefs = ctx
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("key_surveyActive", flag);
        edit.commit();
    }

    /**
     * Defaults to false until setHasShownGeofenceAcceptanceScreen stores true.
     */
    public boolean hasShownGeofenceAcceptanceScreen(Context ctx) {
        SharedPreferences prefs = ctx
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getBoolean("key_hasShownGeofenceAcceptanceScreen", false);
    }

    public void setHasShownGeofenceAcceptanceScreen(Context ctx, boolean hasShown) {
        SharedPreferences prefs = ctx
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putBoolean("key_hasShownGeofenceAcceptanceScreen", hasShown).commit();
    }

    /**
     * Defaults to false, so geofence acceptance counts as not given until it is set.
     */
    public boolean geofenceAcceptanceStatus(Context ctx) {
        SharedPreferences prefs = ctx
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getBoolean("key_geofenceAcceptanceStatus", false);
    }

    public void setGeofenceAcceptanceStatus(Context ctx, boolean status) {
        SharedPreferences prefs = ctx
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putBoolean("key_geofenceAcceptanceStatus", status).commit();
    }

    /**
     * Returns an empty string, not null, when no area code has been stored.
     */
    public String getP4AreaCode(Context ctx) {
        SharedPreferences prefs = ctx
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getString("key_p4_area_code", "");
    }

    public void setP4AreaCode(Context ctx, String areaCode) {
        SharedPreferences prefs = ctx
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putString("key_p4_area_code", areaCode).commit();
    }

    /**
     * Defaults to true when never written.
     */
    public boolean isNotificationClosed(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getBoolean("key_notificationClosed", true);
    }

    public void setIsNotificationClosed(Context ctx, boolean notificationClosed) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putBoolean("key_notificationClosed", notificationClosed).commit();
    }

    /**
     * Defaults to true when never written.
     */
    public boolean isAppInForeground(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getBoolean("key_appInForeground", true);
    }

    public void setIsAppInForeground(Context ctx, boolean appInForeground) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putBoolean("key_appInForeground", appInForeground).commit();
    }

    /**
     * Returns -1 when no minimum has been stored.
     */
    public int getMinSupportedVersion(Context ctx) {
        SharedPreferences prefs = ctx
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        int minSupportedVersion = prefs.getInt("key_minSupportedVersion", -1);
        return minSupportedVersion;
    }

    public void setMinSupportedVersion(Context ctx, int minSupportedVersion) {
        SharedPreferences prefs = ctx
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putInt("key_minSupportedVersion", minSupportedVersion).commit();
    }

    /**
     * Compares the running build version with the stored minimum. With the default of -1, any
     * non-negative build passes. For example, versionCode 57 against -1 gives true; after
     * setMinSupportedVersion(ctx, 60), 57 gives false.
     */
    public boolean isVersionSupported(Context context) {
        int versionCode = App.getInstance().getVdApplication().getBuildVersion();
        int minSupportedVersion = getMinSupportedVersion(context);
        Log.i(LOG_TAG, "This version is supported: " + (versionCode >= minSupportedVersion) + " - currentVerison:" + versionCode + ", minSupportedVersion: " + minSupportedVersion );
        return (versionCode >= minSupportedVersion);
    }



    /**
     * Wraps the single intent in a one-element list and delegates to the list overload.
     */
    public PendingIntent addBackStack(Context context, Intent intent, final int requestCode) {
        List<Intent> intentContructor = new ArrayList<>();
        intentContructor.add(intent);
        return addBackStack(context, intentContructor, requestCode);
    }

    /**
     * Builds a task stack so Back leads through the parent activities instead of leaving the app.
     * Only the first intent is added together with its parent stack and gets
     * FLAG_ACTIVITY_NEW_TASK; later intents are stacked on top as given.
     */
    public PendingIntent addBackStack(Context context, List<Intent> intent, final int requestCode) {
        // ensure navigation back out of the app.
        TaskStackBuilder taskStackBuilder = TaskStackBuilder
                .create(context.getApplicationContext());
        for (int i = 0; i < intent.size(); i++) {
            Intent intentItem = intent.get(i);
            if (i == 0) {
                taskStackBuilder.addNextIntentWithParentStack(intentItem);
                intentItem.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else
                taskStackBuilder.addNextIntent(intentItem);
        }

        // Index 0 is the bottom of the built stack, which may be a parent activity rather than the
        // first caller intent. The guard skips editIntentAt when the list was empty.
        if(taskStackBuilder.getIntentCount() > 0) {
            taskStackBuilder.editIntentAt(0).putExtra("INTENT_EXTRA_SKIP_FLASH", true);
        }
        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with the same requestCode take this
        // call's extras.
        return taskStackBuilder.getPendingIntent(requestCode,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns null only when key_mapbounds_latitude1 is missing; the other three keys fall back to
     * 0 if absent. Values come back as floats, so they carry about 7 significant digits. For
     * example, 55.6760968 returns as roughly 55.67610.
     */
    public LatLngBounds getMapBounds(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if(!prefs.contains("key_mapbounds_latitude1")){
            Log.i(LOG_TAG, "map bounds not in sharedPreferences!");
            return null;
        }

        float lat1 = prefs.getFloat("key_mapbounds_latitude1", 0);
        float long1 = prefs.getFloat("key_mapbounds_longitude1", 0);
        float lat2 = prefs.getFloat("key_mapbounds_latitude2", 0);
        float long2 = prefs.getFloat("key_mapbounds_longitude2", 0);

        Log.i(LOG_TAG, "Retrieving map bounds from settings: " + lat1 + ", " + long1 + " - " + lat2 + ", " + long2);

        // The first pair is used as southwest and the second as northeast, matching the order
        // setMapBounds writes them in.
        return new LatLngBounds(new LatLng(lat1, long1), new LatLng(lat2, long2));
    }

    /**
     * Null bounds, or bounds whose four coordinates are all zero, are not saved, so previously
     * stored bounds stay in place.
     */
    public void setMapBounds(Context ctx, LatLngBounds bounds) {

        if(bounds == null || (bounds.southwest.latitude == 0 && bounds.southwest.longitude == 0 &&
                bounds.northeast.latitude == 0 && bounds.northeast.longitude == 0)){

            Log.i(LOG_TAG, "Not saving map bounds. Empty!");

            return;
        }

        Log.i(LOG_TAG, "Saving map bounds: " + bounds.southwest.latitude + ", " + bounds.southwest.longitude + " - " + bounds.northeast.latitude + ", " + bounds.northeast.longitude);

        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // The double coordinates are narrowed to float because that is the type getMapBounds reads
        // back.
        edit.putFloat("key_mapbounds_latitude1", (float)bounds.southwest.latitude);
        edit.putFloat("key_mapbounds_longitude1", (float) bounds.southwest.longitude);
        edit.putFloat("key_mapbounds_latitude2", (float) bounds.northeast.latitude);
        edit.putFloat("key_mapbounds_longitude2", (float) bounds.northeast.longitude);
        // All four coordinates are committed in one edit, so stored bounds are never half-updated
        // by this method.
        edit.commit();

    }

}
