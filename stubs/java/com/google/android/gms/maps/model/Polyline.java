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

public final class Polyline {

    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final ShapeOwner owner;
    private final String id;
    private volatile List<LatLng> points;
    private volatile float width;
    private volatile int color;
    private volatile float zIndex;
    private volatile boolean visible;
    private volatile boolean geodesic;
    private volatile boolean clickable;
    private volatile Cap startCap;
    private volatile Cap endCap;
    private volatile List<PatternItem> pattern;
    private volatile Object tag;
    private volatile boolean removed;

    public Polyline(ShapeOwner owner, PolylineOptions options) {
        this.owner = owner;
        this.id = "pl" + NEXT_ID.getAndIncrement();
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

    private void changed() {
        if (!removed && owner != null) owner.shapeChanged(this);
    }

    public String getId() {
        return id;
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

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        changed();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        changed();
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

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /** Takes the line off its map; later calls do nothing. */
    public void remove() {
        if (removed) return;
        removed = true;
        if (owner != null) owner.shapeRemoved(this);
    }

    /** Stand-in extra for tests: whether remove() or GoogleMap.clear() took it off the map. */
    public boolean isRemoved() {
        return removed;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Polyline && ((Polyline) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "Polyline{" + id + " " + points.size() + " points" + (visible ? "" : " hidden")
                + (removed ? " removed" : "") + "}";
    }
}
