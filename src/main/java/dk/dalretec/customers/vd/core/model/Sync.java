/*
 * Stores entries that each hold a name, a version number and a date in the sync table.
 * buildFromCursor reads a row by the fixed CP indexes and turns the stored number into a Date
 * through getDateFromLong. getContentValues turns the Date back into a number through
 * getLongFromDate. buildFromJSON returns null for any input, so Sync rows come only from the
 * setters or the database.
 */
package dk.dalretec.customers.vd.core.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import dk.dalretec.customers.vd.core.provider.VDContentProvider;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Sync extends AbstractEntity<Sync> {
    private static final long serialVersionUID = 1L;
    public static final String ENTITYNAME = "sync";
    public static final Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://"
            + VDContentProvider.AUTHORITY + "/" + ENTITYNAME);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.sync";
    String syncName;
    /**
     * syncVersion is a boxed Long, so it can hold null, unlike a primitive field.
     */
    Long syncVersion;
    Date syncDate;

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
     * The *_COLUMN indexes mirror the CREATETABLE order: _ID 0, syncname 1, syncversion 2,
     * syncdate 3. Changing one side without the other makes buildFromCursor read the wrong column.
     */
    public static final class CP implements BaseColumns {
        public static final String SYNCNAME = "syncname";
        public static final int SYNCNAME_COLUMN = 1;
        public static final String SYNCVERSION = "syncversion";
        public static final int SYNCVERSION_COLUMN = 2;
        public static final String SYNCDATE = "syncdate";
        public static final int SYNCDATE_COLUMN = 3;

        public static final int ID_COLUMN = 0;

        public final static String CREATETABLE = "CREATE TABLE " + ENTITYNAME + " (" + BaseColumns._ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + SYNCNAME + " TEXT, " + SYNCVERSION + " INTEGER, "
                + SYNCDATE + " INTEGER);";
        public final static String DROPTABLE = "DROP TABLE IF EXISTS " + ENTITYNAME + ";";

    }

    public Sync() {
        super();
    }

    @Override
    public Sync buildFromCursor(Cursor cursor) {
        Sync sync = new Sync();
        sync.setId(cursor.getLong(CP.ID_COLUMN));
        sync.setSyncName(cursor.getString(CP.SYNCNAME_COLUMN));
        sync.setSyncVersion(cursor.getLong(CP.SYNCVERSION_COLUMN));
        sync.setSyncDate(getDateFromLong(cursor.getLong(CP.SYNCDATE_COLUMN)));
        return sync;
    }

    @Override
    public Sync buildFromJSON(JSONObject jsonObject) throws JSONException {
        // Returns null for any input, so a caller must handle a null result.
        return null;
    }

    public String getSyncName() {
        return syncName;
    }

    public void setSyncName(String syncName) {
        this.syncName = syncName;
    }

    public Long getSyncVersion() {
        return syncVersion;
    }

    public void setSyncVersion(Long syncVersion) {
        this.syncVersion = syncVersion;
    }

    public Date getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(Date syncDate) {
        this.syncDate = syncDate;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues entry = new ContentValues();
        // CP implements BaseColumns, so Sync.CP._ID is the same _ID column name that the other
        // entities write through BaseColumns._ID.
        if (getId() != null)
            entry.put(Sync.CP._ID, getId());
        entry.put(Sync.CP.SYNCNAME, this.getSyncName());
        entry.put(Sync.CP.SYNCVERSION, this.getSyncVersion());
        entry.put(Sync.CP.SYNCDATE, getLongFromDate(this.getSyncDate()));
        return entry;
    }
}
