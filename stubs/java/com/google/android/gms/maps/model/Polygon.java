/*
 * Stand-in for the Google Maps Android SDK's Polygon, which is not served at a support-library
 * release: an area that GoogleMap.addPolygon put on the map, holding the values of its
 * PolygonOptions. Ids are unique in the process ("pg0", ...); remove() is idempotent.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class Polygon extends MapShape {

    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private volatile List<LatLng> points;
    private volatile List<List<LatLng>> holes;
    private volatile float strokeWidth;
    private volatile int strokeColor;
    private volatile int fillColor;
    private volatile boolean geodesic;
    private volatile boolean clickable;

    public Polygon(ShapeOwner owner, PolygonOptions options) {
        super(owner, "pg" + NEXT_ID.getAndIncrement());
        points = Collections.unmodifiableList(new ArrayList<>(options.getPoints()));
        setHolesFrom(options.getHoles());
        strokeWidth = options.getStrokeWidth();
        strokeColor = options.getStrokeColor();
        fillColor = options.getFillColor();
        zIndex = options.getZIndex();
        visible = options.isVisible();
        geodesic = options.isGeodesic();
        clickable = options.isClickable();
    }

    private void setHolesFrom(List<? extends List<LatLng>> in) {
        List<List<LatLng>> copy = new ArrayList<>();
        for (List<LatLng> h : in) copy.add(Collections.unmodifiableList(new ArrayList<>(h)));
        holes = Collections.unmodifiableList(copy);
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void setPoints(List<LatLng> points) {
        this.points = Collections.unmodifiableList(new ArrayList<>(points));
        changed();
    }

    public List<List<LatLng>> getHoles() {
        return holes;
    }

    public void setHoles(List<? extends List<LatLng>> holes) {
        setHolesFrom(holes);
        changed();
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
        changed();
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
        changed();
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        fillColor = color;
        changed();
    }

    /**
     * The SDK's Polygon also has setGeodesic and setClickable, but here geodesic and clickable
     * keep the values the PolygonOptions gave when the polygon was added.
     */
    public boolean isGeodesic() {
        return geodesic;
    }

    public boolean isClickable() {
        return clickable;
    }

    @Override
    public String toString() {
        return "Polygon{" + id + " " + points.size() + " points" + (visible ? "" : " hidden")
                + (removed ? " removed" : "") + "}";
    }
}
