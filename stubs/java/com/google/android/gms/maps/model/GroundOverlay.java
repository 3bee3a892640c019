/*
 * Stand-in for the Google Maps Android SDK's GroundOverlay, which is not served at a
 * support-library release: an image that GoogleMap.addGroundOverlay laid on the map. Only
 * android-maps-utils 0.4.3 (KML) uses it: remove() and setVisible().
 */
package com.google.android.gms.maps.model;

import java.util.concurrent.atomic.AtomicInteger;

public final class GroundOverlay {

    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final ShapeOwner owner;
    private final String id;
    private final BitmapDescriptor image;
    private final LatLngBounds bounds;
    private final float bearing;
    private final float zIndex;
    private volatile boolean visible;
    private volatile boolean removed;

    public GroundOverlay(ShapeOwner owner, GroundOverlayOptions options) {
        this.owner = owner;
        this.id = "go" + NEXT_ID.getAndIncrement();
        image = options.getImage();
        bounds = options.getBounds();
        bearing = options.getBearing();
        zIndex = options.getZIndex();
        visible = options.isVisible();
    }

    public String getId() {
        return id;
    }

    public BitmapDescriptor getImage() {
        return image;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public float getBearing() {
        return bearing;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!removed && owner != null) owner.shapeChanged(this);
    }

    public void remove() {
        if (removed) return;
        removed = true;
        if (owner != null) owner.shapeRemoved(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GroundOverlay && ((GroundOverlay) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
