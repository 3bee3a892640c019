/*
 * Models a web camera as a row in the provider's "webcam" table, and converts it between a
 * database cursor, sync JSON, ContentValues and an Android Parcel. JSON passes through
 * buildFromJSON into an object, and getContentValues turns that object into a row for the table
 * that CP.CREATETABLE defines. buildFromCursor reads rows back by fixed column positions. The
 * camera's state and compass direction choose its map icon, in a small and a large size.
 * writeToParcel and the private Parcel constructor share one field order, and the two must stay in
 * step.
 */
package dk.dalretec.customers.vd.core.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.provider.VDContentProvider;
import dk.dalretec.customers.vd.core.util.JSONUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebCam extends GeoPointAbstractEntity<WebCam> implements Upgradeable, Parcelable {
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.vd.webcam";
    public static final String ENTITYNAME = "webcam";

    private static final long serialVersionUID = 1L;

    /**
     * Rows of this entity are addressed under the provider's authority, with the path segment
     * "webcam".
     */
    public static final Uri CONTENT_URI =
            Uri.parse("content://" + VDContentProvider.AUTHORITY + "/" + ENTITYNAME);

    /**
     * Each *_COLUMN index is that column's position in CREATETABLE, and buildFromCursor reads by
     * these indexes. A cursor must therefore list all twelve columns in this order. Adding or
     * moving a column means updating the name, the index and the CREATE statement together.
     */
    public static final class CP implements BaseColumns {
        public static final String DIRECTION = "direction";
        public static final String INFO = "info";
        public static final String LINK = "link";
        public static final String STATE = "state";
        public static final String TIME = "time";
        public static final String TITLE = "title";
        public static final String SYNCID = "syncId";
        public static final String THUMBNAIL = "thumbnail";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String FAVORITED_TIME = "favoritedTime";
        
        public static final int ID_COLUMN = 0;
        public static final int DIRECTION_COLUMN = 1;
        public static final int INFO_COLUMN = 2;
        public static final int LATITUDE_COLUMN = 3;
        public static final int LONGITUDE_COLUMN = 4;
        public static final int LINK_COLUMN = 5;
        public static final int STATE_COLUMN = 6;
        public static final int TIME_COLUMN = 7;
        public static final int TITLE_COLUMN = 8;
        public static final int SYNCID_COLUMN = 9;
        public static final int THUMBNAIL_COLUMN = 10;
        public static final int FAVORITED_TIME_COLUMN = 11;

        public static final String DROPTABLE = "DROP TABLE IF EXISTS " + ENTITYNAME + ";";
        /**
         * Column order here fixes the *_COLUMN indexes above. Both times are kept as INTEGER
         * columns, and the thumbnail link goes in the column named "thumbnail".
         */
        public static final String CREATETABLE = "CREATE TABLE " + ENTITYNAME + " ("
                + CP._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + CP.DIRECTION
                + " INTEGER, " + CP.INFO + " TEXT, " + LATITUDE + " REAL, "
                + LONGITUDE + " REAL, " + CP.LINK + " TEXT, " + CP.STATE
                + " TEXT, " + CP.TIME + " INTEGER, " + CP.TITLE + " TEXT, "
                + CP.SYNCID + " TEXT, " +  CP.THUMBNAIL + " TEXT, " +  CP.FAVORITED_TIME + " INTEGER "+ ");";
    }

    /**
     * Android calls this to rebuild a WebCam from a Parcel through the private constructor, which
     * reads fields in writeToParcel's order.
     */
    public static Parcelable.Creator<WebCam> CREATOR = new Creator<WebCam>() {

        @Override
        public WebCam createFromParcel(Parcel source) {
            return new WebCam(source);
        }

        @Override
        public WebCam[] newArray(int size) {
            return new WebCam[size];
        }
    };

    private Long direction;
    private String info;
    private String link;
    private String state;
    private Date time;
    private Date favoritedTime;
    private String title;
    private String syncId;
    /**
     * Stored in the "thumbnail" column but read from the JSON key "thumbnailLink", so the two
     * names differ.
     */
    private String thumbnailLink;

    public Date getFavoritedTime() {
        return favoritedTime;
    }
    public void setFavoritedTime(Date favoritedTime) {
        this.favoritedTime = favoritedTime;
    }
    
    public String getThumbnailLink() {
        return thumbnailLink;
    }
    public void setThumbnailLink(final String thumbnailLink) {
        this.thumbnailLink = thumbnailLink;
    }

    /**
     * These are the keys and types that buildFromJSON passes to JSONUtil.checkFields. These are
     * JSON key names, not column names, so the thumbnail appears as "thumbnailLink". "syncVersion"
     * is checked but never copied into the object.
     */
    private final Map<String, Class> requiredFields = new HashMap<String, Class>() {
        {
            put("syncVersion", Long.class);
            put(CP.SYNCID, String.class);
            put(CP.LATITUDE, Double.class);
            put(CP.LONGITUDE, Double.class);
            put(CP.TITLE, String.class);
            put(CP.LINK, String.class);
            put("thumbnailLink", String.class);
        }
    };

    /**
     * Every field starts non-null, and both dates start at the moment of construction.
     * buildFromJSON relies on these defaults for any optional key that the payload lacks.
     */
    public WebCam() {
        direction = Long.valueOf(0);
        this.info = "";
        this.link = "";
        this.state = "";
        time = new Date();
        this.favoritedTime = new Date();
        this.title = "";
        this.syncId = "";
        this.thumbnailLink = "";
    }

    /**
     * setFields overwrites every default set here, reading values in the order writeToParcel wrote
     * them.
     */
    private WebCam(Parcel in) {
        direction = Long.valueOf(0);
        this.info = "";
        this.link = "";
        this.state = "";
        time = new Date();
        favoritedTime = new Date();
        this.title = "";
        this.syncId = "";
        this.thumbnailLink = "";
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

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Any state other than "ok" (case ignored), including null, gives the inactive icon. Otherwise
     * the bearing falls into one of eight 45-degree sectors centred on the compass points, each
     * open below and closed above. For example, 30 lies in (22, 67] and gives northeast, 67 is
     * still northeast, and 68 is east. Any value over 337 or at most 22 gives north, including
     * negative values and values beyond 360.
     */
    public int getIconId() {
        if (!"ok".equalsIgnoreCase(getState())) {
            return R.drawable.roadsign_webcam_inactive;
        }
        if (direction > 337 || direction <= 22) {
            return R.drawable.roadsign_webcam_n;
        } else if (direction > 22 && direction <= 67) {
            return R.drawable.roadsign_webcam_ne;
        } else if (direction > 67 && direction <= 112) {
            return R.drawable.roadsign_webcam_e;
        } else if (direction > 112 && direction <= 157) {
            return R.drawable.roadsign_webcam_se;
        } else if (direction > 157 && direction <= 202) {
            return R.drawable.roadsign_webcam_s;
        } else if (direction > 202 && direction <= 247) {
            return R.drawable.roadsign_webcam_sw;
        } else if (direction > 247 && direction <= 292) {
            return R.drawable.roadsign_webcam_w;
        } else if (direction > 292 && direction <= 337) {
            return R.drawable.roadsign_webcam_nw;
        } else {
            // should never happen
            return R.drawable.roadsign_webcam;
        }
    }
    
    /**
     * Uses the same state check and sector bounds as getIconId but returns the large drawables, so
     * a change to one boundary must be made in both methods.
     */
    public int getFullSizeIconId() {
        if (!"ok".equalsIgnoreCase(getState())) {
            return R.drawable.roadsign_webcam_inactive_large;
        }
        if (direction > 337 || direction <= 22) {
            return R.drawable.roadsign_webcam_n_large;
        } else if (direction > 22 && direction <= 67) {
            return R.drawable.roadsign_webcam_ne_large;
        } else if (direction > 67 && direction <= 112) {
            return R.drawable.roadsign_webcam_e_large;
        } else if (direction > 112 && direction <= 157) {
            return R.drawable.roadsign_webcam_se_large;
        } else if (direction > 157 && direction <= 202) {
            return R.drawable.roadsign_webcam_s_large;
        } else if (direction > 202 && direction <= 247) {
            return R.drawable.roadsign_webcam_sw_large;
        } else if (direction > 247 && direction <= 292) {
            return R.drawable.roadsign_webcam_w_large;
        } else if (direction > 292 && direction <= 337) {
            return R.drawable.roadsign_webcam_nw_large;
        } else {
            // should never happen
            return R.drawable.roadsign_webcam_large;
        }
    }

    /**
     * Ignores this instance's own fields and builds a new WebCam from the cursor's current row,
     * reading by the CP *_COLUMN positions. Stored times go through getDateFromLong.
     */
    @Override
    public WebCam buildFromCursor(Cursor cursor) {
        WebCam webcam = new WebCam();
        webcam.setId(cursor.getLong(CP.ID_COLUMN));
        webcam.setDirection(cursor.getLong(CP.DIRECTION_COLUMN));
        webcam.setInfo(cursor.getString(CP.INFO_COLUMN));
        webcam.setLatitude(cursor.getDouble(CP.LATITUDE_COLUMN));
        webcam.setLongitude(cursor.getDouble(CP.LONGITUDE_COLUMN));
        webcam.setLink(cursor.getString(CP.LINK_COLUMN));
        webcam.setState(cursor.getString(CP.STATE_COLUMN));
        webcam.setTime(getDateFromLong(cursor.getLong(CP.TIME_COLUMN)));
        webcam.setTitle(cursor.getString(CP.TITLE_COLUMN));
        webcam.setSyncId(cursor.getString(CP.SYNCID_COLUMN));
        webcam.setThumbnailLink(cursor.getString(CP.THUMBNAIL_COLUMN));
        webcam.setFavoritedTime(getDateFromLong(cursor.getLong(CP.FAVORITED_TIME_COLUMN)));
        return webcam;
    }

    /**
     * Returns null when JSONUtil.checkFields rejects the object. Absent optional keys keep the
     * constructor defaults, so a payload without "state" leaves state as "" and getIconId then
     * returns the inactive icon.
     */
    @Override
    public WebCam buildFromJSON(JSONObject jsonObject) throws JSONException {
        WebCam webcam = null;
        if (!JSONUtil.checkFields(jsonObject, requiredFields, ENTITYNAME)) {
            return webcam;
        }
        webcam =  new WebCam();
        // With a null id, getContentValues leaves out _ID, so the database can assign the key on
        // insert.
        webcam.setId(null);
        // No JSON key sets the favorited time, so it is cleared here rather than left at the
        // constructor's current time.
        webcam.setFavoritedTime(null);
        if(jsonObject.has(CP.DIRECTION))
            webcam.setDirection(jsonObject.getLong(CP.DIRECTION));
        if(jsonObject.has(CP.INFO))
            webcam.setInfo(jsonObject.getString(CP.INFO));
        if(jsonObject.has(CP.LATITUDE))
            webcam.setLatitude(jsonObject.getDouble(CP.LATITUDE));
        if(jsonObject.has(CP.LONGITUDE))
            webcam.setLongitude(jsonObject.getDouble(CP.LONGITUDE));
        if(jsonObject.has(CP.LINK))
            webcam.setLink(jsonObject.getString(CP.LINK));
        if(jsonObject.has(CP.STATE))
            webcam.setState(jsonObject.getString(CP.STATE));
        if(jsonObject.has(CP.TIME))
            webcam.setTime(getDateFromLong(jsonObject.getLong(CP.TIME)));
        if(jsonObject.has(CP.TITLE))
            webcam.setTitle(jsonObject.getString(CP.TITLE));
        if(jsonObject.has(CP.SYNCID))
            webcam.setSyncId(jsonObject.getString(CP.SYNCID));
        if(jsonObject.has("thumbnailLink"))
            webcam.setThumbnailLink(jsonObject.getString("thumbnailLink"));
        return webcam;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues entry = new ContentValues();
        // _ID is included only when an id is set; otherwise the row's key comes from
        // AUTOINCREMENT.
        if(getId() != null)
            entry.put(CP._ID, getId());
        entry.put(CP.DIRECTION, getDirection());
        entry.put(CP.INFO, getInfo());
        entry.put(CP.LATITUDE, getLatitude());
        entry.put(CP.LONGITUDE, getLongitude());
        entry.put(CP.LINK, getLink());
        entry.put(CP.STATE, getState());
        // Dates go through getLongFromDate so they fit the INTEGER columns.
        entry.put(CP.TIME, getLongFromDate(getTime()));
        entry.put(CP.TITLE, getTitle());
        entry.put(CP.SYNCID, getSyncId());
        entry.put(CP.THUMBNAIL, getThumbnailLink());
        entry.put(CP.FAVORITED_TIME, getLongFromDate(getFavoritedTime()));
        return entry;
    }

    public String getSyncId() {
        return syncId;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields are written in a fixed order that setFields reads back exactly, so both methods
     * change together. writeValue lets a null direction survive the round trip. A null date is
     * written as -1. latitude, longitude and distance are fields of the superclass.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(direction);
        dest.writeString(info);
        dest.writeString(link);
        dest.writeString(state);
        dest.writeLong(time != null ? time.getTime() : -1);
        dest.writeString(title);
        dest.writeString(syncId);
        dest.writeString(thumbnailLink);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(distance);
        dest.writeLong(favoritedTime != null ? favoritedTime.getTime() : -1);
    }
    
    private void setFields(Parcel in) {
        direction = (Long) in.readValue(Long.class.getClassLoader());
        info = in.readString();
        link = in.readString();
        state = in.readString();
        long tmpTime = in.readLong();
        // -1 is the marker writeToParcel uses for a null time, so it is read back as null.
        time = tmpTime == -1 ? null : new Date(tmpTime);
        title = in.readString();
        syncId = in.readString();
        thumbnailLink = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        distance = in.readDouble();
        long tmpFavTime = in.readLong();
        // Uses the same -1 marker as time, so a favorited time cleared by buildFromJSON comes back
        // as null.
        favoritedTime = tmpFavTime == -1 ? null : new Date(tmpFavTime);
    }
}
