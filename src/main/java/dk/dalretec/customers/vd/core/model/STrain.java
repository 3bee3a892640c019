/*
 * Models one S-Tog message entity that moves between a SQLite table, JSON and an Android Parcel.
 * The nested CP class holds the column names, column indexes and table DDL. buildFromCursor reads
 * rows by those fixed indexes and getContentValues writes them back by name. buildFromJSON builds
 * a fresh, unsaved instance once JSONUtil.checkFields accepts the required keys. writeToParcel and
 * the private Parcel constructor must handle the same fields in the same order, while the
 * PopupEntity methods supply a fixed heading, the title and an HTML paragraph for display.
 */
package dk.dalretec.customers.vd.core.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import dk.dalretec.customers.vd.core.provider.VDContentProvider;
import dk.dalretec.customers.vd.core.util.JSONUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class STrain extends AbstractEntity<STrain> implements PopupEntity {
    public static final String ENTITYNAME = "strain";
    /**
     * Required fields with type
     */
    private final Map<String, Class> requiredFields = new HashMap<String, Class>() {{
        put("syncVersion", Long.class);
        put("syncId", String.class);
    }};
    public static final Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://"
            + VDContentProvider.AUTHORITY + "/" + ENTITYNAME);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.vd.strainevent";
    private static final long serialVersionUID = -1730146324935136443L;
    /**
     * Text fields start as empty strings and dates as the construction time, so a
     * default-constructed instance has no null fields until a setter stores a null from a cursor
     * or caller.
     */
    String headText = "";
    String title = "";
    String description = "";
    Date validFrom = new Date();
    Date validTo = new Date();
    Date pubDate = new Date();
    String link = "";
    String messageType = "";
    String syncId = "";

    public STrain() {
        super();
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them, and a date written as -1
     * comes back as null. Reordering either side shifts every later field without any error.
     */
    private STrain(Parcel in) {
        super();
        this.title = in.readString();
        this.headText = in.readString();
        this.description = in.readString();
        this.messageType = in.readString();
        long tmpValidFrom = in.readLong();
        this.validFrom = (tmpValidFrom == -1 ? null : new Date(tmpValidFrom));
        long tmpValidTo = in.readLong();
        this.validTo = (tmpValidTo == -1 ? null : new Date(tmpValidTo));
        long tmpPubDate = in.readLong();
        this.pubDate = (tmpPubDate == -1 ? null : new Date(tmpPubDate));
        this.link = in.readString();
        this.syncId = in.readString();
        // Any nonzero byte counts as changed, which matches the 1 or 0 written last by
        // writeToParcel.
        this.changed = in.readByte() != 0;

    }

    @Override
    public String getActionBarHeading() {
        return "S-Tog";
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

    /**
     * Each *_COLUMN index is its column's position in CREATETABLE: _ID is 0, title is 1 and so on
     * through syncId at 10. buildFromCursor relies on the cursor returning columns in that table
     * order, so adding or moving a column means updating both the DDL and the indexes.
     */
    public static final class CP implements BaseColumns {
        public static final int ID_COLUMN = 0;
        public static final String TITLE = "title";
        public static final int TITLE_COLUMN = 1;
        public static final String HEADTEXT = "headText";
        public static final int HEADTEXT_COLUMN = 2;
        public static final String DESCRIPTION = "description";
        public static final int DESCRIPTION_COLUMN = 3;
        public static final String MESSAGETYPE = "messageType";
        public static final int MESSAGETYPE_COLUMN = 4;
        public static final String VALIDFROM = "validFrom";
        public static final int VALIDFROM_COLUMN = 5;
        public static final String VALIDTO = "validTo";
        public static final int VALIDTO_COLUMN = 6;
        public static final String PUBDATE = "pubDate";
        public static final int PUBDATE_COLUMN = 7;
        public static final String LINK = "link";
        public static final int LINK_COLUMN = 8;
        public final static String CHANGED = "changed";
        public final static int CHANGED_COLUMN = 9;
        public static final String SYNCID = "syncId";
        public static final int SYNCID_COLUMN = 10;

        /**
         * The three date columns receive the numbers produced by getLongFromDate, and
         * buildFromCursor reads them back with cursor.getLong.
         */
        public final static String CREATETABLE = "CREATE TABLE " + ENTITYNAME + " (" + BaseColumns._ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + TITLE + " TEXT, " + HEADTEXT + " TEXT, " + DESCRIPTION
                + " TEXT, " + MESSAGETYPE + " TEXT, " + VALIDFROM + " REAL, " + VALIDTO + " REAL, " + PUBDATE
                + " TIME, " + LINK + " TEXT," + CHANGED + " INTEGER, " + SYNCID + " TEXT);";
        public final static String DROPTABLE = "DROP TABLE IF EXISTS " + ENTITYNAME + ";";
    }

    @Override
    public String getHtmlString() {
        // Wraps the description in one paragraph and returns an empty string when the description
        // is null. The title is supplied separately by getTitleStripHeading.
        String result = "";
        if (this.getDescription() != null) {
            result += "<p>" + this.getDescription() + "</p>";
        }
        return result;
    }

    @Override
    public String getTitleStripHeading() {
        return this.getTitle();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHeadText() {
        return headText;
    }

    public void setHeadText(String headText) {
        this.headText = headText;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    @Override
    public STrain buildFromCursor(Cursor cursor) {
        STrain sTrain = new STrain();
        sTrain.setId(cursor.getLong(CP.ID_COLUMN));
        sTrain.setTitle(cursor.getString(CP.TITLE_COLUMN));
        sTrain.setHeadText(cursor.getString(CP.HEADTEXT_COLUMN));
        sTrain.setDescription(cursor.getString(CP.DESCRIPTION_COLUMN));
        sTrain.setMessageType(cursor.getString(CP.MESSAGETYPE_COLUMN));
        sTrain.setValidFrom(getDateFromLong(cursor.getLong(CP.VALIDFROM_COLUMN)));
        sTrain.setValidTo(getDateFromLong(cursor.getLong(CP.VALIDTO_COLUMN)));
        sTrain.setPubDate(getDateFromLong(cursor.getLong(CP.PUBDATE_COLUMN)));
        sTrain.setLink(cursor.getString(CP.LINK_COLUMN));
        sTrain.setChanged(cursor.getLong(CP.CHANGED_COLUMN) == 1);
        sTrain.setSyncId(cursor.getString(CP.SYNCID_COLUMN));
        return sTrain;
    }

    @Override
    public STrain buildFromJSON(JSONObject jsonObject) throws JSONException {
        // Returns null rather than throwing when JSONUtil.checkFields rejects the object, so
        // callers must null-check the result.
        STrain sTrain = null;
        if (!JSONUtil.checkFields(jsonObject, requiredFields, ENTITYNAME))
            return sTrain;
        sTrain = new STrain();
        // A null id makes getContentValues leave out _ID, so AUTOINCREMENT assigns the key on
        // insert. changed=true is then stored as 1.
        sTrain.setId(null);
        sTrain.setChanged(true);
        // A key missing from the JSON keeps the constructor default, such as an empty string or
        // the current time, rather than null.
        if (jsonObject.has(CP.TITLE))
            sTrain.setTitle(jsonObject.getString(CP.TITLE));
        if (jsonObject.has(CP.HEADTEXT))
            sTrain.setHeadText(jsonObject.getString(CP.HEADTEXT));
        if (jsonObject.has(CP.DESCRIPTION))
            sTrain.setDescription(jsonObject.getString(CP.DESCRIPTION));
        if (jsonObject.has(CP.MESSAGETYPE))
            sTrain.setMessageType(jsonObject.getString(CP.MESSAGETYPE));
        // getLong throws JSONException when a present value cannot be read as a long, and that
        // aborts the whole build.
        if (jsonObject.has(CP.VALIDFROM))
            sTrain.setValidFrom(getDateFromLong(jsonObject.getLong(CP.VALIDFROM)));
        if (jsonObject.has(CP.VALIDTO))
            sTrain.setValidTo(getDateFromLong(jsonObject.getLong(CP.VALIDTO)));
        if (jsonObject.has(CP.PUBDATE))
            sTrain.setPubDate(getDateFromLong(jsonObject.getLong(CP.PUBDATE)));
        if (jsonObject.has(CP.LINK))
            sTrain.setLink(getStringFromJson(CP.LINK, jsonObject));
        if (jsonObject.has(CP.SYNCID))
            sTrain.setSyncId(jsonObject.getString(CP.SYNCID));
        return sTrain;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues entry = new ContentValues();
        if (getId() != null)
            entry.put(BaseColumns._ID, getId());
        entry.put(CP.TITLE, this.getTitle());
        entry.put(CP.HEADTEXT, this.getHeadText());
        entry.put(CP.DESCRIPTION, this.getDescription());
        entry.put(CP.MESSAGETYPE, this.getMessageType());
        entry.put(CP.VALIDFROM, getLongFromDate(this.getValidFrom()));
        entry.put(CP.VALIDTO, getLongFromDate(this.getValidTo()));
        entry.put(CP.PUBDATE, getLongFromDate(this.getPubDate()));
        entry.put(CP.LINK, this.getLink());
        entry.put(CP.CHANGED, isChanged() ? 1 : 0);
        entry.put(CP.SYNCID, this.getSyncId());
        return entry;
    }

    public String getSyncId() {
        return syncId;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }

    boolean changed = false;

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.headText);
        dest.writeString(this.description);
        dest.writeString(this.messageType);
        dest.writeLong(this.validFrom != null ? this.validFrom.getTime() : -1);
        dest.writeLong(this.validTo != null ? this.validTo.getTime() : -1);
        dest.writeLong(this.pubDate != null ? this.pubDate.getTime() : -1);
        dest.writeString(this.link);
        dest.writeString(this.syncId);
        dest.writeByte(changed ? (byte) 1 : (byte) 0);
    }

    /**
     * Android calls this factory to recreate STrain objects; newArray only allocates the array,
     * leaving its elements null.
     */
    public static Parcelable.Creator<STrain> CREATOR = new Parcelable.Creator<STrain>() {
        public STrain createFromParcel(Parcel source) {
            return new STrain(
                    source);
        }

        public STrain[] newArray(int size) {
            return new STrain[size];
        }
    };
}
