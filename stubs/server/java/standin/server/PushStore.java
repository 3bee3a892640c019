package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the push back end's device registry (the team-defined push/v1 API): stores per
 * device what the app registers (token, receive-push switch, entity subscriptions, areas with
 * their time limits, project subscriptions) and gives it back as GET push/v1/devices/&lt;id&gt;
 * answers it.
 */
final class PushStore {

    private static final class Device {
        JSONObject registration = new JSONObject();
        final LinkedHashMap<String, JSONObject> subscriptions = new LinkedHashMap<String, JSONObject>();
        final LinkedHashMap<String, JSONObject> areas = new LinkedHashMap<String, JSONObject>();
        final LinkedHashMap<String, JSONObject> projects = new LinkedHashMap<String, JSONObject>();
    }

    private final Map<String, Device> devices = new LinkedHashMap<String, Device>();

    synchronized void clear() {
        devices.clear();
    }

    /** POST push/v1/devices: registers or updates; keeps what was subscribed before. */
    synchronized JSONObject register(JSONObject body) throws JSONException {
        String id = body.getString("deviceId");
        Device d = devices.get(id);
        if (d == null) {
            d = new Device();
            devices.put(id, d);
        }
        JSONObject reg = Feed.copy(body);
        if (!reg.has("receivePush") && d.registration.has("receivePush")) {
            reg.put("receivePush", d.registration.get("receivePush"));
        }
        d.registration = reg;
        return view(id);
    }

    synchronized boolean remove(String deviceId) {
        return devices.remove(deviceId) != null;
    }

    synchronized boolean known(String deviceId) {
        return devices.containsKey(deviceId);
    }

    synchronized JSONObject setPush(String deviceId, boolean enabled) throws JSONException {
        Device d = devices.get(deviceId);
        if (d == null) {
            return null;
        }
        d.registration.put("receivePush", enabled);
        return view(deviceId);
    }

    synchronized JSONObject subscribe(String deviceId, JSONObject body) throws JSONException {
        Device d = devices.get(deviceId);
        if (d == null) {
            return null;
        }
        JSONObject s = new JSONObject();
        s.put("entityId", String.valueOf(body.get("entityId")));
        s.put("entityType", body.getString("entityType"));
        s.put("category", body.has("category") ? body.get("category") : JSONObject.NULL);
        d.subscriptions.put(s.getString("entityType") + "/" + s.getString("entityId"), s);
        return s;
    }

    /** Returns false when the device or the subscription is unknown. */
    synchronized boolean unsubscribe(String deviceId, String entityType, String entityId) {
        Device d = devices.get(deviceId);
        return d != null && d.subscriptions.remove(entityType + "/" + entityId) != null;
    }

    /** PUT areas/&lt;areaId&gt;: stores the body; time limits set before are kept unless the body has its own. */
    synchronized JSONObject putArea(String deviceId, String areaId, JSONObject body) throws JSONException {
        Device d = devices.get(deviceId);
        if (d == null) {
            return null;
        }
        JSONObject area = Feed.copy(body);
        JSONObject old = d.areas.get(areaId);
        if (!area.has("timelimits") && old != null && old.has("timelimits")) {
            area.put("timelimits", old.get("timelimits"));
        }
        area.put("areaId", areaId);
        d.areas.put(areaId, area);
        return area;
    }

    synchronized boolean deleteArea(String deviceId, String areaId) {
        Device d = devices.get(deviceId);
        return d != null && d.areas.remove(areaId) != null;
    }

    /** PUT areas/&lt;areaId&gt;/timelimits {"timelimits":[...]}: null when device or area unknown. */
    synchronized JSONObject putTimeLimits(String deviceId, String areaId, JSONObject body) throws JSONException {
        Device d = devices.get(deviceId);
        JSONObject area = d == null ? null : d.areas.get(areaId);
        if (area == null) {
            return null;
        }
        Object limits = body.get("timelimits");
        if (limits instanceof String) {
            limits = new JSONArray((String) limits);
        }
        area.put("timelimits", limits);
        return area;
    }

    synchronized JSONObject putProject(String deviceId, String projectId, JSONObject body) throws JSONException {
        Device d = devices.get(deviceId);
        if (d == null) {
            return null;
        }
        JSONObject p = new JSONObject();
        p.put("projectId", projectId);
        JSONObject b = Feed.copy(body);
        java.util.Iterator<String> it = b.keys();
        while (it.hasNext()) {
            String k = it.next();
            p.put(k, b.get(k));
        }
        p.put("projectId", projectId);
        d.projects.put(projectId, p);
        return p;
    }

    synchronized boolean deleteProject(String deviceId, String projectId) {
        Device d = devices.get(deviceId);
        return d != null && d.projects.remove(projectId) != null;
    }

    /** Whether the device follows the project (for "subscribed" in the project feed). */
    synchronized boolean followsProject(String deviceId, String projectId) {
        Device d = deviceId == null ? null : devices.get(deviceId);
        return d != null && d.projects.containsKey(projectId);
    }

    /** The GET push/v1/devices/&lt;id&gt; answer, or null when unknown. */
    synchronized JSONObject view(String deviceId) throws JSONException {
        Device d = devices.get(deviceId);
        if (d == null) {
            return null;
        }
        JSONObject v = Feed.copy(d.registration);
        v.put("deviceId", deviceId);
        if (!v.has("receivePush")) {
            v.put("receivePush", true);
        }
        JSONArray subs = new JSONArray();
        for (JSONObject s : d.subscriptions.values()) {
            subs.put(Feed.copy(s));
        }
        v.put("subscriptions", subs);
        JSONArray areas = new JSONArray();
        for (JSONObject a : d.areas.values()) {
            areas.put(Feed.copy(a));
        }
        v.put("areas", areas);
        JSONArray projects = new JSONArray();
        for (JSONObject p : d.projects.values()) {
            projects.put(Feed.copy(p));
        }
        v.put("projects", projects);
        return v;
    }
}
