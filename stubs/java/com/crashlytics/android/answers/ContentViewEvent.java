/*
 * Stand-in for Answers' ContentViewEvent (com.crashlytics.android.answers), which is not served:
 * a content-view event the app fills fluently (name, type, id, custom attributes) and hands to
 * Answers.logContentView. Getters are for tests.
 */
package com.crashlytics.android.answers;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ContentViewEvent {

    private String contentName;
    private String contentType;
    private String contentId;
    private final Map<String, Object> customAttributes = new LinkedHashMap<>();

    public ContentViewEvent() {
    }

    public ContentViewEvent putContentName(String contentName) {
        this.contentName = contentName;
        return this;
    }

    public ContentViewEvent putContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public ContentViewEvent putContentId(String contentId) {
        this.contentId = contentId;
        return this;
    }

    /**
     * In this stub, keys and values are stored as given, nulls included, with no limit on their
     * number or length; Answers itself validates custom attributes and drops or truncates those
     * past its limits.
     */
    public ContentViewEvent putCustomAttribute(String key, String value) {
        customAttributes.put(key, value);
        return this;
    }

    public ContentViewEvent putCustomAttribute(String key, Number value) {
        customAttributes.put(key, value);
        return this;
    }

    public String getContentName() {
        return contentName;
    }

    public String getContentType() {
        return contentType;
    }

    public String getContentId() {
        return contentId;
    }

    public Map<String, Object> getCustomAttributes() {
        return Collections.unmodifiableMap(customAttributes);
    }

    @Override
    public String toString() {
        return "ContentViewEvent{name=" + contentName + ", type=" + contentType + ", id=" + contentId
                + ", attributes=" + customAttributes + "}";
    }
}
