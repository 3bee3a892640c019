/*
 * Part of the Google Maps Android SDK stand-in (no such type in the SDK): what a Marker, Polyline
 * and Polygon share, their id, z-index, visibility, tag and the link to the ShapeOwner that drew
 * them. Equality goes by id; remove() is idempotent.
 */
package com.google.android.gms.maps.model;

abstract class MapShape {

    private final ShapeOwner owner;
    final String id;
    volatile float zIndex;
    volatile boolean visible;
    private volatile Object tag;
    volatile boolean removed;

    MapShape(ShapeOwner owner, String id) {
        this.owner = owner;
        this.id = id;
    }

    void changed() {
        if (!removed && owner != null) owner.shapeChanged(this);
    }

    /** Called by remove() once the shape counts as removed, before its owner hears of it. */
    void onRemove() {
    }

    public String getId() {
        return id;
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

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /** Takes the shape off its map; later calls do nothing. */
    public void remove() {
        if (removed) return;
        removed = true;
        onRemove();
        if (owner != null) owner.shapeRemoved(this);
    }

    /** Stand-in extra for tests: whether remove() or GoogleMap.clear() took it off the map. */
    public boolean isRemoved() {
        return removed;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((MapShape) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
