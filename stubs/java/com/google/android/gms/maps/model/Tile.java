/*
 * Stand-in for the Google Maps Android SDK's Tile, which is not served at a support-library
 * release: one encoded image tile. Only android-maps-utils 0.4.3 (HeatmapTileProvider) makes
 * them; the app does not.
 */
package com.google.android.gms.maps.model;

public final class Tile {

    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
