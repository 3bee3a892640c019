/*
 * Represents a stored sound file record and converts it between object form, ContentValues for the
 * content provider, Cursor rows and incoming JSON. The nested CP class holds the table SQL, column
 * names and column positions that the conversion methods share. Reading a Cursor is by position,
 * so the column order in the create statement and the *_COLUMN indices must stay in step. JSON
 * input is checked against a table of required fields before any values are copied, and the state
 * is never read from JSON.
 */
package dk.dalretec.customers.vd.core.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import dk.dalretec.customers.vd.core.model.AudioFile.AudioFileState;
import dk.dalretec.customers.vd.core.provider.VDContentProvider;
import dk.dalretec.customers.vd.core.util.JSONUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class P4SoundFile extends AbstractEntity<P4SoundFile> {

	private static final String LOG_TAG = "P4SoundFile";
	
	public final static String ENTITYNAME = "sound";

	public static final Uri CONTENT_URI = Uri.parse("content://" + VDContentProvider.AUTHORITY + "/" + ENTITYNAME);
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.vd.sound";

	public final static class CP implements BaseColumns {
		/**
		 * Columns are declared in the same order as the *_COLUMN indices below, because
		 * buildFromCursor reads by position and not by name.
		 */
		public static final String CREATETABLE = "CREATE TABLE " + ENTITYNAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, link TEXT, time INTEGER, syncId TEXT, syncType TEXT, state TEXT );";
		public static final String DROPTABLE = "DROP TABLE IF EXISTS " + ENTITYNAME + ";";

		public static final String LINK = "link";
		public static final String TIME = "time";
		public static final String SYNCID = "syncId";
		/**
		 * The area code is stored in the syncType column, and buildFromJSON likewise reads the
		 * JSON key syncType into areaCode.
		 */
		public static final String AREACODE = "syncType";
		public static final String STATE = "state";

		public static final int ID_COLUMN = 0;
		public static final int LINK_COLUMN = 1;
		public static final int TIME_COLUMN = 2;
		public static final int SYNCID_COLUMN = 3;
		public static final int AREACODE_COLUMN = 4;
		public static final int STATE_COLUMN = 5;
	}

	private static final long serialVersionUID = 1L;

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
	};

	@Override
	public String getDropTable() {
		return CP.DROPTABLE;
	};

	/**
	 * Defaults apply to any field a builder does not set; buildFromJSON replaces id with null so
	 * that no _id is written.
	 */
	private Long id = 0L;
	private String link = "";
	private Date time = new Date();
	private String syncId = "";
	private String areaCode = "";
	private AudioFileState state = AudioFileState.NEWSOUNDFILE;

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public String getSyncId() {
		return syncId;
	}

	public void setSyncId(String syncId) {
		this.syncId = syncId;
	}

	public AudioFileState getState() {
		return state;
	}

	public void setState(AudioFileState state) {
		this.state = state;
	}

	/**
	 * The expiry is in milliseconds: with time ten minutes ago and expiry 3600000, the cutoff is
	 * one hour ago, so the result is true. A time exactly at the cutoff gives false, because after
	 * is strict.
	 */
	public boolean isNewerThan(long expiry){
		Date d = new Date(new Date().getTime() - expiry);
		return getTime().after(d);
	}
	
	/**
	 * Same values as getContentValues, except that time is written directly as epoch milliseconds
	 * from Date.getTime.
	 */
	public ContentValues populateContentValues(){
		ContentValues cv = new ContentValues();
		
		if (getId() != null) {
			cv.put(CP._ID, getId());
		}
		cv.put(CP.LINK, getLink());
		cv.put(CP.TIME, getTime().getTime());
		cv.put(CP.SYNCID, getSyncId());
		cv.put(CP.AREACODE, getAreaCode());
		// The state is written as text and read back with AudioFileState.valueOf, so the stored
		// text must match a constant name.
		cv.put(CP.STATE, getState().toString());
		return cv;
		
		
	}
	
	@Override
	public P4SoundFile buildFromCursor(Cursor c){
		P4SoundFile soundfile = new P4SoundFile();
		
		soundfile.setId(c.getLong(CP.ID_COLUMN));
		soundfile.setLink(c.getString(CP.LINK_COLUMN));
		soundfile.setTime(getDateFromLong(c.getLong(CP.TIME_COLUMN)));
		soundfile.setSyncId(c.getString(CP.SYNCID_COLUMN));
		soundfile.setAreaCode(c.getString(CP.AREACODE_COLUMN));
		// A null or unknown state string makes valueOf throw instead of returning a default.
		soundfile.setState(AudioFileState.valueOf(c.getString(CP.STATE_COLUMN)));
		
		return soundfile;
	}
	
	/**
	 * Gets a Collection of required fields for this entity type. Maps the object field name to the expected fieldtype.
	 */
	private final Map<String, Class> requiredFields = new HashMap<String, Class>() {
		{
			put("syncVersion", Long.class);
			put("syncId", String.class);
			put("syncType", String.class);
			put("time", Long.class);
			put("link", String.class);
		}
	};

	@Override
	public P4SoundFile buildFromJSON(JSONObject json) throws JSONException{
		
		/**
		 * Verify that json object represents an object of this entity. Return null if it does not.
		 */
		if (!JSONUtil.checkFields(json, requiredFields, ENTITYNAME)) {
			// Something is wrong
			return null;
		}
		
		P4SoundFile sm = new P4SoundFile();
		// A null id leaves _id out of the ContentValues, so the AUTOINCREMENT column assigns the
		// key on insert.
		sm.setId(null);
		
		// A key that is absent leaves its default in place; the state always stays NEWSOUNDFILE
		// for objects built from JSON.
		if(json.has("link")){
			sm.setLink(json.getString("link"));
		}
		if(json.has("time")){
			sm.setTime(getDateFromLong(json.getLong("time")));
		}
		if(json.has("syncId")){
			sm.setSyncId(json.getString("syncId"));
		}
		if(json.has("syncType")){
			sm.setAreaCode(json.getString("syncType"));
		}
		return sm;
	}
	
	@Override
	public ContentValues getContentValues(){
		ContentValues cv = new ContentValues();
		
		if (getId() != null) {
			cv.put(CP._ID, getId());
		}
		cv.put(CP.LINK, getLink());
		cv.put(CP.TIME, getLongFromDate(getTime()));
		cv.put(CP.SYNCID, getSyncId());
		cv.put(CP.AREACODE, getAreaCode());
		cv.put(CP.STATE, getState().toString());
		return cv;
	}
	
}
