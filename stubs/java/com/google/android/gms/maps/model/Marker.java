/*
 * Stand-in for the Google Maps Android SDK's Marker, which is not served at a support-library
 * release: a marker that GoogleMap.addMarker put on the map. It keeps every value of its
 * MarkerOptions and the later changes; ids are unique in the process ("m0", "m1", ...) and
 * equality goes by id (android-maps-utils 0.4.3 keys hash maps with markers). remove() may be
 * called again after GoogleMap.clear(): it then does nothing.
 */
package com.google.android.gms.maps.model;

import java.util.concurrent.atomic.AtomicInteger;

public final class Marker extends MapShape {

    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private volatile LatLng position;
    private volatile String title;
    private volatile String snippet;
    private volatile BitmapDescriptor icon;
    private volatile float anchorU;
    private volatile float anchorV;
    private volatile float infoWindowAnchorU;
    private volatile float infoWindowAnchorV;
    private volatile boolean draggable;
    private volatile boolean flat;
    private volatile float rotation;
    private volatile float alpha;
    private volatile boolean infoWindowShown;

    public Marker(ShapeOwner owner, MarkerOptions options) {
        super(owner, newId(options));
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
        anchorU = options.getAnchorU();
        anchorV = options.getAnchorV();
        infoWindowAnchorU = options.getInfoWindowAnchorU();
        infoWindowAnchorV = options.getInfoWindowAnchorV();
        draggable = options.isDraggable();
        visible = options.isVisible();
        flat = options.isFlat();
        rotation = options.getRotation();
        alpha = options.getAlpha();
        zIndex = options.getZIndex();
    }

    /** The id of a new marker; a marker without a position takes none. */
    private static String newId(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("a marker needs a position");
        }
        return "m" + NEXT_ID.getAndIncrement();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        if (latlng == null) {
            throw new IllegalArgumentException("a marker position must not be null");
        }
        position = latlng;
        changed();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        changed();
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
        changed();
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        changed();
    }

    /** Stand-in extra for tests: the icon given in the options or by setIcon (null: default). */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        changed();
    }

    /** Stand-in extra for tests and drawing: the horizontal anchor, 0 = left edge of the icon. */
    public float getAnchorU() {
        return anchorU;
    }

    /** Stand-in extra for tests and drawing: the vertical anchor, 0 = top edge of the icon. */
    public float getAnchorV() {
        return anchorV;
    }

    public void setInfoWindowAnchor(float u, float v) {
        infoWindowAnchorU = u;
        infoWindowAnchorV = v;
        changed();
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) infoWindowShown = false;
        changed();
    }

    public boolean isFlat() {
        return flat;
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
        changed();
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        changed();
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        changed();
    }

    public void showInfoWindow() {
        if (!removed && visible) {
            infoWindowShown = true;
            changed();
        }
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        changed();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /** Taking the marker off its map also closes its info window. */
    @Override
    void onRemove() {
        infoWindowShown = false;
    }

    @Override
    public String toString() {
        return "Marker{" + id + " " + position + (title != null ? " \"" + title + "\"" : "")
                + (visible ? "" : " hidden") + (removed ? " removed" : "") + "}";
    }
}
