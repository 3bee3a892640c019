/*
 * Models one stretch of a route, with its names, travel times, traffic state and the vdmmId that
 * TrimRoute.getTrimSegments matches against. Like TrimRoute, a segment is built from JSON, stored
 * through getContentValues into the CP table, read back by position in buildFromCursor, and passed
 * between components as a parcel.
 */
package dk.dalretec.customers.vd.core.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import dk.dalretec.customers.vd.core.provider.VDContentProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class TrimSegment extends GeoPointAbstractEntity<TrimSegment> implements
		Parcelable {

	private static final long serialVersionUID = 1L;

	public static final String ENTITYNAME = "trimsegment";
	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ VDContentProvider.AUTHORITY + "/" + ENTITYNAME);
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.vd."
			+ ENTITYNAME;

	String segmentName;
	String segmentSubName;
	Long actualTravelTime;
	Long freeflowTravelTime;
	/**
	 * A new segment starts as EMPTY, which TrimRoute.getHtmlString does not treat as missing data.
	 * setTrafficState maps null to UNKNOWN instead.
	 */
	String trafficState = "EMPTY";
	Long vdmmId;

	public TrimSegment() {
		super();
	}

	/**
	 * Positions must match CREATETABLE order because buildFromCursor reads by index. INDEX is the
	 * segmentindex column, filled from getIndex.
	 */
	public static final class CP implements BaseColumns {

		public static final String SEGMENTNAME = "segmentname";

		public static final String SEGMENTSUBNAME = "segmentsubname";

		public static final String ACTUALTRAVELTIME = "actualtraveltime";

		public static final String FREEFLOWTRAVELTIME = "freeflowtraveltime";

		public static final String TRAFFICSTATE = "trafficstate";

		public static final String INDEX = "segmentindex";

		public static final String VDMMID = "vdmmid";

		public static final int ID_COLUMN = 0;
		public static final int SEGMENTNAME_COLUMN = 1;
		public static final int SEGMENTSUBNAME_COLUMN = 2;
		public static final int ACTUALTRAVELTIME_COLUMN = 3;
		public static final int FREEFLOWTRAVELTIME_COLUMN = 4;
		public static final int TRAFFICSTATE_COLUMN = 5;
		public static final int INDEX_COLUMN = 6;
		public static final int VDMMID_COLUMN = 7;

		public static final String DROPTABLE = "DROP TABLE IF EXISTS "
				+ ENTITYNAME + ";";
		public static final String CREATETABLE = "CREATE TABLE " + ENTITYNAME
				+ " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ SEGMENTNAME + " TEXT, " + SEGMENTSUBNAME + " TEXT, "
				+ ACTUALTRAVELTIME + " INTEGER, " + FREEFLOWTRAVELTIME
				+ " INTEGER, " + TRAFFICSTATE + " TEXT, " + INDEX + " INTEGER, "
				+ VDMMID + " INTEGER);";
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

	// Getters / setters

	public String getSegmentName() {
		return segmentName;
	}

	public void setSegmentName(String segmentName) {
		this.segmentName = segmentName;
	}

	public String getSegmentSubName() {
		return segmentSubName;
	}

	public void setSegmentSubName(String segmentSubName) {
		this.segmentSubName = segmentSubName;
	}

	public Long getActualTravelTime() {
		return actualTravelTime;
	}

	public void setActualTravelTime(Long actualTravelTime) {
		this.actualTravelTime = actualTravelTime;
	}

	public Long getFreeflowTravelTime() {
		return freeflowTravelTime;
	}

	public void setFreeflowTravelTime(Long freeflowTravelTime) {
		this.freeflowTravelTime = freeflowTravelTime;
	}

	public String getTrafficState() {
		return trafficState;
	}

	public void setTrafficState(String trafficState) {

		// A null state, such as a NULL column read by buildFromCursor, becomes UNKNOWN, which
		// TrimRoute.getHtmlString shows as no data.
		if (trafficState == null) {
			trafficState = "UNKNOWN";
		}

		this.trafficState = trafficState;
	}

	public Long getVdmmId() {
		return vdmmId;
	}

	public void setVdmmId(Long vdmmId) {
		this.vdmmId = vdmmId;
	}

	/**
	 * Unboxes both times, so both must be set. Example: 300 - 240 = 60.
	 */
	public long getAdditionalTime() {
		return this.actualTravelTime - this.freeflowTravelTime;
	}

	@Override
	public TrimSegment buildFromCursor(Cursor c) {
		TrimSegment p = new TrimSegment();
		p.setId(c.getLong(CP.ID_COLUMN));
		p.setSegmentName(c.getString(CP.SEGMENTNAME_COLUMN));
		p.setSegmentSubName(c.getString(CP.SEGMENTSUBNAME_COLUMN));
		p.setActualTravelTime(c.getLong(CP.ACTUALTRAVELTIME_COLUMN));
		p.setFreeflowTravelTime(c.getLong(CP.FREEFLOWTRAVELTIME_COLUMN));
		p.setTrafficState(c.getString(CP.TRAFFICSTATE_COLUMN));
		p.setIndex(c.getLong(CP.INDEX_COLUMN));
		p.setVdmmId(c.getLong(CP.VDMMID_COLUMN));

		return p;
	}

	@Override
	public TrimSegment buildFromJSON(JSONObject json) throws JSONException {
		TrimSegment p = new TrimSegment();
		p.setId(null);

		if (json.has("title")) {
			p.setSegmentName(json.getString("title"));
		}
		if (json.has("subTitle")) {
			p.setSegmentSubName(json.getString("subTitle"));
		}
		if (json.has("actualTravelTime")) {
			p.setActualTravelTime(json.getLong("actualTravelTime"));
		}
		if (json.has("freeFlowTravelTime")) {
			p.setFreeflowTravelTime(json.getLong("freeFlowTravelTime"));
		}
		if (json.has("trafficState")) {
			p.setTrafficState((json.getString("trafficState")));
		}
		if (json.has("vdmmid")) {
			p.setVdmmId(json.getLong("vdmmid"));
		}

		return p;
	}

	// ContentValues
	@Override
	public ContentValues getContentValues() {

		ContentValues entry = new ContentValues();
		// The id is added only when set, so inserts get an autoincrement key.
		if (getId() != null) {
			entry.put(CP._ID, getId());
		}
		entry.put(CP.SEGMENTNAME, getSegmentName());
		entry.put(CP.SEGMENTSUBNAME, getSegmentSubName());
		entry.put(CP.ACTUALTRAVELTIME, getActualTravelTime());
		entry.put(CP.FREEFLOWTRAVELTIME, getFreeflowTravelTime());
		entry.put(CP.TRAFFICSTATE, getTrafficState());
		entry.put(CP.INDEX, getIndex());
		entry.put(CP.VDMMID, getVdmmId());

		return entry;

	}

	/**
	 * Reads in the order writeToParcel writes. trafficState is assigned directly, bypassing the
	 * setter, so a null written state stays null rather than becoming UNKNOWN.
	 */
	private TrimSegment(Parcel in) {

		segmentName = in.readString();
		segmentSubName = in.readString();
		vdmmId = (Long) in.readValue(Long.class.getClassLoader());
		actualTravelTime = (Long) in.readValue(Long.class.getClassLoader());
		freeflowTravelTime = (Long) in.readValue(Long.class.getClassLoader());
		trafficState = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();
		this.distance = in.readDouble();

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// Order must mirror the Parcel constructor. The id and index are not part of the parcel.
		dest.writeString(segmentName);
		dest.writeString(segmentSubName);
		dest.writeValue(vdmmId);
		dest.writeValue(actualTravelTime);
		dest.writeValue(freeflowTravelTime);
		dest.writeString(trafficState);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeDouble(this.distance);

	}

	public static Parcelable.Creator<TrimSegment> CREATOR = new Parcelable.Creator<TrimSegment>() {
		public TrimSegment createFromParcel(Parcel in) {
			return new TrimSegment(in);
		}

		public TrimSegment[] newArray(int size) {
			return new TrimSegment[size];
		}
	};

}
