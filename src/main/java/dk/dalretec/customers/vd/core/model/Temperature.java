/*
 * Maps one temperature reading between four forms: a row of the SQLite table defined in CP, a
 * Cursor row, a JSON object and a Parcel. The reading holds air and road values at a
 * latitude/longitude, a zoom-level flag, a sync id and a changed flag. buildFromCursor reads by
 * the fixed column indexes in CP, while getContentValues writes by column name. buildFromJSON
 * creates a new entity with no id from the keys "air" and "road". The Parcel constructor and
 * writeToParcel share one field order, which includes latitude, longitude and distance held by
 * GeoPointAbstractEntity.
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

public class Temperature extends GeoPointAbstractEntity<Temperature> implements Parcelable {
	private static final long serialVersionUID = 1L;
	public static final String ENTITYNAME = "temperature";
	public final static Uri CONTENT_URI = Uri.parse("content://" + VDContentProvider.AUTHORITY + "/" + ENTITYNAME);
	public static final String CONTENT_TYPE  = "vnd.android.cursor.dir/vnd.vd." + ENTITYNAME;

	/**
	 * Class holding the setup of the content provider for this entity.
	 */
	public static final class CP implements BaseColumns {
		public static final String CHANGED = "changed";
		public static final String AIRTEMP = "airtemp";
		public static final String ROADTEMP = "roadtemp";
		public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
		public static final String ZOOMLEVELSHOW = "zoomlevelshow";
        public static final String SYNCID = "syncId";

		/**
		 * These indexes must follow the column order of CREATETABLE (_id, changed, airtemp,
		 * roadtemp, latitude, longitude, zoomlevelshow, syncId). buildFromCursor reads by
		 * position, so a cursor whose projection uses another order would fill the wrong fields.
		 */
		public static final int ID_COLUMN = 0;
		public static final int CHANGED_COLUMN = 1;
		public static final int AIRTEMP_COLUMN = 2;
		public static final int ROADTEMP_COLUMN = 3;
        public static final int LATITUDE_COLUMN = 4;
		public static final int LONGITUDE_COLUMN = 5;
		public static final int ZOOMLEVELSHOW_COLUMN = 6;
        public static final int SYNCID_COLUMN = 7;

        /**
         * Booleans are stored as INTEGER 1/0 and the coordinates and temperatures as REAL; _id is
         * generated by AUTOINCREMENT when an insert supplies none.
         */
        public static final String CREATETABLE = "CREATE TABLE "+ ENTITYNAME +" ("+ _ID +" INTEGER PRIMARY KEY AUTOINCREMENT, "+ CHANGED +" INTEGER, "+ AIRTEMP +" REAL, "+ ROADTEMP +" REAL, "+ LATITUDE +" REAL, "+ LONGITUDE +" REAL, "+ ZOOMLEVELSHOW +" INTEGER, "+SYNCID+" TEXT);";
		public static final String DROPTABLE = "DROP TABLE IF EXISTS "+ ENTITYNAME +";";
	}

	/**
	 * Keys and expected types handed to JSONUtil.checkFields; note that the JSON keys "air" and
	 * "road" differ from the table column names airtemp and roadtemp.
	 */
	private final Map<String, Class> requiredFields = new HashMap<String, Class>() {{
		put("syncVersion", Long.class);
		put("syncId", String.class);
		put("latitude", Double.class);
		put("longitude", Double.class);
		put("air", Double.class);
		put("road", Double.class);
	}};

	/**
	 * These defaults remain for any key the JSON omits, e.g. a missing zoomLevelShow leaves the
	 * flag false and a missing syncId leaves an empty string.
	 */
	boolean changed = false;
	double airTemp = 0;
	double roadTemp = 0;
	boolean zoomLevelShow = false;
    String syncId = "";

	public Temperature() { }

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other shifts every later value.
	 */
	private Temperature(Parcel in) {
		changed = in.readByte() != 0;
		airTemp = in.readDouble();
		roadTemp = in.readDouble();
		zoomLevelShow = in.readByte() != 0;
        syncId = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        distance = in.readDouble();
	}

	@Override
	public String getEntityName() {
		return ENTITYNAME;
	}

	@Override
	public Uri getContentUri() {
		return Temperature.CONTENT_URI;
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

	@Override
	public Temperature buildFromCursor(Cursor cursor) {
		Temperature t = new Temperature();

		t.setId(cursor.getLong(CP.ID_COLUMN));
		// Only a stored 1 reads as true; 0 or any other stored number gives false.
		t.setChanged(cursor.getLong(CP.CHANGED_COLUMN) == 1);
		t.setAirTemp(cursor.getDouble(CP.AIRTEMP_COLUMN));
		t.setRoadTemp(cursor.getDouble(CP.ROADTEMP_COLUMN));
		t.setLatitude(cursor.getDouble(CP.LATITUDE_COLUMN));
		t.setLongitude(cursor.getDouble(CP.LONGITUDE_COLUMN));
		t.setZoomLevelShow(cursor.getLong(CP.ZOOMLEVELSHOW_COLUMN) == 1);
        t.setSyncId(cursor.getString(CP.SYNCID_COLUMN));

		return t;
	}

	@Override
	public Temperature buildFromJSON(JSONObject json) throws JSONException {
		// When checkFields rejects the object, null is returned instead of an entity, so callers
		// must handle a null result.
		if(!JSONUtil.checkFields(json, requiredFields, ENTITYNAME))
			return null;

		Temperature t = new Temperature();

		// A null id makes getContentValues leave out _ID, so an insert lets SQLite assign a new
		// key; entities built from JSON are also flagged changed.
		t.setId(null);
		t.setChanged(true);
		if(json.has("air"))
			t.setAirTemp(json.getDouble("air"));
		if(json.has("road"))
			t.setRoadTemp(json.getDouble("road"));
		if(json.has("latitude"))
			t.setLatitude(json.getDouble("latitude"));
		if(json.has("longitude"))
			t.setLongitude(json.getDouble("longitude"));
		if(json.has("zoomLevelShow"))
			t.setZoomLevelShow(json.getBoolean("zoomLevelShow"));
        if(json.has("syncId"))
            t.setSyncId(json.getString("syncId"));

		return t;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();

		// An entity read from the database keeps its id here, so its values target the same row; a
		// new entity has no id and gets one from AUTOINCREMENT.
		if (getId() != null)
			values.put(CP._ID, getId());
		values.put(CP.CHANGED, isChanged() ? 1 : 0);
		values.put(CP.AIRTEMP, getAirTemp());
		values.put(CP.ROADTEMP, getRoadTemp());
		values.put(CP.LATITUDE, getLatitude());
		values.put(CP.LONGITUDE, getLongitude());
		values.put(CP.ZOOMLEVELSHOW, isZoomLevelShow() ? 1 : 0);
        values.put(CP.SYNCID, getSyncId());

        return values;	}

	public String getSyncId() {
		return syncId;
	}
	public void setSyncId(String syncId) {
		this.syncId = syncId;
	}

	public boolean isChanged() {
		return changed;
	}
	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public double getAirTemp() {
		return airTemp;
	}
	public void setAirTemp(double airTemp) {
		this.airTemp = airTemp;
	}

	public double getRoadTemp() {
		return roadTemp;
	}
	public void setRoadTemp(double roadTemp) {
		this.roadTemp = roadTemp;
	}

	public boolean isZoomLevelShow() {
		return zoomLevelShow;
	}
	public void setZoomLevelShow(boolean zoomLevelShow) {
		this.zoomLevelShow = zoomLevelShow;
	}



	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Booleans travel as single bytes, 1 for true; the constructor treats any non-zero byte as
		// true.
		dest.writeByte(changed ? (byte)1 : (byte)0);
		dest.writeDouble(airTemp);
		dest.writeDouble(roadTemp);
		dest.writeByte(zoomLevelShow ? (byte)1 : (byte)0);
        dest.writeString(syncId);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(distance);
	}

	/**
	 * Android's Parcelable mechanism finds this field by name and rebuilds instances through the
	 * private Parcel constructor.
	 */
	public static Parcelable.Creator<Temperature> CREATOR = new Parcelable.Creator<Temperature>() {
		public Temperature createFromParcel(Parcel in) {
			return new Temperature(in);
		}
		public Temperature[] newArray(int size) {
			return new Temperature[size];
		}
	};
}
