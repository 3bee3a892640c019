package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the directions web service the route screen asks (NewRouteActivity.DIRECTIONS_URL,
 * served below /api/ as "directions/json"): GET ?origin=lat,lng&amp;destination=lat,lng
 * [&amp;waypoints=via:lat,lng][&amp;alternatives=true]. Answers in the directions response format
 * RoutesUtil reads: "status" and "routes", each with one leg (distance, duration), "bounds" and an
 * "overview_polyline" encoded as PolyUtil encodes it. The first route runs straight through the
 * points; with alternatives a second one bends off the middle of the stretch and takes longer.
 * Durations are the distance at 80 km/h.
 */
final class Directions {

    private static final double SPEED_METRES_PER_SECOND = 80 / 3.6;

    private Directions() {
    }

    static ApiServer.Answer answer(Request r) throws JSONException {
        double[] origin = point(r.param("origin"));
        double[] destination = point(r.param("destination"));
        if (origin == null || destination == null) {
            return ApiServer.Answer.json(200, new JSONObject().put("status", "INVALID_REQUEST").put("routes", new JSONArray()));
        }
        List<double[]> line = new ArrayList<double[]>();
        line.add(origin);
        String waypoints = r.param("waypoints");
        double[] via = waypoints == null ? null : point(waypoints.replace("via:", ""));
        if (via != null) {
            line.add(via);
        }
        line.add(destination);
        JSONArray routes = new JSONArray().put(route(line, "Direkte"));
        if ("true".equals(r.param("alternatives"))) {
            // a detour off the middle of the first stretch, a fifth of its length to the side
            double[] a = line.get(0);
            double[] b = line.get(1);
            List<double[]> detour = new ArrayList<double[]>(line);
            detour.add(1, new double[]{(a[0] + b[0]) / 2 - (b[1] - a[1]) / 5, (a[1] + b[1]) / 2 + (b[0] - a[0]) / 5});
            routes.put(route(detour, "Omvej"));
        }
        return ApiServer.Answer.json(200, new JSONObject().put("status", "OK").put("routes", routes));
    }

    private static JSONObject route(List<double[]> line, String summary) throws JSONException {
        double metres = 0;
        double[] sw = {90, 180};
        double[] ne = {-90, -180};
        for (int i = 0; i < line.size(); i++) {
            double[] p = line.get(i);
            sw = new double[]{Math.min(sw[0], p[0]), Math.min(sw[1], p[1])};
            ne = new double[]{Math.max(ne[0], p[0]), Math.max(ne[1], p[1])};
            if (i > 0) {
                metres += distance(line.get(i - 1), p);
            }
        }
        long seconds = Math.round(metres / SPEED_METRES_PER_SECOND);
        JSONObject leg = new JSONObject()
                .put("distance", new JSONObject().put("value", Math.round(metres)).put("text", String.format(Locale.ROOT, "%.1f km", metres / 1000)))
                .put("duration", new JSONObject().put("value", seconds).put("text", (seconds / 60) + " min"))
                .put("start_location", latLng(line.get(0)))
                .put("end_location", latLng(line.get(line.size() - 1)));
        return new JSONObject().put("summary", summary)
                .put("legs", new JSONArray().put(leg))
                .put("bounds", new JSONObject().put("northeast", latLng(ne)).put("southwest", latLng(sw)))
                .put("overview_polyline", new JSONObject().put("points", encode(line)));
    }

    private static JSONObject latLng(double[] p) throws JSONException {
        return new JSONObject().put("lat", p[0]).put("lng", p[1]);
    }

    /** "lat,lng", or null. */
    private static double[] point(String s) {
        if (s == null) {
            return null;
        }
        String[] parts = s.split(",");
        try {
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance in metres. */
    private static double distance(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(Math.toRadians(b[1] - a[1]) / 2), 2);
        return 2 * 6371009 * Math.asin(Math.sqrt(h));
    }

    /** The encoded polyline format: each coordinate as the 1e-5 step difference to the previous one. */
    static String encode(List<double[]> line) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : line) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long v, StringBuilder out) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
