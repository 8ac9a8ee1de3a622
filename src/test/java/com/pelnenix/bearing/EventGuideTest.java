/*
 * Tests the event guide's launch items, drawer entries, sign-out paths and profile photo upload.
 * open prepares and selects an event, then builds the guide with the stored event as its extra.
 * started waits for the next activity started for a result and reduces it to its data string, its
 * simple class name, or its action and request code. actions reads the event_actions table as one
 * comma-joined string.
 */
package com.pelnenix.bearing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.LinearLayout;

import com.pelnenix.apptAvysb4CXb.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EventGuideTest extends AppTestBase {

    private EventGuideController guide;

    private void open(String oid) throws Exception {
        openEvent(oid);
        guide = Robolectric.buildActivity(EventGuideController.class, new Intent(app, EventGuideController.class)
                .putExtra("com.pelnenix.activeEvent", SyncObject.findFirstByOid(Event.class, oid))).setup().get();
    }

    private Object fragment(String tag) {
        return guide.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void tap(int id) {
        guide.findViewById(id).performClick();
    }

    private String started() throws Exception {
        IntentForResult[] got = new IntentForResult[1];
        waitFor(() -> (got[0] = shadowOf(guide).getNextStartedActivityForResult()) != null);
        Intent i = got[0].intent;
        // The regex removes everything up to the last dot, so a full class name becomes its simple
        // name, for example EventGuideController.
        return i.getData() != null ? i.getDataString() : i.getComponent() != null
                ? i.getComponent().getClassName().replaceAll(".*\\.", "") : i.getAction() + " " + got[0].requestCode;
    }

    private String actions() {
        // group_concat joins each row's url, or its action when url is null, with commas.
        return DatabaseUtils.stringForQuery(StorageManager.getInstance().getDatabase(DBContext.DBContextType.EVENT),
                "SELECT group_concat(ifnull(url, action)) FROM event_actions", null);
    }

    @Test
    public void launchItemTapSavesItsActionBeforeItsIntent() throws Exception {
        open("evt1");
        LinearLayout items = guide.findViewById(R.id.cc_event_extras_launch_items);
        assertNotNull(fragment("access_handler"));
        assertNotNull(fragment("drawerFragmentPhone"));
        // Waits for the five launch items, and for the table to hold exactly the access action,
        // before any tap.
        waitFor(() -> items.getChildCount() == 5 && "access".equals(actions()));
        items.getChildAt(4).performClick();
        assertEquals("nx://fullTextSearch", started());
        items.getChildAt(1).performClick();
        assertEquals("nx://attendees", started());
        // After both taps the table holds access and then the attendees link, in that order.
        assertEquals("access,nx://attendees", actions());
    }

    @Test
    public void eachDrawerEntryReachesItsAction() throws Exception {
        open("evt1");
        // Pairs of a drawer view id and the expected started() result; the photo entry expects a
        // content-picking action with request code 11.
        Object[] table = {R.id.action_account_setting, "nx://accountSettings", R.id.action_profile_setting, "nx://profileSettings",
                R.id.action_diagnostic_tools, "nx://debug", R.id.action_my_badge, "nx://myBadge?listName=My%20badge",
                R.id.action_settings, "nx://settings", R.id.action_signin, "nx://login",
                R.id.action_edit_profile_photo, Intent.ACTION_GET_CONTENT + " 11"};
        for (int k = 0; k < table.length; k += 2) {
            tap((Integer) table[k]);
            assertEquals(table[k + 1], started());
        }
        signIn("usr1", "token-user");
        tap(R.id.action_signin);
        // When signed in, the sign-in entry starts nothing.
        assertNull(shadowOf(guide).getNextStartedActivityForResult());
        // With no active network, the sign-in entry shows a dialog instead.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        tap(R.id.action_signin);
        assertNotNull(ShadowDialog.getLatestDialog());
        // Sign-out restarts the guide and leaves the app unauthenticated; going back to all events
        // then starts the directory and finishes the guide.
        tap(R.id.action_signout);
        assertEquals("EventGuideController", started());
        assertFalse(AuthenticationHelper.isAuthenticated());
        tap(R.id.action_back_to_all_events);
        assertEquals("EventDirectoryController", started());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void signOutOfAPreviewEventReturnsToTheDirectory() throws Exception {
        open("evt3");
        tap(R.id.action_signout);
        // For preview event evt3, sign-out goes to the directory rather than back to the guide.
        assertEquals("EventDirectoryController", started());
    }

    @Test
    public void signOutClearsYourLikesInTheStoredSharesThoughOneHasNoLikes() throws Exception {
        signIn("usr1", "token-user");
        open("evt1");
        // fi8 carries an object without likes and fi9 one liked by you; each is saved and waited
        // for, so sign-out must clear fi9's flag without failing on fi8.
        for (String[] item : new String[][]{{"fi8", "{}"}, {"fi9", "{'likes': {'includesYou': true}}"}}) {
            new FeedItem(new JSONObject("{'id': '" + item[0] + "', 'verb': 'share', 'object': " + item[1] + "}"))
                    .save("unfiltered_feed_items");
            waitFor(() -> FeedItem.findFirstByOid(item[0], "unfiltered_feed_items") != null);
        }
        tap(R.id.action_signout);
        assertEquals("EventGuideController", started());
        assertFalse(FeedItem.findFirstByOid("fi9", "unfiltered_feed_items").getObject().getLikesIncludesYou());
    }

    @Test
    @Config(qualifiers = "large")
    public void editedProfilePhotoReachesServerAndUserIcon() throws Exception {
        signIn("usr1", "token-user");
        // Arbitrary bytes, which must come back unchanged after the round trip through the server.
        byte[] photo = {7, 1, 2, 3};
        File file = new File(app.getCacheDir(), "me.jpg");
        Files.write(file.toPath(), photo);
        open("evt1");
        assertNotNull(fragment("banner_fragment"));
        tap(R.id.action_edit_profile_photo);
        // Answers the picker request with the file's URI, as if the user had chosen it.
        shadowOf(guide).receiveResult(shadowOf(guide).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        // The upload is done once the latest dialog is a progress dialog that is no longer
        // showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
        // Fetches the user icon's URL and expects exactly the written bytes back.
        assertArrayEquals(photo, new URL(((ListLoadable) User.getInstance().getUserIcon()).getUrl()).openStream().readAllBytes());
    }
}
