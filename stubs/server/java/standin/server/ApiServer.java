package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the traffic API server https://prod.trafficapi.example (Constants.SERVER; the app
 * calls Constants.URLPREFIX = SERVER + "/api/"), its plain-HTTP form http://prod.trafficapi.example
 * (Constants.SERVER_HTTP, the P4 no-events sound) and the file hosts https://audio-cdn.example
 * and https://images.example.
 *
 * One server answers all of them: HTTPS on port 443 and HTTP on port 80 of the address that
 * "prod.trafficapi.example" resolves to in this JVM (the test JVM's name lookup comes from the
 * hosts file given by -Djdk.net.hosts.file, default stubs/hosts → 127.0.0.1). Requests are told
 * apart by Host header and path. Data comes from the JSON files in stubs/server/data (system
 * property standin.server.data, else that path relative to the working directory), see
 * {@link DataStore}; what the app posts is stored and shows in later answers (push devices,
 * project "subscribed", call info, positions, geofence hits).
 *
 * TLS key and certificate: stubs/server/server.p12 (property standin.server.keystore), PKCS12,
 * password {@value #KEYSTORE_PASSWORD}; issued by the test CA in src/main/res/raw/test_ca_cert
 * (see stubs/server/certs/make-certs.sh). Ports can be moved with -Dstandin.server.httpsPort /
 * -Dstandin.server.httpPort (e.g. for a run without root).
 *
 * One server per JVM: {@link #start()} returns the running one. Robolectric loads this class
 * once per sandbox class loader; a start() from a new loader stops the server the old loader
 * started (over HTTP, guarded by a per-JVM token) and binds afresh.
 *
 * Start on its own: java -cp &lt;classes&gt;:&lt;android-all jar (org.json)&gt;
 * -Djdk.net.hosts.file=stubs/hosts standin.server.ApiServer
 */
public final class ApiServer {

    /** Password of stubs/server/server.p12. */
    public static final String KEYSTORE_PASSWORD = "standin";
    /** Value for R.string.noeventsurl: the no-events sound is SERVER_HTTP + "/" + this + P4 area code. */
    public static final String NOEVENTS_PATH = "p4/noevents/";
    /** The app's P4 area codes (App.buildBaseObjects). */
    static final List<String> P4_AREAS = Arrays.asList(
            "ES4", "HO4", "KH4", "NS4", "NV4", "OD4", "ROE4", "TR4", "AAB4", "AAL4", "AAR4");

    public static final String API_HOST = "prod.trafficapi.example";
    public static final String AUDIO_HOST = "audio-cdn.example";
    public static final String IMAGE_HOST = "images.example";

    private static final String TOKEN_PROPERTY = "standin.server.token";
    private static final String STOP_PATH = "/__standin/stop";
    private static final int MAX_RECEIVED = 20000;

    /** Synced feeds: API path → feed name. */
    private static final Map<String, String> SYNCED = new LinkedHashMap<String, String>();

    static {
        SYNCED.put("traffic2/json/synced", "traffic");
        SYNCED.put("roadwork/json/synced", "roadwork");
        SYNCED.put("bridge/json", "bridge");
        SYNCED.put("tunnel/json", "tunnel");
        SYNCED.put("temperaturestation/json/synced", "temperature");
        SYNCED.put("drsoundfile/json/synced", "sound");
        SYNCED.put("places/json/synced", "places");
        SYNCED.put("v1/entity/vd.info.servicelevels/synced", "servicelevels");
        SYNCED.put("v1/entity/vd.app.municipality.bounds/synced", "municipalitybounds");
        SYNCED.put("webcam/json/synced", "webcam");
        SYNCED.put("windstation/json/synced", "wind");
        SYNCED.put("winterarea/json/synced", "winterarea");
    }

    /** Synced feeds split by the "area" parameter: API path → feed name. */
    private static final Map<String, String> AREA_SYNCED = new LinkedHashMap<String, String>();

    static {
        AREA_SYNCED.put("publicbus/json/synced", "publicbus");
        AREA_SYNCED.put("publictrain/json/synced", "publictrain");
    }

    private static final Pattern PROJECT_MESSAGES = Pattern.compile("project/v2/app/projects/([^/]+)/messages");
    private static final Pattern GEOFENCE_HITS = Pattern.compile("project/v1/app/geofences/([^/]+)/hits");
    private static final Pattern ENTITY_SINGLE = Pattern.compile("v1/entity/([^/]+)/single/([^/]+)");

    private static ApiServer instance;

    private final DataStore data;
    private final File keystore;
    private final PushStore push = new PushStore();
    private final List<Request> received = new ArrayList<Request>();
    private final Map<String, Deque<Integer>> failNext = new LinkedHashMap<String, Deque<Integer>>();
    private final Map<String, Integer> failAlways = new LinkedHashMap<String, Integer>();
    private final Map<String, JSONObject> calls = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONArray> positions = new LinkedHashMap<String, JSONArray>();
    private final Map<String, JSONArray> geofenceHits = new LinkedHashMap<String, JSONArray>();
    private final List<String> feedback = new ArrayList<String>();

    private HttpsServer https;
    private HttpServer http;
    private ExecutorService executor;
    private InetAddress address;
    private volatile boolean running;

    private ApiServer(File dataDir, File keystore) throws IOException {
        this.data = new DataStore(dataDir);
        this.keystore = keystore;
        data.load();
    }

    // ------------------------------------------------------------------ lifecycle

    /** Starts the server once per JVM (idempotent) and returns it. */
    public static synchronized ApiServer start() {
        if (instance != null && instance.running) {
            return instance;
        }
        try {
            ApiServer s = new ApiServer(defaultDataDir(), keystoreFile());
            s.bind();
            instance = s;
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in API server did not start: " + e, e);
        }
    }

    /** The running server, or null. */
    public static synchronized ApiServer get() {
        return instance != null && instance.running ? instance : null;
    }

    /** Stops listening (start() binds again). */
    public synchronized void stop() {
        running = false;
        if (https != null) {
            https.stop(0);
        }
        if (http != null) {
            http.stop(0);
        }
        if (executor != null) {
            executor.shutdownNow();
        }
        https = null;
        http = null;
    }

    public InetAddress address() {
        return address;
    }

    public int httpsPort() {
        return https == null ? -1 : https.getAddress().getPort();
    }

    public int httpPort() {
        return http == null ? -1 : http.getAddress().getPort();
    }

    /** The data folder in use. */
    public File dataDir() {
        return data.dir;
    }

    private void bind() throws Exception {
        address = resolveAddress();
        int httpsPort = Integer.getInteger("standin.server.httpsPort", 443);
        int httpPort = Integer.getInteger("standin.server.httpPort", 80);
        SSLContext ssl = sslContext();
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            private int n;

            @Override
            public synchronized Thread newThread(Runnable r) {
                Thread t = new Thread(r, "standin-api-" + (++n));
                t.setDaemon(true);
                return t;
            }
        });
        long deadline = System.currentTimeMillis() + 15000;
        boolean askedToStop = false;
        while (true) {
            try {
                http = HttpServer.create(new InetSocketAddress(address, httpPort), 50);
                https = HttpsServer.create(new InetSocketAddress(address, httpsPort), 50);
                break;
            } catch (BindException e) {
                if (http != null) {
                    http.stop(0);
                    http = null;
                }
                if (!askedToStop) {
                    askedToStop = true;
                    if (!askOtherToStop(httpPort)) {
                        throw new BindException("ports " + httpsPort + "/" + httpPort + " on " + address
                                + " are taken by another process (" + e.getMessage() + ")");
                    }
                }
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", new Handler("https"));
        http.createContext("/", new Handler("http"));
        https.setExecutor(executor);
        http.setExecutor(executor);
        https.start();
        http.start();
        running = true;
    }

    private static InetAddress resolveAddress() throws UnknownHostException {
        try {
            return InetAddress.getByName(API_HOST);
        } catch (UnknownHostException e) {
            return InetAddress.getByName("127.0.0.1");
        }
    }

    private static String token() {
        System.getProperties().putIfAbsent(TOKEN_PROPERTY, UUID.randomUUID().toString());
        return System.getProperty(TOKEN_PROPERTY);
    }

    /** A server of this JVM started by another class loader holds the ports: ask it to stop. */
    private boolean askOtherToStop(int httpPort) {
        try {
            URL url = new URL("http", address.getHostAddress(), httpPort,
                    STOP_PATH + "?token=" + URLEncoder.encode(token(), "UTF-8"));
            HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            int code = c.getResponseCode();
            c.disconnect();
            return code == 200;
        } catch (IOException e) {
            return false;
        }
    }

    private SSLContext sslContext() throws Exception {
        char[] pw = KEYSTORE_PASSWORD.toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keystore);
        try {
            ks.load(in, pw);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        // Inside Robolectric, Conscrypt is the first security provider and the JDK's own TLS
        // engine can't initialise there (its EC groups fail under Conscrypt): serve TLS with the
        // first provider's engine, as the app's client side does.
        SSLContext ctx = SSLContext.getInstance("TLS");
        kmf.init(ks, pw);
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static File defaultDataDir() {
        String prop = System.getProperty("standin.server.data");
        if (prop != null && !prop.isEmpty()) {
            return new File(prop);
        }
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        for (File d = dir; d != null; d = d.getParentFile()) {
            File candidate = new File(d, "stubs/server/data");
            if (candidate.isDirectory()) {
                return candidate;
            }
        }
        return new File("stubs/server/data");
    }

    private static File keystoreFile() {
        String prop = System.getProperty("standin.server.keystore");
        if (prop != null && !prop.isEmpty()) {
            return new File(prop);
        }
        return new File(defaultDataDir().getAbsoluteFile().getParentFile(), "server.p12");
    }

    public static void main(String[] args) throws Exception {
        ApiServer s = start();
        System.out.println("stand-in API server: https://" + API_HOST + ":" + s.httpsPort() + "/api/ and http port "
                + s.httpPort() + " on " + s.address().getHostAddress() + ", data " + s.dataDir());
        Thread.sleep(Long.MAX_VALUE);
    }

    // ------------------------------------------------------------------ test API

    /** Back to the shipped data; forgets everything received, stored and every failure set. */
    public synchronized void reset() {
        try {
            data.load();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        push.clear();
        synchronized (received) {
            received.clear();
        }
        failNext.clear();
        failAlways.clear();
        calls.clear();
        positions.clear();
        geofenceHits.clear();
        feedback.clear();
    }

    /** Every request received since start or the last reset, oldest first. */
    public List<Request> received() {
        synchronized (received) {
            return new ArrayList<Request>(received);
        }
    }

    /**
     * Requests whose path starts with the prefix: "push/v1/devices" (below /api/) or a full path
     * "/api/push/v1/devices", "/audio/".
     */
    public List<Request> received(String pathPrefix) {
        List<Request> out = new ArrayList<Request>();
        synchronized (received) {
            for (Request r : received) {
                if (r.matches(pathPrefix)) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    /** The last request matching the prefix, or null. */
    public Request lastReceived(String pathPrefix) {
        List<Request> l = received(pathPrefix);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    public void clearReceived() {
        synchronized (received) {
            received.clear();
        }
    }

    /** The next request matching the prefix is answered with this status (queued; one per call). */
    public synchronized void failNext(String pathPrefix, int status) {
        Deque<Integer> q = failNext.get(pathPrefix);
        if (q == null) {
            q = new ArrayDeque<Integer>();
            failNext.put(pathPrefix, q);
        }
        q.add(status);
    }

    /** Every request matching the prefix is answered with this status; 0 lifts it. */
    public synchronized void failAlways(String pathPrefix, int status) {
        if (status == 0) {
            failAlways.remove(pathPrefix);
        } else {
            failAlways.put(pathPrefix, status);
        }
    }

    /**
     * Adds or replaces an item of a feed (by its key: syncId; vdmmid for trim*, ferryLine for
     * ferries, id for projects/projectmessages/geofences, municipalityId for municipalitybounds).
     * Feed names: traffic, roadwork, bridge, tunnel, temperature, sound, places, servicelevels,
     * municipalitybounds, webcam, wind, winterarea, publicbus/&lt;area&gt;, publictrain/&lt;area&gt;
     * (e.g. publictrain/KBHSTOG), ferries, trimsegments, trimroutes, projects, projectmessages,
     * geofences. Time offsets ("-10m") are allowed as in the data files. Returns the feed's new
     * syncVersion.
     */
    public long put(String feed, JSONObject item) {
        return feedFor(feed).put(item);
    }

    /** {@link #put(String, JSONObject)} with the item as JSON text. */
    public long put(String feed, String itemJson) {
        try {
            return put(feed, new JSONObject(itemJson));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Deletes an item by key; returns the feed's new syncVersion, or -1 when there was none. */
    public long delete(String feed, String key) {
        return feedFor(feed).delete(key);
    }

    /** The feed's current syncVersion (shipped data: {@value Feed#BASE_VERSION}). */
    public long syncVersion(String feed) {
        return feedFor(feed).version();
    }

    /** The feed's items as they are served now. */
    public List<JSONObject> items(String feed) {
        return feedFor(feed).items(System.currentTimeMillis());
    }

    /** Replaces the feed's status messages ({"feedId","title","message","statusType"}). */
    public void setStatusMessages(String feed, JSONArray messages) {
        feedFor(feed).setStatusMessages(messages);
    }

    /**
     * A served document, live (changes show in later answers): "app" (v1/app), "map" (v1/map and
     * v1/map/contextual, by profile), "roadstatus" (map/v2, by type), "entities"
     * (v1/entity/&lt;type&gt;/single/&lt;tag&gt;).
     */
    public JSONObject document(String name) {
        return data.document(name);
    }

    /** What GET push/v1/devices/&lt;deviceId&gt; answers now, or null for an unknown device. */
    public JSONObject device(String deviceId) {
        try {
            return push.view(deviceId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The last call info (POST call/info) of a device still active, or null (none, or DELETEd). */
    public synchronized JSONObject callInfo(String deviceId) {
        JSONObject c = calls.get(deviceId);
        return c == null ? null : Feed.copy(c);
    }

    /** All positions posted to traffic2realtime/json/synced for a device id (empty when none). */
    public synchronized JSONArray positions(String deviceId) {
        JSONArray p = positions.get(deviceId);
        return p == null ? new JSONArray() : Feed.copy(p);
    }

    /** All hits posted for a geofence id (empty when none). */
    public synchronized JSONArray geofenceHits(String geofenceId) {
        JSONArray h = geofenceHits.get(geofenceId);
        return h == null ? new JSONArray() : Feed.copy(h);
    }

    /** Feedback messages received (feedback/send). */
    public synchronized List<String> feedback() {
        return new ArrayList<String>(feedback);
    }

    private Feed feedFor(String name) {
        return data.require(name);
    }

    // ------------------------------------------------------------------ HTTP

    /** One answer: status, content type, body (null = no body). */
    static final class Answer {
        final int status;
        final String contentType;
        final byte[] body;

        Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Answer json(int status, Object json) {
            return new Answer(status, "application/json; charset=UTF-8",
                    String.valueOf(json).getBytes(StandardCharsets.UTF_8));
        }

        static Answer ok() {
            return json(200, obj("status", "ok"));
        }

        static Answer error(int status, String message) {
            return json(status, obj("error", message));
        }
    }

    private final class Handler implements HttpHandler {
        private final String scheme;

        Handler(String scheme) {
            this.scheme = scheme;
        }

        @Override
        public void handle(HttpExchange ex) throws IOException {
            Answer a;
            try {
                Request r = read(ex, scheme);
                if (STOP_PATH.equals(r.path)) {
                    a = stopRequest(r);
                } else {
                    record(r);
                    a = injectedFailure(r);
                    if (a == null) {
                        a = route(r);
                    }
                }
            } catch (Throwable t) {
                a = Answer.error(500, "stand-in server error: " + t);
                t.printStackTrace();
            }
            try {
                if (a.contentType != null) {
                    ex.getResponseHeaders().set("Content-Type", a.contentType);
                }
                boolean noBody = a.body == null || a.body.length == 0 || "HEAD".equals(ex.getRequestMethod())
                        || a.status == 204 || a.status == 304;
                ex.sendResponseHeaders(a.status, noBody ? -1 : a.body.length);
                if (!noBody) {
                    OutputStream out = ex.getResponseBody();
                    out.write(a.body);
                    out.close();
                }
            } finally {
                ex.close();
            }
        }
    }

    private static Request read(HttpExchange ex, String scheme) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            body.write(buf, 0, n);
        }
        in.close();
        URI uri = ex.getRequestURI();
        String path = uri.getPath() == null ? "/" : uri.getPath().replaceAll("/{2,}", "/");
        Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            headers.put(h.getKey().toLowerCase(Locale.ROOT), new ArrayList<String>(h.getValue()));
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = API_HOST;
        } else if (host.startsWith("[")) {
            host = host.substring(0, host.indexOf(']') + 1);
        } else if (host.indexOf(':') >= 0) {
            host = host.substring(0, host.indexOf(':'));
        }
        return new Request(ex.getRequestMethod().toUpperCase(Locale.ROOT), scheme, host.toLowerCase(Locale.ROOT),
                path, uri.getRawQuery(), headers, new String(body.toByteArray(), StandardCharsets.UTF_8),
                System.currentTimeMillis());
    }

    private void record(Request r) {
        synchronized (received) {
            if (received.size() >= MAX_RECEIVED) {
                received.remove(0);
            }
            received.add(r);
        }
    }

    private Answer stopRequest(Request r) {
        if (!token().equals(r.param("token"))) {
            return Answer.error(403, "not this JVM's server");
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignored) {
                }
                stop();
            }
        }, "standin-api-stop");
        t.setDaemon(true);
        t.start();
        return Answer.ok();
    }

    private synchronized Answer injectedFailure(Request r) {
        for (Iterator<Map.Entry<String, Deque<Integer>>> it = failNext.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Deque<Integer>> e = it.next();
            if (r.matches(e.getKey()) && !e.getValue().isEmpty()) {
                int status = e.getValue().poll();
                if (e.getValue().isEmpty()) {
                    it.remove();
                }
                return Answer.error(status, "injected failure");
            }
        }
        for (Map.Entry<String, Integer> e : failAlways.entrySet()) {
            if (r.matches(e.getKey())) {
                return Answer.error(e.getValue(), "injected failure");
            }
        }
        return null;
    }

    private Answer route(Request r) throws Exception {
        if (AUDIO_HOST.equals(r.host)) {
            return audio(r);
        }
        if (IMAGE_HOST.equals(r.host)) {
            return image(r);
        }
        if (r.apiPath != null) {
            return api(r);
        }
        if (r.path.startsWith("/audio/") || r.path.startsWith("/" + NOEVENTS_PATH)) {
            return audio(r);
        }
        return Answer.error(404, "not found: " + r.path);
    }

    // ------------------------------------------------------------------ API

    private Answer api(Request r) throws Exception {
        String p = r.apiPath;
        String m = r.method;
        long now = System.currentTimeMillis();

        String feedName = SYNCED.get(p);
        if (feedName != null) {
            if (!"GET".equals(m)) {
                return Answer.error(405, m + " not allowed");
            }
            return sync(r, data.require(feedName), now);
        }
        String areaFeed = AREA_SYNCED.get(p);
        if (areaFeed != null) {
            if (!"GET".equals(m)) {
                return Answer.error(405, m + " not allowed");
            }
            String area = r.param("area");
            if (area == null || area.isEmpty()) {
                return Answer.error(400, "area required");
            }
            return sync(r, data.areaFeed(areaFeed, area), now);
        }
        if (p.equals("traffic2realtime/json/synced")) {
            return "POST".equals(m) ? realtime(r) : Answer.error(405, m + " not allowed");
        }
        if (p.equals("traffic2realtime/json")) {
            return single(r, "traffic", now);
        }
        if (p.equals("roadwork/json")) {
            return single(r, "roadwork", now);
        }
        if (p.equals("ferry/json/routeswithstatus")) {
            return list("ferryDepartures", data.require("ferries"), null, true, now);
        }
        if (p.equals("trim/json/segments")) {
            return list("trimSegments", data.require("trimsegments"),
                    new String[]{"title", "subTitle", "vdmmid"}, false, now);
        }
        if (p.equals("trim/json/segmenttraffic")) {
            return list("trimSegmentTraffic", data.require("trimsegments"),
                    new String[]{"vdmmid", "actualTravelTime", "freeFlowTravelTime", "trafficState"}, false, now);
        }
        if (p.equals("trim/json/routes")) {
            return list("trimRoutes", data.require("trimroutes"),
                    new String[]{"name", "vdmmid", "segmentIds", "eastNorth", "westSouth"}, false, now);
        }
        if (p.equals("trim/json/routetraffic")) {
            // the four trim downloads share the status entity "trimroute" and run at once; the
            // tasks replace the messages only when "statusMessages" is present, so one answer
            // carries them (the trimroutes feed's)
            return list("trimRouteTraffic", data.require("trimroutes"),
                    new String[]{"vdmmid", "actualTravelTime", "freeFlowTravelTime", "trafficState"}, true, now);
        }
        if (p.equals("v1/app")) {
            return Answer.json(200, Feed.resolve(data.document("app"), now));
        }
        if (p.equals("project/v1/app/projects")) {
            return projects(r, now);
        }
        if (p.equals("project/v2/app/messages")) {
            return Answer.json(200, array(data.require("projectmessages").items(now)));
        }
        Matcher pm = PROJECT_MESSAGES.matcher(p);
        if (pm.matches()) {
            return projectMessages(pm.group(1), now);
        }
        if (p.equals("project/v1/app/geofences")) {
            return Answer.json(200, array(data.require("geofences").items(now)));
        }
        Matcher gh = GEOFENCE_HITS.matcher(p);
        if (gh.matches()) {
            return geofenceHit(r, gh.group(1), now);
        }
        if (p.equals("twitter/1.1/statuses/user_timeline.json")) {
            // twitter4j's user timeline under restBaseURL https://prod.trafficapi.example/api/twitter/1.1/
            return Answer.json(200, array(data.require("tweets").items(now)));
        }
        if (p.equals("feedback/send")) {
            return feedback(r);
        }
        if (p.equals("call/info")) {
            return callInfo(r, now);
        }
        Matcher es = ENTITY_SINGLE.matcher(p);
        if (es.matches()) {
            return entity(es.group(1), es.group(2), now);
        }
        if (p.equals("v1/map")) {
            return map(r, now);
        }
        if (p.equals("v1/map/contextual")) {
            return contextualMap(r, now);
        }
        if (p.equals("map/v2")) {
            return roadStatus(r, now);
        }
        if (p.equals("webcam/thumbnail")) {
            return webcamThumbnail(r, now);
        }
        if (p.equals("push/v1/devices") || p.startsWith("push/v1/devices/")) {
            return push(r);
        }
        if (p.equals("directions/json")) {
            return Directions.answer(r);
        }
        return Answer.error(404, "no such API path: " + p);
    }

    private Answer sync(Request r, Feed feed, long now) throws JSONException {
        String v = r.param("syncVersion");
        long n = -1;
        if (v != null && !v.isEmpty()) {
            try {
                n = Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                return Answer.error(400, "bad syncVersion: " + v);
            }
        }
        return Answer.json(200, obj("entities", feed.syncAnswer(n, now)));
    }

    private Answer single(Request r, String feed, long now) throws JSONException {
        if (!"GET".equals(r.method)) {
            return Answer.error(405, r.method + " not allowed");
        }
        String id = r.param("syncId");
        if (id == null || id.isEmpty()) {
            return Answer.error(400, "syncId required");
        }
        JSONObject item = data.require(feed).find(id, now);
        if (item == null) {
            return Answer.error(404, "no " + feed + " event " + id);
        }
        return Answer.json(200, obj("trafficEvent", item));
    }

    /** {"&lt;listName&gt;":{"list":[...],"statusMessages":[...]}}, items cut to the given fields. */
    private Answer list(String listName, Feed feed, String[] fields, boolean withStatus, long now)
            throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject item : feed.items(now)) {
            if (fields == null) {
                list.put(item);
            } else {
                JSONObject cut = new JSONObject();
                for (String f : fields) {
                    if (item.has(f)) {
                        cut.put(f, item.get(f));
                    }
                }
                list.put(cut);
            }
        }
        JSONObject inner = new JSONObject();
        inner.put("list", list);
        if (withStatus) {
            inner.put("statusMessages", feed.statusMessages(now));
        }
        return Answer.json(200, obj(listName, inner));
    }

    private Answer realtime(Request r) throws JSONException {
        JSONObject body;
        try {
            body = new JSONObject(r.body);
        } catch (JSONException e) {
            return Answer.error(400, "JSON body required");
        }
        String id = body.optString("id", "");
        JSONArray locations = body.optJSONArray("locations");
        if (id.isEmpty() || locations == null) {
            return Answer.error(400, "id and locations required");
        }
        int total;
        synchronized (this) {
            JSONArray all = positions.get(id);
            if (all == null) {
                all = new JSONArray();
                positions.put(id, all);
            }
            for (int i = 0; i < locations.length(); i++) {
                all.put(locations.get(i));
            }
            total = all.length();
        }
        JSONObject a = obj("status", "ok");
        a.put("stored", locations.length());
        a.put("total", total);
        return Answer.json(200, a);
    }

    private Answer projects(Request r, long now) throws JSONException {
        String deviceId = r.param("deviceId");
        JSONArray out = new JSONArray();
        for (JSONObject p : data.require("projects").items(now)) {
            String id = String.valueOf(p.opt("id"));
            if (push.followsProject(deviceId, id)) {
                p.put("subscribed", true);
            } else if (!p.has("subscribed")) {
                p.put("subscribed", false);
            }
            out.put(p);
        }
        return Answer.json(200, out);
    }

    private Answer projectMessages(String projectId, long now) {
        if (data.require("projects").find(projectId, now) == null) {
            return Answer.error(404, "no project " + projectId);
        }
        JSONArray out = new JSONArray();
        for (JSONObject m : data.require("projectmessages").items(now)) {
            if (projectId.equals(String.valueOf(m.opt("projectId")))) {
                out.put(m);
            }
        }
        return Answer.json(200, out);
    }

    private Answer geofenceHit(Request r, String id, long now) throws JSONException {
        if (!"POST".equals(r.method)) {
            return Answer.error(405, r.method + " not allowed");
        }
        if (data.require("geofences").find(id, now) == null) {
            return Answer.error(404, "no geofence " + id);
        }
        JSONArray hits;
        try {
            Object body = new org.json.JSONTokener(r.body).nextValue();
            hits = body instanceof JSONArray ? (JSONArray) body : new JSONArray().put(body);
        } catch (JSONException e) {
            return Answer.error(400, "JSON body required");
        }
        synchronized (this) {
            JSONArray all = geofenceHits.get(id);
            if (all == null) {
                all = new JSONArray();
                geofenceHits.put(id, all);
            }
            for (int i = 0; i < hits.length(); i++) {
                JSONObject h = Feed.copy(hits.getJSONObject(i));
                h.put("received", now);
                all.put(h);
            }
        }
        return Answer.ok();
    }

    private Answer feedback(Request r) {
        String message = r.param("message");
        if (message == null) {
            message = r.formParams().get("message");
        }
        if (message == null || message.isEmpty()) {
            return Answer.error(400, "message required");
        }
        synchronized (this) {
            feedback.add(message);
        }
        return Answer.ok();
    }

    private Answer callInfo(Request r, long now) throws JSONException {
        Map<String, String> params = new LinkedHashMap<String, String>(r.queryParams());
        params.putAll(r.formParams());
        String deviceId = params.get("deviceId");
        if (deviceId == null || deviceId.isEmpty()) {
            return Answer.error(400, "deviceId required");
        }
        synchronized (this) {
            if ("POST".equals(r.method)) {
                JSONObject c = new JSONObject();
                for (Map.Entry<String, String> e : params.entrySet()) {
                    c.put(e.getKey(), e.getValue());
                }
                c.put("received", now);
                calls.put(deviceId, c);
                return Answer.ok();
            }
            if ("DELETE".equals(r.method)) {
                boolean had = calls.remove(deviceId) != null;
                JSONObject a = obj("status", "ok");
                a.put("cancelled", had);
                return Answer.json(200, a);
            }
            if ("GET".equals(r.method)) {
                JSONObject c = calls.get(deviceId);
                return c == null ? Answer.error(404, "no call for " + deviceId) : Answer.json(200, c);
            }
        }
        return Answer.error(405, r.method + " not allowed");
    }

    private Answer entity(String type, String tag, long now) {
        JSONObject byType = data.document("entities").optJSONObject(type);
        JSONObject e = byType == null ? null : byType.optJSONObject(tag);
        if (e == null) {
            return Answer.error(404, "no entity " + type + "/" + tag);
        }
        return Answer.json(200, Feed.resolve(e, now));
    }

    /**
     * v1/map?s&amp;w&amp;n&amp;e&amp;profile: the profile's styles and its entities inside the box (a
     * profile without "entities" offers all entities of its contexts).
     */
    private Answer map(Request r, long now) throws JSONException {
        JSONObject profile = profile(data.document("map"), r.param("profile"));
        double[] box = box(r.param("s"), r.param("w"), r.param("n"), r.param("e"));
        JSONArray all = profile.optJSONArray("entities");
        if (all == null) {
            all = new JSONArray();
            JSONObject contexts = profile.optJSONObject("contexts");
            Iterator<String> it = contexts == null ? null : contexts.keys();
            while (it != null && it.hasNext()) {
                JSONArray c = contexts.optJSONArray(it.next());
                for (int i = 0; c != null && i < c.length(); i++) {
                    all.put(c.get(i));
                }
            }
        }
        JSONArray entities = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject e = all.getJSONObject(i);
            if (box == null || touches(e, box)) {
                entities.put(e);
            }
        }
        return mapAnswer(profile, entities, now);
    }

    /**
     * v1/map/contextual?profile&amp;entity_type&amp;tag: the profile's styles and the entities shown
     * around that one entity (profile "contexts", key "&lt;entity_type&gt;/&lt;tag&gt;").
     */
    private Answer contextualMap(Request r, long now) throws JSONException {
        JSONObject profile = profile(data.document("map"), r.param("profile"));
        JSONObject contexts = profile.optJSONObject("contexts");
        JSONArray entities = contexts == null ? null
                : contexts.optJSONArray(r.param("entity_type") + "/" + r.param("tag"));
        return mapAnswer(profile, entities == null ? new JSONArray() : entities, now);
    }

    private static JSONObject profile(JSONObject doc, String name) {
        JSONObject profiles = doc.optJSONObject("profiles");
        JSONObject p = profiles == null || name == null ? null : profiles.optJSONObject(name);
        return p == null ? new JSONObject() : p;
    }

    private static Answer mapAnswer(JSONObject profile, JSONArray entities, long now) throws JSONException {
        JSONObject out = new JSONObject();
        JSONArray styles = profile.optJSONArray("styles");
        out.put("styles", styles == null ? new JSONArray() : styles);
        out.put("entities", entities);
        return Answer.json(200, Feed.resolve(out, now));
    }

    /** map/v2?latitude1&amp;longitude1&amp;latitude2&amp;longitude2&amp;type: road status routes in the box. */
    private Answer roadStatus(Request r, long now) throws JSONException {
        String type = r.param("type");
        JSONArray all = type == null ? null : data.document("roadstatus").optJSONArray(type);
        double[] box = box(r.param("latitude1"), r.param("longitude1"), r.param("latitude2"), r.param("longitude2"));
        JSONArray out = new JSONArray();
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject route = all.getJSONObject(i);
            if (box == null || touches(route, box)) {
                out.put(route);
            }
        }
        return Answer.json(200, Feed.resolve(obj("map", out), now));
    }

    /** {south, west, north, east} or null when a value is missing or not a number. */
    private static double[] box(String s, String w, String n, String e) {
        try {
            double a = Double.parseDouble(s), b = Double.parseDouble(w), c = Double.parseDouble(n),
                    d = Double.parseDouble(e);
            return new double[]{Math.min(a, c), Math.min(b, d), Math.max(a, c), Math.max(b, d)};
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /** Whether any point of the entity (center, points, positions; lat/lng or latitude/longitude) is in the box. */
    private static boolean touches(JSONObject e, double[] box) {
        List<double[]> pts = new ArrayList<double[]>();
        collectPoints(e, pts);
        if (pts.isEmpty()) {
            return true;
        }
        for (double[] p : pts) {
            if (p[0] >= box[0] && p[0] <= box[2] && p[1] >= box[1] && p[1] <= box[3]) {
                return true;
            }
        }
        return false;
    }

    private static void collectPoints(Object o, List<double[]> out) {
        if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            if (j.has("lat") && j.has("lng")) {
                out.add(new double[]{j.optDouble("lat"), j.optDouble("lng")});
            } else if (j.has("latitude") && j.has("longitude")) {
                out.add(new double[]{j.optDouble("latitude"), j.optDouble("longitude")});
            }
            for (String k : new String[]{"center", "points", "positions"}) {
                if (j.has(k)) {
                    collectPoints(j.opt(k), out);
                }
            }
        } else if (o instanceof JSONArray) {
            JSONArray a = (JSONArray) o;
            for (int i = 0; i < a.length(); i++) {
                collectPoints(a.opt(i), out);
            }
        }
    }

    private Answer webcamThumbnail(Request r, long now) {
        String id = r.param("rownum");
        if (id == null || data.require("webcam").find(id, now) == null) {
            return Answer.error(404, "no webcam " + id);
        }
        return new Answer(200, "image/png", Media.png(160, 120, id.hashCode()));
    }

    // ------------------------------------------------------------------ push API

    private Answer push(Request r) throws JSONException {
        String rest = r.apiPath.substring("push/v1/devices".length());
        String[] seg = rest.isEmpty() ? new String[0] : rest.substring(1).split("/");
        String m = r.method;
        if (seg.length == 0) {
            if (!"POST".equals(m)) {
                return Answer.error(405, m + " not allowed");
            }
            JSONObject body = body(r);
            if (body == null || !body.has("deviceId") || body.optString("deviceId").isEmpty()) {
                return Answer.error(400, "deviceId required");
            }
            return Answer.json(200, push.register(body));
        }
        String deviceId = seg[0];
        if (!push.known(deviceId)) {
            return Answer.error(404, "unknown device " + deviceId);
        }
        if (seg.length == 1) {
            if ("GET".equals(m)) {
                return Answer.json(200, push.view(deviceId));
            }
            if ("DELETE".equals(m)) {
                push.remove(deviceId);
                return Answer.ok();
            }
            return Answer.error(405, m + " not allowed");
        }
        String what = seg[1];
        if (what.equals("push") && seg.length == 2) {
            if (!"PUT".equals(m) && !"POST".equals(m)) {
                return Answer.error(405, m + " not allowed");
            }
            JSONObject body = body(r);
            if (body == null || !body.has("enabled")) {
                return Answer.error(400, "enabled required");
            }
            return Answer.json(200, push.setPush(deviceId, body.getBoolean("enabled")));
        }
        if (what.equals("subscriptions")) {
            if (seg.length == 2 && "POST".equals(m)) {
                JSONObject body = body(r);
                if (body == null || !body.has("entityId") || !body.has("entityType")) {
                    return Answer.error(400, "entityId and entityType required");
                }
                return Answer.json(200, push.subscribe(deviceId, body));
            }
            if (seg.length == 4 && "DELETE".equals(m)) {
                return push.unsubscribe(deviceId, seg[2], seg[3])
                        ? Answer.ok() : Answer.error(404, "no subscription " + seg[2] + "/" + seg[3]);
            }
            return Answer.error(405, m + " not allowed here");
        }
        if (what.equals("areas") && seg.length >= 3) {
            String areaId = seg[2];
            if (seg.length == 3) {
                if ("PUT".equals(m) || "POST".equals(m)) {
                    JSONObject body = body(r);
                    if (body == null) {
                        return Answer.error(400, "JSON body required");
                    }
                    return Answer.json(200, push.putArea(deviceId, areaId, body));
                }
                if ("DELETE".equals(m)) {
                    return push.deleteArea(deviceId, areaId) ? Answer.ok() : Answer.error(404, "no area " + areaId);
                }
                return Answer.error(405, m + " not allowed");
            }
            if (seg.length == 4 && seg[3].equals("timelimits")) {
                if (!"PUT".equals(m) && !"POST".equals(m)) {
                    return Answer.error(405, m + " not allowed");
                }
                JSONObject body = body(r);
                if (body == null || !body.has("timelimits")) {
                    return Answer.error(400, "timelimits required");
                }
                JSONObject area = push.putTimeLimits(deviceId, areaId, body);
                return area == null ? Answer.error(404, "no area " + areaId) : Answer.json(200, area);
            }
        }
        if (what.equals("projects") && seg.length == 3) {
            String projectId = seg[2];
            if ("PUT".equals(m) || "POST".equals(m)) {
                JSONObject body = body(r);
                if (body == null) {
                    return Answer.error(400, "JSON body required");
                }
                return Answer.json(200, push.putProject(deviceId, projectId, body));
            }
            if ("DELETE".equals(m)) {
                return push.deleteProject(deviceId, projectId)
                        ? Answer.ok() : Answer.error(404, "no project " + projectId);
            }
            return Answer.error(405, m + " not allowed");
        }
        return Answer.error(404, "no such push path: " + r.apiPath);
    }

    /** The body as a JSON object; a form-encoded body is taken as strings ("true"/"false" as booleans). */
    private static JSONObject body(Request r) {
        String b = r.body.trim();
        if (b.isEmpty()) {
            return null;
        }
        if (b.startsWith("{")) {
            try {
                return new JSONObject(b);
            } catch (JSONException e) {
                return null;
            }
        }
        try {
            JSONObject o = new JSONObject();
            for (Map.Entry<String, String> e : Request.decodeForm(b).entrySet()) {
                String v = e.getValue();
                o.put(e.getKey(), "true".equals(v) ? Boolean.TRUE : "false".equals(v) ? Boolean.FALSE : v);
            }
            return o;
        } catch (JSONException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ files

    private Answer audio(Request r) {
        String p = r.path;
        boolean known = false;
        if (p.startsWith("/" + NOEVENTS_PATH)) {
            known = P4_AREAS.contains(p.substring(NOEVENTS_PATH.length() + 1));
        } else if (AUDIO_HOST.equals(r.host) && p.equals("/noevents_female.mp3")) {
            known = true;
        } else {
            known = referenced(r.host, p);
        }
        if (!known) {
            return Answer.error(404, "no sound " + r.host + p);
        }
        if (p.endsWith(".wav")) {
            return new Answer(200, "audio/wav", Media.wav(1.0, 440 + Math.abs(p.hashCode() % 400)));
        }
        return new Answer(200, "audio/mpeg", Media.mp3Silence(1.0));
    }

    private Answer image(Request r) {
        if (!referenced(r.host, r.path)) {
            return Answer.error(404, "no image " + r.host + r.path);
        }
        boolean thumb = r.path.toLowerCase(Locale.ROOT).contains("thumb");
        return new Answer(200, "image/png", Media.png(thumb ? 160 : 320, thumb ? 120 : 240, r.path.hashCode()));
    }

    /** Whether a URL with this host and path appears in any feed item (links of sounds, webcams, projects, places). */
    private boolean referenced(String host, String path) {
        Set<String> urls = new HashSet<String>();
        long now = System.currentTimeMillis();
        for (Feed f : data.feeds()) {
            for (JSONObject item : f.items(now)) {
                collectUrls(item, urls);
            }
        }
        return urls.contains(host + path);
    }

    private static void collectUrls(Object o, Set<String> out) {
        if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            Iterator<String> it = j.keys();
            while (it.hasNext()) {
                collectUrls(j.opt(it.next()), out);
            }
        } else if (o instanceof JSONArray) {
            JSONArray a = (JSONArray) o;
            for (int i = 0; i < a.length(); i++) {
                collectUrls(a.opt(i), out);
            }
        } else if (o instanceof String && ((String) o).startsWith("http")) {
            try {
                URI u = new URI((String) o);
                if (u.getHost() != null && u.getPath() != null) {
                    out.add(u.getHost().toLowerCase(Locale.ROOT) + u.getPath().replaceAll("/{2,}", "/"));
                }
            } catch (Exception ignored) {
                // not a URL
            }
        }
    }

    // ------------------------------------------------------------------ JSON helpers

    static JSONObject obj(String key, Object value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray array(List<JSONObject> items) {
        JSONArray a = new JSONArray();
        for (JSONObject o : items) {
            a.put(o);
        }
        return a;
    }
}
