/*
 * Part of the Google Analytics stand-in (no such type in the library): reads a tracker XML
 * resource (<resources> with <string>, <bool>, <integer> entries) into a name -> value map.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

final class TrackerConfig {

    private TrackerConfig() {
    }

    /**
     * Entries are only gathered here as name-to-text pairs, so a setting such as ga_anonymizeIp
     * does not change the Tracker. The real library configures the tracker from these resource
     * entries.
     */
    static Map<String, String> read(Context context, int resId) {
        Map<String, String> out = new LinkedHashMap<>();
        try (XmlResourceParser p = context.getResources().getXml(resId)) {
            String name = null;
            StringBuilder text = new StringBuilder();
            for (int ev = p.next(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
                if (ev == XmlPullParser.START_TAG) {
                    name = p.getAttributeValue(null, "name");
                    text.setLength(0);
                } else if (ev == XmlPullParser.TEXT) {
                    text.append(p.getText());
                } else if (ev == XmlPullParser.END_TAG && name != null) {
                    out.put(name, text.toString().trim());
                    name = null;
                }
            }
        } catch (Exception e) {
            Log.w("GoogleAnalytics", "tracker configuration " + resId + " unreadable", e);
        }
        return Collections.unmodifiableMap(out);
    }

    static Map<String, String> withTrackingId(String trackingId) {
        Map<String, String> out = new LinkedHashMap<>();
        out.put("ga_trackingId", trackingId);
        return Collections.unmodifiableMap(out);
    }
}
