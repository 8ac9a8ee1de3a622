/*
 * Checks the event guide's social wall rows against the feed the stub server serves, both signed
 * out and signed in. wall opens an event's guide and waits for its list, and row builds one row
 * view from the adapter. The server's like count for fi1 is read back over HTTP to confirm that a
 * like reached it.
 */
package com.pelnenix.bearing;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.apptAvysb4CXb.R;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.view.StyledCustomToggleButton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SocialWallTest extends AppTestBase {

    /**
     * Passes the event itself as the activeEvent extra and waits until the adapter reports exactly
     * rows rows, so the caller must know the row count the wall settles at.
     */
    static ListView wall(AppTestBase t, String oid, int rows) throws Exception {
        t.openEvent(oid);
        Intent intent = new Intent(t.app, EventGuideController.class)
                .putExtra("com.pelnenix.activeEvent", SyncObject.findFirstByOid(Event.class, oid));
        ListView list = Robolectric.buildActivity(EventGuideController.class, intent).setup().get()
                .findViewById(R.id.event_compass_list);
        t.waitFor(() -> list.getAdapter().getCount() == rows);
        return list;
    }

    static View row(ListView list, int position) {
        // Asking the adapter with a null convertView builds a fresh row, so each call reflects the
        // data and settings at that moment.
        return list.getAdapter().getView(position, null, list);
    }

    /** The view's text, null when it is not shown. */
    static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    static JSONObject get(String path) throws Exception {
        // Sends a plain GET to the stub server outside the app and parses the body as one JSON
        // object.
        return new JSONObject(CompassHttpResult.execute("GET", server.getBaseUrl() + path, null).getResponseBody());
    }

    /** fi1's like count on the server (its feed is newest first: fi2, fi1, fi3). */
    static int likesOfFi1() throws Exception {
        return get("v3/events/evt1/feed").getJSONArray("items").getJSONObject(1).getJSONObject("object")
                .getJSONObject("likes").getInt("totalItems");
    }

    @Test
    public void theFeedShowsAsRowsOfTheirKindsAndASignedOutLikeGoesToSignIn() throws Exception {
        ListView list = wall(this, "evt1", 5);
        // In evt1, rows 2 to 4 hold the three feed items in feed order: a text post, an image post
        // and a tweet. Row 3, the image post, is fi1.
        View textRow = row(list, 2), imageRow = row(list, 3), tweetRow = row(list, 4);
        assertEquals("Omar Haddad", text(textRow, R.id.cc_social_feed_attendee_name));
        assertEquals("Shared from Harbour Tech Summit 2026", text(textRow, R.id.cc_social_feed_shared_from_session));
        assertEquals("3 likes", text(textRow, R.id.cc_social_feed_like_button));
        assertEquals("2 comments", text(textRow, R.id.cc_social_feed_comment_button));
        // A text post has no photo view at all, not merely a hidden one.
        assertNull(textRow.findViewById(R.id.cc_social_feed_photo));
        assertEquals("Taken at Harbour Tech Summit 2026", text(imageRow, R.id.cc_social_feed_taken_at_session));
        assertEquals(View.VISIBLE, imageRow.findViewById(R.id.cc_social_feed_photo).getVisibility());
        assertEquals("Doors open at 9:00, see you at the harbour! #HTS26", text(tweetRow, R.id.cc_social_feed_caption));
        assertEquals(View.VISIBLE, tweetRow.findViewById(R.id.cc_social_feed_post_type).getVisibility());
        // Tweets hide the like button, so text gives null.
        assertNull(text(tweetRow, R.id.cc_social_feed_like_button));

        imageRow.findViewById(R.id.cc_social_feed_like_button).performClick();
        // Without a session, the like opens the sign-in link and the server count stays at 1.
        assertEquals("nx://login", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(1, likesOfFi1());
    }

    @Test
    public void aLikeAndAnUnlikeChangeTheCountOnTheServerAndInTheRowAndAFailedOneIsQueued() throws Exception {
        signIn("usr1", "token-user");
        StyledCustomToggleButton like = row(wall(this, "evt1", 5), 3).findViewById(R.id.cc_social_feed_like_button);
        like.performClick();
        waitFor(() -> likesOfFi1() == 2 && like.getText().toString().equals("2 likes"));
        assertTrue(like.isSelected());
        like.performClick();
        // Unliking restores the count, and the label switches to the singular 1 like.
        waitFor(() -> likesOfFi1() == 1 && like.getText().toString().equals("1 like"));
        assertFalse(like.isSelected());

        // The stub server answers 401 to an unknown access token, so this like fails and the
        // client must queue exactly one item.
        signIn("usr1", "token-unknown");
        like.performClick();
        waitFor(() -> SynchronizationClient.getInstance().getQueuedItems().size() == 1);
    }

    @Test
    public void anEmptyWallShowsItsMessage() throws Exception {
        ListView list = wall(this, "evt2", 2);
        // evt2 has no posts, so row 1 is the empty view. Saving social_sharing_disabled changes
        // its message the next time the row is built, without reopening the guide.
        assertEquals(app.getString(R.string.event_compass_my_compass_no_posts), text(row(list, 1), R.id.empty_view_text));
        AppSetting.saveSetting("social_sharing_disabled", "true");
        assertEquals(app.getString(R.string.social_sharing_not_enabled), text(row(list, 1), R.id.empty_view_text));
    }
}
