/*
 * Holds one audio file record and maps it to and from rows of the audiofile table behind the
 * provider's audiofile URI. buildFromCursor turns a full-table cursor row into an instance.
 * getContentValues turns an instance back into column values, picking one of two column sets by
 * the P4 flag. CP holds the table SQL, the column names and the column positions that
 * buildFromCursor reads by index, so all three must change together. AudioFileState values are
 * stored as their text and read back by constant name.
 */
package dk.dalretec.customers.vd.core.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import dk.dalretec.customers.vd.core.provider.VDContentProvider;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioFile extends AbstractEntity<AudioFile> {

	private static final long serialVersionUID = 1L;

	public final static Uri CONTENT_URI = Uri.parse("content://" + VDContentProvider.AUTHORITY + "/audiofile");
	public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.vd.audiofile";
	public final static String ENTITYNAME = "audiofile";

	/**
	 * Strings start empty rather than null, so a new instance writes no null text columns;
	 * buildFromCursor can still set null here when a stored column is null.
	 */
	private String remoteUrl = "";
	private String localfile = "";
	private String p4Link = "";
	private String p4SyncId = "";
	private String p4AreaCode = "";
	/**
	 * Latitude and longitude live only in memory: no CP column holds them, and neither
	 * buildFromCursor nor getContentValues touches them.
	 */
	private double latitude=0, longitude=0;
	private String uniqueId = "";
	private String type = "";
	private int localFileId = 0;
	private AudioFileState audioState = AudioFileState.NEWSOUNDFILE;
	/**
	 * Defaults to the moment of construction in milliseconds since the epoch; buildFromCursor
	 * overwrites it with the stored value, and isNewerThan compares against it.
	 */
	long time = new Date().getTime();
	private boolean isP4 = false;
	private String referenceMcId = "";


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

	public static final class CP implements BaseColumns {

		public final static String CREATETABLE = "CREATE TABLE audiofile (_id INTEGER PRIMARY KEY AUTOINCREMENT, remoteurl TEXT, localfile TEXT, uniqueid TEXT, type TEXT, time INTEGER, state TEXT, localfileid INTEGER, isp4 INTEGER, referencemcid TEXT);";
		
		public final static String DROPTABLE = "DROP TABLE IF EXISTS audiofile;";

		public final static String REMOTEURL = "remoteurl";
		public final static String LOCALFILE = "localfile";
		public final static String UNIQUEID = "uniqueid";
		public final static String TYPE = "type";
		public static final String LOCALFILEID = "localfileid";
		public final static String STATE = "state";
		public static final String TIME = "time";
		public static final String ISP4 = "isp4";
		public static final String REFERENCEMCID = "referencemcid";


		/**
		 * These positions assume the cursor returns every column in CREATETABLE order, as a null
		 * projection does; any other projection makes buildFromCursor read the wrong columns.
		 */
		public static final int ID_COLUMN = 0;
		public static final int REMOTEURL_COLUMN = 1;
		public static final int LOCALFILE_COLUMN = 2;
		public static final int UNIQUEID_COLUMN = 3;
		public static final int TYPE_COLUMN = 4;
		public static final int TIME_COLUMN = 5;
		public static final int STATE_COLUMN = 6;
		public static final int LOCALFILEID_COLUMN = 7;
		public static final int ISP4_COLUMN = 8;
		public static final int REFERENCEMCID_COLUMN = 9;

	}

	@Override
	public AudioFile buildFromCursor(Cursor cursor) {
		AudioFile file = new AudioFile();
		file.setId(cursor.getLong(CP.ID_COLUMN));
		file.setRemoteUrl(cursor.getString(CP.REMOTEURL_COLUMN));
		file.setLocalfile(cursor.getString(CP.LOCALFILE_COLUMN));
		file.setUniqueId(cursor.getString(CP.UNIQUEID_COLUMN));
		file.setType(cursor.getString(CP.TYPE_COLUMN));
		file.setTime(cursor.getLong(CP.TIME_COLUMN));
		// This works because each state's text equals its constant name; Enum.valueOf throws
		// IllegalArgumentException for any other text and NullPointerException for a null column.
		file.setAudioState(AudioFile.AudioFileState.valueOf(cursor.getString(CP.STATE_COLUMN)));
		file.setLocalFileId(cursor.getInt(CP.LOCALFILEID_COLUMN));
		// The flag is stored as an integer, so only a stored 1 reads back as true.
		file.setP4(cursor.getInt(CP.ISP4_COLUMN)==1);
		file.setReferenceMcId(cursor.getString(CP.REFERENCEMCID_COLUMN));
		return file;
	}

	@Override
	public AudioFile buildFromJSON(JSONObject jsonObject) throws JSONException {
		// FIXME not implemented
		return null;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues entry = new ContentValues();
		
		// P4 records get a different column set: link, syncId and syncType instead of the file
		// columns, plus _id when a row id is set. Non-P4 records never include _id, so an insert
		// gets an AUTOINCREMENT id.
		if(isP4()) {
			if (getId() != null) {
				entry.put(CP._ID, getId());
			}
			entry.put("link", getP4Link());
			entry.put(CP.TIME, getTime());
			entry.put("syncId", getP4SyncId());
			entry.put("syncType", getP4AreaCode());
			// Stored as the state's text, which buildFromCursor parses back with valueOf.
			entry.put(CP.STATE, getAudioState().toString());
		} else {
			entry.put(CP.REMOTEURL, getRemoteUrl());
			entry.put(CP.LOCALFILE, getLocalfile());
			entry.put(CP.UNIQUEID, getUniqueId());
			entry.put(CP.TYPE, getType());
			entry.put(CP.TIME, getTime());
			entry.put(CP.STATE, getAudioState().toString());
			entry.put(CP.LOCALFILEID, getLocalFileId());
			entry.put(CP.ISP4, isP4);
			entry.put(CP.REFERENCEMCID, getReferenceMcId());
		}
		return entry;
	}

	public String getRemoteUrl() {
		return remoteUrl;
	}

	public void setRemoteUrl(String remoteUrl) {
		this.remoteUrl = remoteUrl;
	}

	public String getLocalfile() {
		return localfile;
	}

	public void setLocalfile(String localfile) {
		this.localfile = localfile;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public AudioFileState getAudioState() {
		return audioState;
	}

	public void setAudioState(AudioFileState audioState) {
		this.audioState = audioState;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getLocalFileId() {
		return localFileId;
	}

	public void setLocalFileId(int localFileId) {
		this.localFileId = localFileId;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public boolean isP4() {
		return isP4;
	}

	public void setP4(boolean p4) {
		isP4 = p4;
	}

	/**
	 * Returns true only when the file's time lies strictly inside the last millis milliseconds.
	 * Example: now 1,000,000 and millis 60,000 give a cutoff of 940,000; a time of 950,000 returns
	 * true, and exactly 940,000 returns false.
	 */
	public boolean isNewerThan(long millis) {
		long newestTimeToKeep = System.currentTimeMillis() - millis;
		long audioFileTime = getTime();
		return audioFileTime>newestTimeToKeep;
	}

	public String getP4Link() {
		return p4Link;
	}

	public void setP4Link(String p4Link) {
		this.p4Link = p4Link;
	}

	public String getP4AreaCode() {
		return p4AreaCode;
	}

	public void setP4AreaCode(String p4AreaCode) {
		this.p4AreaCode = p4AreaCode;
	}

    public String getP4SyncId() {
        return p4SyncId;
    }

    public void setP4SyncId(String p4SyncId) {
        this.p4SyncId = p4SyncId;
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

	public String getReferenceMcId() {
		return referenceMcId;
	}

	public void setReferenceMcId(String referenceMcId) {
		this.referenceMcId = referenceMcId;
	}

	/**
	 * Each constant's text equals its name, which lets stored values be read back with valueOf; a
	 * text that differs from its name would make such rows unreadable.
	 */
	public enum AudioFileState {
		NEWSOUNDFILE("NEWSOUNDFILE"), DOWNLOADING("DOWNLOADING"),
		DOWNLOADED("DOWNLOADED"), LISTENEDTO("LISTENEDTO"),
		DELETED("DELETED"), ISERROR("ISERROR");

		private final String text;

		AudioFileState(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

}
