/*
 * Models one map-point entity that lives in a local SQLite table reached through the content
 * provider. It converts that entity between four forms: a cursor row (buildFromCursor), a server
 * JSON object (buildFromJSON), ContentValues for writes (getContentValues) and an Android Parcel
 * (writeToParcel paired with the private Parcel constructor). The nested CP class holds the table
 * SQL, column names and column indexes that both the cursor and ContentValues code depend on. Road
 * class details are kept as a JSON array string in roadClasses and are parsed into Road objects
 * only when getRoads is called. The same object also supplies the fixed texts and identifiers used
 * by the follow/push and popup interfaces it implements.
 */
package dk.dalretec.customers.vd.core.model;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.util.Log;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.provider.VDContentProvider;
import dk.dalretec.customers.vd.core.service.fcm.Followable;
import dk.dalretec.customers.vd.core.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WinterArea extends GeoPointAbstractEntity<WinterArea> implements Parcelable, Followable, ActionPopup, PopupEntity {
    public static final String ENTITYNAME = "winterarea";
    public static final Uri CONTENT_URI = Uri.parse("content://" + VDContentProvider.AUTHORITY + "/" + ENTITYNAME);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.vd." + ENTITYNAME;
    private static final String LOG_TAG = "WinterArea";
    private static final long serialVersionUID = 1L;
    /**
     * Parcelable factory. createFromParcel delegates to the private Parcel constructor, so that
     * constructor's read order must match writeToParcel's write order.
     */
    public static Creator<WinterArea> CREATOR = new Creator<WinterArea>() {

        @Override
        public WinterArea[] newArray(int size) {
            return new WinterArea[size];
        }

        @Override
        public WinterArea createFromParcel(Parcel source) {
            return new WinterArea(source);
        }
    };
    /**
     * Keys and expected types passed to JSONUtil.checkFields in buildFromJSON. An object that
     * fails the check produces null instead of an entity.
     */
    private final Map<String, Class> requiredFields =
            new HashMap<String, Class>() {
                {
                    put("syncVersion", Long.class);
                    put("syncId", String.class);
                }
            };
    boolean changed = false;
    int municipalId = 0;
    boolean showWarning = false;
    String syncId = "";
    String municipalName = "";
    /**
     * Defaults to an empty JSON array, so getRoads on a fresh instance parses cleanly and returns
     * an empty list.
     */
    String roadClasses = "[]";

    /**
     * Kept only in memory and in the parcel. CREATETABLE has no column for it, so an entity built
     * from a cursor has category 0.
     */
    int category = 0;

    public WinterArea() {
        super();
    }

    /**
     * Reads values in exactly the order writeToParcel writes them: two flag bytes around an int,
     * two strings, three doubles, an int, then the road classes string. Reordering one side
     * without the other shifts every later value into the wrong field.
     */
    private WinterArea(Parcel in) {
        changed = in.readByte() != 0;
        municipalId = in.readInt();
        showWarning = in.readByte() != 0;
        syncId = in.readString();
        municipalName = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        distance = in.readDouble();
        category = in.readInt();
        roadClasses = in.readString();
    }

    public void setCategory(int cat) {
        this.category = cat;
    }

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

    @Override
    public Intent getAction() {
        return null;
    }

    @Override
    public String getActionTitle() {
        return "Tilmeld push";
    }

    /**
     * The popup body and headings reuse the fixed alert texts, so editing getAlertMessage or
     * getAlertTitle changes the popup as well.
     */
    @Override
    public String getHtmlString() {
        return getAlertMessage();
    }

    @Override
    public String getTitleStripHeading() {
        return getAlertTitle();
    }

    @Override
    public String getActionBarHeading() {
        return getAlertTitle();
    }

    /**
     * Each value is read by its fixed CP index, which assumes the cursor lists columns in
     * CREATETABLE order (_id at 0 through roadClasses at 8). Flag columns hold 1/0, and only
     * exactly 1 reads as true. Category and distance are not read here and keep their defaults.
     */
    @Override
    public WinterArea buildFromCursor(Cursor cursor) {
        WinterArea winterArea = new WinterArea();
        winterArea.setId(cursor.getLong(CP.ID_COLUMN));
        winterArea.setChanged(cursor.getLong(CP.CHANGED_COLUMN) == 1);
        winterArea.setLatitude(cursor.getDouble(CP.LATITUDE_COLUMN));
        winterArea.setLongitude(cursor.getDouble(CP.LONGITUDE_COLUMN));
        winterArea.setMunicipalId(cursor.getInt(CP.MUNICIPALID_COLUMN));
        winterArea.setShowWarning(cursor.getLong(CP.SHOWWARNING_COLUMN) == 1);
        winterArea.setSyncId(cursor.getString(CP.SYNCID_COLUMN));
        winterArea.setMunicipalName(cursor.getString(CP.MUNICIPALNAME_COLUMN));
        winterArea.setRoadClasses(cursor.getString(CP.ROADCLASSES_COLUMN));
        return winterArea;
    }

    @Override
    public WinterArea buildFromJSON(JSONObject jsonObject) throws JSONException {
        WinterArea winterArea = null;

        if (JSONUtil.checkFields(jsonObject, requiredFields, WinterArea.ENTITYNAME)) {
            winterArea = new WinterArea();
            winterArea.setId(null);
            winterArea.setChanged(true);
            if (jsonObject != null) {
                try {
                    if (jsonObject.has("markerLatitude")) {
                        winterArea.setLatitude(jsonObject.getDouble("markerLatitude"));
                    }
                    if (jsonObject.has("markerLongitude")) {
                        winterArea.setLongitude(jsonObject.getDouble("markerLongitude"));
                    }
                    if (jsonObject.has("municipalId")) {
                        winterArea.setMunicipalId(jsonObject.getInt("municipalId"));
                    }
                    if (jsonObject.has("showWarning")) {
                        winterArea.setShowWarning(jsonObject.getBoolean("showWarning"));
                    }
                    if (jsonObject.has("municipalName")) {
                        winterArea.setMunicipalName(jsonObject.getString("municipalName"));
                    }
                    if (jsonObject.has("syncId")) {
                        winterArea.setSyncId(jsonObject.getString("syncId"));
                    }
                    if (jsonObject.has("roadClasses")) {
                        // Stores the array's JSON text, which getRoads later parses back.
                        winterArea.setRoadClasses(jsonObject.getJSONArray("roadClasses").toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }
        return winterArea;
    }

    /**
     * _id is added only when the entity has one, so an entity built from JSON gets its key from
     * AUTOINCREMENT on insert. Flags are written as 1/0 to match the == 1 test in buildFromCursor.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues entry = new ContentValues();
        if (getId() != null)
            entry.put(CP._ID, getId());
        entry.put(CP.CHANGED, isChanged() ? 1 : 0);
        entry.put(CP.LATITUDE, getLatitude());
        entry.put(CP.LONGITUDE, getLongitude());
        entry.put(CP.MUNICIPALID, getMunicipalId());
        entry.put(CP.SHOWWARNING, isShowWarning() ? 1 : 0);
        entry.put(CP.MUNICIPALNAME, getMunicipalName());
        entry.put(CP.SYNCID, getSyncId());
        entry.put(CP.ROADCLASSES, roadClasses);
        return entry;
    }

    public String getSyncId() {
        return syncId;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public int getMunicipalId() {
        return municipalId;
    }

    public void setMunicipalId(int municipalId) {
        this.municipalId = municipalId;
    }

    public boolean isShowWarning() {
        return showWarning;
    }

    public void setShowWarning(boolean showWarning) {
        this.showWarning = showWarning;
    }

    public String getMunicipalName() {
        return municipalName;
    }

    public void setMunicipalName(String municipalName) {
        this.municipalName = municipalName;
    }

    /**
     * A null argument is only logged and the previous value stays, so a null column from the
     * cursor leaves the default "[]" in place.
     */
    public void setRoadClasses(String classes) {
        if (classes != null) {
            roadClasses = classes;
        } else
            Log.w(LOG_TAG, "classes is null");
    }

    /**
     * The deicing argument overrides everything. Otherwise showWarning chooses the coloured road
     * sign, and false chooses the grey one.
     */
    public int getIconResource(boolean deicing) {
        return (deicing ? R.drawable.snow_info : (showWarning ? R.drawable.roadsign_glat_vej : R.drawable.roadsign_glat_vej_gray));
    }

    /**
     * Parses roadClasses on every call, so callers get a new list each time. Each array element
     * becomes one Road built from infoLink, roadClassTitle, textIcy and textSalt, with any missing
     * key giving "". If the text is not a JSON array or an element is not an object, the exception
     * is printed and the roads built so far are returned. Example: [{"roadClassTitle":"A"},5]
     * gives one Road titled A, then stops at the 5.
     */
    public List<Road> getRoads() {
        List<Road> roads = new ArrayList<Road>();
        try {
            JSONArray classes = new JSONArray(roadClasses);

            for (int i = 0; i < classes.length(); i++) {
                String icy = "";
                String salt = "";
                String link = "";
                String title = "";
                if (classes.getJSONObject(i).has("textIcy"))
                    icy = classes.getJSONObject(i).getString("textIcy");
                if (classes.getJSONObject(i).has("textSalt"))
                    salt = classes.getJSONObject(i).getString("textSalt");
                if (classes.getJSONObject(i).has("infoLink"))
                    link = classes.getJSONObject(i).getString("infoLink");
                if (classes.getJSONObject(i).has("roadClassTitle"))
                    title = classes.getJSONObject(i).getString("roadClassTitle");
                roads.add(new Road(link, title, icy, salt));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return roads;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here defines the parcel layout; latitude, longitude and distance come from
     * the base class.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (changed ? 1 : 0));
        dest.writeInt(municipalId);
        dest.writeByte((byte) (showWarning ? 1 : 0));
        dest.writeString(syncId);
        dest.writeString(municipalName);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(distance);
        dest.writeInt(category);
        dest.writeString(roadClasses);
    }

    /**
     * Follow subscriptions identify the entity by its server syncId and by the simple class name
     * as its type.
     */
    @Override
    public String getFollowEntityId() {
        return getSyncId();
    }

    @Override
    public String getFollowEntityType() {
        return WinterArea.class.getSimpleName();
    }

    @Override
    public String getAlertTitle() {
        return "Særmelding er slået til";
    }

    @Override
    public String getAlertMessage() {
        return "Du vil modtage en besked, ved overgang fra ”normalt føre” til ”glatføre” (på statsveje og primærveje).";}

    @Override
    public int getCategory() {
        return category;
    }

    /**
     * The *_COLUMN indexes are positions in CREATETABLE's column order, and buildFromCursor relies
     * on them. Adding or moving a column means updating the SQL, the index constants and the name
     * constants together.
     */
    public static final class CP implements BaseColumns {
        public static final int ID_COLUMN = 0;
        public static final int CHANGED_COLUMN = 1;
        public static final int LATITUDE_COLUMN = 2;
        public static final int LONGITUDE_COLUMN = 3;
        public static final int MUNICIPALID_COLUMN = 4;
        public static final int SHOWWARNING_COLUMN = 5;
        public static final int MUNICIPALNAME_COLUMN = 6;
        public static final int SYNCID_COLUMN = 7;
        public static final int ROADCLASSES_COLUMN = 8;
        public static final String DROPTABLE = "DROP TABLE IF EXISTS " + ENTITYNAME + ";";
        /**
         * _id is the autoincrement primary key from BaseColumns; booleans are INTEGER and
         * roadClasses is TEXT holding JSON.
         */
        public static final String CREATETABLE = "CREATE TABLE " +
                ENTITYNAME + " (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                CP.CHANGED + " INTEGER, " +
                CP.LATITUDE + " REAL, " +
                CP.LONGITUDE + " REAL, " +
                CP.MUNICIPALID + " INTEGER, " +
                CP.SHOWWARNING + " INTEGER, " +
                CP.MUNICIPALNAME + " TEXT, " +
                CP.SYNCID + " TEXT, " +
                CP.ROADCLASSES + " TEXT" +
                ");";
        public static final String CHANGED = "changed";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String MUNICIPALID = "municipalId";
        public static final String SHOWWARNING = "showwarning";
        public static final String MUNICIPALNAME = "municipalname";
        public static final String SYNCID = "syncId";
        public static final String ROADCLASSES = "roadClasses";
    }
}
