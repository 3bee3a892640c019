/*
 * Stand-in for Firebase Analytics' FirebaseAnalytics, which is not served at a support-library
 * release: one instance per process that records the events logged (name and a copy of the
 * parameters) for tests. Like the real service it takes only event names of 1 to 40 characters
 * made of letters, digits and '_' and starting with a letter; other events are kept apart
 * (getRejectedEvents) and a warning is logged.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private final List<Event> events = new ArrayList<>();
    private final List<Event> rejected = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (context == null) throw new NullPointerException("context must not be null");
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Event e = new Event(name, params == null ? new Bundle() : new Bundle(params));
        synchronized (this) {
            if (isValidName(name)) {
                events.add(e);
            } else {
                rejected.add(e);
                Log.w("FirebaseAnalytics", "event name not accepted: " + name);
            }
        }
    }

    static boolean isValidName(String name) {
        if (name == null || name.isEmpty() || name.length() > 40) return false;
        if (!Character.isLetter(name.charAt(0)) || name.charAt(0) > 127) return false;
        for (int i = 1; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!(c == '_' || (c < 128 && Character.isLetterOrDigit(c)))) return false;
        }
        return true;
    }

    /** Stand-in extra for tests: the accepted events, oldest first. */
    public synchronized List<Event> getLoggedEvents() {
        return new ArrayList<>(events);
    }

    /** Stand-in extra for tests: events whose names were not accepted. */
    public synchronized List<Event> getRejectedEvents() {
        return new ArrayList<>(rejected);
    }

    /** Stand-in extra for tests: forgets every event. */
    public synchronized void clearForTests() {
        events.clear();
        rejected.clear();
    }

    /** Stand-in extra for tests: one logged event. */
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }
}
