/*
 * Models a named traffic route for the content provider, a popup screen and Android parcels.
 * Routes are built from service JSON by buildFromJSON, written through getContentValues into the
 * table that CP.CREATETABLE defines, and read back by position in buildFromCursor. The route keeps
 * its segment ids as JSON text. getTrimSegments resolves them once against a supplied list of
 * TrimSegment objects and caches the result, which getHtmlString and writeToParcel then use. The
 * route's position is the centre of its EN/WS bounding box.
 */
package dk.dalretec.customers.vd.core.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.util.Log;

import dk.dalretec.customers.vd.core.provider.VDContentProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrimRoute extends GeoPointAbstractEntity<TrimRoute> implements PopupEntity {

	private static final long serialVersionUID = 1L;

	public static final String ENTITYNAME = "trimroute";
	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ VDContentProvider.AUTHORITY + "/" + ENTITYNAME);
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.vd."
			+ ENTITYNAME;

	/**
	 * Boxed Long fields may be null. The parcel code uses readValue and writeValue so a null
	 * survives the round trip, unlike vdmmId, which is a primitive.
	 */
	private Long version;
	private String routeName = "";
	private Long actualTravelTime;
	private Long freeflowTravelTime;
	private String trafficState;
	private String segmentsAsString;
	private long vdmmId;

	/**
	 * Cache for resolved segments. null means not yet resolved. It is filled lazily by
	 * getTrimSegments, or directly from a parcel.
	 */
	private List<TrimSegment> segments;

	/**
	 * Bounding-box corners, taken from the JSON objects eastNorth and westSouth. They are
	 * package-private, so other classes in the package can also write them.
	 */
	double latitudeEN;
	double longitudeEN;
	double latitudeWS;
	double longitudeWS;

	public TrimRoute() {
		super();
	}

	/**
	 * Column names and zero-based positions. Each *_COLUMN value must equal that column's position
	 * in CREATETABLE, because buildFromCursor reads by index, so adding a column means updating
	 * both.
	 */
	public static final class CP implements BaseColumns {

		public static final String VERSION = "version";

		public static final String ROUTENAME = "routename";

		public static final String ACTUALTRAVELTIME = "actualtraveltime";

		public static final String FREEFLOWTRAVELTIME = "freeflowtraveltime";

		public static final String TRAFFICSTATE = "trafficstate";

		public static final String VDMMID = "vdmmid";

		public static final String SEGMENTSASSTRING = "segmentsasstring";

		public static final String LATITUDE = "latitude";

		public static final String LONGITUDE = "longitude";

		public static final String LATITUDENE = "latitudeEN";

		public static final String LONGITUDENE = "longitudeEN";

		public static final String LATITUDESW = "latitudeWS";

		public static final String LONGITUDESW = "longitudeWS";

		public static final int ID_COLUMN = 0;
		public static final int VERSION_COLUMN = 1;
		public static final int ROUTENAME_COLUMN = 2;
		public static final int ACTUALTRAVELTIME_COLUMN = 3;
		public static final int FREEFLOWTRAVELTIME_COLUMN = 4;
		public static final int TRAFFICSTATE_COLUMN = 5;
		public static final int VDMMID_COLUMN = 6;
		public static final int SEGMENTSASSTRING_COLUMN = 7;
		public static final int LATITUDE_COLUMN = 8;
		public static final int LONGITUDE_COLUMN = 9;
		public static final int LATITUDEEN_COLUMN = 10;
		public static final int LONGITUDEEN_COLUMN = 11;
		public static final int LATITUDEWS_COLUMN = 12;
		public static final int LONGITUDEWS_COLUMN = 13;

		public static final String DROPTABLE = "DROP TABLE IF EXISTS "
				+ ENTITYNAME + ";";
		/**
		 * _ID autoincrements, so a row inserted without an id gets a new key from SQLite.
		 */
		public static final String CREATETABLE = "CREATE TABLE " + ENTITYNAME
				+ " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ VERSION + " INTEGER, " + ROUTENAME + " TEXT, "
				+ ACTUALTRAVELTIME + " INTEGER, " + FREEFLOWTRAVELTIME
				+ " INTEGER, " + TRAFFICSTATE + " TEXT, " + VDMMID
				+ " INTEGER," + SEGMENTSASSTRING + " TEXT," + LATITUDE
				+ " REAL, " + LONGITUDE + " REAL, " + LATITUDENE + " REAL, "
				+ LONGITUDENE + " REAL, " + LATITUDESW + " REAL, " + LONGITUDESW
				+ " REAL);";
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
	 * Builds one bold heading and one status paragraph per segment. It passes null to
	 * getTrimSegments, so it relies on segments having been resolved earlier with the full list,
	 * or restored from a parcel.
	 */
	@Override
	public String getHtmlString() {

		String webcontent = "";
		for (TrimSegment point : getTrimSegments(null)) {
			webcontent = webcontent + "<p><b>" + point.getSegmentName()
					+ "</b></p>";
			// Converts seconds to whole minutes with Math.round, which rounds half up. For
			// example, 125 s gives round(2.08) = 2 and 400 s gives round(6.67) = 7. Negative
			// results are clamped to 0.
			int temptime = Math.round(point.getActualTravelTime() / 60f);
			if (temptime <= 0) {
				temptime = 0;
			}

			String message = "Aktuel rejsetid <b>" + temptime + " min.</b>";
			// Delay over free flow, clamped at zero so that a faster-than-free-flow trip shows no
			// extra time.
			double travelTime = point.getActualTravelTime()
					- point.getFreeflowTravelTime();
			if (travelTime < 0) {
				travelTime = 0;
			}
			int addiontionalTravelTime = Double.valueOf(
					Math.round(travelTime / 60f)).intValue();

			// Three cases. No delay shows nothing. A delay under 30 s rounds to 0 and shows (+<1
			// min.), e.g. 125 - 100 = 25 s. Otherwise the rounded minutes are shown, e.g. 400 -
			// 250 = 150 s gives round(2.5) = 3.
			String additionalTimeText = "";
			if (travelTime == 0) {
				additionalTimeText = "";
			} else if (addiontionalTravelTime < 1) {
				additionalTimeText = "<b>(+<1 min.)</b>";
			} else {
				additionalTimeText = "<b>(+" + addiontionalTravelTime
						+ " min.)</b>";
			}

			// An UNKNOWN or NOTDEFINED state, in any letter case, replaces both texts with the
			// no-data message. Other states, such as EMPTY, still show times.
			if (point.getTrafficState().equalsIgnoreCase("UNKNOWN")
					|| point.getTrafficState().equalsIgnoreCase("NOTDEFINED")) {

				additionalTimeText = "";
				message = "Ingen data for strækningen";
			}
			webcontent = webcontent + "<p>" + message + " "
					+ additionalTimeText + "</p>";
		}

		return webcontent;
	}

	@Override
	public String getTitleStripHeading() {
		return getRouteName();
	}

	@Override
	public String getActionBarHeading() {
		return "Rejsetider";
	}

	/**
	 * Identity is vdmmId plus a null-safe routeName. Id, times and coordinates are ignored, so a
	 * route freshly built from JSON equals a stored row with the same name and vdmmId.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o){
			return true;
		}
		if (o == null || getClass() != o.getClass()){
			return false;
		}

		TrimRoute trimRoute = (TrimRoute) o;

		if (vdmmId != trimRoute.vdmmId){
			return false;
		}
		if (routeName != null ? !routeName.equals(trimRoute.routeName)
				: trimRoute.routeName != null){
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals. The shift-and-xor folds the 64-bit vdmmId into 32
		// bits.
		int result = routeName != null ? routeName.hashCode() : 0;
		result = 31 * result + (int) (vdmmId ^ (vdmmId >>> 32));
		return result;
	}

	public double getLatitudeEN() {
		return latitudeEN;
	}

	public void setLatitudeEN(double latitudeEN) {
		this.latitudeEN = latitudeEN;
	}

	public double getLongitudeEN() {
		return longitudeEN;
	}

	public void setLongitudeEN(double longitudeEN) {
		this.longitudeEN = longitudeEN;
	}

	public double getLatitudeWS() {
		return latitudeWS;
	}

	public void setLatitudeWS(double latitudeWS) {
		this.latitudeWS = latitudeWS;
	}

	public double getLongitudeWS() {
		return longitudeWS;
	}

	public void setLongitudeWS(double longitudeWS) {
		this.longitudeWS = longitudeWS;
	}

	public Long getVersion() {
		return version;
	}

	public void setVersion(Long version) {
		this.version = version;
	}

	public String getRouteName() {
		// Logs the name at info level on every call, including calls from getTitleStripHeading and
		// getContentValues.
		Log.i("RouteName", this.routeName);
		return routeName;
	}

	public void setRouteName(String routeName) {
		this.routeName = routeName;
	}

	public Long getActualTravelTime() {
		return actualTravelTime;
	}

	public void setActualTravelTime(Long actualTravelTime) {
		this.actualTravelTime = actualTravelTime;
	}

	public Long getFreeFlowTravelTime() {
		return freeflowTravelTime;
	}

	public void setFreeFlowTravelTime(Long freeFlowTravelTime) {
		this.freeflowTravelTime = freeFlowTravelTime;
	}

	public String getTrafficState() {
		return trafficState;
	}

	public void setTrafficState(String trafficState) {
		this.trafficState = trafficState;
	}

	public long getVdmmId() {
		return vdmmId;
	}

	public void setVdmmId(long vdmmId) {
		this.vdmmId = vdmmId;
	}

	public String getSegmentsAsString() {
		return segmentsAsString;
	}

	public void setSegmentsAsString(String segmentsAsString) {
		this.segmentsAsString = segmentsAsString;
	}

	/**
	 * Unboxes both times, so both must be set. Example: 400 - 250 = 150.
	 */
	public long getAdditionalTime() {
		return this.actualTravelTime - this.freeflowTravelTime;
	}

	@Override
	public TrimRoute buildFromCursor(Cursor c) {
		TrimRoute p = new TrimRoute();
		p.setId(c.getLong(CP.ID_COLUMN));
		p.setVersion(c.getLong(CP.VERSION_COLUMN));
		p.setRouteName(c.getString(CP.ROUTENAME_COLUMN));
		p.setActualTravelTime(c.getLong(CP.ACTUALTRAVELTIME_COLUMN));
		p.setFreeFlowTravelTime(c.getLong(CP.FREEFLOWTRAVELTIME_COLUMN));
		p.setTrafficState(c.getString(CP.TRAFFICSTATE_COLUMN));
		p.setVdmmId(c.getLong(CP.VDMMID_COLUMN));
		p.setSegmentsAsString(c.getString(CP.SEGMENTSASSTRING_COLUMN));

		p.setLatitude(c.getDouble(CP.LATITUDE_COLUMN));
		p.setLongitude(c.getDouble(CP.LONGITUDE_COLUMN));

		p.setLatitudeEN(c.getDouble(CP.LATITUDEEN_COLUMN));
		p.setLongitudeEN(c.getDouble(CP.LONGITUDEEN_COLUMN));

		p.setLatitudeWS(c.getDouble(CP.LATITUDEWS_COLUMN));
		p.setLongitudeWS(c.getDouble(CP.LONGITUDEWS_COLUMN));

		return p;
	}

	@Override
	public TrimRoute buildFromJSON(JSONObject json) throws JSONException {
		TrimRoute p = new TrimRoute();
		p.setId(null);
		if (this.version != null) {
			p.setVersion(this.version);
		}

		if (json.has("name")) {
			p.setRouteName(json.getString("name"));
		}

		if (json.has("vdmmid")) {
			p.setVdmmId(json.getLong("vdmmid"));
		}

		if (json.has("actualTravelTime")) {
			p.setActualTravelTime(json.getLong("actualTravelTime"));
		}
		if (json.has("freeFlowTravelTime")) {
			p.setFreeFlowTravelTime(json.getLong("freeFlowTravelTime"));
		}

		if (json.has("trafficState")) {
			p.setTrafficState(json.getString("trafficState"));
		} else {
			p.setTrafficState("UNKNOWN");
		}

		if (json.has("segmentIds")) {
			// Kept as the JSON text of the id array. getTrimSegments parses it back.
			p.setSegmentsAsString(json.getString("segmentIds"));
		}

		// Corners and centre are set only when both objects are present. Example: EN latitude 55.8
		// and WS latitude 55.6 give a centre latitude of 55.7.
		if (json.has("eastNorth") && json.has("westSouth")) {
			JSONObject eastNorth = json.getJSONObject("eastNorth");
			double latitudeEN = eastNorth.getDouble("latitude");
			double longitudeEN = eastNorth.getDouble("longitude");

			JSONObject southWest = json.getJSONObject("westSouth");
			double latitudeWS = southWest.getDouble("latitude");
			double longitudeWS = southWest.getDouble("longitude");

			// The route's own position is the centre of its bounding box
			this.latitude = (latitudeEN + latitudeWS) / 2f;
			this.longitude = (longitudeEN + longitudeWS) / 2f;

			p.setLatitude((latitudeEN + latitudeWS) / 2f);
			p.setLongitude((longitudeEN + longitudeWS) / 2f);

			p.setLatitudeEN(latitudeEN);
			p.setLongitudeEN(longitudeEN);

			p.setLatitudeWS(latitudeWS);
			p.setLongitudeWS(longitudeWS);
		}

		return p;
	}

	@Override
	public ContentValues getContentValues() {
		// Only the segment id text is persisted, not the resolved list. Null boxed fields are
		// stored as NULL.
		ContentValues entry = new ContentValues();
		// The id is added only when set, so inserts let SQLite assign one.
		if (getId() != null) {
			entry.put(CP._ID, getId());
		}
		entry.put(CP.VERSION, getVersion());
		entry.put(CP.ROUTENAME, getRouteName());
		entry.put(CP.ACTUALTRAVELTIME, getActualTravelTime());
		entry.put(CP.FREEFLOWTRAVELTIME, getFreeFlowTravelTime());
		entry.put(CP.TRAFFICSTATE, getTrafficState());
		entry.put(CP.VDMMID, getVdmmId());

		entry.put(CP.LATITUDE, getLatitude());
		entry.put(CP.LONGITUDE, getLongitude());
		entry.put(CP.SEGMENTSASSTRING, getSegmentsAsString());
		entry.put(CP.LATITUDENE, getLatitudeEN());

		entry.put(CP.LONGITUDENE, getLongitudeEN());
		entry.put(CP.LATITUDESW, getLatitudeWS());
		entry.put(CP.LONGITUDESW, getLongitudeWS());

		return entry;

	}

	// Segments
	public List<TrimSegment> getTrimSegments(List<TrimSegment> allSegments) {

		// Returns the cache when present, so allSegments is read only on the first call. Later
		// calls with a different list get the same result.
		if (this.segments != null) {
			return this.segments;
		}

		// The list is cached before parsing, so an empty or unparsable id string leaves an empty
		// or partial list cached for good.
		segments = new ArrayList<TrimSegment>();

		if (segmentsAsString == null || segmentsAsString.length() == 0) {
			return this.segments;
		}

		try {
			JSONArray segmentIds = new JSONArray(segmentsAsString);

			// Follows the order of the id array and adds every segment whose vdmmId matches.
			// Example: ids [12,7] checked against segments 7 and 12 give [12, 7].
			for (int i = 0; i < segmentIds.length(); i++) {
				Integer segmentId = segmentIds.getInt(i);

				for (TrimSegment segment : allSegments) {
					if (segment.getVdmmId().longValue() == Long.valueOf(
							segmentId).longValue()) {
						this.segments.add(segment);
					}
				}

			}
		} catch (JSONException e1) {
			// A malformed id string is only logged. Segments matched before the failure stay in
			// the list.
			e1.printStackTrace();
		}

		return this.segments;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Changing one side without the
	 * other misaligns every later field.
	 */
	private TrimRoute(Parcel in) {

		version = (Long) in.readValue(Long.class.getClassLoader());
		routeName = in.readString();
		actualTravelTime = (Long) in.readValue(Long.class.getClassLoader());
		freeflowTravelTime = (Long) in.readValue(Long.class.getClassLoader());
		trafficState = in.readString();
		segmentsAsString = in.readString();
		vdmmId = in.readLong();
		segments = new ArrayList<TrimSegment>();
		// Segments are restored whole here, so the cache is filled without needing allSegments.
		in.readTypedList(segments, TrimSegment.CREATOR);

		latitude = in.readDouble();
		longitude = in.readDouble();
		this.distance = in.readDouble();

		this.latitudeEN = in.readDouble();
		this.longitudeEN = in.readDouble();
		this.latitudeWS = in.readDouble();
		this.longitudeWS = in.readDouble();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeValue(version);
		dest.writeString(routeName);
		dest.writeValue(actualTravelTime);
		dest.writeValue(freeflowTravelTime);
		dest.writeString(trafficState);
		dest.writeString(segmentsAsString);
		dest.writeLong(vdmmId);
		dest.writeTypedList(segments);

		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeDouble(this.distance);
		
		dest.writeDouble(this.latitudeEN);
		dest.writeDouble(this.longitudeEN);
		dest.writeDouble(this.latitudeWS);
		dest.writeDouble(this.longitudeWS);
	}

	/**
	 * Parcelable needs this creator to rebuild instances through the private constructor.
	 */
	public static Parcelable.Creator<TrimRoute> CREATOR = new Parcelable.Creator<TrimRoute>() {
		public TrimRoute createFromParcel(Parcel in) {
			return new TrimRoute(in);
		}

		public TrimRoute[] newArray(int size) {
			return new TrimRoute[size];
		}
	};
}
