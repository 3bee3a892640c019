package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the traffic API server's database: loads the data files of stubs/server/data
 * (one JSON file per feed) into {@link Feed}s and documents, and puts them back on reset.
 *
 * File shapes:
 * - feed: {"statusMessages":[...], "items":[...]}
 * - feed split by the "area" parameter: {"areas":{"KBH":{"statusMessages":[...],"items":[...]},...}}
 *   (feed names "publictrain/KBH", "publictrain/KBHSTOG", ...)
 * - document (aggregated feed, map feeds, entity details): any JSON object, served as it is
 *   (time offsets resolved).
 * Keys starting with "_" (e.g. "_standin", the comment saying what a file stands in for) are
 * ignored.
 */
final class DataStore {

    /** name → key field, mirror field, synced; order = load order. */
    private static final Object[][] FEEDS = {
            {"traffic", "syncId", "mcid", true},
            {"roadwork", "syncId", "mcid", true},
            {"bridge", "syncId", null, true},
            {"tunnel", "syncId", null, true},
            {"temperature", "syncId", null, true},
            {"sound", "syncId", null, true},
            {"places", "syncId", null, true},
            {"servicelevels", "syncId", null, true},
            {"municipalitybounds", "municipalityId", null, true},
            {"webcam", "syncId", null, true},
            {"wind", "syncId", null, true},
            {"winterarea", "syncId", null, true},
            {"publicbus", "syncId", null, true},
            {"publictrain", "syncId", null, true},
            {"ferries", "ferryLine", null, false},
            {"trimsegments", "vdmmid", null, false},
            {"trimroutes", "vdmmid", null, false},
            {"projects", "id", null, false},
            {"projectmessages", "id", null, false},
            {"geofences", "id", null, false},
            {"tweets", "id", null, false},
    };

    static final String[] DOCUMENTS = {"app", "map", "roadstatus", "entities"};

    final File dir;
    private final Map<String, Feed> feeds = new LinkedHashMap<String, Feed>();
    private final Map<String, JSONObject> documents = new LinkedHashMap<String, JSONObject>();

    DataStore(File dir) {
        this.dir = dir;
    }

    /** (Re)reads every data file. */
    synchronized void load() throws IOException {
        feeds.clear();
        documents.clear();
        try {
            for (Object[] f : FEEDS) {
                String name = (String) f[0];
                JSONObject file = read(name);
                if (file.has("areas")) {
                    JSONObject areas = file.getJSONObject("areas");
                    Iterator<String> it = areas.keys();
                    while (it.hasNext()) {
                        String area = it.next();
                        if (area.startsWith("_")) {
                            continue;
                        }
                        JSONObject a = areas.getJSONObject(area);
                        Feed feed = new Feed(name + "/" + area, (String) f[1], (String) f[2], (Boolean) f[3]);
                        feed.load(a.optJSONArray("items"), a.optJSONArray("statusMessages"));
                        feeds.put(feed.name, feed);
                    }
                } else {
                    Feed feed = new Feed(name, (String) f[1], (String) f[2], (Boolean) f[3]);
                    feed.load(file.optJSONArray("items"), file.optJSONArray("statusMessages"));
                    feeds.put(name, feed);
                }
            }
            for (String name : DOCUMENTS) {
                JSONObject doc = read(name);
                doc.remove("_standin");
                documents.put(name, doc);
            }
        } catch (JSONException e) {
            throw new IOException("bad data file in " + dir + ": " + e.getMessage(), e);
        }
    }

    private JSONObject read(String name) throws IOException, JSONException {
        File file = new File(dir, name + ".json");
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new JSONException(file + ": " + e.getMessage());
        }
    }

    /** A feed by name; null when unknown. */
    synchronized Feed feed(String name) {
        return feeds.get(name);
    }

    synchronized Feed require(String name) {
        Feed f = feeds.get(name);
        if (f == null) {
            throw new IllegalArgumentException("no feed \"" + name + "\"; known: " + feeds.keySet());
        }
        return f;
    }

    /** A feed split by area; created empty on first use of an unknown area. */
    synchronized Feed areaFeed(String name, String area) {
        String full = name + "/" + area;
        Feed f = feeds.get(full);
        if (f == null) {
            f = new Feed(full, "syncId", null, true);
            f.load(new JSONArray(), new JSONArray());
            feeds.put(full, f);
        }
        return f;
    }

    synchronized List<Feed> feeds() {
        return new ArrayList<Feed>(feeds.values());
    }

    /** The live document (not a copy): changes show in later answers. */
    synchronized JSONObject document(String name) {
        JSONObject d = documents.get(name);
        if (d == null) {
            throw new IllegalArgumentException("no document \"" + name + "\"; known: " + documents.keySet());
        }
        return d;
    }

    synchronized void setDocument(String name, JSONObject doc) {
        document(name);
        documents.put(name, doc);
    }
}
