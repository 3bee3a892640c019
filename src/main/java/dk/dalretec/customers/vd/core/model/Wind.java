/*
 * Models a wind reading at a geographic point, holding a direction, a speed and a changed flag, as
 * a row in the provider's "wind" table. JSON passes through buildFromJSON, getContentValues writes
 * the object to the table defined by CP.CREATETABLE, and buildFromCursor reads rows back by fixed
 * column positions. writeToParcel and setFields share one field order that must stay in step.
 */
package dk.dalretec.customers.vd.core.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import dk.dalretec.customers.vd.core.provider.VDContentProvider;
import dk.dalretec.customers.vd.core.util.JSONUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Wind extends GeoPointAbstractEntity<Wind> implements Parcelable {

    private static final long serialVersionUID = 1L;

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.vd.wind";
    public static final String ENTITYNAME = "wind";

    public static final Uri CONTENT_URI = Uri.parse("content://"
            + VDContentProvider.AUTHORITY + "/" + ENTITYNAME);

    /**
     * Each *_COLUMN index matches that column's position in CREATETABLE. buildFromCursor reads by
     * these indexes, so a cursor must return all seven columns in this order.
     */
    public static final class CP implements BaseColumns {
        public static final String CHANGED = "changed";
        public static final String DIRECTION = "direction";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String WINDSPEED = "windspeed";
        public static final String SYNCID = "syncId";

        public static final int ID_COLUMN = 0;
        public static final int CHANGED_COLUMN = 1;
        public static final int DIRECTION_COLUMN = 2;
        public static final int LATITUDE_COLUMN = 3;
        public static final int LONGITUDE_COLUMN = 4;
        public static final int WINDSPEED_COLUMN = 5;
        public static final int SYNCID_COLUMN = 6;

        public static final String DROPTABLE = "DROP TABLE IF EXISTS "
                + ENTITYNAME + ";";

        public static final String CREATETABLE = "CREATE TABLE " + ENTITYNAME
                + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CHANGED + " INTEGER, " + DIRECTION + " INTEGER, " + LATITUDE
                + " REAL, " + LONGITUDE + " REAL, " + WINDSPEED + " REAL, "
                + SYNCID + " TEXT);";
    }

    public static Parcelable.Creator<Wind> CREATOR = new Creator<Wind>() {

        @Override
        public Wind createFromParcel(Parcel source) {
            return new Wind(source);
        }

        @Override
        public Wind[] newArray(int size) {
            return new Wind[size];
        }
    };

    /**
     * The JSON keys "windDirection" and "windSpeed" differ from the column names "direction" and
     * "windspeed". "syncVersion" is checked but never copied.
     */
    private final Map<String, Class> requiredFields = new HashMap<String, Class>() {
        {
            put("syncVersion", Long.class);
            put(CP.SYNCID, String.class);
            put("windDirection", Long.class);
            put("windSpeed", Double.class);
            put(CP.LATITUDE, Double.class);
            put(CP.LONGITUDE, Double.class);
        }
    };

    /**
     * Stored as INTEGER 1 or 0. Objects built from JSON start as true, while the default and
     * parcel-free construction start as false.
     */
    boolean changed = false;
    Long direction = Long.valueOf(0);
    double windSpeed = 0;
    String syncId = "";

    public Wind() {
    }

    private Wind(Parcel in) {
        setFields(in);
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

    public Long getDirection() {
        return direction;
    }

    public void setDirection(Long direction) {
        this.direction = direction;
    }

    /**
     * Builds a new Wind from the cursor's current row without using this instance's own fields.
     * changed is true only when the stored value is exactly 1, so a stored 2 reads as false.
     */
    @Override
    public Wind buildFromCursor(Cursor cursor) {
        Wind wind = new Wind();
        wind.setId(cursor.getLong(CP.ID_COLUMN));
        wind.setChanged(cursor.getLong(CP.CHANGED_COLUMN) == 1);
        wind.setDirection(cursor.getLong(CP.DIRECTION_COLUMN));
        wind.setLatitude(cursor.getDouble(CP.LATITUDE_COLUMN));
        wind.setLongitude(cursor.getDouble(CP.LONGITUDE_COLUMN));
        wind.setWindSpeed(cursor.getDouble(CP.WINDSPEED_COLUMN));
        wind.setSyncId(cursor.getString(CP.SYNCID_COLUMN));
        return wind;
    }

    /**
     * Returns null when JSONUtil.checkFields rejects the object. A new object gets a null id, so
     * an insert assigns the key, and it is marked changed. Absent keys keep the field defaults of
     * direction 0, speed 0 and syncId "".
     */
    @Override
    public Wind buildFromJSON(JSONObject jsonObject) throws JSONException {
        Wind wind = null;
        if (!JSONUtil.checkFields(jsonObject, requiredFields, ENTITYNAME)) {
            return wind;
        }
        wind = new Wind();
        wind.setId(null);
        wind.setChanged(true);
        if (jsonObject.has("windDirection"))
            wind.setDirection(jsonObject.getLong("windDirection"));
        if (jsonObject.has(CP.LATITUDE))
            wind.setLatitude(jsonObject.getDouble(CP.LATITUDE));
        if (jsonObject.has(CP.LONGITUDE))
            wind.setLongitude(jsonObject.getDouble(CP.LONGITUDE));
        if (jsonObject.has("windSpeed"))
            wind.setWindSpeed(jsonObject.getDouble("windSpeed"));
        if (jsonObject.has(CP.SYNCID))
            wind.setSyncId(jsonObject.getString(CP.SYNCID));
        return wind;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues entry = new ContentValues();
        if (getId() != null)
            entry.put(CP._ID, getId());
        // Writes 1 or 0, which matches the == 1 test in buildFromCursor.
        entry.put(CP.CHANGED, isChanged() ? 1 : 0);
        entry.put(CP.DIRECTION, getDirection());
        entry.put(CP.LATITUDE, getLatitude());
        entry.put(CP.LONGITUDE, getLongitude());
        entry.put(CP.WINDSPEED, getWindSpeed());
        entry.put(CP.SYNCID, getSyncId());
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

    public double getWindSpeed() {
        return windSpeed;
    }

    public void setWindSpeed(double windSpeed) {
        this.windSpeed = windSpeed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Keep this order identical to setFields. changed fits in one byte, and writeValue lets a null
     * direction survive. The superclass fields latitude, longitude and distance come last.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(changed ? (byte) 1 : (byte) 0);
        dest.writeValue(direction);
        dest.writeDouble(windSpeed);
        dest.writeString(syncId);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(distance);
    }

    private void setFields(Parcel in) {
        // Any non-zero byte counts as true; writeToParcel only ever writes 0 or 1.
        changed = in.readByte() != 0;
        direction = (Long) in.readValue(Long.class.getClassLoader());
        windSpeed = in.readDouble();
        syncId = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        distance = in.readDouble();
    }
}
