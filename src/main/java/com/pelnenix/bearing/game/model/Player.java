/*
 * Represents the event's current player row and the in-memory intent queue of that event.
 * loadCurrentPlayer reads the row and createCurrentPlayer inserts one with score 0. updateScore
 * sends points to the provider and mirrors the change in the cached score, and loadProgress reads
 * the per-achievement completed counts. Queues live in a static map keyed by event oid, so they
 * outlast any Player instance and are shared across threads.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.util.CCLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The local player of an event: a player row with is_current 1, created by GameJSON.save.
 */
public class Player {
    private static final String TAG = Player.class.getSimpleName();

    /**
     * Intents waiting to be shown, one queue per event. Static because each caller loads its own
     * Player instance: PlayerAction.save queues on one and GuideActivity processes another.
     */
    private static final ConcurrentHashMap<String, ConcurrentLinkedQueue<Intent>> UNPROCESSED_ACTIONS =
            new ConcurrentHashMap<>();

    private final long id;
    private final String eventOid;
    /**
     * Not final because updateScore changes it; it is this instance's copy and is not re-read from
     * the database.
     */
    private int score;

    private Player(long id, String eventOid, int score) {
        this.id = id;
        this.eventOid = eventOid;
        this.score = score;
    }

    public static Player loadCurrentPlayer(ContentResolver resolver, String eventOid) {
        if (resolver == null || eventOid == null) {
            return null;
        }
        Cursor cursor = resolver.query(GameContentProvider.getUri("player"), new String[]{"_id", "score"},
                "event_oid = ? AND is_current = 1", new String[]{eventOid}, "_id");
        if (cursor == null) {
            return null;
        }
        try {
            // No matching row gives null rather than an exception.
            return cursor.moveToFirst() ? new Player(cursor.getLong(0), eventOid, cursor.getInt(1)) : null;
        } finally {
            cursor.close();
        }
    }

    public static Player createCurrentPlayer(ContentResolver resolver, String eventOid) {
        ContentValues values = new ContentValues();
        values.put("event_oid", eventOid);
        values.put("is_current", 1);
        values.put("score", 0);
        Uri uri = resolver.insert(GameContentProvider.getUri("player"), values);
        // Both null and Uri.EMPTY count as a failed insert; otherwise the new row id is parsed
        // from the URI's last path segment.
        if (uri == null || Uri.EMPTY.equals(uri)) {
            CCLogger.warn(TAG, "createCurrentPlayer", "Unable to create the player of " + eventOid);
            return null;
        }
        return new Player(ContentUris.parseId(uri), eventOid, 0);
    }

    public long getId() {
        return id;
    }

    public int getScore() {
        return score;
    }

    /** Negative points lower the score. */
    public void updateScore(ContentResolver resolver, int points) {
        ContentValues values = new ContentValues();
        // The points go to the update URI under pointsToAdd; the cached score follows only when
        // the provider reports at least one row changed, e.g. 10 with points -3 becomes 7.
        values.put("pointsToAdd", points);
        int updated = resolver.update(GameContentProvider.getUpdateUri("player"), values, "_id = ?",
                new String[]{String.valueOf(id)});
        if (updated > 0) {
            score += points;
        } else {
            CCLogger.warn(TAG, "updateScore", "No player row " + id + " to add " + points + " points to");
        }
    }

    /** Achievement uid -> completed count. */
    public Map<String, Integer> loadProgress(ContentResolver resolver) {
        Map<String, Integer> progress = new HashMap<>();
        Cursor cursor = resolver.query(GameContentProvider.getUri("player_progress"),
                new String[]{"achievement_uid", "completed"}, "player_id = ?",
                new String[]{String.valueOf(id)}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // A repeated achievement_uid would overwrite the earlier value, but the
                    // table's unique key allows only one row per achievement for a player.
                    progress.put(cursor.getString(0), cursor.getInt(1));
                }
            } finally {
                cursor.close();
            }
        }
        return progress;
    }

    /** Shared by every Player instance of the event. */
    public Queue<Intent> getUnprocessedActions() {
        return unprocessedActionsOf(eventOid);
    }

    static Queue<Intent> unprocessedActionsOf(String eventOid) {
        ConcurrentLinkedQueue<Intent> queue = UNPROCESSED_ACTIONS.get(eventOid);
        if (queue == null) {
            // Get, putIfAbsent, then get again: if two threads race, both return the queue that
            // won putIfAbsent, and the losing new queue is discarded.
            UNPROCESSED_ACTIONS.putIfAbsent(eventOid, new ConcurrentLinkedQueue<Intent>());
            queue = UNPROCESSED_ACTIONS.get(eventOid);
        }
        return queue;
    }
}
