/*
 * Stand-in for Firebase Performance Monitoring's Trace, which is not served at a support-library
 * release: a named timing the app starts and stops; it keeps its start and stop times
 * (System.nanoTime) and counters for tests.
 */
package com.google.firebase.perf.metrics;

import java.util.HashMap;
import java.util.Map;

public class Trace {

    private final String name;
    private final Map<String, Long> metrics = new HashMap<>();
    private long startNanos = -1;
    private long stopNanos = -1;

    public Trace(String name) {
        this.name = name;
    }

    public synchronized void start() {
        if (startNanos < 0) startNanos = System.nanoTime();
    }

    public synchronized void stop() {
        if (startNanos >= 0 && stopNanos < 0) stopNanos = System.nanoTime();
    }

    public synchronized void incrementMetric(String metricName, long by) {
        Long v = metrics.get(metricName);
        metrics.put(metricName, (v == null ? 0L : v) + by);
    }

    public synchronized long getLongMetric(String metricName) {
        Long v = metrics.get(metricName);
        return v == null ? 0L : v;
    }

    /** Stand-in extra for tests. */
    public String getName() {
        return name;
    }

    /** Stand-in extra for tests. */
    public synchronized boolean isStarted() {
        return startNanos >= 0;
    }

    /** Stand-in extra for tests. */
    public synchronized boolean isStopped() {
        return stopNanos >= 0;
    }

    /** Stand-in extra for tests: nanoseconds from start to stop, -1 while not both happened. */
    public synchronized long getDurationNanos() {
        return startNanos >= 0 && stopNanos >= 0 ? stopNanos - startNanos : -1;
    }

    @Override
    public String toString() {
        return "Trace{" + name + (isStopped() ? " " + getDurationNanos() / 1000000 + " ms" : isStarted() ? " running" : "") + "}";
    }
}
