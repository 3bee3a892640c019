/*
 * Holds a named area given by two latitude/longitude pairs and stores it in the predefinedarea
 * table. Rows are turned into objects with buildFromCursor, using CP positions, and objects are
 * turned into rows with getContentValues, using CP names.
 */
package dk.dalretec.customers.vd.core.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import dk.dalretec.customers.vd.core.provider.VDContentProvider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the predefined areas of interest.
 */
public class PredefinedArea extends AbstractEntity<PredefinedArea> {
	private static final long serialVersionUID = 1L;

	public static final String ENTITYNAME = "predefinedarea";
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.vd.predefinedarea";
	public static final Uri CONTENT_URI = Uri.parse("content://" + VDContentProvider.AUTHORITY
			+ "/predefinedarea");

	/**
	 * No defaults are set here: name stays null and the coordinates stay 0 until they are set.
	 */
	String name;
	double latitude1;
	double latitude2;
	double longitude1;
	double longitude2;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getLatitude1() {
		return latitude1;
	}

	public void setLatitude1(double latitude1) {
		this.latitude1 = latitude1;
	}

	public double getLongitude1() {
		return longitude1;
	}

	public void setLongitude1(double longitude1) {
		this.longitude1 = longitude1;
	}

	public double getLatitude2() {
		return latitude2;
	}

	public void setLatitude2(double latitude2) {
		this.latitude2 = latitude2;
	}

	public double getLongitude2() {
		return longitude2;
	}

	public void setLongitude2(double longitude2) {
		this.longitude2 = longitude2;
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
	 * Reads by position. The table order is name, latitude1, longitude1, latitude2, longitude2,
	 * which differs from the field declaration order, so the indices must follow CREATETABLE and
	 * not the fields.
	 */
	public PredefinedArea buildFromCursor(Cursor c) {
		PredefinedArea a = new PredefinedArea();

		a.setId(c.getLong(CP.ID_COLUMN));
		a.setName(c.getString(CP.NAME_COLUMN));
		a.setLatitude1(c.getDouble(CP.LATITUDE1_COLUMN));
		a.setLongitude1(c.getDouble(CP.LONGITUDE1_COLUMN));
		a.setLatitude2(c.getDouble(CP.LATITUDE2_COLUMN));
		a.setLongitude2(c.getDouble(CP.LONGITUDE2_COLUMN));

		return a;
	}
	
	public PredefinedArea buildFromJSON (JSONObject json) throws JSONException {
		PredefinedArea a = new PredefinedArea();
		
		return a;
	}

	/**
	 * _id is included only when an id is set, so a new area gets an autoincrement id when
	 * inserted.
	 */
	@Override
	public ContentValues getContentValues() {
		ContentValues entry = new ContentValues();

		if (getId() != null) entry.put(CP._ID, getId());

		entry.put(CP.NAME, getName());
		entry.put(CP.LATITUDE1, getLatitude1());
		entry.put(CP.LONGITUDE1, getLongitude1());
		entry.put(CP.LATITUDE2, getLatitude2());
		entry.put(CP.LONGITUDE2, getLongitude2());

		return entry;
	}

	/**
	 * Each *_COLUMN index must match the column's position in CREATETABLE, with _ID from
	 * BaseColumns at position 0.
	 */
	public static final class CP implements BaseColumns {

		public static final String CREATETABLE = "CREATE TABLE predefinedarea (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, latitude1 REAL, longitude1 REAL, latitude2 REAL, longitude2 REAL)";
		public static final String DROPTABLE = "DROP TABLE IF EXISTS predefinedarea;";
		public static final String NAME = "name";
		public static final String LATITUDE1 = "latitude1";
		public static final String LONGITUDE1 = "longitude1";
		public static final String LATITUDE2 = "latitude2";
		public static final String LONGITUDE2 = "longitude2";

		public static final int ID_COLUMN = 0;
		public static final int NAME_COLUMN = 1;
		public static final int LATITUDE1_COLUMN = 2;
		public static final int LONGITUDE1_COLUMN = 3;
		public static final int LATITUDE2_COLUMN = 4;
		public static final int LONGITUDE2_COLUMN = 5;
	}
}
