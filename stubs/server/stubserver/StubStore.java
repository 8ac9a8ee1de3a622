/*
 * Stand-in for the app server's storage: events, their databases and game settings, users, activity
 * feeds, comments, likes, profile photos and push registrations, held in memory and seeded from the
 * files in stubs/data. Every answer of StubServer is computed from this data.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class StubStore {

    static final class User {
        String token;
        String oid;
        String displayName;
        String iconUrl;
        boolean admin;
        final List<String> eventOids = new ArrayList<>();
    }

    static final class FeedEntry {
        String id;
        String eventOid;
        /** id, verb, published, actor, object, target as seeded */
        JsonObject activity;
        boolean likeable;
        boolean commentable;
        final Set<String> likedBy = new LinkedHashSet<>();
    }

    static final class CommentEntry {
        String oid;
        String itemId;
        String userOid;
        String body;
        String createdAt;
    }

    final String baseUrl;

    final Map<String, JsonObject> events = new LinkedHashMap<>();
    final Map<String, String> eventSql = new LinkedHashMap<>();
    final Map<String, JsonObject> games = new LinkedHashMap<>();
    final Map<String, String> appSettings = new LinkedHashMap<>();
    final Map<String, User> usersByToken = new LinkedHashMap<>();
    final Map<String, User> usersByOid = new LinkedHashMap<>();
    final Map<String, FeedEntry> feed = new LinkedHashMap<>();
    final Map<String, List<CommentEntry>> comments = new LinkedHashMap<>();
    final Map<String, byte[]> photos = new LinkedHashMap<>();
    final Map<String, String> photoTypes = new LinkedHashMap<>();
    final Map<String, Boolean> devices = new LinkedHashMap<>();
    final Map<String, List<String>> eventRegistrations = new LinkedHashMap<>();
    private int nextId = 1000;

    /**
     * Reads every seed file of dataDir; "{base}" in them becomes baseUrl.
     */
    StubStore(Path dataDir, String baseUrl) throws IOException {
        this.baseUrl = baseUrl;

        for (JsonElement e : read(dataDir, "events.json").getAsJsonArray("events")) {
            JsonObject event = e.getAsJsonObject();
            String oid = event.get("oid").getAsString();
            events.put(oid, event);
            Path sql = dataDir.resolve(oid + ".sql");
            if (Files.exists(sql)) {
                eventSql.put(oid, Files.readString(sql, StandardCharsets.UTF_8).replace("{base}", baseUrl));
            }
        }

        for (Map.Entry<String, JsonElement> e : read(dataDir, "game_settings.json").getAsJsonObject("games").entrySet()) {
            games.put(e.getKey(), e.getValue().getAsJsonObject());
        }

        for (JsonElement e : read(dataDir, "app_settings.json").getAsJsonArray("app_settings")) {
            JsonObject setting = e.getAsJsonObject();
            appSettings.put(setting.get("name").getAsString(), setting.get("value").getAsString());
        }

        for (JsonElement e : read(dataDir, "users.json").getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User user = new User();
            user.token = o.get("token").getAsString();
            user.oid = o.get("oid").getAsString();
            user.displayName = o.get("display_name").getAsString();
            user.iconUrl = o.has("icon_url") ? o.get("icon_url").getAsString() : "";
            user.admin = o.has("is_admin") && o.get("is_admin").getAsBoolean();
            for (JsonElement oid : o.getAsJsonArray("event_oids")) {
                user.eventOids.add(oid.getAsString());
            }
            usersByToken.put(user.token, user);
            usersByOid.put(user.oid, user);
        }

        for (JsonElement e : read(dataDir, "feed_items.json").getAsJsonArray("feed_items")) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            FeedEntry entry = new FeedEntry();
            entry.id = o.get("id").getAsString();
            entry.eventOid = o.remove("event_oid").getAsString();
            JsonElement likedBy = o.remove("liked_by");
            entry.likeable = likedBy != null;
            if (likedBy != null) {
                for (JsonElement oid : likedBy.getAsJsonArray()) {
                    entry.likedBy.add(oid.getAsString());
                }
            }
            JsonElement commentable = o.remove("commentable");
            entry.commentable = commentable != null && commentable.getAsBoolean();
            entry.activity = o;
            feed.put(entry.id, entry);
        }

        for (JsonElement e : read(dataDir, "comments.json").getAsJsonArray("comments")) {
            JsonObject o = e.getAsJsonObject();
            CommentEntry comment = new CommentEntry();
            comment.oid = o.get("oid").getAsString();
            comment.itemId = o.get("feed_item_id").getAsString();
            comment.userOid = o.get("user_oid").getAsString();
            comment.body = o.get("body").getAsString();
            comment.createdAt = o.get("created_at").getAsString();
            commentsOf(comment.itemId).add(comment);
        }
        for (List<CommentEntry> list : comments.values()) {
            list.sort(Comparator.comparing(c -> c.createdAt));
        }
    }

    private JsonObject read(Path dataDir, String name) throws IOException {
        String text = Files.readString(dataDir.resolve(name), StandardCharsets.UTF_8).replace("{base}", baseUrl);
        return JsonParser.parseString(text).getAsJsonObject();
    }

    String newId(String prefix) {
        return prefix + (nextId++);
    }

    List<CommentEntry> commentsOf(String itemId) {
        return comments.computeIfAbsent(itemId, k -> new ArrayList<>());
    }

    JsonObject eventJson(String oid) {
        JsonObject event = events.get(oid).deepCopy();
        event.addProperty("database_url", baseUrl + "v3/events/" + oid + "/database.zip");
        event.addProperty("game_settings_url", baseUrl + "v3/events/" + oid + "/game_settings");
        return event;
    }

    JsonObject userJson(User user) {
        JsonObject o = new JsonObject();
        o.addProperty("oid", user.oid);
        o.addProperty("display_name", user.displayName);
        o.addProperty("icon_url", user.iconUrl);
        o.addProperty("is_admin", user.admin);
        JsonArray oids = new JsonArray();
        for (String oid : user.eventOids) {
            oids.add(oid);
        }
        o.add("event_oids", oids);
        JsonObject wrapper = new JsonObject();
        wrapper.add("user", o);
        return wrapper;
    }

    /** The likes object of an item as seen by the given user (null: nobody signed in). */
    JsonObject likesJson(FeedEntry entry, User user) {
        JsonObject likes = new JsonObject();
        likes.addProperty("likesUrl", baseUrl + "v3/feed_items/" + entry.id + "/likes");
        likes.addProperty("totalItems", entry.likedBy.size());
        likes.addProperty("includesYou", user != null && entry.likedBy.contains(user.oid));
        return likes;
    }

    JsonObject feedItemJson(FeedEntry entry, User user) {
        JsonObject item = entry.activity.deepCopy();
        JsonObject object = item.getAsJsonObject("object");
        if (entry.likeable) {
            object.add("likes", likesJson(entry, user));
        }
        if (entry.commentable) {
            JsonObject comments = new JsonObject();
            comments.addProperty("commentsUrl", baseUrl + "v3/feed_items/" + entry.id + "/comments");
            comments.addProperty("totalItems", commentsOf(entry.id).size());
            object.add("comments", comments);
        }
        return item;
    }

    /** The items of an event, newest first. */
    List<FeedEntry> feedOf(String eventOid) {
        List<FeedEntry> items = new ArrayList<>();
        for (FeedEntry entry : feed.values()) {
            if (entry.eventOid.equals(eventOid)) {
                items.add(entry);
            }
        }
        items.sort(Comparator.comparing((FeedEntry e) -> e.activity.get("published").getAsString()).reversed());
        return items;
    }

    JsonObject commentJson(CommentEntry comment) {
        User author = usersByOid.get(comment.userOid);
        JsonObject attributes = new JsonObject();
        attributes.addProperty("oid", comment.oid);
        attributes.addProperty("body", comment.body);
        attributes.addProperty("created_at", comment.createdAt);
        attributes.addProperty("profile_name", author == null ? "" : author.displayName);
        attributes.addProperty("profile_avatar", author == null ? "" : author.iconUrl);
        JsonObject data = new JsonObject();
        data.addProperty("type", "comments");
        data.addProperty("id", comment.oid);
        data.add("attributes", attributes);
        return data;
    }

    /**
     * Runs the event's seed SQL into a new SQLite file and zips it as the single entry
     * "event_&lt;oid&gt;.db".
     */
    byte[] databaseZip(String oid) throws IOException, SQLException {
        if (brokenDatabases.contains(oid)) {
            return zip(oid, "not a database".getBytes(StandardCharsets.UTF_8));
        }
        Path db = Files.createTempFile("stub-" + oid + "-", ".db");
        Files.delete(db);
        try {
            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db.toAbsolutePath());
                 Statement statement = connection.createStatement()) {
                connection.setAutoCommit(false);
                for (String sql : statements(eventSql.get(oid))) {
                    statement.executeUpdate(sql);
                }
                connection.commit();
            }
            return zip(oid, Files.readAllBytes(db));
        } finally {
            Files.deleteIfExists(db);
        }
    }

    /** Events whose database zip holds a file that is not a database (a test's choice). */
    final Set<String> brokenDatabases = new LinkedHashSet<>();

    private static byte[] zip(String oid, byte[] content) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("event_" + oid + ".db"));
            zip.write(content);
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    /** The statements of a seed SQL text: "--" comment lines dropped, split at ";". */
    private static List<String> statements(String sql) {
        StringBuilder text = new StringBuilder();
        for (String line : sql.split("\n")) {
            if (!line.trim().startsWith("--")) {
                text.append(line).append('\n');
            }
        }
        List<String> statements = new ArrayList<>();
        for (String statement : text.toString().split(";")) {
            if (!statement.isBlank()) {
                statements.add(statement.trim());
            }
        }
        return statements;
    }

    /** A 48x48 PNG in one colour picked from the name, for the image urls of the seed data. */
    static byte[] placeholderPng(String name) throws IOException {
        int size = 48;
        int rgb = (name.hashCode() & 0x7f7f7f) | 0x303030;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < size; y++) {
                deflater.write(0);
                for (int x = 0; x < size; x++) {
                    deflater.write(rgb >> 16);
                    deflater.write(rgb >> 8);
                    deflater.write(rgb);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] header = {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0};
        chunk(png, "IHDR", header);
        chunk(png, "IDAT", raw.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(png, data.length);
        png.write(typeBytes);
        png.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(png, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
