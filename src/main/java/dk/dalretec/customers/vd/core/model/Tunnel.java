/*
 * Tunnel moves between three forms: server JSON, database rows and Parcels. buildFromJSON first
 * checks requiredFields, then copies the keys and fills in defaults for the optional ones.
 * getContentValues writes a row by column name, while buildFromCursor reads one back by fixed
 * column index. CP holds the schema together with those names and indexes, so CREATETABLE, the
 * name constants and the *_COLUMN numbers have to change together. writeToParcel and the private
 * Parcel constructor have to agree on field order.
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

/**
 * Tunnel status row in the tunnel table, one row per tube ("east" or "west"), each with the state
 * of its three lanes. It is also built from server JSON and passed between components as a
 * Parcel.
 */
public class Tunnel extends GeoPointAbstractEntity<Tunnel> implements Parcelable {

	private static final long serialVersionUID = 1L;

	/**
	 * Built from the provider authority plus "tunnel", the same word used as ENTITYNAME and as the
	 * SQL table name.
	 */
	public final static Uri CONTENT_URI = Uri.parse("content://" + VDContentProvider.AUTHORITY + "/tunnel");
	public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.vd.tunnel";
	public final static String ENTITYNAME = "tunnel";

	/**
	 * The server's own id, filled from the JSON "id" key. It is a separate value from the
	 * inherited row id that setId and getId handle.
	 */
	private long tunnelId = 0l;
	private String location = "";
	private String text = "";
	/**
	 * "east" for the northbound tube; any other value is shown as southbound.
	 */
	private String position = "";
	/**
	 * Lane states, each "UP", "DOWN" or "CLOSED". The tunnel drawing cannot handle null, so the
	 * JSON must carry all three.
	 */
	private String icon1 = "";
	private String icon2 = "";
	private String icon3 = "";
	/**
	 * Stays 0 when the JSON has no "time" key.
	 */
	private long time = 0l;
	/**
	 * Stays "0" only on a Tunnel built with the no-argument constructor. Every JSON-built Tunnel
	 * gets its value from the required "syncId" key.
	 */
	private String syncId = "0";

	/**
	 * Keys and expected types that JSONUtil.checkFields must accept before buildFromJSON builds
	 * anything. syncId is required because rows are upserted by it, and the two tubes must not
	 * collapse into one row.
	 */
	private final Map<String, Class> requiredFields = new HashMap<String, Class>() {{
		put("syncId", String.class);
		put("latitude", Double.class);
		put("longitude", Double.class);
		put("text", String.class);
		put("position", String.class);
		put("icon1", String.class);
		put("icon2", String.class);
		put("icon3", String.class);
	}};

	public Tunnel() {}

	@Override
	public int describeContents() {
		// Returns 0 because the Parcel carries only primitives and strings, with no file
		// descriptors.
		return 0;
	}

	/**
	 * Order must match the Parcel constructor. The coordinates are the inherited fields. The row
	 * id set with setId is not written.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.tunnelId);
		dest.writeDouble(this.latitude);
		dest.writeDouble(this.longitude);
		dest.writeString(this.location);
		dest.writeString(this.text);
		dest.writeString(this.position);
		dest.writeString(this.icon1);
		dest.writeString(this.icon2);
		dest.writeString(this.icon3);
		dest.writeLong(this.time);
		dest.writeString(this.syncId);
	}

	private Tunnel(Parcel in) {
		this.tunnelId = in.readLong();
		this.latitude = in.readDouble();
		this.longitude = in.readDouble();
		this.location = in.readString();
		this.text = in.readString();
		this.position = in.readString();
		this.icon1 = in.readString();
		this.icon2 = in.readString();
		this.icon3 = in.readString();
		this.time = in.readLong();
		this.syncId = in.readString();
	}

	/**
	 * Android looks up this static field by the name CREATOR to rebuild a Tunnel from a Parcel.
	 * newArray serves typed array unparcelling.
	 */
	public static Creator<Tunnel> CREATOR = new Creator<Tunnel>() {
		@Override
		public Tunnel createFromParcel(Parcel source) {
			return new Tunnel(source);
		}

		@Override
		public Tunnel[] newArray(int size) {
			return new Tunnel[size];
		}
	};

