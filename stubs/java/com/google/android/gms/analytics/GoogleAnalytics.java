/*
 * Stand-in for Google Analytics for Android's GoogleAnalytics (com.google.android.gms.analytics),
 * which is not served (play-services-analytics-impl is missing from the registry): one instance
 * per process that makes Trackers from a tracker XML resource. Nothing is sent anywhere; the
 * trackers keep their hits in memory for tests.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context context;
    private final List<Tracker> trackers = new ArrayList<>();

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new GoogleAnalytics(app != null ? app : context);
        }
        return instance;
    }

    /**
     * A tracker set up from the XML resource: its string, bool and integer entries
     * (e.g. a tracking id) are read into the tracker's configuration.
     */
    public synchronized Tracker newTracker(int configResId) {
        Tracker t = new Tracker(TrackerConfig.read(context, configResId));
        trackers.add(t);
        return t;
    }

    public synchronized Tracker newTracker(String trackingId) {
        Tracker t = new Tracker(TrackerConfig.withTrackingId(trackingId));
        trackers.add(t);
        return t;
    }

    /** Stand-in extra for tests: the trackers made so far. */
    public synchronized List<Tracker> getTrackers() {
        return new ArrayList<>(trackers);
    }

    /** Stand-in extra for tests: forgets the instance, so the next getInstance starts afresh. */
    public static synchronized void resetForTests() {
        instance = null;
    }
}
