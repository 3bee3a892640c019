/*
 * Represents a stored subscription to another entity, identified by an entity id, an entity type
 * and an integer category, and maps it to and from its SQLite table. buildFromCursor reads columns
 * by the fixed indexes in CP, and getContentValues writes them back by name, leaving out _ID while
 * no id is set. buildFromJSON ignores its input and returns an empty instance, so values reach a
 * subscription only through the setters or a cursor.
 */
package dk.dalretec.customers.vd.core.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import dk.dalretec.customers.vd.core.provider.VDContentProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class Subscription extends AbstractEntity<Subscription> implements Upgradeable {
    private static final long serialVersionUID = 1L;
    public static final String ENTITYNAME = "subscription";
    public static final Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://"
            + VDContentProvider.AUTHORITY + "/" + ENTITYNAME);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.vd.subscription";
    /**
     * entityId and entityType start null. category is a primitive, so a subscription whose
     * category was never set stores 0.
     */
    private String entityId;
    private String entityType;
    private int category;

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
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
     * The *_COLUMN indexes give each column's position in CREATETABLE: _ID 0, entityid 1,
     * entitytype 2, category 3. They must change together with the DDL.
     */
    public static final class CP implements BaseColumns {
        public static final String ENTITYID = "entityid";
        public static final String ENTITYTYPE = "entitytype";
        public static final String CATEGORY = "category";
        public final static String CREATETABLE = "CREATE TABLE " + ENTITYNAME + " (" + BaseColumns._ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + ENTITYID + " TEXT, " + ENTITYTYPE + " TEXT, " + CATEGORY
                + " INTEGER);";
        public final static String DROPTABLE = "DROP TABLE IF EXISTS " + ENTITYNAME + ";";

        public static final int ID_COLUMN = 0;
        public static final int ENTITYID_COLUMN = 1;
        public static final int ENTITYTYPE_COLUMN = 2;
        public static final int CATEGORY_COLUMN = 3;

    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Subscription() {
        super();
    }

    @Override
    public Subscription buildFromCursor(Cursor cursor) {
        Subscription subscription = new Subscription();
        subscription.setId(cursor.getLong(CP.ID_COLUMN));
        subscription.setEntityId(cursor.getString(CP.ENTITYID_COLUMN));
        subscription.setEntityType(cursor.getString(CP.ENTITYTYPE_COLUMN));
        subscription.setCategory(cursor.getInt(CP.CATEGORY_COLUMN));
        return subscription;
    }

    @Override
    public Subscription buildFromJSON(JSONObject jsonObject) throws JSONException {
        // Returns a blank Subscription whatever the JSON holds. No field is read, so nothing here
        // throws JSONException.
        return new Subscription();
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues entry = new ContentValues();
        if (getId() != null)
            entry.put(BaseColumns._ID, getId());
        entry.put(CP.ENTITYID, this.getEntityId());
        entry.put(CP.ENTITYTYPE, this.getEntityType());
        entry.put(CP.CATEGORY, this.getCategory());
        return entry;
    }

}
