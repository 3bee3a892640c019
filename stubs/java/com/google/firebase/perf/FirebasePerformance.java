/*
 * Stand-in for Firebase Performance Monitoring's FirebasePerformance, which is not served at a
 * support-library release: one instance per process that makes named Traces and keeps them, so
 * tests can see which traces ran and for how long.
 */
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.List;

public class FirebasePerformance {

    private static FirebasePerformance instance;

    private final List<Trace> traces = new ArrayList<>();

    private FirebasePerformance() {
    }

    public static synchronized FirebasePerformance getInstance() {
        if (instance == null) instance = new FirebasePerformance();
        return instance;
    }

    public Trace newTrace(String traceName) {
        Trace t = new Trace(traceName);
        synchronized (this) {
            traces.add(t);
        }
        return t;
    }

    /** Stand-in extra for tests: every trace made, oldest first. */
    public synchronized List<Trace> getTraces() {
        return new ArrayList<>(traces);
    }

    /** Stand-in extra for tests: forgets the traces. */
    public synchronized void clearForTests() {
        traces.clear();
    }
}
