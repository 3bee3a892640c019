/*
 * Computes and adjusts map bounding boxes. Some helpers derive bounds from point lists, JSON
 * routes or polygons. Others measure ground distances with Location.distanceTo to reshape bounds
 * to a map's aspect ratio or to test orientation. When no points are usable, the point-based
 * builders fall back to RoutesUtil.denmarkBox.
 */
package dk.dalretec.customers.vd.core.util;

import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LatLngBoundsUtil {

    private static final String LOG_TAG = "LatLngBoundsUtil";

    /**
     * Widens one span, keeping the centre fixed, so that the box's metre width over height equals
     * mapWidth over mapHeight. Example: a map of 400 by 800 wants a ratio of 0.5. A box 10 km wide
     * and 5 km tall has a ratio of 2, so the latitude span is multiplied by 4, giving 20 km tall
     * and a ratio of 0.5.
     */
    public static LatLngBounds correctBoundsRatio(LatLngBounds latLngBounds, double mapWidth, double mapHeight) {
        Location locNe = new Location(LocationManager.GPS_PROVIDER);
        locNe.setLatitude(latLngBounds.northeast.latitude);
        locNe.setLongitude(latLngBounds.northeast.longitude);
        Location locSw = new Location(LocationManager.GPS_PROVIDER);
        locSw.setLatitude(latLngBounds.southwest.latitude);
        locSw.setLongitude(latLngBounds.southwest.longitude);
        Location locSe = new Location(LocationManager.GPS_PROVIDER);
        locSe.setLatitude(latLngBounds.southwest.latitude);
        locSe.setLongitude(latLngBounds.northeast.longitude);
        // Metres along the east edge (north–south) and the south edge (east–west), both measured
        // through the southeast corner.
        double latDiff = locNe.distanceTo(locSe);
        double lngDiff = locSe.distanceTo(locSw);

        double totalLat = latLngBounds.northeast.latitude - latLngBounds.southwest.latitude;
        double totalLng = latLngBounds.northeast.longitude - latLngBounds.southwest.longitude;

        double desiredRatio = mapWidth / mapHeight;
        double currentRatio = lngDiff / latDiff;

        LatLng newNe;
        LatLng newSw;

        // The box is too wide for the map, so latitude grows. Otherwise longitude grows. The box
        // never shrinks.
        if (currentRatio > desiredRatio) {
            totalLat = totalLat * currentRatio / desiredRatio;
            newSw = new LatLng(latLngBounds.getCenter().latitude - (totalLat / 2), latLngBounds.southwest.longitude);
            newNe = new LatLng(latLngBounds.getCenter().latitude + (totalLat / 2), latLngBounds.northeast.longitude);
        } else {
            totalLng = totalLng * desiredRatio / currentRatio;
            newSw = new LatLng(latLngBounds.southwest.latitude, latLngBounds.getCenter().longitude - (totalLng / 2));
            newNe = new LatLng(latLngBounds.northeast.latitude, latLngBounds.getCenter().longitude + (totalLng / 2));
        }

        return new LatLngBounds(newSw, newNe);
    }

    /**
     * Reads each element's latName and lngName as doubles. A bad element ends the loop, and the
     * points read before it are still used.
     */
    public static LatLngBounds getBoundsFromJsonArrayRoute(JSONArray route, String latName, String lngName) {
        List<LatLng> latLngList = new ArrayList<>();

        try {
            for (int i = 0; i < route.length(); i++) {
                JSONObject latLng = route.getJSONObject(i);
                latLngList.add(new LatLng(latLng.getDouble(latName), latLng.getDouble(lngName)));
            }
        } catch (JSONException e) {
            Log.w(LOG_TAG, "Failed to extract route from JSONArray!", e);
        }

        return getBoundsFromRoute(latLngList);
    }

    /**
     * Tracks the largest latitude and longitude in northEast and the smallest in southWest, each
     * axis on its own, with the first point seeding both. One point gives a zero-size box. An
     * empty list gives RoutesUtil.denmarkBox.
     */
    public static LatLngBounds getBoundsFromRoute(List<LatLng> route) {
        LatLng northEast = null;
        LatLng southWest = null;

        for (LatLng latLng : route) {
            if (northEast == null) {
                northEast = latLng;
            } else {
                if (latLng.latitude > northEast.latitude) {
                    northEast = new LatLng(latLng.latitude, northEast.longitude);
                }

                if (latLng.longitude > northEast.longitude) {
                    northEast = new LatLng(northEast.latitude, latLng.longitude);
                }
            }

            if (southWest == null) {
                southWest = latLng;
            } else {
                if (latLng.latitude < southWest.latitude) {
                    southWest = new LatLng(latLng.latitude, southWest.longitude);
                }

                if (latLng.longitude < southWest.longitude) {
                    southWest = new LatLng(southWest.latitude, latLng.longitude);
                }
            }

        }

        Log.i(LOG_TAG, "" + southWest + ", " + northEast);

        LatLngBounds latLngBounds;

        if (northEast != null && southWest != null) {
            latLngBounds = new LatLngBounds(southWest, northEast);

        } else {
            latLngBounds = RoutesUtil.denmarkBox;

        }

        return latLngBounds;
    }

    /**
     * True when the north–south edge is at least as long in metres as the east–west edge, so a
     * square box counts as portrait.
     */
    public static boolean boundsInPortrait(LatLngBounds latLngBounds) {
        Location locNe = new Location(LocationManager.GPS_PROVIDER);
        locNe.setLatitude(latLngBounds.northeast.latitude);
        locNe.setLongitude(latLngBounds.northeast.longitude);
        Location locSw = new Location(LocationManager.GPS_PROVIDER);
        locSw.setLatitude(latLngBounds.southwest.latitude);
        locSw.setLongitude(latLngBounds.southwest.longitude);
        Location locSe = new Location(LocationManager.GPS_PROVIDER);
        locSe.setLatitude(latLngBounds.southwest.latitude);
        locSe.setLongitude(latLngBounds.northeast.longitude);
        double latDiff = locNe.distanceTo(locSe);
        double lngDiff = locSe.distanceTo(locSw);
        if (latDiff >= lngDiff) {
            return true;

        } else {
            return false;

        }
    }

    /**
     * percentPadding is a fraction added on each side. Example: 0.1 on a latitude span of 2 adds
     * 0.2 north and 0.2 south, giving 2.4.
     */
    public static LatLngBounds addPaddingToBounds(LatLngBounds bounds, double percentPadding) {
        double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;

        double latPadding = latSpan * percentPadding;
        double lngPadding = lngSpan * percentPadding;

        LatLng ne = new LatLng(bounds.northeast.latitude + latPadding, bounds.northeast.longitude + lngPadding);
        LatLng sw = new LatLng(bounds.southwest.latitude - latPadding, bounds.southwest.longitude - lngPadding);

        return new LatLngBounds(sw, ne);
    }

    public static LatLngBounds getBoundsFromLatLngList(List<LatLng> latLngs) {
        LatLng northEast = null;
        LatLng southWest = null;

        for (LatLng location : latLngs) {
            if (northEast == null) {
                northEast = location;
            } else {
                if (location.latitude > northEast.latitude) {
                    northEast = new LatLng(location.latitude, northEast.longitude);
                }

                if (location.longitude > northEast.longitude) {
                    northEast = new LatLng(northEast.latitude, location.longitude);
                }
            }

            if (southWest == null) {
                southWest = location;
            } else {
                if (location.latitude < southWest.latitude) {
                    southWest = new LatLng(location.latitude, southWest.longitude);
                }

                if (location.longitude < southWest.longitude) {
                    southWest = new LatLng(southWest.latitude, location.longitude);
                }
            }
        }

        Log.i(LOG_TAG, "" + southWest + ", " + northEast);

        LatLngBounds latLngBounds;

        // This compares references. Both corners stay the first point's object only when no later
        // point extends either corner, that is when every point equals the first, a single point
        // included. In that case, or for an empty list, the result is RoutesUtil.denmarkBox.
        if (northEast != null && northEast != southWest) {
            latLngBounds = new LatLngBounds(southWest, northEast);

        } else {
            latLngBounds = RoutesUtil.denmarkBox;

        }

        return latLngBounds;
    }

    /**
     * Pools every vertex from all polygons and bounds them together.
     */
    public static LatLngBounds getBoundsFromPolygonList(List<Polygon> polygons) {
        List<LatLng> latLngs = new ArrayList<>();
        for (Polygon polygon : polygons) {
            latLngs.addAll(polygon.getPoints());
        }
        return getBoundsFromLatLngList(latLngs);
    }
}
