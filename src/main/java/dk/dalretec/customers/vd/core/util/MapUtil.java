/*
 * Static helpers for Google Maps screens: drawing one route polyline, turning Position lists into
 * LatLng lists, mapping icon id strings to drawable resources, and estimating a zoom level or a
 * diagonal distance from box corners. The class keeps no mutable state; it shares only constant
 * strings and a fixed bounding box. convertPositionListToLatLongList produces the List<LatLng>
 * form that drawRoute takes, while getZoom and diagonalInMeters work from the corners of a box.
 */
package dk.dalretec.customers.vd.core.util;

import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;

import dk.dalretec.customers.vd.core.R;
import dk.dalretec.customers.vd.core.model.Position;

import java.util.ArrayList;
import java.util.List;

public class MapUtil {
    /**
     * Public identifier constants; of these, only BICYCLE_AREA is also an icon id that iconMapper
     * recognises.
     */
    public static final String SUPER_BICYCLE_HERO = "SuperBicycleHero";
    public static final String SUPER_BICYCLE_DEICING = "SuperBicycleDeicing";
    public static final String TRAFIKINFO_SERVICELEVEL_HERO = "TrafikinfoServicelevelsHero";
    public static final String TRAFIKINFO_CONDITION_HERO = "TrafikinfoConditionHero";
    public static final String TRAFIKINFO_DEICING_HERO = "TrafikinfoDeicingHero";
    public static final String BICYCLE_AREA = "bicycle_area";
    /**
     * Private icon ids matched by iconMapper through exact, case-sensitive string equality.
     */
    private static final String SUPER_BICYCLE = "supercykelstier_icon";
    private static final String INFO = "info";
    private static final String WINTER_INFO = "winterinfo";
    private static final String GLAT_VEJ = "roadsign_glat_vej";
    private static final String GLAT_VEJ_FUTURE = "roadsign_glat_vej_future";
    private static final String KOE = "roadsign_koe";
    private static final String SNE = "roadsign_sne";
    private static final String SPAERRET_HAENDELSE = "roadsign_spaerret_haendelse";
    private static final String SPAERRET_HAENDELSE_FUTURE = "roadsign_spaerret_haendelse_future";
    private static final String SPAERRET_VEJARBEJDE = "roadsign_spaerret_vejarbejde";
    private static final String SPAERRET_VEJARBEJDE_FUTURE = "roadsign_spaerret_vejarbejde_future";
    private static final String TRAFIKMELDING = "roadsign_trafikmelding";
    private static final String TRAFIKMELDING_FUTIRE = "roadsign_trafikmelding_future";
    private static final String VEJARBEJDE = "roadsign_vejarbejde";
    private static final String VEJARBEJDE_FUTURE = "roadsign_vejarbejde_future";
    private static final String VIND = "roadsign_vind";
	private static final String LOG_TAG = MapUtil.class.getSimpleName();

    /**
     * Fixed box with south-west corner (54.304315, 7.529653) and north-east corner (57.915066,
     * 13.401865); its latitude span of about 3.61 degrees makes getZoom return 3.
     */
    public static final LatLngBounds denmarkBox = new LatLngBounds(new LatLng(54.304315, 7.529653), new LatLng(57.915066, 13.401865));
	
    public static void drawRoute(GoogleMap map, List<LatLng> routeList, int color, float widthInPx, float zIndex) {
        // An empty list leaves the map untouched, while a non-empty one first clears every
        // existing marker, shape and overlay so that only this polyline remains.
        if (!routeList.isEmpty()) {
            map.clear();
            // Geodesic segments follow the earth's curvature, round caps soften both ends, and
            // zIndex decides which polyline draws on top when polylines added later overlap it.
            map.addPolyline(new PolylineOptions()
                    .addAll(routeList)
                    .width(widthInPx)
                    .color(color)
                    .geodesic(true)
                    .zIndex(zIndex)
                    .startCap(new RoundCap())
                    .endCap(new RoundCap()));

        }
    }

    /**
     * Produces one LatLng per Position, in the same order; an empty input gives an empty list.
     */
    public static List<LatLng> convertPositionListToLatLongList(final List<Position> positions) {
        List<LatLng> latlngList = new ArrayList<LatLng>();
        for (Position p : positions) {
            latlngList.add(new LatLng(p.getLatitude(), p.getLongitude()));
        }
        return latlngList;
    }

