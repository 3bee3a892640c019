/*
 * Stand-in for Fabric's Kit (io.fabric.sdk.android), which is not served: a component that
 * Fabric.with starts. Fabric calls onInitialize(Context) once per kit.
 */
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    private volatile boolean initialized;

    /** Called by Fabric.with with the application context. */
    protected void onInitialize(Context context) {
    }

    final void initialize(Context context) {
        if (!initialized) {
            initialized = true;
            onInitialize(context);
        }
    }

    /** Stand-in extra for tests: whether Fabric started this kit. */
    public boolean isInitialized() {
        return initialized;
    }

    public abstract String getIdentifier();

    public abstract String getVersion();
}
