/*
 * Holds one place record and moves it between four forms: JSON from sync, a row in the local
 * places table via ContentValues and Cursor, a Parcel for passing between Android components, and
 * the HTML and intent used by the popup. buildFromJSON first checks a shared set of required keys,
 * then reads placeType to choose a second, type-specific set of keys before copying any values.
 * buildFromCursor reads by fixed column positions from CP, so those positions must follow the
 * CREATE TABLE order. The share of free spaces picks among green, yellow and red drawables, and
 * nearby stops are kept as JSON text that is parsed on each request.
 */
package dk.dalretec.customers.vd.core.model;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.util.Log;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.provider.VDContentProvider;
import dk.dalretec.customers.vd.core.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents all places
 * Use the placeType field to determin what type of place it is
 * Example of a place could be (parking, rest stops, joint rides, lorry parking)
 */
public class Places extends GeoPointAbstractEntity<Places> implements PopupEntity, ActionPopup {

	private static final long serialVersionUID = 1L;

	public static final String ENTITYNAME = "places";
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.vd.places";
	public static final Uri CONTENT_URI = Uri.parse("content://" + VDContentProvider.AUTHORITY + "/places");
	
	/**
	 * Base keys and their expected types, passed to JSONUtil.checkFields before any object is
	 * built; a false result makes buildFromJSON return null. Type-specific keys are added later
	 * inside buildFromJSON.
	 */
	private final Map<String, Class> requiredFields = new HashMap<String, Class>() {{
		put("syncVersion", Long.class);
		put("syncId", String.class);
		put("latitude", Double.class);
		put("longitude", Double.class);
		put("name", String.class);
		put("placeType", String.class);
		put("description", String.class);
		put("facilitiesText", String.class);
	}};

	// Available placetypes
	public static final String PARKING = "parking";
	/**
	 * The placeType values that buildFromJSON accepts; any other value makes it log an error and
	 * return null.
	 */
	public static final String LORRYPARKING = "lorryparking";
	public static final String RASTEPLADS = "rasteplads";
	public static final String SAMKOERSEL = "samkoersel";

	/**
	 * Defaults below stay in place for any key that buildFromJSON does not find in the JSON.
	 */
	int parkingCapacity = 0;
	int parkingFree = 0;
	String name = "";
	String description = "";
	long syncVersion = 0;
	String syncId = "";
	boolean deleted = false;
	String contactEmail = "";
	String placeType = "";
	/**
	 * Defaults to an empty JSON array, so getBusStops returns an empty list rather than failing
	 * when no stops were given.
	 */
	String stopsNearBy = "[]";
	String facilitiesText = "";
	String satelliteImage = "";
	String satelliteImageThumb = "";

	boolean changed = true;

	public Places() {
		super();
	}

	public String getEntityName() { return ENTITYNAME; }

	public Uri getContentUri() { return CONTENT_URI; }

	public String getContentType() { return CONTENT_TYPE; }

	public String getCreateTable() { return CP.CREATETABLE; }

	public String getDropTable() { return CP.DROPTABLE; }


	public String getTitleStripHeading() { return this.getName(); }

	public String getActionBarHeading() { return "Pladser"; }

	/**
	 * The distance paragraph is added only when App reports Play Services as available, so the
	 * HTML may or may not include it.
	 */
	public String getHtmlString() {
		String body = "";

		body += "<h1>";
		body += this.getName() + "</h1>";
		if (App.getInstance().isPlayServicesAvailable()) {
			body += "<p>Afstand fra din position: " + this.getDistanceText() + "</p>";
		}

		body += "<p>bodyText</p>";


		return body;
	}

	/**
	 * Joins the two coordinates as "lat,lon" into the daddr parameter of a maps URL and wraps it
	 * in an ACTION_VIEW intent, leaving the choice of handling app to the system.
	 */
	public Intent getAction() {
		String latitude = getLatitude() + "";
		latitude.replace(",", ".");
		String longitude = getLongitude() + "";
		longitude.replace(",", ".");

		Intent actionIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://maps.google.com/maps?daddr="+latitude + "," + longitude));
		return actionIntent;
	}

	public String getActionTitle() {
		return "Kør til";
	}

