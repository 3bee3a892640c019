/*
 * Represents a municipality map point that moves between three forms: server JSON through
 * buildFromJSON, a SQLite row through the CP table definition, getContentValues and
 * buildFromCursor, and an Android Parcel through writeToParcel and the CREATOR constructor. The CP
 * column indexes, the CREATE TABLE column order and the cursor reads must stay in step. The
 * parcel's write and read order must also match. Objects built from JSON start with syncVersion 0
 * and changed set to true. equals and hashCode look only at code, name, coordinates and the four
 * road texts.
 */
package dk.dalretec.customers.vd.core.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.content.map.overlays.MixedOverlayable;
import dk.dalretec.customers.vd.core.provider.VDContentProvider;
import dk.dalretec.customers.vd.core.service.fcm.Followable;
import dk.dalretec.customers.vd.core.util.JSONUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Municipality extends GeoPointAbstractEntity<Municipality> implements
		PopupEntity, Followable, MixedOverlayable {

	/**
	 * Tag used for logging using Android's Log class.
	 */
	private static final String LOG_TAG = "Municipality";

	public static final String ENTITYNAME = "municipality";

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.vd."
			+ ENTITYNAME;

	/**
	 * Resolves to the provider authority followed by the entity name as the path; getContentUri
	 * hands out this same instance.
	 */
	public static Uri CONTENT_URI = Uri.parse("content://"
			+ VDContentProvider.AUTHORITY + "/" + ENTITYNAME);

	/**
	 * Rebuilds instances through the private Parcel constructor, which must read fields in the
	 * same order writeToParcel wrote them.
	 */
	public static Parcelable.Creator<Municipality> CREATOR = new Parcelable.Creator<Municipality>() {
		public Municipality createFromParcel(Parcel in) {
			return new Municipality(in);
		}

		public Municipality[] newArray(int size) {
			return new Municipality[size];
		}
	};

	private String mcId					= "";

	private String syncId 				= "";
	/**
	 * Stays -1 until setCode is called from JSON, a cursor or other code.
	 */
	private int code 					= -1;
	private String name 				= "";
	private String stateContent 		= "";
	private String stateLink 			= "";
	private String municipalityContent 	= "";
	private String municipalityLink 	= "";
	/**
	 * Not written to the parcel, the database row or read from JSON, so it lives only in memory on
	 * this instance.
	 */
	private float zIndex				= 0;
	/**
	 * Stored as 1 or 0 in the CHANGED column, and buildFromJSON sets it to true.
	 */
	private boolean changed				= false;
	/**
	 * Boxed so it can be null; the parcel uses writeValue and readValue so a null value survives
	 * the round trip.
	 */
	private Long syncVersion			= 0L;

	/**
	 * Initialize a new Municipality with default values.
	 */
	public Municipality() {

	}

	// Constructor for Parcelable
	private Municipality(Parcel in) {
		// The order is mcId, syncId, code, name, latitude, longitude, the four road strings,
		// changed, then syncVersion, exactly as writeToParcel writes them; reading one field out
		// of order would shift every later field.
		mcId = in.readString();
		syncId = in.readString();
		code = in.readInt();
		name = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();
		stateContent = in.readString();
		stateLink = in.readString();
		municipalityContent = in.readString();
		municipalityLink = in.readString();
		// The boolean travels as one byte, where 1 means true and 0 means false.
		changed = (in.readByte() != 0);
		// readValue pairs with writeValue, which records a type tag before the value, so a null
		// syncVersion comes back as null.
		syncVersion = (Long) in.readValue(Long.class.getClassLoader());
	}

	/**
	 * Table definition and column names for the content provider.
	 */
	public static final class CP implements BaseColumns {

		/**
		 * This column order fixes the positions that buildFromCursor reads: _ID is column 0, MCID
		 * is 1 and SYNCVERSION is 12.
		 */
		public static final String CREATETABLE = "CREATE TABLE " + ENTITYNAME
				+ " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ CP.MCID + " TEXT, "
				+ CP.SYNCID + " TEXT, "
				+ CP.CODE + " INTEGER, "
				+ CP.NAME + " TEXT, "
				+ CP.LATITUDE + " REAL, "
				+ CP.LONGITUDE + " REAL, "
				+ CP.STATECONTENT + " TEXT, "
				+ CP.STATELINK + " TEXT, "
				+ CP.MUNICIPALITYCONTENT + " TEXT, "
				+ CP.MUNICIPALITYLINK + " TEXT, "
				+ CP.CHANGED + " INTEGER, "
				+ CP.SYNCVERSION + " INTEGER" + ");";

		public static final String DROPTABLE = "DROP TABLE IF EXISTS "
				+ ENTITYNAME + ";";

		/**
		 * These indexes hold only for a cursor that returns every column in table order, as a
		 * SELECT with a null projection does; a narrower projection would make buildFromCursor
		 * read the wrong columns.
		 */
		public static final int ID_COLUMN = 0;
		public static final int MCID_COLUMN = 1;
		public static final int SYNCID_COLUMN = 2;
		public static final int CODE_COLUMN = 3;
		public static final int NAME_COLUMN = 4;
		public static final int LATITUDE_COLUMN = 5;
		public static final int LONGITUDE_COLUMN = 6;
		public static final int STATECONTENT_COLUMN = 7;
		public static final int STATELINK_COLUMN = 8;
		public static final int MUNICIPALITYCONTENT_COLUMN = 9;
		public static final int MUNICIPALITYLINK_COLUMN = 10;
		public static final int CHANGED_COLUMN = 11;
		public static final int SYNC_VERSION_COLUMN = 12;

		/**
		 * The column name for the mcId
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String MCID = "mcid";

		/**
		 * The column name for the sync id.
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String SYNCID = "syncId";

		/**
		 * The column name for the code.
		 * <P>
		 * Type: INTEGER
		 * </P>
		 */
		public static final String CODE = "code";

		/**
		 * The column name for the name.
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String NAME = "name";

		public static final String LATITUDE = "latitude";

		public static final String LONGITUDE = "longitude";

		public static final String STATECONTENT = "stateContent";

		public static final String STATELINK = "stateLink";

		public static final String MUNICIPALITYCONTENT = "municipalityContent";

		public static final String MUNICIPALITYLINK = "municipalityLink";

		/**
		 * Holds 1 or 0 from getContentValues; buildFromCursor treats only 1 as true.
		 */
		public static final String CHANGED = "changed";
		public static final String SYNCVERSION = "syncVersion";

	}

	/**
	 * @return the MCID
	 */
	@Override
	public String getMcId() {
		return mcId;
	}

	/**
	 * @param mcID
	 *            the MCID to set
	 */
	public void setMcId(String mcID) {
		this.mcId = mcID;
	}

	/**
	 * @return the syncVersion
	 */
	public Long getSyncVersion() {
		return syncVersion;
	}

	/**
	 * @param syncVersion
	 *            the syncVersion to set
	 */
	public void setSyncVersion(Long syncVersion) {
		this.syncVersion = syncVersion;
	}

	/**
	 * @return the code
	 */
	public int getCode() {
		return code;
	}

	/**
	 * @param code
	 *            the code to set
	 */
	public void setCode(int code) {
		this.code = code;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the stateContent
	 */
	public String getStateContent() {
		return stateContent;
	}

	/**
	 * @param stateContent
	 *            the stateContent to set
	 */
	public void setStateContent(String stateContent) {
		this.stateContent = stateContent;
	}

	/**
	 * @return the stateLink
	 */
	public String getStateLink() {
		return stateLink;
	}

	/**
	 * @param stateLink
	 *            the stateLink to set
	 */
	public void setStateLink(String stateLink) {
		this.stateLink = stateLink;
	}

	/**
	 * @return the municipalityContent
	 */
	public String getMunicipalityContent() {
		return municipalityContent;
	}

	/**
	 * @param municipalityContent
	 *            the municipalityContent to set
	 */
	public void setMunicipalityContent(String municipalityContent) {
		this.municipalityContent = municipalityContent;
	}

	/**
	 * @return the municipalityLink
	 */
	public String getMunicipalityLink() {
		return municipalityLink;
	}

	/**
	 * @param municipalityLink
	 *            the municipalityLink to set
	 */
	public void setMunicipalityLink(String municipalityLink) {
		this.municipalityLink = municipalityLink;
	}

	public float getZIndex() {
		return this.zIndex;
	}

	public void setZIndex(float zIndex) {
		this.zIndex = zIndex;
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	@Override
	public String getSyncId() {
		return syncId;
	}

	/**
	 * @param syncId
	 *            the syncId to set
	 */
	public void setSyncId(String syncId) {
		this.syncId = syncId;
	}

	@Override
	public String getGeoType() {
		return "POINT";
	}

	@Override
	public String getTitleStripHeading() {
		return "";
	}

	@Override
	public int getCategory() {
		return -1;
	}

	@Override
	public String getFollowEntityId() {
		// Follow subscriptions are keyed by mcId, which buildFromJSON does not set, so a
		// JSON-built instance keeps the field default until setMcId or a cursor fills it.
		return getMcId();
	}

	@Override
	public boolean isBidirectional() {
		return false;
	}

	@Override
	public Uri getContentUri() {
		return CONTENT_URI;
	}

	@Override
	public String getEntityName() {
		return ENTITYNAME;
	}

	@Override
	public String getActionBarHeading() {
		return "Serviceniveauer";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String getAlertMessage() {
		return "Du vil modtage en push-besked, når der sker ændringer i denne melding.";
	}

	@Override
	public String getFollowEntityType() {
		return "Municipality";
	}

	@Override
	public String getContentType() {
		return CONTENT_TYPE;
	}

	@Override
	public String getAlertTitle() {
		return "";
	}

	@Override
	public List<Position> getPositions() {
		// Looks up positions in the app-wide store using the hash of syncId as the key, so the key
		// changes whenever syncId changes.
		return App.getInstance().getPositions(syncId.hashCode());
	}

	@Override
	public String getHtmlString() {
		return "";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor's read order field for field.
		dest.writeString(mcId);
		dest.writeString(syncId);
		dest.writeInt(code);
		dest.writeString(name);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(stateContent);
		dest.writeString(stateLink);
		dest.writeString(municipalityContent);
		dest.writeString(municipalityLink);
		dest.writeByte((byte) (changed ? 1 : 0)); // boolean
		dest.writeValue(syncVersion);
	}

	@Override
	public Municipality buildFromCursor(Cursor cursor) {
		// Fills a new object rather than this one, so any instance, even a blank one, can serve as
		// the factory for cursor rows.
		Municipality municipality = new Municipality();

		municipality.setId(cursor.getLong(CP.ID_COLUMN));
		municipality.setCode(cursor.getInt(CP.CODE_COLUMN));
		municipality.setName(cursor.getString(CP.NAME_COLUMN));
		municipality.setLatitude(cursor.getDouble(CP.LATITUDE_COLUMN));
		municipality.setLongitude(cursor.getDouble(CP.LONGITUDE_COLUMN));
		municipality.setStateContent(cursor.getString(CP.STATECONTENT_COLUMN));
		municipality.setStateLink(cursor.getString(CP.STATELINK_COLUMN));
		municipality.setMunicipalityContent(cursor
				.getString(CP.MUNICIPALITYCONTENT_COLUMN));
		municipality.setMunicipalityLink(cursor
				.getString(CP.MUNICIPALITYLINK_COLUMN));
		municipality.setMcId(cursor.getString(CP.MCID_COLUMN));
		municipality.setSyncId(cursor.getString(CP.SYNCID_COLUMN));
		// Only the stored value 1 counts as changed; 0 or any other number gives false.
		municipality.setChanged(cursor.getLong(CP.CHANGED_COLUMN) == 1);
		municipality.setSyncVersion(cursor.getLong(CP.SYNC_VERSION_COLUMN));

		return municipality;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues entry = new ContentValues();

		if (this.getId() != null) {
			entry.put(CP._ID, this.getId());
		}

		entry.put(CP._ID, this.getId());
		entry.put(CP.MCID, this.getMcId());
		entry.put(CP.SYNCID, this.getSyncId());
		entry.put(CP.CODE, this.getCode());
		entry.put(CP.NAME, this.getName());
		entry.put(CP.LATITUDE, this.getLatitude());
		entry.put(CP.LONGITUDE, this.getLongitude());
		entry.put(CP.STATECONTENT, this.getStateContent());
		entry.put(CP.STATELINK, this.getStateLink());
		entry.put(CP.MUNICIPALITYCONTENT, this.getMunicipalityContent());
		entry.put(CP.MUNICIPALITYLINK, this.getMunicipalityLink());
		// Converts the boolean to 1 or 0, which matches the check in buildFromCursor.
		entry.put(CP.CHANGED, this.isChanged() ? 1 : 0);
		entry.put(CP.SYNCVERSION, this.getSyncVersion());

		return entry;
	}

	@Override
	public String getDropTable() {
		return CP.DROPTABLE;
	}

	@Override
	public String getCreateTable() {
		return CP.CREATETABLE;
	}

	// Required fields for building from JSON
	private final Map<String, Class> requiredFields = new HashMap<String, Class>() {
		{
			// checkFields gets these three keys, each paired with String.class; markerLatitude and
			// markerLongitude are not listed, yet getDouble below throws a JSONException if either
			// one is absent.
			put("syncId", String.class);
			put("code", String.class);
			put("name", String.class);
		}
	};

	@Override
	public Municipality buildFromJSON(JSONObject jsonObject)
			throws JSONException {
		Municipality municipality = null;

		// A false result from checkFields makes the method return null, so callers must handle
		// null. Keys that the check does not cover surface as a JSONException from the getters
		// instead.
		if (!JSONUtil.checkFields(jsonObject, requiredFields, "municipality")) {
			return municipality;
		} else {		
			municipality = new Municipality();
			municipality.setId(null);
			municipality.setSyncId(jsonObject.getString("syncId"));
			// org.json's getInt also parses a numeric string, so "101" and 101 both give code 101.
			municipality.setCode(jsonObject.getInt("code"));
			municipality.setName(jsonObject.getString("name"));
			municipality.setLatitude(jsonObject.getDouble("markerLatitude"));
			municipality.setLongitude(jsonObject.getDouble("markerLongitude"));
			
			// These might not exist
			if(jsonObject.has("stateRoads")){
				JSONObject sro = jsonObject.getJSONObject("stateRoads");
				municipality.setStateContent(sro.getString("content"));
				municipality.setStateLink(sro.getString("link"));
			}
			if(jsonObject.has("municipalityRoads")){
				JSONObject sro = jsonObject.getJSONObject("municipalityRoads");
				municipality.setMunicipalityContent(sro.getString("content"));
				municipality.setMunicipalityLink(sro.getString("link"));
			}
	
			// Fresh JSON data starts at sync version 0 and is flagged as changed, which
			// getContentValues stores as 1.
			municipality.setSyncVersion(0L);
			municipality.setChanged(true);
		}
		return municipality;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean areEqual = false;
		
		// Null or any other type is never equal. Coordinates are compared as exact doubles. The
		// id, mcId, syncId, zIndex, changed and syncVersion play no part.
		if ( o instanceof Municipality ) {
			Municipality other = (Municipality) o;
			areEqual = this.code == other.code &&
					   this.latitude == other.latitude &&
					   this.longitude == other.longitude &&
					   this.name.equals(other.name) &&
					   this.stateContent.equals(other.stateContent) &&
					   this.stateLink.equals(other.stateLink) &&
					   this.municipalityContent.equals(other.municipalityContent) &&
					   this.municipalityLink.equals(other.municipalityLink);				
		}
		
		return areEqual;
	}
	
	@Override
	public int hashCode() {
		// Concatenates the same fields that equals compares, so equal objects build equal strings.
		// For example, code 101, name "A", latitude 55.0 and longitude 10.0 start the string as
		// "101A55.010.0", followed by the four road strings.
		String objectString = "" + code  +  name + latitude + longitude + 
					stateContent + stateLink +  municipalityContent +  municipalityLink;
		return objectString.hashCode();
	}
}
