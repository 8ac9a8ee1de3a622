/*
 * Decides whether the game is available. The "game" feature flag must be on, a selected event oid
 * and an application context must exist, and the provider must hold a game_info row for that
 * event.
 */
package com.pelnenix.bearing.game;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.game.content.GameContentProvider;

public class GameState {
    /**
     * True when the "game" feature is on and the selected event has game settings (a game_info
     * row, stored by GameJSON.save). Queries the provider on the calling thread.
     */
    public boolean isGameEnabled() {
        if (!ApplicationSettings.isFeatureEnabled("game")) {
            return false;
        }
        String eventOid = Event.getSelectedEventOid();
        Context context = ApplicationDelegate.getContext();
        if (TextUtils.isEmpty(eventOid) || context == null) {
            return false;
        }
        return hasGameInfo(context.getContentResolver(), eventOid);
    }

    private static boolean hasGameInfo(ContentResolver resolver, String eventOid) {
        Cursor cursor = null;
        try {
            // Only _id is fetched since presence is all that matters; one matching row is enough.
            cursor = resolver.query(GameContentProvider.getUri("game_info"), new String[]{"_id"},
                    "event_oid = ?", new String[]{eventOid}, null);
            // A null cursor and an empty result both read as no game.
            return cursor != null && cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
