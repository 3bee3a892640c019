/*
 * Stand-in for the Google Maps Android SDK's OnMapReadyCallback, which is not served at a
 * support-library release: SupportMapFragment.getMapAsync hands the map to it on the main thread.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
