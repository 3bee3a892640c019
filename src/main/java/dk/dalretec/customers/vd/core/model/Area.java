/*
 * Describes a geographic box with a name, category, file name, optional route and a JSON
 * time-limit string, stored in the pusharea table. Rows arrive from the server as JSON through
 * buildFromJSON. They go to and from the database through getContentValues and buildFromCursor
 * using the fixed positions in CP. Instances travel between components as a Parcel or, through the
 * base class, as a serializable extra. hasTimeLimit inspects the stored time-limit JSON, and
 * getLatLngBounds turns the two corners into map bounds.
 */
package dk.dalretec.customers.vd.core.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import dk.dalretec.customers.vd.core.provider.VDContentProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* Example:
Area dict:
{
  "areaId":"UID",
  "name":<name>,
  "southWestLatitude":<double>,
  "southWestLongitude":<double>,
  "northEastLatitude":<double>,
  "northEastLongitude":<double>
}

ArrayList:
[{"category":1, "area":Area dict}, {"category":10, "area"Area dict}]

 */

public class Area extends AbstractEntity<Area> implements Parcelable, CalendarEntity, Upgradeable {

  private static final long serialVersionUID = 1L;

  public static final String OBJECT_TAG = "Area";

  String name;
  private String filename;
  /**
   * Kept when the incoming JSON has no category key.
   */
  private int category = 127;
  private boolean isRoute;

  /**
   * Point 1 is the south-west corner and point 2 the north-east corner, as filled from the JSON
   * keys in buildFromJSON.
   */
  double latitude1;
  double longitude1;
  double latitude2;
  double longitude2;

  private String areaId;

  /**
   * The default holds one entry with day 8 and an empty times array, the exact shape hasTimeLimit
   * reports as false.
   */
  private String timeLimit = "{\"timelimits\":[{\"day\":8,\"times\":[]}]}";
  private String route = "";

  private static final String LOG_TAG = "ENTITY<" + OBJECT_TAG + ">";

  public static final String ENTITYNAME = "pusharea";
  public static final Uri CONTENT_URI = Uri.parse("content://" + VDContentProvider.AUTHORITY + "/" + ENTITYNAME);
  /**
   * The type suffix is area, while the table name and URI use ENTITYNAME.
   */
  public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.vd.area";

