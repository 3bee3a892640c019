/*
 * Stand-in for Crashlytics' Crashlytics kit (com.crashlytics.android), which is not served: when
 * Fabric starts it, it puts an uncaught-exception handler in front of the existing one (once per
 * process) that records the crash in memory (getRecordedCrashes) and hands it on.
 */
package com.crashlytics.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final List<Throwable> CRASHES = new ArrayList<>();
    private static boolean handlerInstalled;

    public Crashlytics() {
    }

    @Override
    protected void onInitialize(Context context) {
        synchronized (CRASHES) {
            if (handlerInstalled) return;
            handlerInstalled = true;
        }
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                synchronized (CRASHES) {
                    CRASHES.add(e);
                }
                if (previous != null) previous.uncaughtException(t, e);
            }
        });
    }

    /** Stand-in extra for tests: the uncaught exceptions seen since the handler was installed. */
    public static List<Throwable> getRecordedCrashes() {
        synchronized (CRASHES) {
            return new ArrayList<>(CRASHES);
        }
    }

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:crashlytics";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }
}
