/*
 * Stores a status message with a severity level and maps it between a SQLite table, JSON and
 * ContentValues. The nested StatusMessageType enum converts severity text in both directions.
 * getContentValues saves its toString text, buildFromCursor reads that text back with valueOf, and
 * buildFromJSON uses the lenient FromString. The CP class keeps the table DDL and the column
 * indexes that buildFromCursor reads by position.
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

public class StatusMessage extends AbstractEntity<StatusMessage> {
    /**
     * Each constant's text equals its name, so the string stored through toString is also a valid
     * argument to valueOf.
     */
    public enum StatusMessageType {
        INFO("INFO"), WARNING("WARNING"), ERROR("ERROR");
        private final String text;

        private StatusMessageType(final String text) {
            this.text = text;
        }

        /**
         * Case-insensitive lookup that falls back to INFO for anything unmatched: "warning" gives
         * WARNING, while "" or "FATAL" gives INFO. The argument must not be null, since
         * equalsIgnoreCase is called on it.
         */
        public static StatusMessageType FromString(String value) {
            return value.equalsIgnoreCase(INFO.toString()) ? INFO
                    : value.equalsIgnoreCase(WARNING.toString()) ? WARNING
                    : value.equalsIgnoreCase(ERROR.toString()) ? ERROR
                    : INFO;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public static final String ENTITYNAME = "statusmessage";
    public static final Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://"
            + VDContentProvider.AUTHORITY + "/" + ENTITYNAME);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.vd.statusmessage";
    private static final long serialVersionUID = 1L;
    /**
     * These fields start null. buildFromJSON fills only the keys that are present and never sets
     * entityType.
     */
    String feedId;
    String title;
    String message;
    StatusMessageType messageType;
    String entityType;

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
     * The column indexes follow the CREATETABLE order (_ID, feedId, message, title, messageType,
     * entityType), not the order the names are declared in. buildFromCursor depends on that match.
     */
    public static final class CP implements BaseColumns {
        public static final String TITLE = "title";
        public static final String FEEDID = "feedId";
        public final static String MESSAGE = "message";
        public static final String MESSAGETYPE = "messageType";
        public static final String ENTITYTYPE = "entityType";
        public final static String CREATETABLE = "CREATE TABLE " + ENTITYNAME + " (" + BaseColumns._ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + FEEDID + " TEXT, " + MESSAGE + " TEXT, " + TITLE
                + " TEXT, " + MESSAGETYPE + " TEXT, " + ENTITYTYPE + " TEXT);";
        public final static String DROPTABLE = "DROP TABLE IF EXISTS " + ENTITYNAME + ";";

        public static final int ID_COLUMN = 0;
        public static final int FEEDID_COLUMN = 1;
        public static final int MESSAGE_COLUMN = 2;
        public static final int TITLE_COLUMN = 3;
        public static final int MESSAGETYPE_COLUMN = 4;
        public static final int ENTITYTYPE_COLUMN = 5;

    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFeedId() {
        return feedId;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public StatusMessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(StatusMessageType messageType) {
        this.messageType = messageType;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public StatusMessage() {
        super();
    }

    @Override
    public StatusMessage buildFromCursor(Cursor cursor) {
        StatusMessage statusMessage = new StatusMessage();
        statusMessage.setId(cursor.getLong(CP.ID_COLUMN));
        statusMessage.setFeedId(cursor.getString(CP.FEEDID_COLUMN));
        statusMessage.setMessage(cursor.getString(CP.MESSAGE_COLUMN));
        statusMessage.setTitle(cursor.getString(CP.TITLE_COLUMN));
        statusMessage.setMessageType(StatusMessageType.valueOf(cursor.getString(CP.MESSAGETYPE_COLUMN)));
        statusMessage.setEntityType(cursor.getString(CP.ENTITYTYPE_COLUMN));
        return statusMessage;
    }

    @Override
    public StatusMessage buildFromJSON(JSONObject jsonObject) throws JSONException {
        // Never returns null. A missing feedId, message or title stays null, and the severity
        // comes from the statusType key. optString gives an empty string when that key is absent,
        // so FromString yields INFO.
        StatusMessage statusMessage = new StatusMessage();
        if (jsonObject.has("feedId"))
            statusMessage.setFeedId(jsonObject.getString("feedId"));
        if (jsonObject.has("message"))
            statusMessage.setMessage(jsonObject.getString("message"));
        if (jsonObject.has("title"))
            statusMessage.setTitle(jsonObject.getString("title"));
        statusMessage.setMessageType(StatusMessageType.FromString(jsonObject.optString("statusType")));
        return statusMessage;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues entry = new ContentValues();
        if (getId() != null)
            entry.put(BaseColumns._ID, getId());
        entry.put(CP.FEEDID, this.getFeedId());
        entry.put(CP.MESSAGE, this.getMessage());
        entry.put(CP.TITLE, this.getTitle());
        entry.put(CP.MESSAGETYPE, this.getMessageType().toString());
        entry.put(CP.ENTITYTYPE, this.getEntityType());
        return entry;
    }

}
