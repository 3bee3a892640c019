/*
 * Stand-in for Firebase Performance Monitoring's FirebasePerfUrlConnection, which is not served
 * at a support-library release: instrument(connection) hands back the connection it gets (the
 * real one wraps it to time the request); the stand-in only counts the calls.
 */
package com.google.firebase.perf.network;

import java.util.concurrent.atomic.AtomicInteger;

public class FirebasePerfUrlConnection {

    private static final AtomicInteger INSTRUMENTED = new AtomicInteger();

    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        INSTRUMENTED.incrementAndGet();
        return connection;
    }

    /** Stand-in extra for tests: how many connections were handed to instrument. */
    public static int getInstrumentedCount() {
        return INSTRUMENTED.get();
    }
}