	/**
	 * Reads each value by position through the CP *_COLUMN constants, so the cursor must hold
	 * every table column in CREATETABLE order. The deleted column is true only when it stores 1.
	 */
	@Override
	public Places buildFromCursor(Cursor c) {
		Places a = new Places();

		a.setId(c.getLong(CP.ID_COLUMN));

		a.setLatitude(c.getDouble(CP.LATITUDE_COLUMN));
		a.setLongitude(c.getDouble(CP.LONGITUDE_COLUMN));
		a.setParkingCapacity(c.getInt(CP.PARKINGCAPACITY_COLUMN));
		a.setParkingFree(c.getInt(CP.PARKINGFREE_COLUMN));
		a.setName(c.getString(CP.NAME_COLUMN));
		a.setDescription(c.getString(CP.DESCRIPTION_COLUMN));
		a.setSyncVersion(c.getLong(CP.SYNVVERSION_COLUMN));
		a.setSyncId(c.getString(CP.SYNCID_COLUMN));
		a.setDeleted((c.getInt(CP.DELETED_COLUMN) == 1));
		a.setContactEmail(c.getString(CP.CONTACTEMAIL_COLUMN));
		a.setPlaceType(c.getString(CP.PLACETYPE_COLUMN));
		a.setStopsNearBy(c.getString(CP.STOPSNEARBY_COLUMN));
		a.setFacilitiesText(c.getString(CP.FACILITIESTEXT_COLUMN));
		a.setSatelliteImage(c.getString(CP.SATELLITEIMAGE_COLUMN));
		a.setSatelliteImageThumb(c.getString(CP.SATELLITEIMAGETHUMB_COLUMN));

		return a;
	}



