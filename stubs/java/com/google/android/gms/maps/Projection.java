/*
 * Stand-in for the Google Maps Android SDK's Projection, which is not served at a
 * support-library release: converts between screen pixels of the map view and LatLngs with
 * Web-Mercator arithmetic from the camera target and zoom, the view size and the map padding
 * (the target sits in the middle of the padded area). Each instance is an immutable snapshot of
 * the camera at GoogleMap.getProjection() time, so android-maps-utils 0.4.3 may use it on its
 * render thread.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final int width;
    private final int height;
    private final double centerX;
    private final double centerY;
    private final double targetX;
    private final double targetY;
    private final double worldSize;
    private final VisibleRegion visibleRegion;

    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        this.width = Math.max(0, width);
        this.height = Math.max(0, height);
        int left = padding[0], top = padding[1], right = padding[2], bottom = padding[3];
        this.centerX = left + (this.width - left - right) / 2.0;
        this.centerY = top + (this.height - top - bottom) / 2.0;
        this.targetX = MapMath.x(camera.target.longitude);
        this.targetY = MapMath.y(camera.target.latitude);
        this.worldSize = MapMath.worldSize(camera.zoom, density);
        this.visibleRegion = computeVisibleRegion();
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    public Point toScreenLocation(LatLng location) {
        double[] xy = toScreen(location);
        return new Point((int) Math.round(xy[0]), (int) Math.round(xy[1]));
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }

    /** Screen position in fractional pixels; the longitude is taken on the side nearest the target. */
    double[] toScreen(LatLng location) {
        double dx = MapMath.wrapDelta(MapMath.x(location.longitude) - targetX);
        double dy = MapMath.y(location.latitude) - targetY;
        return new double[]{centerX + dx * worldSize, centerY + dy * worldSize};
    }

    LatLng fromScreen(double px, double py) {
        double wx = targetX + (px - centerX) / worldSize;
        double wy = targetY + (py - centerY) / worldSize;
        return new LatLng(MapMath.latitude(wy), MapMath.longitude(wx));
    }

    private VisibleRegion computeVisibleRegion() {
        LatLng farLeft = fromScreen(0, 0);
        LatLng farRight = fromScreen(width, 0);
        LatLng nearLeft = fromScreen(0, height);
        LatLng nearRight = fromScreen(width, height);
        double south = Math.min(nearLeft.latitude, nearRight.latitude);
        double north = Math.max(farLeft.latitude, farRight.latitude);
        double west;
        double east;
        if (width >= worldSize) {
            west = -180.0;
            east = 179.99999999;
        } else {
            west = farLeft.longitude;
            east = farRight.longitude;
        }
        LatLngBounds bounds = new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }

    @Override
    public String toString() {
        return "Projection{" + width + "x" + height + ", " + visibleRegion.latLngBounds + "}";
    }
}
