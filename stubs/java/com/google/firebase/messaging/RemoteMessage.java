/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage, which is not served at a
 * support-library release: one push message with its data map (getData), message type, id and
 * sender. Tests and the push host make one with the Builder, or from Intent extras with
 * RemoteMessage(Bundle): the extras "from", "to", "message_id" and "message_type" fill those
 * fields, every other String extra becomes a data entry.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {

    static final String KEY_FROM = "from";
    static final String KEY_TO = "to";
    static final String KEY_MESSAGE_ID = "message_id";
    static final String KEY_MESSAGE_TYPE = "message_type";

    private final String from;
    private final String to;
    private final String messageId;
    private final String messageType;
    private final Map<String, String> data;

    public RemoteMessage(Bundle extras) {
        Map<String, String> d = new LinkedHashMap<>();
        String f = null, t = null, id = null, type = null;
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object v = extras.get(key);
                if (!(v instanceof String)) continue;
                String s = (String) v;
                if (KEY_FROM.equals(key)) f = s;
                else if (KEY_TO.equals(key)) t = s;
                else if (KEY_MESSAGE_ID.equals(key)) id = s;
                else if (KEY_MESSAGE_TYPE.equals(key)) type = s;
                else d.put(key, s);
            }
        }
        from = f;
        to = t;
        messageId = id;
        messageType = type;
        data = Collections.unmodifiableMap(d);
    }

    private RemoteMessage(String from, String to, String messageId, String messageType,
                          Map<String, String> data) {
        this.from = from;
        this.to = to;
        this.messageId = messageId;
        this.messageType = messageType;
        this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data));
    }

    /** The data entries of the message; empty, never null. */
    public Map<String, String> getData() {
        return data;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    @Override
    public String toString() {
        return "RemoteMessage{from=" + from + ", id=" + messageId + ", type=" + messageType + ", data=" + data + "}";
    }

    public static final class Builder {
        private final String to;
        private final Map<String, String> data = new LinkedHashMap<>();
        private String from;
        private String messageId;
        private String messageType;

        public Builder(String to) {
            this.to = to;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public Builder setData(Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        public Builder clearData() {
            data.clear();
            return this;
        }

        public Builder setMessageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder setMessageType(String messageType) {
            this.messageType = messageType;
            return this;
        }

        /** Stand-in extra: the sender (the real Builder has no setter; received messages have one). */
        public Builder setFrom(String from) {
            this.from = from;
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(from, to, messageId, messageType, data);
        }
    }
}
