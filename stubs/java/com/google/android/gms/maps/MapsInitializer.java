/*
 * Stand-in for the Google Maps Android SDK's MapsInitializer, which is not served at a
 * support-library release: the app calls initialize(Context) before it makes BitmapDescriptors.
 * The stand-in needs no set-up; it notes the call and reports ConnectionResult.SUCCESS.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    private static volatile boolean initialized;

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        if (context == null) {
            throw new NullPointerException("context must not be null");
        }
        initialized = true;
        return ConnectionResult.SUCCESS;
    }

    /** Stand-in extra for tests: whether initialize was called in this process. */
    public static boolean isInitialized() {
        return initialized;
    }
}
