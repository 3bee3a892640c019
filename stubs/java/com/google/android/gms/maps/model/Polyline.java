/*
 * Stand-in for the Google Maps Android SDK's Polyline, which is not served at a support-library
 * release: a line that GoogleMap.addPolyline put on the map, holding the values of its
 * PolylineOptions. Ids are unique in the process ("pl0", ...); remove() is idempotent.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class Polyline extends MapShape {

    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private volatile List<LatLng> points;
    private volatile float width;
    private volatile int color;
    private volatile boolean geodesic;
    private volatile boolean clickable;
    private volatile Cap startCap;
    private volatile Cap endCap;
    private volatile List<PatternItem> pattern;

    public Polyline(ShapeOwner owner, PolylineOptions options) {
        super(owner, "pl" + NEXT_ID.getAndIncrement());
        points = copy(options.getPoints());
        width = options.getWidth();
        color = options.getColor();
        zIndex = options.getZIndex();
        visible = options.isVisible();
        geodesic = options.isGeodesic();
        clickable = options.isClickable();
        startCap = options.getStartCap();
        endCap = options.getEndCap();
        pattern = options.getPattern() == null ? null
                : Collections.unmodifiableList(new ArrayList<>(options.getPattern()));
    }

    private static List<LatLng> copy(List<LatLng> in) {
        return Collections.unmodifiableList(new ArrayList<>(in));
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void setPoints(List<LatLng> points) {
        this.points = copy(points);
        changed();
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
        changed();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        changed();
    }

    /**
     * The SDK's Polyline also has setGeodesic, setClickable, setStartCap, setEndCap and
     * setPattern, but here those values keep what the PolylineOptions gave when the line was
     * added.
     */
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

    @Override
    public String toString() {
        return "Polyline{" + id + " " + points.size() + " points" + (visible ? "" : " hidden")
                + (removed ? " removed" : "") + "}";
    }
}
