/*
 * Stand-in for the Google Maps Android SDK's RoundCap, which is not served at a support-library
 * release: a half-circle cap at a polyline end (PolylineOptions.startCap/endCap).
 */
package com.google.android.gms.maps.model;

public final class RoundCap extends Cap {

    public RoundCap() {
        super(TYPE_ROUND);
    }

    @Override
    public String toString() {
        return "[RoundCap]";
    }
}
