/*
 * Parses an event's game settings JSON into ContentValues rows for the four settings tables and
 * writes them through the game provider. The constructor validates the top level and converts
 * every array entry up front, adding event_oid to each row. save deletes the event's old settings
 * and bulk-inserts the new rows with game_info last. It then makes sure a current player exists
 * with a progress row for each achievement. An SQLException along the way deletes the settings
 * again and surfaces as IllegalArgumentException.
 */
package com.pelnenix.bearing.game.model.json;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.SQLException;
import android.text.TextUtils;

import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The game settings of an event as the server sends them:
 * {"game":{"event_oid","name","categories":[{"uid","name"}],
 * "achievements":[{"uid","category_uid","name","description","points","total"}],
 * "rule_actions":[{"uid","achievement_uid","trigger"}]}}.
 */
public class GameJSON {
    private static final String TAG = GameJSON.class.getSimpleName();

    /** The settings tables, each cleared by event_oid before a save. */
    private static final String[] SETTINGS_TABLES = {"game_info", "categories", "achievements", "rule_actions"};

    private final String eventOid;
    private final ContentValues gameInfo;
    private final ContentValues[] categories;
    private final ContentValues[] achievements;
    private final ContentValues[] ruleActions;

    /**
     * A missing field is kept as null so that its row fails the insert. JSON that is not game settings
     * throws IllegalArgumentException.
     */
    public GameJSON(JSONObject json) {
        if (json == null) {
            throw new IllegalArgumentException("No game settings");
        }
        JSONObject game = json.optJSONObject("game");
        if (game == null) {
            throw new IllegalArgumentException("Game settings without \"game\": " + json);
        }
        // isNull is checked first so a JSON null is not turned into text by optString; a missing,
        // null or empty event_oid fails here.
        eventOid = game.isNull("event_oid") ? null : game.optString("event_oid");
        if (TextUtils.isEmpty(eventOid)) {
            throw new IllegalArgumentException("Game settings without event_oid: " + json);
        }

        try {
            gameInfo = new ContentValues();
            gameInfo.put("event_oid", eventOid);
            putString(gameInfo, game, "name");

            // A missing array yields zero rows rather than an error.
            categories = rows(game.optJSONArray("categories"), "uid", "name");
            achievements = rows(game.optJSONArray("achievements"), "uid", "category_uid", "name", "description");
            // Read again to add the integer fields; rows() made one entry per element of this same
            // array, so index i lines up, and a missing array gives length 0 so the loop never
            // touches it.
            JSONArray achievementArray = game.optJSONArray("achievements");
            for (int i = 0; i < achievements.length; i++) {
                JSONObject achievement = achievementArray.getJSONObject(i);
                putInt(achievements[i], achievement, "points");
                putInt(achievements[i], achievement, "total");
            }
            ruleActions = rows(game.optJSONArray("rule_actions"), "uid", "achievement_uid", "trigger");
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid game settings of " + eventOid, e);
        }
    }

    private ContentValues[] rows(JSONArray array, String... keys) throws JSONException {
        int length = array == null ? 0 : array.length();
        // Each row gets the validated event_oid before its own keys.
        ContentValues[] rows = new ContentValues[length];
        for (int i = 0; i < length; i++) {
            JSONObject object = array.getJSONObject(i);
            rows[i] = new ContentValues();
            rows[i].put("event_oid", eventOid);
            for (String key : keys) {
                putString(rows[i], object, key);
            }
        }
        return rows;
    }

    private static void putString(ContentValues values, JSONObject object, String key) {
        // isNull is true both for an absent key and an explicit null, so both become SQL NULL and
        // fail wherever the column is NOT NULL.
        if (object.isNull(key)) {
            values.putNull(key);
        } else {
            values.put(key, object.optString(key));
        }
    }

    private static void putInt(ContentValues values, JSONObject object, String key) throws JSONException {
        if (object.isNull(key)) {
            values.putNull(key);
        } else {
            // getInt throws JSONException for a value it cannot read as a number.
            values.put(key, object.getInt(key));
        }
    }

    /**
     * Replaces the event's stored settings and makes sure the event has a current player with a
     * progress row for every achievement, keeping the progress made. A refused row throws
     * IllegalArgumentException and leaves the event without settings. Runs on a background thread.
     */
    public void save(ContentResolver resolver) {
        // Clearing first makes a save a replacement; rows from an older settings set would
        // otherwise collide with the UNIQUE (event_oid, uid) keys.
        deleteSettings(resolver);
        try {
            resolver.bulkInsert(GameContentProvider.getUri("categories"), categories);
            resolver.bulkInsert(GameContentProvider.getUri("achievements"), achievements);
            resolver.bulkInsert(GameContentProvider.getUri("rule_actions"), ruleActions);
            // Last, as GameState takes the game_info row to mean the settings are there.
            resolver.bulkInsert(GameContentProvider.getUri("game_info"), new ContentValues[]{gameInfo});
            // Inside the try so a failure to create the player also removes the settings.
            saveProgress(resolver);
        } catch (SQLException e) {
            // Removes whatever batches got in before the failure, game_info included, so GameState
            // sees no game for the event.
            deleteSettings(resolver);
            throw new IllegalArgumentException("Unable to save the game settings of " + eventOid, e);
        }
        CCLogger.log(TAG, "Saved the game settings of " + eventOid + ": " + achievements.length + " achievements");
    }

    /**
     * Only the settings tables are cleared; the player row, its actions and its progress rows
     * stay.
     */
    private void deleteSettings(ContentResolver resolver) {
        for (String table : SETTINGS_TABLES) {
            resolver.delete(GameContentProvider.getUri(table), "event_oid = ?", new String[]{eventOid});
        }
    }

    private void saveProgress(ContentResolver resolver) {
        // Reuses an existing current player so earlier score and progress survive a settings
        // refresh.
        Player player = Player.loadCurrentPlayer(resolver, eventOid);
        if (player == null) {
            player = Player.createCurrentPlayer(resolver, eventOid);
            if (player == null) {
                throw new SQLException("No player created for " + eventOid);
            }
        }
        Map<String, Integer> progress = player.loadProgress(resolver);
        List<ContentValues> rows = new ArrayList<>();
        for (ContentValues achievement : achievements) {
            String uid = achievement.getAsString("uid");
            // Only achievements without a progress row get one, starting at 0; e.g. with progress
            // {a: 2} and achievements a and b, only b gets a new row and a keeps 2.
            if (!progress.containsKey(uid)) {
                ContentValues row = new ContentValues();
                row.put("player_id", player.getId());
                row.put("event_oid", eventOid);
                row.put("achievement_uid", uid);
                row.put("completed", 0);
                row.put("total", achievement.getAsInteger("total"));
                rows.add(row);
            }
        }
        // The array is empty when every achievement already has progress.
        resolver.bulkInsert(GameContentProvider.getUri("player_progress"), rows.toArray(new ContentValues[0]));
    }
}
