/*
 * Holds a municipality number and its rectangular map bounds, converting to and from JSON with a
 * municipalityId key plus southWest and northEast objects that each carry lat and lng. toJson
 * writes the same keys that buildFromJson reads, so its output can be parsed back. The setters are
 * private, so only buildFromJson fills an instance; any other instance keeps id -1 and the
 * MapUtil.denmarkBox bounds.
 */
package dk.dalretec.customers.vd.core.model;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import dk.dalretec.customers.vd.core.util.MapUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MunicipalityInfo {

    public static final String SOUTH_WEST = "southWest";
    public static final String NORTH_EAST = "northEast";
    public static final String ID = "municipalityId";
    public static final String LATITUDE = "lat";
    public static final String LONGITUDE = "lng";
    private static final String LOG_TAG = "MunicipalityInfo";

    private int id = -1;
    private LatLngBounds bounds = MapUtil.denmarkBox;

    /**
     * Always returns a new object, not this one and never null. If a JSONException occurs, a
     * warning is logged and the fields set so far are kept, so a bad corner leaves the parsed id
     * with the default bounds. LatLngBounds throws an unchecked exception when the south-west
     * latitude exceeds the north-east one, and this catch does not handle it.
     */
    public MunicipalityInfo buildFromJson(JSONObject jsonObject) {
        MunicipalityInfo municipalityInfo = new MunicipalityInfo();
        try {
            municipalityInfo.setId(jsonObject.getInt(ID));

            JSONObject southWest = jsonObject.getJSONObject(SOUTH_WEST);
            LatLng sw = new LatLng(southWest.getDouble(LATITUDE), southWest.getDouble(LONGITUDE));

            JSONObject northEast = jsonObject.getJSONObject(NORTH_EAST);
            LatLng ne = new LatLng(northEast.getDouble(LATITUDE), northEast.getDouble(LONGITUDE));

            // Bounds are replaced only after both corners have parsed, so they are never half
            // updated.
            municipalityInfo.setBounds(new LatLngBounds(sw, ne));
        } catch(JSONException e) {
            Log.w(LOG_TAG, "Faild to build MunicipalityInfo from JSON!", e);
        }

        return municipalityInfo;
    }

    /**
     * On a JSONException the partly filled object is returned after a logged warning.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(ID, id);

            JSONObject swObject = new JSONObject();
            swObject.put(LATITUDE, bounds.southwest.latitude);
            swObject.put(LONGITUDE, bounds.southwest.longitude);
            jsonObject.put(SOUTH_WEST, swObject);

            JSONObject neObject = new JSONObject();
            neObject.put(LATITUDE, bounds.northeast.latitude);
            neObject.put(LONGITUDE, bounds.northeast.longitude);
            jsonObject.put(NORTH_EAST, neObject);
        } catch(JSONException e) {
            Log.w(LOG_TAG, "Faild to build JSONObject", e);
        }

        return jsonObject;
    }

    private void setId(int id) {
        this.id = id;
    }
    public int getId() {
        return id;
    }

    private void setBounds(LatLngBounds bounds) {
        this.bounds = bounds;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }
}
