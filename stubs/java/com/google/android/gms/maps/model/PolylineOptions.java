/*
 * Stand-in for the Google Maps Android SDK's PolylineOptions, which is not served at a
 * support-library release: the chained settings of a polyline to add. Written from the app's
 * callers (addAll, width, color, zIndex, geodesic, clickable, startCap, endCap, pattern) and
 * android-maps-utils 0.4.3 (the same setters, visible, and the getters).
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    private final List<LatLng> points = new ArrayList<>();
    private float width = 10f;
    private int color = 0xff000000;
    private float zIndex;
    private boolean visible = true;
    private boolean geodesic;
    private boolean clickable;
    /**
     * Both default caps are plain Cap objects of the butt type, while the SDK's defaults are
     * ButtCap instances, so a check for ButtCap finds no match here.
     */
    private Cap startCap = Cap.BUTT;
    private Cap endCap = Cap.BUTT;
    private List<PatternItem> pattern;

    public PolylineOptions() {
    }

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions add(LatLng... points) {
        for (LatLng p : points) this.points.add(p);
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng p : points) this.points.add(p);
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public PolylineOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        this.geodesic = geodesic;
        return this;
    }

    public PolylineOptions clickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }

    public PolylineOptions startCap(Cap cap) {
        if (cap == null) throw new NullPointerException("start cap must not be null");
        startCap = cap;
        return this;
    }

    public PolylineOptions endCap(Cap cap) {
        if (cap == null) throw new NullPointerException("end cap must not be null");
        endCap = cap;
        return this;
    }

    public PolylineOptions pattern(List<PatternItem> pattern) {
        this.pattern = pattern == null ? null : new ArrayList<>(pattern);
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isGeodesic() {
        return geodesic;
    }

    public boolean isClickable() {
        return clickable;
    }

    public Cap getStartCap() {
        return startCap;
    }

    public Cap getEndCap() {
        return endCap;
    }

    public List<PatternItem> getPattern() {
        return pattern;
    }
}
