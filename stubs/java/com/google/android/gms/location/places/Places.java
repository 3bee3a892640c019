/*
 * Stand-in for the Places SDK's Places entry point (com.google.android.gms.location.places),
 * which is not served: getGeoDataClient hands out a GeoDataClient whose autocomplete predictions
 * come from a small place-name file shipped with the stand-ins (see PlaceNameFile).
 */
package com.google.android.gms.location.places;

import android.app.Activity;
import android.content.Context;

public final class Places {

    private Places() {
    }

    public static GeoDataClient getGeoDataClient(Context context) {
        if (context == null) throw new NullPointerException("context must not be null");
        return new GeoDataClient(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public static GeoDataClient getGeoDataClient(Activity activity) {
        return getGeoDataClient((Context) activity);
    }
}
