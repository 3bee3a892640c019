/*
 * Stand-in for the Google Maps Android SDK's Cap, which is not served at a support-library
 * release: the shape drawn at the start or end of a polyline. The app uses RoundCap; a polyline
 * without a cap reports the plain butt cap.
 */
package com.google.android.gms.maps.model;

public class Cap {

    static final int TYPE_BUTT = 0;
    static final int TYPE_ROUND = 2;

    static final Cap BUTT = new Cap(TYPE_BUTT);

    private final int type;

    Cap(int type) {
        this.type = type;
    }

    /** Stand-in extra for tests: whether this is a round cap. */
    public boolean isRound() {
        return type == TYPE_ROUND;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Cap && ((Cap) o).type == type;
    }

    @Override
    public int hashCode() {
        return type;
    }

    @Override
    public String toString() {
        return "[Cap: type=" + type + "]";
    }
}
