package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for one data set of the traffic API server (https://prod.trafficapi.example/api/):
 * the items of one feed, keyed by one field, with the server's change bookkeeping behind the
 * "synced" protocol.
 *
 * Every change gets the next version number: the shipped items all carry {@link #BASE_VERSION},
 * each {@link #put} and {@link #delete} raises the feed's version by one and files the item (or
 * the deleted key) under it. {@link #syncAnswer(long, long)} answers a client that holds version
 * n: n older than the shipped data or newer than the current version gets everything (with
 * "deleteAll"), any other n gets the items changed and the keys deleted after n.
 *
 * Time values are kept as offsets and turned into epoch milliseconds when served: any string
 * value "now", "-10m", "+2h", "now-1d", "+30s" (units s, m, h, d) anywhere in an item becomes
 * now plus that offset, so the data stays valid whatever the date.
 */
final class Feed {

    /** Version of the shipped data; a client below it has never synced against this data. */
    static final long BASE_VERSION = 1000;

    private static final Pattern OFFSET = Pattern.compile("^(?:now)?([+-])(\\d+)([smhd])$");

    final String name;
    /** The field that identifies an item (syncId, vdmmid, id, ...). */
    final String keyField;
    /** A field that must equal the key (traffic and roadwork: mcid == syncId). */
    final String mirrorField;
    /** Whether items carry "syncVersion" (the synced protocol). */
    final boolean synced;

    private final LinkedHashMap<String, Entry> items = new LinkedHashMap<String, Entry>();
    private final LinkedHashMap<String, Long> deleted = new LinkedHashMap<String, Long>();
    private long version = BASE_VERSION;
    private JSONArray statusMessages = new JSONArray();

    private static final class Entry {
        final JSONObject item;
        final long version;

        Entry(JSONObject item, long version) {
            this.item = item;
            this.version = version;
        }
    }

    Feed(String name, String keyField, String mirrorField, boolean synced) {
        this.name = name;
        this.keyField = keyField;
        this.mirrorField = mirrorField;
        this.synced = synced;
    }

    /** Replaces everything with the shipped items, all at {@link #BASE_VERSION}. */
    synchronized void load(JSONArray list, JSONArray messages) {
        items.clear();
        deleted.clear();
        version = BASE_VERSION;
        statusMessages = messages == null ? new JSONArray() : copy(messages);
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item == null) {
                    throw new IllegalArgumentException(name + ": item " + i + " is not an object");
                }
                JSONObject normal = normalize(item);
                items.put(key(normal), new Entry(normal, BASE_VERSION));
            }
        }
    }

    /** Adds or replaces an item (by key); returns the feed's new version. */
    synchronized long put(JSONObject item) {
        JSONObject normal = normalize(item);
        String key = key(normal);
        version++;
        deleted.remove(key);
        items.put(key, new Entry(normal, version));
        return version;
    }

    /** Removes an item; returns the feed's new version, or -1 when there was no such item. */
    synchronized long delete(String key) {
        if (items.remove(key) == null) {
            return -1;
        }
        version++;
        deleted.put(key, version);
        return version;
    }

    synchronized long version() {
        return version;
    }

    synchronized void setStatusMessages(JSONArray messages) {
        statusMessages = messages == null ? new JSONArray() : copy(messages);
    }

    synchronized JSONArray statusMessages(long now) {
        return (JSONArray) resolve(statusMessages, now);
    }

    /** The current items as served: times resolved, "syncVersion" set for synced feeds. */
    synchronized List<JSONObject> items(long now) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (Entry e : items.values()) {
            out.add(serve(e, now));
        }
        return out;
    }

    synchronized JSONObject find(String key, long now) {
        Entry e = items.get(key);
        return e == null ? null : serve(e, now);
    }

    /** The "entities" object of the synced protocol for a client holding version n. */
    synchronized JSONObject syncAnswer(long n, long now) {
        JSONObject entities = new JSONObject();
        try {
            boolean full = n < BASE_VERSION || n > version;
            entities.put("syncVersion", version);
            JSONArray changed = new JSONArray();
            for (Entry e : items.values()) {
                if (full || e.version > n) {
                    changed.put(serve(e, now));
                }
            }
            if (full) {
                entities.put("deleteAll", true);
            } else {
                JSONArray gone = new JSONArray();
                for (Map.Entry<String, Long> d : deleted.entrySet()) {
                    if (d.getValue() > n) {
                        gone.put(d.getKey());
                    }
                }
                entities.put("deleted", gone);
            }
            entities.put("neworchanged", changed);
            entities.put("statusMessages", resolve(statusMessages, now));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return entities;
    }

    private JSONObject serve(Entry e, long now) {
        JSONObject out = (JSONObject) resolve(e.item, now);
        if (synced) {
            try {
                out.put("syncVersion", e.version);
            } catch (JSONException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return out;
    }

    String key(JSONObject item) {
        Object k = item.opt(keyField);
        if (k == null || k == JSONObject.NULL) {
            throw new IllegalArgumentException(name + ": item without \"" + keyField + "\": " + item);
        }
        return String.valueOf(k);
    }

    private JSONObject normalize(JSONObject item) {
        JSONObject copy = copy(item);
        try {
            if (mirrorField != null) {
                Object k = copy.opt(keyField);
                Object m = copy.opt(mirrorField);
                if (k == null && m != null) {
                    copy.put(keyField, String.valueOf(m));
                } else if (m == null && k != null) {
                    copy.put(mirrorField, String.valueOf(k));
                } else if (k != null && !String.valueOf(k).equals(String.valueOf(m))) {
                    throw new IllegalArgumentException(name + ": " + keyField + " and " + mirrorField
                            + " must be equal: " + item);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        key(copy);
        return copy;
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONArray copy(JSONArray a) {
        try {
            return new JSONArray(a.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A deep copy with every time offset string replaced by epoch milliseconds. */
    static Object resolve(Object value, long now) {
        try {
            if (value instanceof JSONObject) {
                JSONObject in = (JSONObject) value;
                JSONObject out = new JSONObject();
                Iterator<String> keys = in.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    out.put(k, resolve(in.get(k), now));
                }
                return out;
            }
            if (value instanceof JSONArray) {
                JSONArray in = (JSONArray) value;
                JSONArray out = new JSONArray();
                for (int i = 0; i < in.length(); i++) {
                    out.put(resolve(in.get(i), now));
                }
                return out;
            }
            if (value instanceof String) {
                Long t = time((String) value, now);
                return t != null ? t : value;
            }
            return value;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "now", "-10m", "+2h", "now-1d" → epoch ms; anything else → null. */
    static Long time(String s, long now) {
        if ("now".equals(s)) {
            return now;
        }
        Matcher m = OFFSET.matcher(s);
        if (!m.matches()) {
            return null;
        }
        long amount = Long.parseLong(m.group(2));
        long unit;
        switch (m.group(3).charAt(0)) {
            case 's': unit = 1000L; break;
            case 'm': unit = 60000L; break;
            case 'h': unit = 3600000L; break;
            default: unit = 86400000L; break;
        }
        long offset = amount * unit;
        return "-".equals(m.group(1)) ? now - offset : now + offset;
    }
}
