/*
 * Follows an event from the directory to its guide. A tap in the directory list starts
 * SplashController, which must start EventGuideController with the event database and the game
 * content in place. The other tests cover failed preparation: an oid the server lacks, a database
 * zip that is not a database, and a download service that cannot be bound.
 */
package com.pelnenix.bearing;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadService;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.sync.SyncHandler;
import com.pelnenix.bearing.client.global.service.AsyncDatabaseLoading;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.game.content.GameContentProvider;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OpenEventTest extends AppTestBase {

    /**
     * Counts the rows of a table in the event database through the storage manager's query helper.
     * The table name is concatenated into the SQL, so callers pass only fixed names.
     */
    private int count(String table) {
        Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper()
                .rawQuery(DBContext.DBContextType.EVENT, "SELECT COUNT(*) FROM " + table, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    @Test
    public void tappingAnEventOpensItsGuideWithItsDatabaseAndGame() throws Exception {
        EventDirectoryController directory = Robolectric.buildActivity(EventDirectoryController.class).setup().get();
        // The directory fills its list asynchronously, so the test waits for an adapter holding
        // the three events before tapping.
        waitFor(() -> EventDirectoryTest.adapter(directory) != null && EventDirectoryTest.adapter(directory).getCount() == 3);
        ListView list = directory.findViewById(android.R.id.list);
        list.performItemClick(list, 0, 0);
        // A one-element array lets the lambda store the intent it polls for, since a lambda can
        // only capture effectively final locals.
        Intent[] splash = new Intent[1];
        waitFor(() -> (splash[0] = shadowOf(directory).getNextStartedActivity()) != null);
        assertEquals(SplashController.class.getName(), splash[0].getComponent().getClassName());

        // Building the splash with the intent the directory started must lead to the guide as its
        // next started activity.
        SplashController controller = Robolectric.buildActivity(SplashController.class, splash[0]).setup().get();
        Intent guide = shadowOf(controller).getNextStartedActivity();
        assertEquals(EventGuideController.class.getName(), guide.getComponent().getClassName());
        assertEquals("evt1", Event.getSelectedEventOid());
        assertTrue(SyncObject.findFirstByOid(Event.class, "evt1").isDownloaded());
        // After preparation, the event database holds five attendees and no feed items, and the
        // game provider has four achievements.
        assertEquals(5, count("attendees"));
        assertEquals(0, count("feed_items"));
        Cursor game = app.getContentResolver().query(GameContentProvider.getUri("achievements"), null, null, null, null);
        assertEquals(4, game.getCount());
        game.close();
    }

    @Test
    public void anUnknownEventFailsToPrepare() throws Exception {
        assertEquals("com.pelnenix.eventDownloadService.prepare.failed", prepareEvent("nope"));
    }

    @Test
    public void aBadDatabaseZipLeavesNoEventDatabase() throws Exception {
        // breakDatabase affects only later downloads, so it must come before prepareEvent.
        server.breakDatabase("evt2");
        assertEquals("com.pelnenix.eventDownloadService.prepare.failed", prepareEvent("evt2"));
        assertFalse(SyncObject.findFirstByOid(Event.class, "evt2").isDownloaded());
        // A failed preparation must also remove the database file, not only leave the event marked
        // as not downloaded.
        assertFalse(new File(DatabaseHelper.getEventDBFullPathForOid("evt2")).exists());
    }

    @Test
    public void aMigrationServiceThatNeverConnectsFailsTheCopyAfterAnnouncingIt() throws Exception {
        // From here on Robolectric refuses to bind EventDownloadService, so the migration's
        // service connection never arrives.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, EventDownloadService.class));
        boolean[] announced = new boolean[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced[0] = true;
            }
        }, new IntentFilter("com.pelnenix.didMigrateDb"));
        // Boolean rather than boolean, so that null means neither callback has run yet and the
        // wait can tell that apart from false.
        Boolean[] succeeded = new Boolean[1];
        new AsyncDatabaseLoading(new SyncHandler(new SyncHandler.Callback() {
            @Override
            public void onSyncSuccess(List<String> tablesChanged) {
                succeeded[0] = true;
            }

            @Override
            public void onSyncFailure() {
                succeeded[0] = false;
            }
        }), "evt2").execute(server.getBaseUrl() + "v3/events/evt2/database.zip");
        waitFor(() -> succeeded[0] != null);
        assertFalse(succeeded[0]);
        assertTrue(announced[0]);
    }
}
