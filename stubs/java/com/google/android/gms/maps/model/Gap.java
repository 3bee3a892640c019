/*
 * Stand-in for the Google Maps Android SDK's Gap, which is not served at a support-library
 * release: an undrawn stretch of the given length in pixels in a polyline pattern.
 */
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {

    public final float length;

    public Gap(float length) {
        super(TYPE_GAP, length);
        this.length = length;
    }
}
