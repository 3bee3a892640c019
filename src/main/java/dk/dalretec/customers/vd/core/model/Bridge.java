/*
 * Holds one bridge status record and converts it among JSON objects, rows of the bridge table and
 * Parcels. The record has a position, location and text, an open flag, a time and a sync id.
 * buildFromJSON fills a new instance once JSONUtil.checkFields accepts the object against
 * requiredFields. getContentValues writes an instance as table columns, and buildFromCursor reads
 * it back by the column positions in CP. writeToParcel and the private Parcel constructor share
 * one field order.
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

public class Bridge extends GeoPointAbstractEntity<Bridge> implements Parcelable {

	private static final long serialVersionUID = 1L;

	public final static Uri CONTENT_URI = Uri.parse("content://" + VDContentProvider.AUTHORITY + "/bridge");
	public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.vd.bridge";
	public final static String ENTITYNAME = "bridge";

	private static final String LOG_TAG = "Bridge";

	/**
	 * The bridge's own id, taken from the JSON "id" key, kept apart from the database row id set
	 * through setId.
	 */
	private long bridgeId = 0l;
	private double latitude = 0;
	private double longitude = 0;
	private String location = "";
	private String text = "";
	private boolean open = true;
	private long time = 0l;
	private String syncId = "0";

	/**
	 * Maps each JSON key to the value class that buildFromJSON passes to JSONUtil.checkFields; id,
	 * location, time and syncId are absent here and are read only if present.
	 */
	private final Map<String, Class> requiredFields = new HashMap<String, Class>() {{
		put("open", Boolean.class);
		put("latitude", Double.class);
		put("longitude", Double.class);
		put("text", String.class);
	}};

	public Bridge() {}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The row id from setId is not written, so it does not survive parcelling; the Parcel
		// constructor must read these eight values in this same order.
		dest.writeLong(this.bridgeId);
		dest.writeDouble(getLatitude());
		dest.writeDouble(getLongitude());
		dest.writeString(this.location);
		dest.writeString(this.text);
		// The boolean goes into the Parcel as a byte, 1 for open and 0 for closed, and any
		// non-zero byte reads back as open.
		dest.writeByte(this.open ? (byte) 1 : (byte) 0);
		dest.writeLong(this.time);
		dest.writeString(this.syncId);
	}

	private Bridge(Parcel in) {
		this.bridgeId = in.readLong();
		setLatitude(in.readDouble());
		setLongitude(in.readDouble());
		this.location = in.readString();
		this.text = in.readString();
		this.open = in.readByte() != 0;
		this.time = in.readLong();
		this.syncId = in.readString();
	}

	public static Creator<Bridge> CREATOR = new Creator<Bridge>() {
		@Override
		public Bridge createFromParcel(Parcel source) {
			return new Bridge(source);
		}

		@Override
		public Bridge[] newArray(int size) {
			return new Bridge[size];
		}
	};

	@Override
	public Bridge buildFromCursor(Cursor cursor) {
		Bridge bridge = new Bridge();
		bridge.setId(cursor.getLong(CP.ID_COLUMN));
		bridge.setBridgeId(cursor.getLong(CP.BRIDGE_ID_COLUMN));
		bridge.setLatitude(cursor.getDouble(CP.LATITUDE_COLUMN));
		bridge.setLongitude(cursor.getDouble(CP.LONGITUDE_COLUMN));
		bridge.setLocation(cursor.getString(CP.LOCATION_COLUMN));
		bridge.setText(cursor.getString(CP.TEXT_COLUMN));
		// Open is stored as 1 or 0 in a column declared TEXT; reading it as a long and comparing
		// with 1 turns any other value into closed.
		bridge.setOpen((cursor.getLong(CP.OPEN_COLUMN) == 1));
		bridge.setTime(cursor.getLong(CP.TIME_COLUMN));
		bridge.setSyncId(cursor.getString(CP.SYNCID_COLUMN));
		return bridge;
	}

	@Override
	public Bridge buildFromJSON(JSONObject jsonObject) throws JSONException {
		// Stays null when checkFields rejects the object, so callers must handle a null result.
		Bridge bridge = null;
		if (JSONUtil.checkFields(jsonObject, requiredFields, ENTITYNAME)) {
			bridge = new Bridge();
			if (jsonObject != null) {
				try {
					// A null row id makes getContentValues leave out _id, so inserting the bridge
					// lets the table assign one.
					bridge.setId(null);
					if (jsonObject.has("id"))
						bridge.setBridgeId(jsonObject.getLong("id"));
					if (jsonObject.has("latitude"))
						bridge.setLatitude(jsonObject.getDouble("latitude"));
					if (jsonObject.has("longitude"))
						bridge.setLongitude(jsonObject.getDouble("longitude"));
					if (jsonObject.has("location"))
						bridge.setLocation(jsonObject.getString("location"));
					if (jsonObject.has("text"))
						bridge.setText(jsonObject.getString("text"));
					if (jsonObject.has("open"))
						bridge.setOpen(jsonObject.getBoolean("open"));
					if (jsonObject.has("time"))
						bridge.setTime(jsonObject.getLong("time"));
					if (jsonObject.has("syncId"))
						bridge.setSyncId(jsonObject.getString("syncId"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return bridge;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues entry = new ContentValues();

		// _id is included only when a row id is set; without it, an insert gets a new
		// AUTOINCREMENT id.
		if (getId() != null)
			entry.put(CP._ID, getId());

		entry.put(CP.BRIDGE_ID, getBridgeId());
		entry.put(CP.LATITUDE, getLatitude());
		entry.put(CP.LONGITUDE, getLongitude());
		entry.put(CP.LOCATION, getLocation());
		entry.put(CP.TEXT, getText());
		entry.put(CP.OPEN, (isOpen() ? 1 : 0));
		entry.put(CP.TIME, getTime());
		entry.put(CP.SYNCID, getSyncId());

		return entry;
	}

	@Override
	public String getEntityName() {
		return Bridge.ENTITYNAME;
	}

	@Override
	public Uri getContentUri() {
		return Bridge.CONTENT_URI;
	}

	@Override
	public String getContentType() {
		return Bridge.CONTENT_TYPE;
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

		public static final String CREATETABLE = "CREATE TABLE bridge (_id INTEGER PRIMARY KEY AUTOINCREMENT, bridgeid INTEGER, latitude REAL, longitude REAL, location TEXT, text TEXT, open TEXT, time INTEGER, syncId TEXT);";
		public static final String DROPTABLE = "DROP TABLE IF EXISTS bridge;";

		public static final String BRIDGE_ID = "bridgeid";
		public static final String LATITUDE = "latitude";
		public static final String LONGITUDE = "longitude";
		public static final String LOCATION = "location";
		public static final String TEXT = "text";
		public static final String OPEN = "open";
		public static final String TIME = "time";
		public static final String SYNCID = "syncId";

		/**
		 * These positions follow the column order of CREATETABLE and assume a cursor over all
		 * columns in that order.
		 */
		public static final int ID_COLUMN = 0;
		public static final int BRIDGE_ID_COLUMN = 1;
		public static final int LATITUDE_COLUMN = 2;
		public static final int LONGITUDE_COLUMN = 3;
		public static final int LOCATION_COLUMN = 4;
		public static final int TEXT_COLUMN = 5;
		public static final int OPEN_COLUMN = 6;
		public static final int TIME_COLUMN = 7;
		public static final int SYNCID_COLUMN = 8;

	}

	//*** Getters and setters
	public Long getBridgeId() {
		return bridgeId;
	}

	/**
	 * Unboxes its argument, so passing null throws NullPointerException; setTime behaves the same
	 * way.
	 */
	public void setBridgeId(Long bridgeId) {
		this.bridgeId = bridgeId;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public Long getTime() {
		return time;
	}

	public void setTime(Long time) {
		this.time = time;
	}

	public String getSyncId() {
		return syncId;
	}

	public void setSyncId(String syncId) {
		this.syncId = syncId;
	}

}
