/*
 * Stand-in for the app's server: one small HTTP server on localhost that answers the app's v3 API
 * (version check, app settings, events and their database zips and game settings, the user and the
 * profile photo, activity feeds, comments, likes, push registration) from the data of StubStore.
 * Tests start it in-process (StubServer.start()); `main` runs it on its own.
 *
 * System properties read at start: stub.port (8765), stub.minSupportedVersion (1),
 * stub.latestVersion (1), stub.dataDir (stubs/data, relative to the working directory).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StubServer {

    public static final int DEFAULT_PORT = 8765;
    public static final String VERSION_HEADER = "X-App-Version-Code";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static StubServer running;
    private static volatile int minSupportedVersion = 1;
    private static volatile int latestVersion = 1;
    private static volatile boolean verbose;

    private final HttpServer server;
    private final String baseUrl;
    private final Path dataDir;
    private StubStore store;

    private StubServer(int port, Path dataDir) throws IOException {
        this.baseUrl = "http://localhost:" + port + "/";
        this.dataDir = dataDir;
        this.store = new StubStore(dataDir, baseUrl);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server from the system properties, or returns the one already running. */
    public static synchronized StubServer start() {
        if (running == null) {
            minSupportedVersion = Integer.getInteger("stub.minSupportedVersion", 1);
            latestVersion = Integer.getInteger("stub.latestVersion", 1);
            int port = Integer.getInteger("stub.port", DEFAULT_PORT);
            Path dataDir = Paths.get(System.getProperty("stub.dataDir", "stubs/data")).toAbsolutePath();
            try {
                running = new StubServer(port, dataDir);
            } catch (IOException e) {
                throw new IllegalStateException("stub server: cannot start on port " + port + " with " + dataDir, e);
            }
        }
        return running;
    }

    /** Stops the server; start() then makes a new one with fresh data. */
    public void stop() {
        synchronized (StubServer.class) {
            server.stop(0);
            if (running == this) {
                running = null;
            }
        }
    }

    /**
     * Version codes below minSupported are "unsupported", below latest "notice", others "supported".
     */
    public static void setVersionThresholds(int minSupported, int latest) {
        minSupportedVersion = minSupported;
        latestVersion = latest;
    }

    /** Drops every change (likes, comments, photos, registrations) and reads the seed files again. */
    public synchronized void reset() {
        try {
            store = new StubStore(dataDir, baseUrl);
        } catch (IOException e) {
            throw new IllegalStateException("stub server: cannot read " + dataDir, e);
        }
    }

    /** From now on the event's database zip holds a file that is not a database. */
    public void breakDatabase(String oid) {
        store.brokenDatabases.add(oid);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** Push device tokens registered with the running server and whether each is enabled. */
    public static Map<String, Boolean> registeredDevices() {
        StubServer s = running;
        if (s == null) {
            return Collections.emptyMap();
        }
        synchronized (s) {
            return new LinkedHashMap<>(s.store.devices);
        }
    }

    /** Event oids registered for push with the running server, by device token. */
    public static Map<String, List<String>> registeredEvents() {
        StubServer s = running;
        if (s == null) {
            return Collections.emptyMap();
        }
        synchronized (s) {
            Map<String, List<String>> copy = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> e : s.store.eventRegistrations.entrySet()) {
                copy.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
            return copy;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        verbose = true;
        StubServer s = start();
        System.out.println("stub server on " + s.getBaseUrl() + " with data from " + s.dataDir
                + " (versions: min " + minSupportedVersion + ", latest " + latestVersion + ")");
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }

    private static final class Answer {
        final int status;
        final String contentType;
        final byte[] body;

        Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static final class Call {
        String method;
        String[] path;
        Map<String, String> query;
        HttpExchange exchange;
        byte[] body;

        JsonObject json() {
            if (body == null || body.length == 0) {
                return new JsonObject();
            }
            JsonElement element = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            Call call = new Call();
            call.exchange = exchange;
            call.method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            call.path = path.split("/");
            call.query = parseQuery(exchange.getRequestURI().getRawQuery());
            call.body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                answer = route(call);
            }
        } catch (com.google.gson.JsonParseException | IllegalStateException e) {
            answer = error(400, "bad request: " + e.getMessage());
        } catch (Exception e) {
            answer = error(500, String.valueOf(e));
        }
        if (verbose) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + answer.status);
        }
        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    private Answer route(Call c) throws Exception {
        String[] p = c.path;
        if (p.length < 2 || !p[0].equals("v3")) {
            return error(404, "not found");
        }
        switch (p[1]) {
            case "app_version":
                return p.length == 2 && is(c, "GET") ? appVersion(c) : notAllowedOrFound(c, p.length == 2);
            case "app_settings":
                return p.length == 2 && is(c, "GET") ? appSettings() : notAllowedOrFound(c, p.length == 2);
            case "events":
                return events(c);
            case "feed_items":
                return feedItems(c);
            case "user":
                return user(c);
            case "images":
                if (p.length == 3 && is(c, "GET")) {
                    return new Answer(200, "image/png", StubStore.placeholderPng(p[2]));
                }
                return notAllowedOrFound(c, p.length == 3);
            case "push":
                return push(c);
            default:
                return error(404, "not found");
        }
    }

    private Answer appVersion(Call c) {
        if (!"android".equals(c.query.get("platform"))) {
            return error(400, "platform must be android");
        }
        int code;
        try {
            code = Integer.parseInt(String.valueOf(c.exchange.getRequestHeaders().getFirst(VERSION_HEADER)).trim());
        } catch (NumberFormatException e) {
            code = 0;
        }
        JsonObject o = new JsonObject();
        if (code < minSupportedVersion) {
            o.addProperty("status", "unsupported");
            o.addProperty("title", "Update required");
            o.addProperty("message", "Version " + code + " of the app is no longer supported. Please install version "
                    + latestVersion + " to continue.");
        } else if (code < latestVersion) {
            o.addProperty("status", "notice");
            o.addProperty("title", "Update available");
            o.addProperty("message", "Version " + latestVersion + " of the app is available (you have version " + code + ").");
        } else {
            o.addProperty("status", "supported");
            return json(200, o);
        }
        o.addProperty("download_url", store.appSettings.getOrDefault("app_download_url", baseUrl));
        return json(200, o);
    }

    private Answer appSettings() {
        JsonArray settings = new JsonArray();
        for (Map.Entry<String, String> e : store.appSettings.entrySet()) {
            JsonObject setting = new JsonObject();
            setting.addProperty("name", e.getKey());
            setting.addProperty("value", e.getValue());
            settings.add(setting);
        }
        JsonObject o = new JsonObject();
        o.add("app_settings", settings);
        return json(200, o);
    }

    private Answer events(Call c) throws Exception {
        String[] p = c.path;
        if (!is(c, "GET")) {
            return error(405, "method not allowed");
        }
        if (p.length == 2) {
            JsonArray list = new JsonArray();
            for (String oid : store.events.keySet()) {
                list.add(store.eventJson(oid));
            }
            return json(200, wrap("events", list));
        }
        String oid = p[2];
        if (!store.events.containsKey(oid) || p.length > 4) {
            return error(404, "no such event");
        }
        if (p.length == 3) {
            return json(200, wrap("event", store.eventJson(oid)));
        }
        switch (p[3]) {
            case "database.zip":
                if (!store.eventSql.containsKey(oid)) {
                    return error(404, "no database for " + oid);
                }
                return new Answer(200, "application/zip", store.databaseZip(oid));
            case "game_settings":
                JsonObject game = store.games.get(oid);
                return game == null ? error(404, "no game for " + oid) : json(200, game);
            case "feed":
                StubStore.User user = store.usersByToken.get(c.query.get("access_token"));
                JsonArray items = new JsonArray();
                for (StubStore.FeedEntry entry : store.feedOf(oid)) {
                    items.add(store.feedItemJson(entry, user));
                }
                return json(200, wrap("items", items));
            default:
                return error(404, "not found");
        }
    }

    private Answer feedItems(Call c) {
        String[] p = c.path;
        if (p.length != 4) {
            return error(404, "not found");
        }
        StubStore.FeedEntry entry = store.feed.get(p[2]);
        if (p[3].equals("comments")) {
            if (is(c, "GET")) {
                if (entry == null || !entry.commentable) {
                    return error(404, "no such item");
                }
                JsonArray data = new JsonArray();
                for (StubStore.CommentEntry comment : store.commentsOf(entry.id)) {
                    data.add(store.commentJson(comment));
                }
                return json(200, wrap("data", data));
            }
            if (is(c, "POST")) {
                JsonObject body = c.json();
                StubStore.User user = userOf(c, body);
                if (user == null) {
                    return error(401, "unknown access token");
                }
                if (entry == null || !entry.commentable) {
                    return error(404, "no such item");
                }
                String text = body.has("text") && !body.get("text").isJsonNull() ? body.get("text").getAsString().trim() : "";
                if (text.isEmpty()) {
                    return error(400, "text is empty");
                }
                StubStore.CommentEntry comment = new StubStore.CommentEntry();
                comment.oid = store.newId("c");
                comment.itemId = entry.id;
                comment.userOid = user.oid;
                comment.body = text;
                comment.createdAt = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
                store.commentsOf(entry.id).add(comment);
                return json(201, wrap("data", store.commentJson(comment)));
            }
            return error(405, "method not allowed");
        }
        if (p[3].equals("likes")) {
            if (!is(c, "POST") && !is(c, "DELETE")) {
                return error(405, "method not allowed");
            }
            StubStore.User user = userOf(c, c.json());
            if (user == null) {
                return error(401, "unknown access token");
            }
            if (entry == null || !entry.likeable) {
                return error(404, "no such item");
            }
            if (is(c, "POST")) {
                entry.likedBy.add(user.oid);
            } else {
                entry.likedBy.remove(user.oid);
            }
            return json(200, wrap("likes", store.likesJson(entry, user)));
        }
        return error(404, "not found");
    }

    private Answer user(Call c) {
        String[] p = c.path;
        if (p.length == 4 && p[2].equals("photo") && is(c, "GET")) {
            byte[] photo = store.photos.get(p[3]);
            return photo == null ? error(404, "no such photo") : new Answer(200, store.photoTypes.get(p[3]), photo);
        }
        boolean upload = p.length == 3 && p[2].equals("photo") && is(c, "POST");
        if (!(p.length == 2 && is(c, "GET")) && !upload) {
            boolean known = p.length == 2 || (p.length == 3 && p[2].equals("photo"));
            return notAllowedOrFound(c, known);
        }
        StubStore.User user = store.usersByToken.get(c.query.get("access_token"));
        if (user == null) {
            return error(401, "unknown access token");
        }
        if (upload) {
            if (c.body.length == 0) {
                return error(400, "no image");
            }
            String photoOid = store.newId("photo");
            String type = c.exchange.getRequestHeaders().getFirst("Content-Type");
            store.photos.put(photoOid, c.body);
            store.photoTypes.put(photoOid, type == null || type.isEmpty() ? "image/jpeg" : type);
            user.iconUrl = baseUrl + "v3/user/photo/" + photoOid;
        }
        return json(200, store.userJson(user));
    }

    private Answer push(Call c) {
        String[] p = c.path;
        if (p.length != 3 || !(p[2].equals("devices") || p[2].equals("events"))) {
            return error(404, "not found");
        }
        if (!is(c, "POST")) {
            return error(405, "method not allowed");
        }
        JsonObject body = c.json();
        String token = string(body, "token");
        if (token == null || token.isEmpty()) {
            return error(400, "no token");
        }
        if (p[2].equals("devices")) {
            boolean enabled = !body.has("enabled") || body.get("enabled").getAsBoolean();
            store.devices.put(token, enabled);
            JsonObject device = new JsonObject();
            device.addProperty("token", token);
            device.addProperty("enabled", enabled);
            return json(200, wrap("device", device));
        }
        String eventOid = string(body, "event_oid");
        if (eventOid == null || !store.events.containsKey(eventOid)) {
            return error(404, "no such event");
        }
        List<String> oids = store.eventRegistrations.computeIfAbsent(token, k -> new ArrayList<>());
        if (!oids.contains(eventOid)) {
            oids.add(eventOid);
        }
        JsonObject registration = new JsonObject();
        registration.addProperty("token", token);
        registration.addProperty("event_oid", eventOid);
        return json(200, wrap("registration", registration));
    }

    /** The user of the access token in the query, else in the JSON body. */
    private StubStore.User userOf(Call c, JsonObject body) {
        String token = c.query.get("access_token");
        if (token == null) {
            token = string(body, "access_token");
        }
        return token == null ? null : store.usersByToken.get(token);
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean is(Call c, String method) {
        return c.method.equalsIgnoreCase(method);
    }

    private static Answer notAllowedOrFound(Call c, boolean pathKnown) {
        return pathKnown ? error(405, "method not allowed") : error(404, "not found");
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                query.put(name, value);
            }
        }
        return query;
    }

    private static JsonObject wrap(String name, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(name, value);
        return o;
    }

    private static Answer json(int status, JsonObject body) {
        return new Answer(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Answer error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return json(status, o);
    }
}
