/*
 * Drives the game content provider through a ContentResolver and checks four things: achievement
 * progress stops at its total, points add to a score, a failing bulk insert leaves no rows, and an
 * unknown path is refused. A second test fires a player action from the event guide and follows
 * the awarded points to the snackbar and to the game screen.
 */
package com.pelnenix.bearing;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.apptAvysb4CXb.R;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.game.GameActivity;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.model.PlayerAction;

import org.junit.Test;
import org.robolectric.Robolectric;

import static com.pelnenix.bearing.game.content.GameContentProvider.getUpdateUri;
import static com.pelnenix.bearing.game.content.GameContentProvider.getUri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class GameTest extends AppTestBase {

    /**
     * Builds ContentValues from alternating key and value arguments and stores each value as its
     * String form, so values("score", 5) puts "5". An odd count throws
     * ArrayIndexOutOfBoundsException on the last key, and a non-String key throws
     * ClassCastException.
     */
    private ContentValues values(Object... pairs) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            cv.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return cv;
    }

    /**
     * Reads the column of the first row the query returns as an int, or -1 when there are no rows,
     * which the tests use to mean an empty table.
     */
    private int first(Uri uri, String column) {
        Cursor c = app.getContentResolver().query(uri, new String[]{column}, null, null, null);
        int n = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        return n;
    }

    @Test
    public void providerCountsToTotalAddsPointsRollsBackAndRejectsUnknownUris() {
        ContentResolver r = app.getContentResolver();
        r.insert(getUri("player_progress"), values("player_id", 1, "event_oid", "e", "achievement_uid", "a", "total", 2));
        int[] counts = new int[3];
        for (int i = 0; i < 3; i++) {
            // Each update with null values advances the progress of the achievement. With total 2,
            // the first two calls each change one row and the third changes none, which gives [1,
            // 1, 0] and completed 2.
            counts[i] = r.update(getUpdateUri("player_progress"), null, "achievement_uid = ?", new String[]{"a"});
        }
        assertEquals("[1, 1, 0]", java.util.Arrays.toString(counts));
        assertEquals(2, first(getUri("player_progress"), "completed"));

        r.insert(getUri("player"), values("event_oid", "e", "score", 5));
        // pointsToAdd is added to the stored score rather than written as a column, so 5 plus 7
        // gives the 12 read below.
        assertEquals(1, r.update(getUpdateUri("player"), values("pointsToAdd", 7), "event_oid = 'e'", null));
        assertEquals(12, first(getUri("player"), "score"));
        // The returned item URI addresses the new row alone, so first(item) reads its score of 1.
        // Deleting it removes one row, and the first row, event e, keeps 12.
        Uri item = r.insert(getUri("player"), values("event_oid", "f", "score", 1));
        assertEquals(1, first(item, "score"));
        assertEquals(1, r.delete(item, null, null));
        assertEquals(12, first(getUri("player"), "score"));

        try {
            // The second row lacks event_oid, so the batch throws SQLException. The table is empty
            // afterwards, which shows that c1 was not kept either.
            r.bulkInsert(getUri("categories"), new ContentValues[]{values("uid", "c1", "event_oid", "e"), values("uid", "c2")});
            fail();
        } catch (SQLException expected) {
            assertEquals(-1, first(getUri("categories"), "_id"));
        }
        try {
            // A path the provider does not match must throw IllegalArgumentException instead of
            // returning a cursor.
            r.query(Uri.parse("content://com.pelnenix.apptAvysb4CXb.game.provider/game/nope/"), null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void anActionThatCompletesAnAchievementRaisesTheScoreShownOnTheGameScreen() throws Exception {
        openEvent("evt1");
        EventGuideController guide = Robolectric.buildActivity(EventGuideController.class).setup().get();
        ViewGroup content = guide.findViewById(android.R.id.content);
        // Counting the content children before the action lets the wait detect the snackbar view
        // when it is added.
        int views = content.getChildCount();
        guide.registerPlayerAction(PlayerAction.TriggerName.OPEN_EVENT);
        waitFor(() -> content.getChildCount() > views);
        assertEquals("Achievement unlocked: First Steps +10",
                ((TextView) content.findViewById(R.id.achievement_snackbar_text)).getText().toString());
        assertEquals(10, Player.loadCurrentPlayer(app.getContentResolver(), "evt1").getScore());

        GameActivity game = Robolectric.buildActivity(GameActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("nx://game"))).setup().get();
        TextView score = game.findViewById(R.id.game_player_score);
        waitFor(() -> score.getText().toString().equals("Score: 10"));
    }
}
