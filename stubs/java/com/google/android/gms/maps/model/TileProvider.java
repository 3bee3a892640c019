/*
 * Stand-in for the Google Maps Android SDK's TileProvider, which is not served at a
 * support-library release: the source of image tiles for a tile overlay, implemented by
 * android-maps-utils 0.4.3's HeatmapTileProvider (the app uses none).
 */
package com.google.android.gms.maps.model;

public interface TileProvider {

    /** Returned by getTile for a tile that has no image. */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
