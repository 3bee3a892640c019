/*
 * Stand-in for the Google Maps Android SDK's CameraUpdate, which is not served at a
 * support-library release: a camera change made by CameraUpdateFactory and carried out by
 * GoogleMap.moveCamera/animateCamera. It computes the new CameraPosition from the map's current
 * camera, view size, padding and density; a bounds update fits the bounds into the map with
 * Web-Mercator arithmetic.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    static final int NEW_LAT_LNG = 1;
    static final int NEW_LAT_LNG_ZOOM = 2;
    static final int NEW_LAT_LNG_BOUNDS = 3;
    static final int NEW_LAT_LNG_BOUNDS_SIZED = 4;
    static final int NEW_CAMERA_POSITION = 5;

    private final int kind;
    private final LatLng latLng;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;
    private final CameraPosition position;

    CameraUpdate(int kind, LatLng latLng, float zoom, LatLngBounds bounds, int width, int height,
                 int padding, CameraPosition position) {
        this.kind = kind;
        this.latLng = latLng;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
        this.position = position;
    }

    /**
     * The camera after this update on a map of the given size.
     *
     * @throws IllegalStateException for newLatLngBounds(bounds, padding) while the map view has
     *                               no size yet
     */
    CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight, int[] mapPadding,
                         float density) {
        switch (kind) {
            case NEW_LAT_LNG:
                return new CameraPosition(latLng, current.zoom, current.tilt, current.bearing);
            case NEW_LAT_LNG_ZOOM:
                return new CameraPosition(latLng, MapMath.clampZoom(zoom), current.tilt, current.bearing);
            case NEW_CAMERA_POSITION:
                return new CameraPosition(position.target, MapMath.clampZoom(position.zoom),
                        position.tilt, position.bearing);
            case NEW_LAT_LNG_BOUNDS: {
                if (mapWidth <= 0 || mapHeight <= 0) {
                    throw new IllegalStateException("newLatLngBounds(LatLngBounds, int) needs a map"
                            + " view with a size, but the map view is " + mapWidth + "x" + mapHeight
                            + " (not laid out yet); use newLatLngBounds(LatLngBounds, int, int, int)"
                            + " or wait for layout");
                }
                double boxW = mapWidth - mapPadding[0] - mapPadding[2] - 2.0 * padding;
                double boxH = mapHeight - mapPadding[1] - mapPadding[3] - 2.0 * padding;
                return fit(bounds, boxW, boxH, density);
            }
            case NEW_LAT_LNG_BOUNDS_SIZED:
            default:
                return fit(bounds, width - 2.0 * padding, height - 2.0 * padding, density);
        }
    }

    /** Centres the bounds and takes the largest zoom at which they fit into boxW x boxH pixels. */
    static CameraPosition fit(LatLngBounds b, double boxW, double boxH, float density) {
        double west = MapMath.x(b.southwest.longitude);
        double east = MapMath.x(b.northeast.longitude);
        if (east < west) east += 1.0;
        double north = MapMath.y(b.northeast.latitude);
        double south = MapMath.y(b.southwest.latitude);
        double spanX = east - west;
        double spanY = south - north;
        double w = Math.max(1.0, boxW);
        double h = Math.max(1.0, boxH);
        double zx = spanX > 0 ? log2(w / (256.0 * density * spanX)) : Double.POSITIVE_INFINITY;
        double zy = spanY > 0 ? log2(h / (256.0 * density * spanY)) : Double.POSITIVE_INFINITY;
        double fitting = Math.min(zx, zy);
        float z = MapMath.clampZoom(fitting);
        if (z > fitting && z > MapMath.MIN_ZOOM) z = Math.nextDown(z); // the bounds must fit whole
        LatLng centre = new LatLng(MapMath.latitude((north + south) / 2.0),
                MapMath.longitude((west + east) / 2.0));
        return new CameraPosition(centre, z, 0f, 0f);
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2.0);
    }

    @Override
    public String toString() {
        switch (kind) {
            case NEW_LAT_LNG:
                return "CameraUpdate.newLatLng(" + latLng + ")";
            case NEW_LAT_LNG_ZOOM:
                return "CameraUpdate.newLatLngZoom(" + latLng + ", " + zoom + ")";
            case NEW_LAT_LNG_BOUNDS:
                return "CameraUpdate.newLatLngBounds(" + bounds + ", " + padding + ")";
            case NEW_LAT_LNG_BOUNDS_SIZED:
                return "CameraUpdate.newLatLngBounds(" + bounds + ", " + width + ", " + height
                        + ", " + padding + ")";
            default:
                return "CameraUpdate.newCameraPosition(" + position + ")";
        }
    }
}