    public static int iconMapper(String iconId) {
        int iconResId;
        // A String switch compares with equals, and a null iconId throws NullPointerException
        // before any case is tested.
        switch (iconId) {
            case INFO:
                iconResId = R.drawable.roadsign_information;
                break;
            case BICYCLE_AREA:
                iconResId = R.drawable.roadsign_bicycle;
                break;
            case SUPER_BICYCLE:
                iconResId = R.drawable.supercykelstier_icon;
                break;
            case GLAT_VEJ:
                iconResId = R.drawable.roadsign_glat_vej;
                break;
            // GLAT_VEJ_FUTURE maps to a gray drawable, while the other future ids map to drawables
            // of their own named with _future.
            case GLAT_VEJ_FUTURE:
                iconResId = R.drawable.roadsign_glat_vej_gray;
                break;
            case KOE:
                iconResId = R.drawable.roadsign_koe;
                break;
            case SNE:
                iconResId = R.drawable.roadsign_sne;
                break;
            case SPAERRET_HAENDELSE:
                iconResId = R.drawable.roadsign_spaerret_haendelse;
                break;
            case SPAERRET_HAENDELSE_FUTURE:
                iconResId = R.drawable.roadsign_spaerret_haendelse_future;
                break;
            case SPAERRET_VEJARBEJDE:
                iconResId = R.drawable.roadsign_spaerret_vejarbejde;
                break;
            case SPAERRET_VEJARBEJDE_FUTURE:
                iconResId = R.drawable.roadsign_spaerret_vejarbejde_future;
                break;
            case TRAFIKMELDING:
                iconResId = R.drawable.roadsign_trafikmelding;
                break;
            case TRAFIKMELDING_FUTIRE:
                iconResId = R.drawable.roadsign_trafikmelding_future;
                break;
            case VEJARBEJDE:
                iconResId = R.drawable.roadsign_vejarbejde;
                break;
            case VEJARBEJDE_FUTURE:
                iconResId = R.drawable.roadsign_vejarbejde_future;
                break;
            case VIND:
                iconResId = R.drawable.roadsign_vind;
                break;
            case WINTER_INFO:
                iconResId = R.drawable.snow_info;
                break;
            // Any unrecognised id falls back to the TRAFIKMELDING sign instead of failing.
            default:
                iconResId = R.drawable.roadsign_trafikmelding;
                break;
        }
        return iconResId;
    }

    /*
     * Get a suitable zoom level for a map to a band of latitude degrees
     */
    public static int getZoom(LatLngBounds mapBounds) {
        double calcZoom;
        // Only the latitude span decides the zoom, so a wide but short box still gets a high
        // level.
        double lat_range = mapBounds.northeast.latitude - mapBounds.southwest.latitude;

        // Each threshold is half the one before it, so every halving of the span raises the level
        // by one: 2 for spans over 15.36 degrees, up to 14 for 0.0075 degrees or less.
        if (lat_range > 15.36)
            calcZoom = 2;
        else if (lat_range > 7.64)
            calcZoom = 3;
        else if (lat_range > 3.84)
            calcZoom = 4;
        else if (lat_range > 1.92)
            calcZoom = 5;
        else if (lat_range > 0.96)
            calcZoom = 6;
        else if (lat_range > 0.48)
            calcZoom = 7;
        else if (lat_range > 0.24)
            calcZoom = 8;
        else if (lat_range > 0.12)
            calcZoom = 9;
        else if (lat_range > 0.06)
            calcZoom = 10;
        else if (lat_range > 0.03)
            calcZoom = 11;
        else if (lat_range > 0.015)
            calcZoom = 12;
        else if (lat_range > 0.0075)
            calcZoom = 13;
        else
            calcZoom = 14;

        // Two levels are subtracted and the result is floored at 1, so the return value lies from
        // 1 to 12; for example, a span of 1.5 degrees gives 6, and the method returns 4.
        return (int) Math.round(Math.max(calcZoom - 2, 1));
    }

    /**
     * The diagonal in meters between two lat/lon coordinates
     *
     * @param SW south west corner
     * @param NE north east corner
     * @return meters
     */
    public static int diagonalInMeters(LatLng SW, LatLng NE) {
        // distanceBetween writes the distance in meters into dist[0]; the cast drops the fraction,
        // so 1234.9 m returns 1234.
        float[] dist = new float[1];
        Location.distanceBetween(SW.latitude, SW.longitude, NE.latitude, NE.longitude, dist);
        return (int) dist[0];
    }
}