	@Override
	public Tunnel buildFromCursor(Cursor cursor) {
		// The fixed indexes only hold when the cursor returns every column in CREATETABLE order,
		// for example from a full projection. With any other projection, each getter reads the
		// wrong column.
		Tunnel tunnel = new Tunnel();
		tunnel.setId(cursor.getLong(CP.ID_COLUMN));
		tunnel.setTunnelId(cursor.getLong(CP.TUNNEL_ID_COLUMN));
		tunnel.setLatitude(cursor.getDouble(CP.LATITUDE_COLUMN));
		tunnel.setLongitude(cursor.getDouble(CP.LONGITUDE_COLUMN));
		tunnel.setLocation(cursor.getString(CP.LOCATION_COLUMN));
		tunnel.setText(cursor.getString(CP.TEXT_COLUMN));
		tunnel.setPosition(cursor.getString(CP.POSITION_COLUMN));
		tunnel.setIcon1(cursor.getString(CP.ICON1_COLUMN));
		tunnel.setIcon2(cursor.getString(CP.ICON2_COLUMN));
		tunnel.setIcon3(cursor.getString(CP.ICON3_COLUMN));
		tunnel.setTime(cursor.getLong(CP.TIME_COLUMN));
		tunnel.setSyncId(cursor.getString(CP.SYNCID_COLUMN));
		return tunnel;
	}

	@Override
	public Tunnel buildFromJSON(JSONObject jsonObject) throws JSONException {
		Tunnel tunnel = null;
		// When checkFields rejects the object, nothing is built and the method returns null.
		// Callers must therefore handle a null result, not just a JSONException.
		if (JSONUtil.checkFields(jsonObject, requiredFields, ENTITYNAME)) {
			tunnel = new Tunnel();
			try {
				// The row id is cleared so an insert gets a fresh autoincrement id; the JSON id
				// goes to tunnelId instead.
				tunnel.setId(null);
				// The three optional keys (id, location, time) are guarded with has(). When one is
				// missing its default stays: tunnelId 0, location "", time 0.
				if (jsonObject.has("id"))
					tunnel.setTunnelId(jsonObject.getLong("id"));
				tunnel.setLatitude(jsonObject.getDouble("latitude"));
				tunnel.setLongitude(jsonObject.getDouble("longitude"));
				if (jsonObject.has("location"))
					tunnel.setLocation(jsonObject.getString("location"));
				tunnel.setText(jsonObject.getString("text"));
				tunnel.setPosition(jsonObject.getString("position"));
				tunnel.setIcon1(jsonObject.getString("icon1"));
				tunnel.setIcon2(jsonObject.getString("icon2"));
				tunnel.setIcon3(jsonObject.getString("icon3"));
				if (jsonObject.has("time"))
					tunnel.setTime(jsonObject.getLong("time"));
				tunnel.setSyncId(jsonObject.getString("syncId"));
			} catch (JSONException e) {
				// A getter that still fails after checkFields passed drops the whole Tunnel. No
				// half-filled object reaches the caller, and the exception is logged, not
				// rethrown.
				e.printStackTrace();
				tunnel = null;
			}
		}
		return tunnel;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues entry = new ContentValues();

		// A null id, which is what buildFromJSON sets, leaves _id out of the values. That gap is
		// what lets SQLite AUTOINCREMENT pick the key on insert; a row read from the cursor keeps
		// its _id, so writing it back targets the same row.
		if (getId() != null)
			entry.put(CP._ID, getId());

		// Keys are the CP column names and must match the names in CREATETABLE.
		entry.put(CP.TUNNEL_ID, getTunnelId());
		entry.put(CP.LATITUDE, getLatitude());
		entry.put(CP.LONGITUDE, getLongitude());
		entry.put(CP.LOCATION, getLocation());
		entry.put(CP.TEXT, getText());
		entry.put(CP.POSITION, getPosition());
		entry.put(CP.ICON1, getIcon1());
		entry.put(CP.ICON2, getIcon2());
		entry.put(CP.ICON3, getIcon3());
		entry.put(CP.TIME, getTime());
		entry.put(CP.SYNCID, getSyncId());

		return entry;
	}

