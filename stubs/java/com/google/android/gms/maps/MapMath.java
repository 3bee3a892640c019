/*
 * Part of the Google Maps Android SDK stand-in (no such type in the SDK): Web-Mercator
 * arithmetic shared by Projection, CameraUpdate and the stand-in map view. World coordinates run
 * from 0 to 1 in both axes (x eastwards from 180 degrees west, y southwards from the north edge);
 * at zoom z the world is 256 * density * 2^z pixels wide.
 */
package com.google.android.gms.maps;

final class MapMath {

    static final double MAX_LATITUDE = 85.05112877980659;
    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;

    private MapMath() {
    }

    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double y(double latitude) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitude(double y) {
        double yy = Math.max(0.0, Math.min(1.0, y));
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * yy))));
    }

    static double worldSize(double zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    static float clampZoom(double zoom) {
        if (Double.isNaN(zoom)) return MIN_ZOOM;
        return (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /** Wraps a world x difference into [-0.5, 0.5). */
    static double wrapDelta(double dx) {
        double d = (dx + 0.5) % 1.0;
        if (d < 0) d += 1.0;
        return d - 0.5;
    }
}
