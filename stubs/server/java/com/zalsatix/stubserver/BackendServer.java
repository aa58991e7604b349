// Stand-in for the app's own two servers, CMS and auth, which can't be had here: one HTTP server on
// this machine, at the port and paths that src/main/assets/product.properties names. It serves the
// app content of the data files in stubs/server/data and keeps users, tokens and counters in memory.
// Each area of the app registers its endpoints in its own *Routes class (see AREAS). PubNub's REST
// paths (/v2/..., /publish/...) go to PubNubServer, the PubNub stand-in, on the same port.
package com.zalsatix.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.function.Function;

public final class BackendServer {

    /** The areas whose endpoints this server answers; each is created anew on reset(). */
    private static final List<Function<BackendServer, Object>> AREAS = Arrays.asList(
            CoreRoutes::new, AuthRoutes::new, PagesRoutes::new, ChatRoutes::new, MoneyRoutes::new);

    public static final Gson GSON = new GsonBuilder().serializeNulls().create();
    static final File DATA_DIR = new File("stubs/server/data");
    private static BackendServer instance;

    private final String cmsUrl;
    private final String authUrl;
    private final String cmsPath;
    private final String authPath;
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private JsonObject data;
    private final Users users = new Users();
    private final PubNubServer pubNub = new PubNubServer();
    private final Map<Class<?>, Object> areas = new LinkedHashMap<>();

    /** One endpoint: returns the CMS body (any Gson-writable value, or the bytes of a file) or the auth envelope's data. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** An auth-server refusal: becomes the envelope's {@code error}. */
    public static class ServerError extends Exception {
        final String code;
        final Object data;

        public ServerError(String code, String message, Object data) {
            super(message);
            this.code = code;
            this.data = data;
        }
    }

    public static final class Request {
        public final String method;
        /** Path segments after the server's base path, '*' of the pattern filled in. */
        public final List<String> path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final String body;
        public final byte[] raw;
        public final String token;
        /** Headers the handler adds to its answer. */
        public final Map<String, String> answerHeaders = new LinkedHashMap<>();

