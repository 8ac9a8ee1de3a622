/*
 * Records a player action for an event and advances achievement progress for it. init builds an
 * action from a TriggerName, giving null when the event oid or trigger is missing. save loads the
 * current player and inserts a player_actions row. It then looks up the rule_actions whose trigger
 * equals the enum name, bumps each linked progress row through the provider's update URI, and
 * re-reads the row to see whether it is now complete.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateFormatterConstants;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PlayerAction {
    private static final String TAG = PlayerAction.class.getSimpleName();

    /** Queued on Player.getUnprocessedActions() when an achievement is completed; extra "uid". */
    public static final String ACTION_ACHIEVEMENT_AWARDED = "com.pelnenix.game.achievementAwarded";

    /**
     * The names are the trigger strings of the game settings' rule_actions.
     */
    public enum TriggerName {
        /**
         * name() is stored and matched verbatim, so renaming a constant breaks the match with
         * stored rule_actions and player_actions rows.
         */
        OPEN_EVENT
    }

    private final TriggerName triggerName;

    private PlayerAction(TriggerName triggerName) {
        this.triggerName = triggerName;
    }

    /**
     * eventOid is only checked for null and not kept; save is given the event oid again.
     */
    public static PlayerAction init(String eventOid, TriggerName triggerName) {
        if (eventOid == null || triggerName == null) {
            return null;
        }
        return new PlayerAction(triggerName);
    }

    /**
     * Records the action for the event's current player and advances the progress of every achievement
     * whose rule takes this trigger; one this completes is queued as an ACTION_ACHIEVEMENT_AWARDED
     * intent. Runs on a background thread.
     */
    public void save(ContentResolver resolver, String eventOid) {
        Player player = Player.loadCurrentPlayer(resolver, eventOid);
        // Without a current player nothing is recorded and no progress changes.
        if (player == null) {
            CCLogger.warn(TAG, "save", "No current player in " + eventOid + " for " + triggerName);
            return;
        }
        String playerId = String.valueOf(player.getId());

        ContentValues values = new ContentValues();
        values.put("player_id", player.getId());
        values.put("event_oid", eventOid);
        values.put("trigger", triggerName.name());
        values.put("created_at", SyncDateHelper.formatForDB(new Date(), DateFormatterConstants.UTC_TZ));
        Uri uri = resolver.insert(GameContentProvider.getUri("player_actions"), values);
        // A failed action insert is only logged; progress is still advanced below.
        if (uri == null || Uri.EMPTY.equals(uri)) {
            CCLogger.warn(TAG, "save", "Unable to record " + triggerName + " of player " + playerId);
        }

        // Empty when no rule uses this trigger, in which case only the action row is written.
        for (String achievementUid : loadRuleAchievementUids(resolver, eventOid)) {
            // The counter URI adds one to completed while completed < total; 0 means no progress
            // row or the achievement was already complete.
            int updated = resolver.update(GameContentProvider.getUpdateUri("player_progress"), new ContentValues(),
                    "player_id = ? AND achievement_uid = ?", new String[]{playerId, achievementUid});
            // Completion is checked only after a successful increment, so an achievement already
            // complete is not queued again; e.g. completed 2 of total 3 becomes 3, reads 3 >= 3
            // and is queued once.
            if (updated > 0 && isCompleted(resolver, playerId, achievementUid)) {
                // Goes to the shared per-event queue, so any Player instance for the event sees
                // it.
                player.getUnprocessedActions().add(
                        new Intent(ACTION_ACHIEVEMENT_AWARDED).putExtra("uid", achievementUid));
            }
        }
    }

    private List<String> loadRuleAchievementUids(ContentResolver resolver, String eventOid) {
        List<String> uids = new ArrayList<>();
        Cursor cursor = resolver.query(GameContentProvider.getUri("rule_actions"), new String[]{"achievement_uid"},
                "event_oid = ? AND trigger = ?", new String[]{eventOid, triggerName.name()}, "_id");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    uids.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }
        return uids;
    }

    private static boolean isCompleted(ContentResolver resolver, String playerId, String achievementUid) {
        Cursor cursor = resolver.query(GameContentProvider.getUri("player_progress"), new String[]{"completed", "total"},
                "player_id = ? AND achievement_uid = ?", new String[]{playerId, achievementUid}, null);
        if (cursor == null) {
            return false;
        }
        try {
            // A missing progress row counts as not completed.
            return cursor.moveToFirst() && cursor.getInt(0) >= cursor.getInt(1);
        } finally {
            cursor.close();
        }
    }
}
