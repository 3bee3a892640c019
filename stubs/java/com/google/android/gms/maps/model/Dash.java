/*
 * Stand-in for the Google Maps Android SDK's Dash, which is not served at a support-library
 * release: a drawn stretch of the given length in pixels in a polyline pattern.
 */
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {

    public final float length;

    public Dash(float length) {
        super(TYPE_DASH, length);
        this.length = length;
    }
}
