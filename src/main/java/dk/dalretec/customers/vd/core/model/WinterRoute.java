/*
 * Models a route entity with a bounding box given by two corner coordinates, route identifiers and
 * status integers, stored in a local table through the content provider. buildFromJSON accepts two
 * object shapes. One carries routeName with corner boxes. The other carries positions, whose
 * parsed Position list is handed to the App singleton keyed by route number instead of being kept
 * on the entity. getPositions reads that list back from App by the same route number, so the
 * number must be set before positions are stored or looked up. buildFromCursor and
 * getContentValues map fields to and from the columns in CP, whose index constants follow
 * CREATETABLE's order.
 */
package dk.dalretec.customers.vd.core.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import dk.dalretec.customers.vd.core.App;
import dk.dalretec.customers.vd.core.provider.VDContentProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WinterRoute extends AbstractEntity<WinterRoute> {
    public static final String ENTITYNAME = "winterroute";
    public static final Uri CONTENT_URI = Uri.parse("content://" + VDContentProvider.AUTHORITY + "/" + ENTITYNAME);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.vd." + ENTITYNAME;
    public final static int ZOOMOFFSET = 1;
    private static final long serialVersionUID = 1L;
    private static final String LOG_TAG = "WinterRoute";
    String positionsString;
    /**
     * Stored as an integer column via getLongFromDate; buildFromJSON sets it to the moment of
     * parsing.
     */
    Date lastTimestamp;
    int latestDeIce;
    /**
     * latitude1/longitude1 come from the westSouth corner and latitude2/longitude2 from the
     * eastNorth corner in buildFromJSON.
     */
    double latitude1;
    double latitude2;
    double longitude1;
    double longitude2;
    int melding;
    String routeName;
    int routeNumber;
    String routeType;
    boolean withGeo;
    /**
     * Holds -1 unless the JSON object took the positions shape, in which case it is the server
     * zoom level plus one.
     */
    double zoomLevel;

    /**
     * Identity is routeNumber, routeName and routeType only. The id, coordinates, timestamp and
     * status values are ignored, so two rows describing the same route compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WinterRoute)) return false;

        WinterRoute that = (WinterRoute) o;

        return routeNumber == that.routeNumber && routeName.equals(that.routeName) && routeType.equals(that.routeType);

    }

    /**
     * Combines the same three fields as equals, so equal routes hash equally. With name hash h,
     * number 7 and type hash t, the result is (31*h + 7)*31 + t.
     */
    @Override
    public int hashCode() {
        int result = routeName.hashCode();
        result = 31 * result + routeNumber;
        result = 31 * result + routeType.hashCode();
        return result;
    }

    public String getPositionsString() {
        return positionsString;
    }

    public void setPositionsString(String positionsString) {
        this.positionsString = positionsString;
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

    public Date getLastTimestamp() {
        return lastTimestamp;
    }

    public void setLastTimestamp(Date lastTimestamp) {
        this.lastTimestamp = lastTimestamp;
    }

    public int getLatestDeIce() {
        return latestDeIce;
    }

    public void setLatestDeIce(int latestDeIce) {
        this.latestDeIce = latestDeIce;
    }

    public double getLatitude1() {
        return latitude1;
    }

    public void setLatitude1(double latitude1) {
        this.latitude1 = latitude1;
    }

    public double getLatitude2() {
        return latitude2;
    }

    public void setLatitude2(double latitude2) {
        this.latitude2 = latitude2;
    }

    public double getLongitude1() {
        return longitude1;
    }

    public void setLongitude1(double longitude1) {
        this.longitude1 = longitude1;
    }

    public double getLongitude2() {
        return longitude2;
    }

    public void setLongitude2(double longitude2) {
        this.longitude2 = longitude2;
    }

    public int getMelding() {
        return melding;
    }

    public void setMelding(int melding) {
        this.melding = melding;
    }

    public String getRouteName() {
        return routeName;
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    public int getRouteNumber() {
        return routeNumber;
    }

    public void setRouteNumber(int routeNumber) {
        this.routeNumber = routeNumber;
    }

    public String getRouteType() {
        return routeType;
    }

    public void setRouteType(String routeType) {
        this.routeType = routeType;
    }

    public boolean isWithGeo() {
        return withGeo;
    }

    public void setWithGeo(boolean withGeo) {
        this.withGeo = withGeo;
    }

    public double getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(double zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    /**
     * Reads by the fixed CP indexes, assuming the cursor lists columns in CREATETABLE order.
     * withGeo is true only for a stored 1, and the integer timestamp is turned back into a Date by
     * getDateFromLong.
     */
    @Override
    public WinterRoute buildFromCursor(Cursor cursor) {
        WinterRoute winterRoute = new WinterRoute();
        winterRoute.setId(cursor.getLong(CP.ID_COLUMN));
        winterRoute.setLastTimestamp(getDateFromLong(cursor.getLong(CP.LASTTIMESTAMP_COLUMN)));
        winterRoute.setLatestDeIce(cursor.getInt(CP.LATESTDEICE_COLUMN));
        winterRoute.setLatitude1(cursor.getDouble(CP.LATITUDE1_COLUMN));
        winterRoute.setLatitude2(cursor.getDouble(CP.LATITUDE2_COLUMN));
        winterRoute.setLongitude1(cursor.getDouble(CP.LONGITUDE1_COLUMN));
        winterRoute.setLongitude2(cursor.getDouble(CP.LONGITUDE2_COLUMN));
        winterRoute.setMelding(cursor.getInt(CP.MELDING_COLUMN));
        winterRoute.setRouteName(cursor.getString(CP.ROUTENAME_COLUMN));
        winterRoute.setRouteNumber(cursor.getInt(CP.ROUTENUMBER_COLUMN));
        winterRoute.setRouteType(cursor.getString(CP.ROUTETYPE_COLUMN));
        winterRoute.setWithGeo(cursor.getInt(CP.WITHGEO_COLUMN) == 1);
        winterRoute.setZoomLevel(cursor.getDouble(CP.ZOOMLEVEL_COLUMN));
        String positionsString = cursor.getString(CP.POSITIONSSTRING_COLUMN);
        winterRoute.setPositionsString(positionsString);

        return winterRoute;
    }

    @Override
    public WinterRoute buildFromJSON(JSONObject jsonObject) throws JSONException {
        WinterRoute winterRoute = new WinterRoute();
        winterRoute.setId(null);

        winterRoute.setLastTimestamp(new Date());
        double zoomLevel = -1;
        if (jsonObject.has("routeNumber"))
            winterRoute.setRouteNumber(jsonObject.getInt("routeNumber"));
        else
            Log.e(LOG_TAG, "Missing routeNumber " + jsonObject);
        if (jsonObject.has("routeName")) {

            if (jsonObject.has("eastNorth")) {
                JSONObject eastNorthJson = jsonObject.getJSONObject("eastNorth");
                winterRoute.setLatitude2(eastNorthJson.getDouble(("latitude")));
                winterRoute.setLongitude2(eastNorthJson.getDouble(("longitude")));
            } else
                Log.e(LOG_TAG, "Missing eastNorth " + jsonObject);
            if (jsonObject.has("westSouth")) {
                JSONObject westSouthJson = jsonObject.getJSONObject("westSouth");
                winterRoute.setLatitude1(westSouthJson.getDouble(("latitude")));
                winterRoute.setLongitude1(westSouthJson.getDouble(("longitude")));
            } else
                Log.e(LOG_TAG, "Missing westSouth " + jsonObject);
            winterRoute.setRouteName(jsonObject.getString("routeName"));
            winterRoute.setRouteType(jsonObject.getString("routeType"));

        } else if (jsonObject.has("positions")) {
            JSONArray positionsJSON = jsonObject.getJSONArray("positions");
            ArrayList<Position> positionsList = getPositionsFromJSON(positionsJSON);
            // The list goes to the App singleton rather than onto this entity or the table, and is
            // later retrieved by getPositions under the same number.
            App.getInstance().setPositions(winterRoute.getRouteNumber(), positionsList);
            // The server zoom level is raised by one: 12 becomes 13. Objects without positions
            // keep the initial -1.
            zoomLevel = jsonObject.getDouble("zoomLevel") + 1;

        }

        winterRoute.setLatestDeIce(jsonObject.getInt("senesteSalt"));
        winterRoute.setMelding(jsonObject.getInt("melding"));
        winterRoute.setZoomLevel(zoomLevel);

        return winterRoute;
    }

    /**
     * Converts each array element with Position.BuildFromJSON. A JSONException is printed, and the
     * positions parsed before it are returned.
     */
    protected ArrayList<Position> getPositionsFromJSON(JSONArray jsonArray) {
        ArrayList<Position> positions = new ArrayList<Position>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                positions.add(Position.BuildFromJSON(jsonArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return positions;
    }

    /**
     * The result depends only on the current routeNumber and whatever App holds for it, not on any
     * field of this entity.
     */
    public List<Position> getPositions() {
        return App.getInstance().getPositions(routeNumber);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues entry = new ContentValues();
        if (getId() != null)
            entry.put(CP._ID, getId());
        entry.put(CP.LASTTIMESTAMP, getLongFromDate(getLastTimestamp()));
        entry.put(CP.LATESTDEICE, getLatestDeIce());
        entry.put(CP.LATITUDE1, getLatitude1());
        entry.put(CP.LATITUDE2, getLatitude2());
        entry.put(CP.LONGITUDE1, getLongitude1());
        entry.put(CP.LONGITUDE2, getLongitude2());
        entry.put(CP.MELDING, getMelding());
        entry.put(CP.ROUTENAME, getRouteName());
        entry.put(CP.ROUTENUMBER, getRouteNumber());
        entry.put(CP.ROUTETYPE, getRouteType());
        // Stored as 1/0 to match the == 1 test in buildFromCursor.
        entry.put(CP.WITHGEO, isWithGeo() ? 1 : 0);
        entry.put(CP.ZOOMLEVEL, getZoomLevel());
        entry.put(CP.POSITIONSSTRING, getPositionsString());
        entry.put(CP.POSITIONSSTRING, "");

        return entry;
    }

    /**
     * The *_COLUMN indexes are positions in CREATETABLE's column order; adding or moving a column
     * means updating the SQL, the index constants and the name constants together.
     */
    public static final class CP implements BaseColumns {
        public static final String DROPTABLE = "DROP TABLE IF EXISTS " + ENTITYNAME + ";";
        public static final String CREATETABLE = "CREATE TABLE " +
                ENTITYNAME + " (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                CP.LASTTIMESTAMP + " INTEGER, " +
                CP.LATESTDEICE + " INTEGER, " +
                CP.LATITUDE1 + " REAL, " +
                CP.LATITUDE2 + " REAL, " +
                CP.LONGITUDE1 + " REAL, " +
                CP.LONGITUDE2 + " REAL, " +
                CP.MELDING + " INTEGER, " +
                CP.ROUTENAME + " TEXT, " +
                CP.ROUTENUMBER + " INTEGER, " +
                CP.ROUTETYPE + " TEXT, " +
                CP.WITHGEO + " INTEGER, " +
                CP.ZOOMLEVEL + " REAL, " +
                CP.POSITIONSSTRING + " TEXT" +
                ");";
        public static final int ID_COLUMN = 0;
        public static final int LASTTIMESTAMP_COLUMN = 1;
        public static final int LATESTDEICE_COLUMN = 2;
        public static final int LATITUDE1_COLUMN = 3;
        public static final int LATITUDE2_COLUMN = 4;
        public static final int LONGITUDE1_COLUMN = 5;
        public static final int LONGITUDE2_COLUMN = 6;
        public static final int MELDING_COLUMN = 7;
        public static final int ROUTENAME_COLUMN = 8;
        public static final int ROUTENUMBER_COLUMN = 9;
        public static final int ROUTETYPE_COLUMN = 10;
        public static final int WITHGEO_COLUMN = 11;
        public static final int ZOOMLEVEL_COLUMN = 12;
        public static final int POSITIONSSTRING_COLUMN = 13;
        public static final String LASTTIMESTAMP = "lasttimestamp";
        public static final String LATESTDEICE = "latestdeice";
        public static final String LATITUDE1 = "latitude1";
        public static final String LATITUDE2 = "latitude2";
        public static final String LONGITUDE1 = "longitude1";
        public static final String LONGITUDE2 = "longitude2";
        public static final String MELDING = "melding";
        public static final String ROUTENAME = "routename";
        public static final String ROUTENUMBER = "routenumber";
        public static final String ROUTETYPE = "routetype";
        public static final String WITHGEO = "withgeo";
        public static final String ZOOMLEVEL = "zoomlevel";
        public static final String POSITIONSSTRING = "positionsstring";

    }

    /**
     * Named route categories. routeType itself is held as a plain string read from JSON and the
     * table.
     */
    public enum WinterRouteType {
        STATSVEJE,
        OTHER,
        PRIMARY
    }
}