  public Area() {
    super();
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them, latitudes before longitudes. A
   * change to one method must be mirrored in the other.
   */
  private Area(Parcel in) {
    super();
    long id = in.readLong();
    // -1 encodes a null id, so a stored id of -1 also comes back as null.
    if (id == -1) {
      this.setId(null);
    } else {
      this.setId(id);
    }
    areaId = in.readString();
    name = in.readString();
    category = in.readInt();
    latitude1 = in.readDouble();
    latitude2 = in.readDouble();
    longitude1 = in.readDouble();
    longitude2 = in.readDouble();
    filename = in.readString();

    timeLimit = in.readString();

    isRoute = in.readByte() == 1;
    // A route string is present in the parcel only for routes. Otherwise route keeps its
    // empty-string default.
    if (isRoute) {
      route = in.readString();
    }
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getFilename() {
    return filename;
  }

  public void setFilename(String filename) {
    this.filename = filename;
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
  public String getObjectTag() {
    return OBJECT_TAG;
  }

  @Override
  public String getTimeLimit() {
    return timeLimit;
  }

  @Override
  public void setTimeLimit(String timeLimit) {
    this.timeLimit = timeLimit;
  }

  public boolean isRoute() {
    return isRoute;
  }

  public void setIsRoute(boolean isRoute) {
    this.isRoute = isRoute;
  }

  public String getRoute() {
    return route;
  }

  public void setRoute(String route) {
    this.route = route;
  }

  /**
   * Returns true only when timeLimit parses and differs from the default: more than one entry, a
   * first entry whose day is not 8, or a non-empty times array. For example, the default gives one
   * entry, day 8 and zero times, so false, while {"timelimits":[{"day":3,"times":[]}]} gives true.
   */
  public boolean hasTimeLimit() {
    JSONObject json = null;
    JSONArray jsonArray = null;
    int day = 8;
    JSONArray jsonArrayNum = null;
    try {
      if (null != timeLimit) {
        json = new JSONObject(timeLimit);
        jsonArray = json.getJSONArray("timelimits");
        JSONObject jsonObject = jsonArray.getJSONObject(0);
        day = jsonObject.getInt("day");
        jsonArrayNum = jsonObject.getJSONArray("times");
      }
    } catch (JSONException e) {
      // A parse error or missing key leaves the later variables null, so the check below falls
      // through to false. A null timeLimit does the same.
      Log.d(LOG_TAG, "timeLimits: JSONError!!! " + e);
    }
    if (null != json && null != jsonArray && null != jsonArrayNum) {
      if (jsonArray.length() > 1 || day != 8 || jsonArrayNum.length() > 0) {
        return true;
      }
    }
    return false;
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

  @Override
  public Area buildFromCursor(Cursor c) {
    Area area = new Area();
    area.setId(c.getLong(CP.ID_COLUMN));
    area.setName(c.getString(CP.NAME_COLUMN));
    area.setLatitude1(c.getDouble(CP.LATITUDE1_COLUMN));
    area.setLongitude1(c.getDouble(CP.LONGITUDE1_COLUMN));
    area.setLatitude2(c.getDouble(CP.LATITUDE2_COLUMN));
    area.setLongitude2(c.getDouble(CP.LONGITUDE2_COLUMN));
    area.setCategory(c.getInt(CP.CATEGORY_COLUMN));
    area.setFilename(c.getString(CP.FILENAME_COLUMN));
    area.setAreaId(c.getString(CP.AREAID_COLUMN));

    area.setTimeLimit(c.getString(CP.TIMELIMITS_COLUMN));

    // getContentValues stores the flag as 1 or 0, and only 1 reads back as true.
    area.setIsRoute(c.getInt(CP.ISROUTE_COLUMN) == 1);
    area.setRoute(c.getString(CP.ROUTE_COLUMN));

    return area;
  }

  @Override
  public Area buildFromJSON(JSONObject jsonObject) throws JSONException {
    Area area = new Area();

    // Without a category key, the default 127 from the field initializer stays.
    if (jsonObject.has("category")) {
      area.setCategory(jsonObject.getInt("category"));
    }

    if (jsonObject.has("area")) {
      // Every key inside the area object is required. getString and getDouble throw JSONException
      // on a missing one, which aborts the whole build rather than yielding a partial Area.
      JSONObject areaDict = jsonObject.getJSONObject("area");
      String areaId = areaDict.getString("areaId");
      area.setAreaId(areaId);
      String name = areaDict.getString("name");
      area.setName(name);
      double latitude1 = areaDict.getDouble("southWestLatitude");
      area.setLatitude1(latitude1);
      double longitude1 = areaDict.getDouble("southWestLongitude");
      area.setLongitude1(longitude1);
      double latitude2 = areaDict.getDouble("northEastLatitude");
      area.setLatitude2(latitude2);
      double longitude2 = areaDict.getDouble("northEastLongitude");
      area.setLongitude2(longitude2);

      area.setName(areaDict.getString("name"));
    } else {
      Log.i(Area.OBJECT_TAG, "No 'area' in json" + "\n" + jsonObject.toString());
    }

    // The array is wrapped as {"timelimits":[...]} so the stored string has the same shape as the
    // default that hasTimeLimit parses. Without the key, the default string is kept.
    if (jsonObject.has("timelimits")) {
      JSONArray timelimits = jsonObject.getJSONArray("timelimits");
      if (null == timelimits) {
        timelimits = new JSONArray();
      }
      JSONObject timelimitsObject = new JSONObject();
      timelimitsObject.put("timelimits", timelimits);
      area.setTimeLimit(timelimitsObject.toString());
    } else {
      Log.i(Area.OBJECT_TAG, "No 'timelimits' in json" + "\n" + jsonObject.toString());
    }

    return area;
  }

  @Override
  public ContentValues getContentValues() {
    ContentValues cv = new ContentValues();
    // _id is left out when unset so the AUTOINCREMENT key assigns one on insert.
    if (this.getId() != null) {
      cv.put(CP._ID, this.getId());
    }
    cv.put(CP.NAME, this.getName());
    cv.put(CP.LATITUDE1, this.getLatitude1());
    cv.put(CP.LONGITUDE1, this.getLongitude1());
    cv.put(CP.LATITUDE2, this.getLatitude2());
    cv.put(CP.LONGITUDE2, this.getLongitude2());
    cv.put(CP.CATEGORY, this.getCategory());
    cv.put(CP.FILENAME, this.getFilename());
    cv.put(CP.AREAID, this.getAreaId());

    cv.put(CP.TIMELIMITS, this.getTimeLimit());

    // The boolean becomes a 1 or 0 INTEGER, matching how buildFromCursor reads it back.
    cv.put(CP.ISROUTE, this.isRoute() ? 1 : 0);
    cv.put(CP.ROUTE, this.getRoute());
    return cv;
  }

  /**
   * Corner 1 is passed as south-west and corner 2 as north-east, matching the JSON fields they
   * were read from.
   */
  public LatLngBounds getLatLngBounds() {
    return new LatLngBounds(new LatLng(this.latitude1, this.longitude1), new LatLng(this.latitude2, this.longitude2));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    Area area = (Area) o;

    if (Double.compare(area.latitude1, latitude1) != 0) {
      return false;
    }
    if (Double.compare(area.latitude2, latitude2) != 0) {
      return false;
    }
    if (Double.compare(area.longitude1, longitude1) != 0) {
      return false;
    }
    if (Double.compare(area.longitude2, longitude2) != 0) {
      return false;
    }
    return !(name != null ? !name.equals(area.name) : area.name != null);

  }

  @Override
  public int hashCode() {
    // Hashes the same fields equals compares, so equal areas always hash alike. Each double's 64
    // bits are folded to 32 by XORing the high and low halves, then combined with the multiplier
    // 31, starting from the name's hash or 0.
    int result;
    long temp;
    result = name != null ? name.hashCode() : 0;
    temp = Double.doubleToLongBits(latitude1);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(longitude1);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(latitude2);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(longitude2);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    return result;
  }

  public int getCategory() {
    return category;
  }

  public void setCategory(int category) {
    this.category = category;
  }

  public String getAreaId() {
    return areaId;
  }

  public void setAreaId(String areaId) {
    this.areaId = areaId;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    // A null id is written as -1, which the Parcel constructor turns back into null.
    if (this.getId() == null) {
      parcel.writeLong(-1);
    } else {
      parcel.writeLong(this.getId());
    }
    parcel.writeString(this.getAreaId());
    parcel.writeString(this.getName());
    parcel.writeInt(this.getCategory());
    parcel.writeDouble(this.getLatitude1());
    // Both latitudes come before both longitudes here, the same order the Parcel constructor
    // reads.
    parcel.writeDouble(this.getLatitude2());
    parcel.writeDouble(this.getLongitude1());
    parcel.writeDouble(this.getLongitude2());
    parcel.writeString(this.getFilename());

    parcel.writeString(this.getTimeLimit());

    // The byte tells the reader whether a route string follows. Writing the route only when
    // isRoute holds keeps both sides in step.
    parcel.writeByte((byte) (isRoute ? 1 : 0));
    if (isRoute) {
      parcel.writeString(this.getRoute());
    }
  }

  /**
   * Parcelable's required factory, delegating each instance to the private Parcel constructor.
   */
  public static Parcelable.Creator<Area> CREATOR = new Parcelable.Creator<Area>() {
    public Area createFromParcel(Parcel in) {
      return new Area(in);
    }

    public Area[] newArray(int size) {
      return new Area[size];
    }
  };

  @Override
  public String toString() {
    return "Area areaId=" + this.getAreaId() +
        " name=" + this.getName() +
        " lat1=" + this.getLatitude1() +
        " lon1=" + this.getLongitude1() +
        " lat2=" + this.getLatitude2() +
        " lon2=" + this.getLongitude2() +
        " category=" + this.getCategory() +
        " timelimits: " + this.getTimeLimit() +
        " isroute: " + this.isRoute() +
        " route: " + this.getRoute();
  }

  /**
   * Column names and zero-based positions for the pusharea table. Each *_COLUMN value must stay
   * equal to that column's place in CREATETABLE, with _ID at 0 and route at 11, because
   * buildFromCursor reads by position.
   */
  public static final class CP implements BaseColumns {
    public static final int ID_COLUMN = 0;
    public static final String NAME = "name";
    public static final int NAME_COLUMN = 1;
    public static final String LATITUDE1 = "latitude1";
    public static final int LATITUDE1_COLUMN = 2;
    public static final String LONGITUDE1 = "longitude1";
    public static final int LONGITUDE1_COLUMN = 3;
    public static final String LATITUDE2 = "latitude2";
    public static final int LATITUDE2_COLUMN = 4;
    public static final String LONGITUDE2 = "longitude2";
    public static final int LONGITUDE2_COLUMN = 5;
    public static final String CATEGORY = "category";
    public static final int CATEGORY_COLUMN = 6;
    public static final String FILENAME = "filename";
    public static final int FILENAME_COLUMN = 7;
    public static final String AREAID = "areaid";
    public static final int AREAID_COLUMN = 8;

    public static final String TIMELIMITS = "timelimits";
    public static final int TIMELIMITS_COLUMN = 9;

    public static final String ISROUTE = "isroute";
    public static final int ISROUTE_COLUMN = 10;
    public static final String ROUTE = "route";
    public static final int ROUTE_COLUMN = 11;

    /**
     * IF NOT EXISTS keeps an existing table and its rows when this statement runs again.
     */
    public static final String CREATETABLE =
        "CREATE TABLE IF NOT EXISTS " + ENTITYNAME + " (" +
            _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            NAME + " TEXT, " +
            LATITUDE1 + " REAL, " +
            LONGITUDE1 + " REAL, " +
            LATITUDE2 + " REAL, " +
            LONGITUDE2 + " REAL," +
            CATEGORY + " INTEGER," +
            FILENAME + " TEXT, " +
            AREAID + " TEXT, " +
            TIMELIMITS + " TEXT, " +
            ISROUTE + " INTEGER, " +
            ROUTE + " TEXT" +
            ");";

    /**
     * Drops the table under the same ENTITYNAME used by CREATETABLE and CONTENT_URI.
     */
    public static final String DROPTABLE =
        "DROP TABLE IF EXISTS " + ENTITYNAME + ";";
  }
}