	@Override
	public String getEntityName() {
		return Tunnel.ENTITYNAME;
	}

	@Override
	public Uri getContentUri() {
		return Tunnel.CONTENT_URI;
	}

	@Override
	public String getContentType() {
		return Tunnel.CONTENT_TYPE;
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

		/**
		 * Columns are listed in the order the *_COLUMN indexes assume: _id is 0, tunnelid 1, and
		 * so on up to syncId at 11. A new column belongs at the end, with both a name constant and
		 * the next index, or buildFromCursor shifts.
		 */
		public static final String CREATETABLE = "CREATE TABLE tunnel (_id INTEGER PRIMARY KEY AUTOINCREMENT, tunnelid INTEGER, latitude REAL, longitude REAL, location TEXT, text TEXT, position TEXT, icon1 TEXT, icon2 TEXT, icon3 TEXT, time INTEGER, syncId TEXT);";
		public static final String DROPTABLE = "DROP TABLE IF EXISTS tunnel;";

		public static final String TUNNEL_ID = "tunnelid";
		public static final String LATITUDE = "latitude";
		public static final String LONGITUDE = "longitude";
		public static final String LOCATION = "location";
		public static final String TEXT = "text";
		public static final String POSITION = "position";
		public static final String ICON1 = "icon1";
		public static final String ICON2 = "icon2";
		public static final String ICON3 = "icon3";
		public static final String TIME = "time";
		public static final String SYNCID = "syncId";

		/**
		 * This refers to the _id column named by BaseColumns._ID, which getContentValues writes
		 * through CP._ID.
		 */
		public static final int ID_COLUMN = 0;
		public static final int TUNNEL_ID_COLUMN = 1;
		public static final int LATITUDE_COLUMN = 2;
		public static final int LONGITUDE_COLUMN = 3;
		public static final int LOCATION_COLUMN = 4;
		public static final int TEXT_COLUMN = 5;
		public static final int POSITION_COLUMN = 6;
		public static final int ICON1_COLUMN = 7;
		public static final int ICON2_COLUMN = 8;
		public static final int ICON3_COLUMN = 9;
		public static final int TIME_COLUMN = 10;
		public static final int SYNCID_COLUMN = 11;

	}

	//*** Getters and setters
	public long getTunnelId() {
		return tunnelId;
	}

	/**
	 * This is the server id only. The database row id is set through the inherited setId.
	 */
	public void setTunnelId(long tunnelId) {
		this.tunnelId = tunnelId;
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

	public String getPosition() {
		return position;
	}

	/**
	 * The tube check compares against "east" exactly, so a value in a different case counts as
	 * southbound.
	 */
	public void setPosition(String position) {
		this.position = position;
	}

	public String getIcon1() {
		return icon1;
	}

	public void setIcon1(String icon1) {
		this.icon1 = icon1;
	}

	public String getIcon2() {
		return icon2;
	}

	public void setIcon2(String icon2) {
		this.icon2 = icon2;
	}

	public String getIcon3() {
		return icon3;
	}

	public void setIcon3(String icon3) {
		this.icon3 = icon3;
	}

	public long getTime() {
		return time;
	}

	/**
	 * Stored as-is in the INTEGER column; no unit conversion happens in this class.
	 */
	public void setTime(long time) {
		this.time = time;
	}

	public String getSyncId() {
		return syncId;
	}

	public void setSyncId(String syncId) {
		this.syncId = syncId;
	}

}
