/*
 * Persists alert records, each an alert identifier string plus an integer shown value, in the
 * alert table behind the app's content provider. The inherited getEntities and saveEntities call
 * buildFromCursor and getContentValues to move rows in and out. CP holds the column names,
 * positions and table SQL that both rely on.
 */
package dk.dalretec.customers.vd.core.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import dk.dalretec.customers.vd.core.provider.VDContentProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class Alert extends AbstractEntity<Alert> implements Upgradeable {

    private static final long serialVersionUID = 1L;

    public static final String ENTITYNAME = "alert";
    public static final Uri CONTENT_URI = Uri.parse("content://" + VDContentProvider.AUTHORITY + "/" + ENTITYNAME);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.vd." + ENTITYNAME;

    private String alertId;
    /**
     * Stored in an INTEGER column and 0 on a freshly constructed Alert.
     */
    private int shown;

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

    public String getAlertId() {
        return alertId;
    }

    public void setAlertId(String alertId) {
        this.alertId = alertId;
    }

    public int getShown() {
        return shown;
    }

    public void setShown(int shown) {
        this.shown = shown;
    }

    @Override
    public Alert buildFromCursor(Cursor c) {
        Alert alert = new Alert();
        // Reads by the fixed indexes in CP, so the cursor's columns must come in CREATETABLE
        // order: _id, alertid, shown.
        alert.setId(c.getLong(CP.ID_COLUMN));
        alert.setAlertId(c.getString(CP.ALERTID_COLUMN));
        alert.setShown(c.getInt(CP.SHOWN_COLUMN));
        return alert;
    }

    @Override
    public Alert buildFromJSON(JSONObject json) throws JSONException {
        Alert alert = new Alert();

        return alert;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        // Leaving _id out when it is unset lets the AUTOINCREMENT primary key assign one on
        // insert.
        if (this.getId() != null) {
            cv.put(CP._ID, this.getId());
        }
        cv.put(CP.ALERTID, this.getAlertId());
        cv.put(CP.SHOWN, this.getShown());

        return cv;
    }

    /**
     * Column names and zero-based positions. Each *_COLUMN value must equal that column's place in
     * CREATETABLE, with _ID at 0, or buildFromCursor reads the wrong field.
     */
    public static final class CP implements BaseColumns {
        public static final int ID_COLUMN = 0;
        public static final String ALERTID = "alertid";
        public static final int ALERTID_COLUMN = 1;
        public static final String SHOWN = "shown";
        public static final int SHOWN_COLUMN = 2;

        public static final String CREATETABLE =
                "CREATE TABLE " + ENTITYNAME + " (" +
                        _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        ALERTID + " TEXT, " +
                        SHOWN + " INTEGER" +
                        ");";

        /**
         * Used with getCreateTable to rebuild the table. The table name comes from ENTITYNAME, the
         * same segment used in CONTENT_URI.
         */
        public static final String DROPTABLE =
                "DROP TABLE IF EXISTS " + ENTITYNAME + ";";
    }
}
