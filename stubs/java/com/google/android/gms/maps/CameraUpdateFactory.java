/*
 * Stand-in for the Google Maps Android SDK's CameraUpdateFactory, which is not served at a
 * support-library release: makes the CameraUpdates the app uses (newLatLng, newLatLngZoom,
 * newLatLngBounds with and without a size, newCameraPosition). The work happens when the map
 * applies them (CameraUpdate.apply).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        requireNonNull(latLng, "latLng");
        return new CameraUpdate(CameraUpdate.NEW_LAT_LNG, latLng, 0f, null, 0, 0, 0, null);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        requireNonNull(latLng, "latLng");
        return new CameraUpdate(CameraUpdate.NEW_LAT_LNG_ZOOM, latLng, zoom, null, 0, 0, 0, null);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        requireNonNull(bounds, "bounds");
        return new CameraUpdate(CameraUpdate.NEW_LAT_LNG_BOUNDS, null, 0f, bounds, 0, 0, padding, null);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        requireNonNull(bounds, "bounds");
        return new CameraUpdate(CameraUpdate.NEW_LAT_LNG_BOUNDS_SIZED, null, 0f, bounds, width, height,
                padding, null);
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        requireNonNull(cameraPosition, "cameraPosition");
        return new CameraUpdate(CameraUpdate.NEW_CAMERA_POSITION, null, 0f, null, 0, 0, 0, cameraPosition);
    }

    private static void requireNonNull(Object o, String name) {
        if (o == null) throw new NullPointerException(name + " must not be null");
    }
}
