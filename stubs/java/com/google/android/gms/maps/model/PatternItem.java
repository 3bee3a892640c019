/*
 * Stand-in for the Google Maps Android SDK's PatternItem, which is not served at a
 * support-library release: one element of a polyline stroke pattern (PolylineOptions.pattern).
 * The app uses the Dash and Gap kinds.
 */
package com.google.android.gms.maps.model;

public class PatternItem {

    static final int TYPE_DASH = 0;
    static final int TYPE_GAP = 2;

    private final int type;
    private final float itemLength;

    PatternItem(int type, float length) {
        if (length < 0f) {
            throw new IllegalArgumentException("pattern length must not be negative: " + length);
        }
        this.type = type;
        this.itemLength = length;
    }

    /** Stand-in extra for tests and drawing: whether this item is drawn (a dash) or skipped. */
    public boolean isDrawn() {
        return type == TYPE_DASH;
    }

    /** Stand-in extra for tests and drawing: the length in pixels. */
    public float getLength() {
        return itemLength;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PatternItem)) return false;
        PatternItem other = (PatternItem) o;
        return other.type == type && Float.floatToIntBits(other.itemLength) == Float.floatToIntBits(itemLength);
    }

    @Override
    public int hashCode() {
        return 31 * type + Float.floatToIntBits(itemLength);
    }

    @Override
    public String toString() {
        return "[PatternItem: type=" + type + " length=" + itemLength + "]";
    }
}
