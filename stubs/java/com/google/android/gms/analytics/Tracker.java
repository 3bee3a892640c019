/*
 * Stand-in for Google Analytics for Android's Tracker, which is not served: keeps the screen name
 * and the anonymize-IP switch the app sets, and records every hit send(Map) gets, with the
 * current screen name added (key HitBuilders.SCREEN_NAME), for tests to read (getSentHits).
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final Map<String, String> configuration;
    private final List<Map<String, String>> sent = new ArrayList<>();
    private final Map<String, String> fields = new HashMap<>();
    private boolean anonymizeIp;

    Tracker(Map<String, String> configuration) {
        this.configuration = configuration;
    }

    public synchronized void setAnonymizeIp(boolean anonymize) {
        anonymizeIp = anonymize;
    }

    public synchronized void setScreenName(String screenName) {
        if (screenName == null) fields.remove(HitBuilders.SCREEN_NAME);
        else fields.put(HitBuilders.SCREEN_NAME, screenName);
    }

    public synchronized void set(String key, String value) {
        if (value == null) fields.remove(key);
        else fields.put(key, value);
    }

    public synchronized String get(String key) {
        return fields.get(key);
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> h = new HashMap<>(fields);
        if (hit != null) h.putAll(hit);
        if (anonymizeIp) h.put("anonymizeIp", "true");
        sent.add(Collections.unmodifiableMap(h));
    }

    /** Stand-in extra for tests: every hit sent, oldest first. */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<>(sent);
    }

    /** Stand-in extra for tests. */
    public synchronized boolean isAnonymizeIp() {
        return anonymizeIp;
    }

    /** Stand-in extra for tests: the screen name later hits are tagged with. */
    public synchronized String getScreenName() {
        return fields.get(HitBuilders.SCREEN_NAME);
    }

    /** Stand-in extra for tests: the entries of the tracker XML (e.g. "ga_trackingId"). */
    public Map<String, String> getConfiguration() {
        return configuration;
    }
}
