/*
 * Holds an activity label and a Location together as two final fields, both marked non-null at
 * construction.
 */
package dk.dalretec.customers.vd.core.service;

import android.location.Location;
import android.support.annotation.NonNull;

public class ActivityLocationPair {

    public final String activity;
    public final Location location;

    public ActivityLocationPair(@NonNull String activity, @NonNull Location location) {
        this.activity = activity;
        this.location = location;
    }
}
