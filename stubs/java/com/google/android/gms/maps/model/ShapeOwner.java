/*
 * Part of the Google Maps Android SDK stand-in (no such type in the SDK): the link from a
 * Marker, Polyline or Polygon to the stand-in GoogleMap that drew it, so that
 * remove() takes it off the map and a change redraws the map view.
 */
package com.google.android.gms.maps.model;

public interface ShapeOwner {

    /** The shape was removed; it leaves the map's lists. Called once per shape. */
    void shapeRemoved(Object shape);

    /** Something visible about a shape changed. */
    void shapeChanged(Object shape);
}
