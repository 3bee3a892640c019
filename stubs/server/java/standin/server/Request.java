package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in server side: one request as the stand-in API server received it (method, host,
 * path, query, headers, body), kept so tests can read what the app sent.
 */
public final class Request {

    /** "GET", "POST", ... */
    public final String method;
    /** "https" or "http". */
    public final String scheme;
    /** Host header without port, e.g. "prod.trafficapi.example". */
    public final String host;
    /** Full path, slashes collapsed, e.g. "/api/traffic2/json/synced", "/audio/noevents/KH4". */
    public final String path;
    /** Path below "/api/" without leading or trailing slash, e.g. "push/v1/devices"; null for other paths. */
    public final String apiPath;
    /** Raw query string (still URL-encoded), or "" when none. */
    public final String query;
    /** Header names in lower case. */
    public final Map<String, List<String>> headers;
    /** Body as UTF-8 text ("" when none; chunked bodies arrive whole). */
    public final String body;
    /** When it was received, epoch ms. */
    public final long time;

    Request(String method, String scheme, String host, String path, String query,
            Map<String, List<String>> headers, String body, long time) {
        this.method = method;
        this.scheme = scheme;
        this.host = host;
        this.path = path;
        String api = null;
        if (path.startsWith("/api/")) {
            api = path.substring(5);
            while (api.endsWith("/")) {
                api = api.substring(0, api.length() - 1);
            }
        }
        this.apiPath = api;
        this.query = query == null ? "" : query;
        this.headers = Collections.unmodifiableMap(headers);
        this.body = body == null ? "" : body;
        this.time = time;
    }

    /** First value of a header (name in any case), or null. */
    public String header(String name) {
        List<String> v = headers.get(name.toLowerCase(Locale.ROOT));
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    /** Decoded query parameters. */
    public Map<String, String> queryParams() {
        return decodeForm(query);
    }

    /** Decoded form-encoded body parameters (the app's POST without a JSON body). */
    public Map<String, String> formParams() {
        return decodeForm(body);
    }

    /** A query parameter, or null. */
    public String param(String name) {
        return queryParams().get(name);
    }

    /** The body as a JSON object (throws IllegalStateException when it is none). */
    public JSONObject json() {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            throw new IllegalStateException("body is not a JSON object: " + body, e);
        }
    }

    /** The body as a JSON array (throws IllegalStateException when it is none). */
    public JSONArray jsonArray() {
        try {
            return new JSONArray(body);
        } catch (JSONException e) {
            throw new IllegalStateException("body is not a JSON array: " + body, e);
        }
    }

    /** Whether the path (full, or below /api/) starts with the prefix. */
    public boolean matches(String pathPrefix) {
        String p = pathPrefix;
        if (p.startsWith("/")) {
            return path.startsWith(p);
        }
        return (apiPath != null && apiPath.startsWith(p)) || path.substring(1).startsWith(p);
    }

    static Map<String, String> decodeForm(String s) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        if (s == null || s.isEmpty()) {
            return out;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(decode(k), decode(v));
        }
        return out;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    @Override
    public String toString() {
        return method + " " + scheme + "://" + host + path + (query.isEmpty() ? "" : "?" + query)
                + (body.isEmpty() ? "" : " body=" + (body.length() > 200 ? body.substring(0, 200) + "…" : body));
    }
}
