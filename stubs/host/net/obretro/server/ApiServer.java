// Stand-in for the app's API server, written for the tests and the start: the real server can't
// be had here. It listens on http://localhost:8765 (the app's base_url is
// http://localhost:8765/api/), checks each API call's sign as the app's RequestExecutor makes it,
// keeps sessions by cookie, and answers from its catalogue (catalogue.json beside this class) and
// the state the requests built (Api, Store); it also serves the media (Media) and takes the watch
// statistics. Plain Java with org.json and the JDK's HTTP server, no android.* classes.
package net.obretro.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class ApiServer {

    public static final int PORT = 8765;
    public static final String API_PATH = "/api/";
    static final String COOKIE = "obretro_session";

    /** The key pairs of net.obretro.vendor.ApiKey, used when that class is not on the class path. */
    private static final String[][] FALLBACK_KEYS = {
            {"YOUR_DEFAULT_KEY1", "YOUR_DEFAULT_KEY2"},
            {"YOUR_DEFAULT_DRM_KEY1", "YOUR_DEFAULT_DRM_KEY2"},
            {"YOUR_TVBOX_PREINSTALL_KEY1", "YOUR_TVBOX_PREINSTALL_KEY2"}};
    private static String[][] keys;
    private static ApiServer running;

    private final HttpServer http;      // null when another copy of this class serves the port
    private final ExecutorService executor;
    private final Api api;
    private final Media media;

    /** One request: its parameters in their order, cookie session, language and base URL. */
    static final class Call {
        final String method;
        final String path;                   // after /api/ for API calls, else the whole path
        final List<String[]> params = new ArrayList<>();
        final String base;                   // http://host:port, as the client reached us
        final String lang;
        final String session;
        String setCookie;
        Store.User user;

        Call(HttpExchange ex, String path) throws IOException {
            this.method = ex.getRequestMethod();
            this.path = path;
            String host = ex.getRequestHeaders().getFirst("Host");
            this.base = "http://" + (host == null ? "localhost:" + PORT : host);
            String language = ex.getRequestHeaders().getFirst("Accept-Language");
            String l = language == null || language.length() < 2 ? "en" : language.substring(0, 2).toLowerCase(Locale.ROOT);
            this.lang = l.equals("ru") || l.equals("uk") ? l : "en";
            String s = null;
            List<String> cookies = ex.getRequestHeaders().get("Cookie");
            for (String header : cookies == null ? new ArrayList<String>() : cookies) {
                // "a=b; c=d", or RFC 2965 style: $Version="1", a="b";$Path="/"
                for (String cookie : header.split("[;,]")) {
                    String[] kv = cookie.trim().split("=", 2);
                    String value = kv.length == 2 ? kv[1].replaceAll("^\"|\"$", "") : "";
                    if (kv[0].equals(COOKIE) && !value.isEmpty()) s = value;
                }
            }
            this.session = s;
            parse(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (!"GET".equals(method) && type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(read(ex.getRequestBody()), Media.UTF8));
            }
        }

        private void parse(String query) throws UnsupportedEncodingException {
            if (query == null || query.isEmpty()) return;
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) continue;
                String[] kv = pair.split("=", 2);
                params.add(new String[]{URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : ""});
            }
        }

        String param(String key) {
            for (String[] p : params) {
                if (p[0].equals(key)) return p[1];
            }
            return null;
        }

        String required(String key) {
            String value = param(key);
            if (value == null) throw new Api.Failure("Missing parameter: " + key);
            return value;
        }

        int intParam(String key, int fallback) {
            return (int) longParam(key, fallback);
        }

        long longParam(String key, long fallback) {
            String value = param(key);
            if (value == null || value.isEmpty()) return fallback;
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                throw new Api.Failure("Parameter " + key + " is not a number: " + value);
            }
        }
    }

    private ApiServer(HttpServer http, ExecutorService executor) {
        this.http = http;
        this.executor = executor;
        Catalogue cat = Catalogue.load();
        try {
            this.api = new Api(cat);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException("Bad catalogue", e);
        }
        this.media = new Media(cat);
    }

    /**
     * Starts the server on localhost:8765 once per JVM and returns the running one. When the port is
     * already served by this server loaded by another class loader (the tests' sandbox and the
     * plain start each load their own copy), it returns a handle that reaches that one over HTTP.
     */
    public static synchronized ApiServer start() {
        if (running != null) return running;
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 64);
            ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "api-server");
                    t.setDaemon(true);
                    return t;
                }
            });
            final ApiServer server = new ApiServer(http, executor);
            http.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange ex) throws IOException {
                    server.handle(ex);
                }
            });
            http.setExecutor(executor);
            http.start();
            running = server;
        } catch (BindException e) {
            if (!"obretro-api".equals(fetch("/_test/ping", "GET"))) {
                throw new IllegalStateException("Port " + PORT + " is taken by something else", e);
            }
            running = new ApiServer(null, null);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the API server", e);
        }
        return running;
    }

    /** The running server, or null (for tests: tracking counters, reset). */
    public static synchronized ApiServer get() {
        return running;
    }

    public void stop() {
        synchronized (ApiServer.class) {
            if (http != null) {
                http.stop(0);
                executor.shutdownNow();
            }
            if (running == this) running = null;
        }
    }

    public String baseUrl() {
        return "http://localhost:" + PORT + API_PATH;
    }

    /** Watch-stat events (start, play, stop) received for a stream id; event null counts all. */
    public int trackingCount(int streamId, String event) {
        if (http == null) {
            return Integer.parseInt(fetch("/_test/tracking?id=" + streamId + (event == null ? "" : "&event=" + event), "GET"));
        }
        return api.trackingCount(streamId, event);
    }

    public int trackingCount(int streamId) {
        return trackingCount(streamId, null);
    }

    /** Back to the catalogue's state: users, sessions, purchases, favourites and counters. */
    public void reset() {
        if (http == null) {
            fetch("/_test/reset", "POST");
            return;
        }
        try {
            api.reset();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        ApiServer server = start();
        System.out.println("API server stand-in on " + server.baseUrl() + " (demo@obretro.net / demo123)");
        Object forever = new Object();
        synchronized (forever) {
            while (true) forever.wait();
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        try {
            if (path.startsWith(API_PATH)) {
                Call c = new Call(ex, path.substring(API_PATH.length()));
                JSONObject reply = api.call(c);
                if (c.setCookie != null) ex.getResponseHeaders().add("Set-Cookie", c.setCookie);
                send(ex, new Media.Reply(200, "application/json; charset=utf-8", reply.toString().getBytes(Media.UTF8)));
            } else if (path.startsWith("/stat/")) {
                send(ex, api.stat(new Call(ex, path)));
            } else if (path.startsWith("/_test/")) {
                send(ex, Media.Reply.text("text/plain", test(new Call(ex, path))));
            } else {
                Media.Reply reply = media.serve(path);
                send(ex, reply != null ? reply : new Media.Reply(404, "text/plain", ("Not found: " + path).getBytes(Media.UTF8)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, new Media.Reply(500, "text/plain", String.valueOf(e).getBytes(Media.UTF8)));
        } finally {
            ex.close();
        }
    }

    private String test(Call c) throws org.json.JSONException {
        if (c.path.equals("/_test/tracking")) {
            return String.valueOf(api.trackingCount(c.intParam("id", -1), c.param("event")));
        } else if (c.path.equals("/_test/reset")) {
            api.reset();
            return "ok";
        }
        return "obretro-api";
    }

    private static void send(HttpExchange ex, Media.Reply reply) throws IOException {
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(reply.status, head ? -1 : reply.body.length == 0 ? -1 : reply.body.length);
        if (!head && reply.body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** A request to the server on the port, from a copy of this class that does not own it. */
    private static String fetch(String path, String method) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(5000);
            try (InputStream in = conn.getInputStream()) {
                return new String(read(in), Media.UTF8).trim();
            }
        } catch (IOException e) {
            return null;
        }
    }

    // ---- signing ----

    /**
     * True when the sign parameter is md5hex(key=value of every other parameter in order + key1)
     * + key2 for one of the app's key pairs, as RequestExecutor.makeSign computes it.
     */
    static boolean signed(List<String[]> params) {
        String sign = null;
        StringBuilder raw = new StringBuilder();
        for (String[] p : params) {
            if (p[0].equals("sign")) {
                sign = p[1];
            } else {
                raw.append(p[0]).append('=').append(p[1]);
            }
        }
        if (sign == null) return false;
        for (String[] key : keys()) {
            if (sign.equals(md5(raw + key[0]) + key[1])) return true;
        }
        return false;
    }

    /** The pairs of net.obretro.vendor.ApiKey when it can be loaded, else FALLBACK_KEYS. */
    private static synchronized String[][] keys() {
        if (keys == null) {
            try {
                Class<?> type = Class.forName("net.obretro.vendor.ApiKey", false, ApiServer.class.getClassLoader());
                Field key1 = type.getField("key1");
                Field key2 = type.getField("key2");
                Object[] constants = type.getEnumConstants();
                String[][] found = new String[constants.length][];
                for (int i = 0; i < constants.length; i++) {
                    found[i] = new String[]{(String) key1.get(constants[i]), (String) key2.get(constants[i])};
                }
                keys = found;
            } catch (ReflectiveOperationException | LinkageError e) {
                keys = FALLBACK_KEYS;
            }
        }
        return keys;
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(Media.UTF8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