        Request(String method, List<String> path, String query, byte[] raw, String cookie) {
            this.method = method;
            this.path = path;
            this.raw = raw;
            this.body = new String(raw, StandardCharsets.UTF_8);
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    this.query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
                }
            }
            String token = null;
            if (cookie != null) {
                for (String part : cookie.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals("auth_token")) {
                        token = kv[1];
                    }
                }
            }
            this.token = token;
        }

        public String segment(int index) {
            return path.get(index);
        }

        /** The JSON body; a {@code form_data=} body is URL-decoded first. Empty body: {}. */
        public JsonObject json() {
            String text = body;
            if (text.startsWith("form_data=")) {
                text = decode(text.substring("form_data=".length()));
            }
            JsonElement element = text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        }

        public JsonElement jsonElement() {
            return body.trim().isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(body);
        }
    }

    private BackendServer(Properties product) throws IOException {
        cmsUrl = product.getProperty("cmsServerUrl").replaceAll("/+$", "");
        authUrl = product.getProperty("authServerUrl").replaceAll("/+$", "");
        URI cms = URI.create(cmsUrl);
        URI auth = URI.create(authUrl);
        cmsPath = trimSlashes(cms.getPath());
        authPath = trimSlashes(auth.getPath());
        reset();
        HttpServer server = HttpServer.create(new InetSocketAddress(cms.getHost(), cms.getPort()), 0);
        server.createContext("/", this::serve);
        server.createContext("/v2/", pubNub::serve);
        server.createContext("/publish/", pubNub::serve);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** Starts the server once per JVM, at the address that product.properties gives. */
    public static synchronized BackendServer start() throws IOException {
        if (instance == null) {
            Properties product = new Properties();
            try (InputStream in = new FileInputStream("src/main/assets/product.properties")) {
                product.load(in);
            }
            instance = new BackendServer(product);
        }
        return instance;
    }

    /** Rereads the data files and forgets every user, token and counter. */
    public synchronized void reset() throws IOException {
        data = new JsonObject();
        File[] files = DATA_DIR.listFiles((dir, name) -> name.endsWith(".json"));
        Arrays.sort(files);
        for (File file : files) {
            // links to this server are written {cms}/... and {auth}/... in the data files
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                    .replace("{cms}", cmsUrl).replace("{auth}", authUrl);
            for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
                data.add(entry.getKey(), entry.getValue());
            }
        }
        users.clear();
        pubNub.reset();
        routes.clear();
        areas.clear();
        for (Function<BackendServer, Object> area : AREAS) {
            Object routes = area.apply(this);
            areas.put(routes.getClass(), routes);
        }
    }

    public JsonObject data() {
        return data;
    }

    public Users users() {
        return users;
    }

    public PubNubServer pubNub() {
        return pubNub;
    }

    /** The routes object of an area, for its state. */
    public <T> T area(Class<T> type) {
        return type.cast(areas.get(type));
    }

    /** The app of the data file with this id, or null. */
    public JsonObject app(String appId) {
        for (JsonElement app : data.getAsJsonArray("apps")) {
            if (app.getAsJsonObject().get("appId").getAsString().equals(appId)) {
                return app.getAsJsonObject();
            }
        }
        return null;
    }

    /** Registers a CMS endpoint; '*' in the pattern matches one path segment, a trailing '**' the rest. */
    public void cms(String method, String pattern, Handler handler) {
        routes.put("cms " + method + " " + pattern, handler);
    }

    /** Registers an auth endpoint, answered in the {data, error, debug} envelope. */
    public void auth(String method, String pattern, Handler handler) {
        routes.put("auth " + method + " " + pattern, handler);
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        List<String> segments = new ArrayList<>(Arrays.asList(trimSlashes(exchange.getRequestURI().getRawPath()).split("/")));
        String server = null;
        if (!segments.isEmpty() && segments.get(0).equals(cmsPath)) {
            server = "cms";
        } else if (!segments.isEmpty() && segments.get(0).equals(authPath)) {
            server = "auth";
        }
        int status = 404;
        byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (server != null) {
            segments.remove(0);
            for (Map.Entry<String, Handler> route : routes.entrySet()) {
                String[] key = route.getKey().split(" ", 3);
                if (key[0].equals(server) && key[1].equals(exchange.getRequestMethod()) && matches(key[2], segments)) {
                    Request request = new Request(exchange.getRequestMethod(), segments,
                            exchange.getRequestURI().getRawQuery(), body, exchange.getRequestHeaders().getFirst("Cookie"));
                    status = 200;
                    answer = respond(server, route.getValue(), request);
                    request.answerHeaders.forEach(exchange.getResponseHeaders()::set);
                    break;
                }
            }
        }
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private byte[] respond(String server, Handler handler, Request request) {
        JsonObject envelope = new JsonObject();
        try {
            Object result = handler.handle(request);
            if (result instanceof byte[]) {
                return (byte[]) result;
            }
            if (server.equals("cms")) {
                return (result instanceof String ? (String) result : GSON.toJson(result)).getBytes(StandardCharsets.UTF_8);
            }
            envelope.add("data", GSON.toJsonTree(result));
            envelope.add("error", JsonNull.INSTANCE);
        } catch (ServerError error) {
            JsonObject json = new JsonObject();
            json.addProperty("code", error.code);
            json.addProperty("message", error.getMessage());
            json.add("data", GSON.toJsonTree(error.data));
            envelope.add("data", JsonNull.INSTANCE);
            envelope.add("error", json);
        } catch (Exception e) {
            JsonObject json = new JsonObject();
            json.addProperty("code", "UnknownException");
            json.addProperty("message", String.valueOf(e));
            envelope.add("data", JsonNull.INSTANCE);
            envelope.add("error", json);
        }
        envelope.add("debug", JsonNull.INSTANCE);
        return GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8);
    }

    private static boolean matches(String pattern, List<String> segments) {
        String[] parts = pattern.split("/");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals("**")) {
                return true;
            }
            if (i >= segments.size() || !(parts[i].equals("*") || parts[i].equals(segments.get(i)))) {
                return false;
            }
        }
        return parts.length == segments.size();
    }

    private static String trimSlashes(String path) {
        return path.replaceAll("^/+|/+$", "");
    }

    /** The server's time as the app's serverUTCtime fields give it, e.g. "Tue, 3 Jun 2014 10:15:30 GMT". */
    static String serverTime() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