	/**
	 * Returns null in three cases: the base keys fail the check, placeType is not one of the four
	 * known values, or the type-specific keys fail. Otherwise it returns a new Places. If a
	 * JSONException is thrown while values are copied, it is printed and caught, and the object is
	 * returned filled only up to that point.
	 */
	public Places buildFromJSON(JSONObject json) throws JSONException {
		Places a = null;

		if (!JSONUtil.checkFields(json, requiredFields, "places")) {
			return a;
		} else {

			a = new Places();
			// A null id makes getContentValues leave out _id, so an insert receives a new
			// autoincrement id.
			a.setId(null);

			if (json != null) {
				try {
					// placeType must be read before the other values because it decides which
					// extra keys are checked.
					if (json.has("placeType")) {
						a.setPlaceType(json.getString("placeType"));
					}

					// Changing the required fields depending on the type of place
					Map<String, Class> extraFields;
					if (SAMKOERSEL.equals(a.getPlaceType()))
					{
						extraFields = new HashMap<String, Class>() {{
							put("stopsNearBy", null); // Anything is ok unless it appears No need to check before trying to parse
							put("contactEmail", String.class);
							put("satelliteImage", String.class);
							put("satelliteImageThumb", String.class);
						}};
					} else if (RASTEPLADS.equals(a.getPlaceType())) {
						extraFields = new HashMap<String, Class>() {{
							put("satelliteImage", String.class);
							put("satelliteImageThumb", String.class);
						}};
					} else if (PARKING.equals(a.getPlaceType())) {
						extraFields = new HashMap<String, Class>() {{
							// These parking keys are all lowercase, unlike the camelCase keys
							// around them, and match the CP column names.
							put("parkingcapacity", Integer.class);
							put("parkingfree", Integer.class);
						}};
					} else if (LORRYPARKING.equals(a.getPlaceType())) {
						extraFields = new HashMap<String, Class>() {{
							put("parkingcapacity", Integer.class);
							put("parkingfree", Integer.class);
							put("satelliteImage", String.class);
							put("satelliteImageThumb", String.class);
						}};
					} else {
						Log.e("PLACES", "Unknown placeType '" + a.getPlaceType() + "' found");
						return null;
					}

					// A failed type-specific check sets the result to null and skips every copy
					// below.
					if (!JSONUtil.checkFields(json, extraFields, "places")) {
						a = null;
					} else {

					// Each copy is guarded by has(), so a key that the checks did not require
					// keeps its field default when it is absent.
					if (json.has("latitude")) {
						a.setLatitude(json.getDouble("latitude"));
					}
					if (json.has("longitude")) {
						a.setLongitude(json.getDouble("longitude"));
					}
					if (json.has("parkingcapacity")) {
						a.setParkingCapacity(json.getInt("parkingcapacity"));
					}
					if (json.has("parkingfree")) {
						a.setParkingFree(json.getInt("parkingfree"));
					}
					if (json.has("name")) {
						a.setName(json.getString("name"));
					}
					if (json.has("description")) {
						a.setDescription(json.getString("description"));
					}
					if (json.has("syncVersion")) {
						a.setSyncVersion(json.getLong("syncVersion"));
					}
					if (json.has("syncId")) {
						a.setSyncId(json.getString("syncId"));
					}
					// deleted is in neither required set, so a record that lacks it stays not
					// deleted.
					if (json.has("deleted")) {
						a.setDeleted(json.getBoolean("deleted"));
					}

					if (json.has("contactEmail")) {
						a.setContactEmail(json.getString("contactEmail"));
					}

					if (json.has("stopsNearBy")) {
						a.setStopsNearBy(json.getString("stopsNearBy"));
					}


						if (json.has("facilitiesText")) {
							a.setFacilitiesText(json.getString("facilitiesText"));
						}

						if (json.has("satelliteImage")) {
							a.setSatelliteImage(json.getString("satelliteImage"));
						}

						if (json.has("satelliteImageThumb")) {
							a.setSatelliteImageThumb(json.getString("satelliteImageThumb"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return a;

		}
	}

	/**
	 * Column names and positions for the places table. _ID comes from BaseColumns and is the _id
	 * column at position 0.
	 */
	public static final class CP implements BaseColumns {
		public static final String CREATETABLE = "CREATE TABLE places (_id INTEGER PRIMARY KEY AUTOINCREMENT, latitude REAL, longitude REAL, parkingcapacity INTEGER, parkingfree INTEGER, name TEXT, description TEXT, syncVersion INTEGER, syncId TEXT, deleted INTEGER, contactEmail TEXT, placeType TEXT, stopsNearBy TEXT, facilitiesText TEXT, satelliteImage TEXT, satelliteImageThumb TEXT);";
		public static final String DROPTABLE = "DROP TABLE IF EXISTS places;";
		public static final String LATITUDE = "latitude";
		public static final String LONGITUDE = "longitude";
		public static final String PARKINGCAPACITY = "parkingcapacity";
		public static final String PARKINGFREE = "parkingfree";
		public static final String NAME = "name";
		public static final String DESCRIPTION = "description";
		public static final String SYNCVERSION = "syncVersion";
		public static final String SYNCID = "syncId";
		public static final String DELETED = "deleted";
		public static final String CONTACTEMAIL = "contactEmail";
		public static final String PLACETYPE = "placeType";
		public static final String FACILITIESTEXT = "facilitiesText";
		public static final String STOPSNEARBY = "stopsNearBy";
		public static final String SATELLITEIMAGE = "satelliteImage";
		public static final String SATELLITEIMAGETHUMB = "satelliteImageThumb";

		/**
		 * Each index must equal the column's position in CREATETABLE, because buildFromCursor
		 * reads by position and not by name.
		 */
		public static final int ID_COLUMN = 0;
		public static final int LATITUDE_COLUMN = 1;
		public static final int LONGITUDE_COLUMN = 2;
		public static final int PARKINGCAPACITY_COLUMN = 3;
		public static final int PARKINGFREE_COLUMN = 4;
		public static final int NAME_COLUMN = 5;
		public static final int DESCRIPTION_COLUMN = 6;
		public static final int SYNVVERSION_COLUMN = 7;
        public static final int SYNCID_COLUMN = 8;
        public static final int DELETED_COLUMN = 9;
		public static final int CONTACTEMAIL_COLUMN = 10;
		public static final int PLACETYPE_COLUMN = 11;
		public static final int STOPSNEARBY_COLUMN = 12;
		public static final int FACILITIESTEXT_COLUMN = 13;
		public static final int SATELLITEIMAGE_COLUMN = 14;
		public static final int SATELLITEIMAGETHUMB_COLUMN = 15;
	}


	/**
	 * Keys are the CP column names. _id is written only when an id is set, and deleted is stored
	 * as 1 or 0, which buildFromCursor reads back as true only for 1.
	 */
	@Override
	public ContentValues getContentValues() {
		ContentValues entry = new ContentValues();

		if (getId() != null)
			entry.put(CP._ID, getId());

		entry.put(CP.LATITUDE, getLatitude());
		entry.put(CP.LONGITUDE, getLongitude());
		entry.put(CP.PARKINGCAPACITY, getParkingCapacity());
		entry.put(CP.PARKINGFREE, getParkingFree());
		entry.put(CP.NAME, getName());
		entry.put(CP.DESCRIPTION, getDescription());
		entry.put(CP.SYNCVERSION, getSyncVersion());
		entry.put(CP.SYNCID, getSyncId());
		entry.put(CP.DELETED, isDeleted() ? 1 : 0);
		entry.put(CP.CONTACTEMAIL, getContactEmail());
		entry.put(CP.PLACETYPE, getPlaceType());
		entry.put(CP.STOPSNEARBY, getStopsNearBy());
		entry.put(CP.FACILITIESTEXT, getFacilitiesText());
		entry.put(CP.SATELLITEIMAGE, getSatelliteImage());
		entry.put(CP.SATELLITEIMAGETHUMB, getSatelliteImageThumb());

		return entry;
	}

    /**
     * Writes the fields in exactly the order the private Parcel constructor reads them. Adding,
     * removing or moving a field on one side without the other shifts every value that follows.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeInt(this.parkingCapacity);
        dest.writeInt(this.parkingFree);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeLong(this.syncVersion);
        dest.writeString(this.syncId);
        // Parcel has no boolean writer here, so the flag is written as a byte 1 or 0 and read back
        // as true for any non-zero value.
        dest.writeByte(deleted ? (byte) 1 : (byte) 0);
        dest.writeString(this.contactEmail);
        dest.writeString(this.placeType);
        dest.writeString(this.stopsNearBy);
        dest.writeString(this.facilitiesText);
        dest.writeString(this.satelliteImage);
        dest.writeString(this.satelliteImageThumb);
    }

    private Places(Parcel in) {
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.parkingCapacity = in.readInt();
        this.parkingFree = in.readInt();
        this.name = in.readString();
        this.description = in.readString();
        this.syncVersion = in.readLong();
        this.syncId = in.readString();
        this.deleted = in.readByte() != 0;
        this.contactEmail = in.readString();
        this.placeType = in.readString();
        this.stopsNearBy = in.readString();
        this.facilitiesText = in.readString();
        this.satelliteImage = in.readString();
        this.satelliteImageThumb = in.readString();
    }

    /**
     * Used by Android to rebuild a Places from a Parcel and to size arrays of Places.
     */
    public static Parcelable.Creator<Places> CREATOR = new Parcelable.Creator<Places>() {
        public Places createFromParcel(Parcel source) {
            return new Places(source);
        }

        public Places[] newArray(int size) {
            return new Places[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

	public int getParkingCapacity() {
		return parkingCapacity;
	}

	public void setParkingCapacity(int parkingCapacity) {
		this.parkingCapacity = parkingCapacity;
	}

	public int getParkingFree() {
		return parkingFree;
	}

	public void setParkingFree(int parkingFree) {
		this.parkingFree = parkingFree;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getSyncVersion() {
		return syncVersion;
	}

	public void setSyncVersion(long syncVersion) {
		this.syncVersion = syncVersion;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public String getContactEmail() {
		return contactEmail;
	}

	public void setContactEmail(String contactEmail) {
		this.contactEmail = contactEmail;
	}

	public String getPlaceType() {
		return placeType;
	}

	public void setPlaceType(String placeType) {
		this.placeType = placeType;
	}

	public String getStopsNearBy() {
		return stopsNearBy;
	}

	public void setStopsNearBy(String stopsNearBy) {
		this.stopsNearBy = stopsNearBy;
	}

	public String getSyncId() {
		return syncId;
	}

	public void setSyncId(String syncId) {
		this.syncId = syncId;
	}

	public static final float RED = 359;
	public static final float GREEN = 104;
	public static final float YELLOW = 57;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFacilitiesText() {
		return facilitiesText;
	}

	public void setFacilitiesText(String facilitiesText) {
		this.facilitiesText = facilitiesText;
	}

	public String getSatelliteImage() {
		return satelliteImage;
	}

	public void setSatelliteImage(String satelliteImage) {
		this.satelliteImage = satelliteImage;
	}

	public String getSatelliteImageThumb() {
		return satelliteImageThumb;
	}

	public void setSatelliteImageThumb(String satelliteImageThumb) {
		this.satelliteImageThumb = satelliteImageThumb;
	}

	/**
	 * Parses stopsNearBy on every call. Each element must be a JSON object, and keys it lacks
	 * default to name "", coordinates 0 and enabled true. On a JSONException the error is printed
	 * and the stops parsed so far are returned, for example an empty list for malformed text.
	 */
	public List<BusStop> getBusStops()
	{
		List<BusStop> stops = new ArrayList<BusStop>();
		try {
			JSONArray array = new JSONArray(stopsNearBy);
			for (int i = 0; i < array.length(); i++) {
				String name = "";
				double latitude = 0;
				double longitude = 0;
				boolean enabled = true;

				if (array.getJSONObject(i).has("name"))
					name = array.getJSONObject(i).getString("name");

				if (array.getJSONObject(i).has("latitude"))
					latitude = array.getJSONObject(i).getDouble("latitude");

				if (array.getJSONObject(i).has("longitude"))
					longitude = array.getJSONObject(i).getDouble("longitude");

				if (array.getJSONObject(i).has("enabled"))
					enabled = array.getJSONObject(i).getBoolean("enabled");

				stops.add(new BusStop(name, latitude, longitude, enabled));

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return stops;
	}

	/**
	 * Returns the percentage of free parking spaces, 0 if the capacity is unknown
	 */
	private float getFreeParkingPercentage() {

		float freepct = 0f;
		// The guard leaves capacity 0 or below at 0% instead of dividing. Example: capacity 40 and
		// free 10 give 100 * 10 / 40 = 25.0.
		if (parkingCapacity > 0) freepct = (100f * parkingFree / parkingCapacity);

		return freepct;
	}

    /**
     * Thresholds shared by all six icon methods: 25% or more is green, above 0 but under 25% is
     * yellow, and anything else is red, including unknown capacity. Example: capacity 40 and free
     * 9 give 22.5%, so yellow. Change the thresholds in all of them together.
     */
    public int getParkingListViewImage() {

        float freepct = getFreeParkingPercentage();

        if (freepct >= 25) return R.drawable.parking_green_large;
        if (freepct > 0) return R.drawable.parking_yellow_large;
        return R.drawable.parking_red_large;
    }


	public int getParkingIcon() {

		float freepct = getFreeParkingPercentage();

		if (freepct >= 25) return R.drawable.parking_green;
		if (freepct > 0) return R.drawable.parking_yellow;
		return R.drawable.parking_red;
	}

	public int getParkingPinIcon() {

		float freepct = getFreeParkingPercentage();

		if (freepct >= 25) return R.drawable.parking_green_pin;
		if (freepct > 0) return R.drawable.parking_yellow_pin;
		return R.drawable.parking_red_pin;
	}

	/**
	 * Same green, yellow and red thresholds, returning the placeholder drawables.
	 */
	public int getParkingPlaceholder() {

		float freepct = getFreeParkingPercentage();

		if (freepct >= 25) return R.drawable.p_placeholder_green;
		if (freepct > 0) return R.drawable.p_placeholder_yellow;
		return R.drawable.p_placeholder_red;
	}


    /**
     * Lorry parking variant using the same thresholds with the lastbil_pplads drawables.
     */
    public int getLorryParkingListViewImage() {

        float freepct = getFreeParkingPercentage();

        if (freepct >= 25) return R.drawable.lastbil_pplads_green_large;
        if (freepct > 0) return R.drawable.lastbil_pplads_yellow_large;
        return R.drawable.lastbil_pplads_red_large;
    }


	public int getLorryParkingPinIcon() {

		float freepct = getFreeParkingPercentage();

		if (freepct >= 25) return R.drawable.lastbil_pplads_green_pin;
		if (freepct > 0) return R.drawable.lastbil_pplads_yellow_pin;
		return R.drawable.lastbil_pplads_red_pin;
	}


	public int getLorryParkingIcon() {

		float freepct = getFreeParkingPercentage();

		if (freepct >= 25) return R.drawable.lastbil_pplads_green;
		if (freepct > 0) return R.drawable.lastbil_pplads_yellow;
		return R.drawable.lastbil_pplads_red;
	}

}
