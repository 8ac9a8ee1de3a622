/*
 * Tests posting comments on a social wall item and parsing sparse comment JSON, reusing the wall,
 * row, text and get helpers of SocialWallTest. The first test signs in, opens the comments of the
 * wall's third row, and posts one comment, checking both the list and the stub server. It then
 * signs out and checks that a submit opens login and stores nothing.
 */
package com.pelnenix.bearing;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.apptAvysb4CXb.R;
import com.pelnenix.bearing.client.authentication.AuthenticationPersistence;
import com.pelnenix.bearing.client.eventguide.controller.CommentListActivity;
import com.pelnenix.bearing.client.model.Comment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static com.pelnenix.bearing.SocialWallTest.get;
import static com.pelnenix.bearing.SocialWallTest.row;
import static com.pelnenix.bearing.SocialWallTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CommentsTest extends AppTestBase {

    @Test
    public void aSignedInUserPostsACommentAndASignedOutSubmitPostsNothing() throws Exception {
        signIn("usr1", "token-user");
        row(SocialWallTest.wall(this, "evt1", 5), 2).findViewById(R.id.cc_social_feed_comment_button).performClick();
        // The comment button starts the comment list by intent, and the test builds that activity
        // from it.
        ActivityController<CommentListActivity> controller = Robolectric.buildActivity(CommentListActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        CommentListActivity activity = controller.get();
        ListView list = activity.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Omar Haddad", text(activity.getWindow().getDecorView(), R.id.cc_social_feed_attendee_name));
        assertEquals("Ada Admin", text(row(list, 0), R.id.comment_profile_name));

        TextView field = activity.findViewById(R.id.comment_text);
        View submit = activity.findViewById(R.id.comment_submit_button);
        // Submit stays disabled while the text field is empty, and again after a successful post.
        assertFalse(submit.isEnabled());
        field.setText("Slides are on the wiki");
        assertTrue(submit.isEnabled());
        submit.performClick();
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Slides are on the wiki", text(row(list, 2), R.id.comment_body));
        assertFalse(submit.isEnabled());
        // The server's count confirms the post reached the server, not only the local list.
        assertEquals(3, get("v3/feed_items/fi2/comments").getJSONArray("data").length());

        field.setText("Me too");
        AuthenticationPersistence.clear(app);
        submit.performClick();
        // With no stored authentication, submit starts the login deep link instead of posting.
        assertEquals("nx://login", shadowOf(app).getNextStartedActivity().getDataString());
        field.setText("Me three");
        assertEquals("", field.getText().toString());
        waitFor(() -> list.getAdapter().getCount() == 3);
        // A count of three on both sides shows that the signed-out submit sent nothing.
        assertEquals(3, get("v3/feed_items/fi2/comments").getJSONArray("data").length());
        controller.newIntent(new Intent(app, CommentListActivity.class));
    }

    @Test
    public void aCommentWithoutDataOrAttributesParsesToWhatItHas() throws Exception {
        // An empty object leaves data null, and data without attributes still yields its id.
        assertNull(new Comment(new JSONObject("{}")).getData());
        Comment comment = new Comment(new JSONObject("{'data': {'id': 'c9'}}"));
        assertEquals("c9", comment.getId());
        assertNull(comment.getAttributes());
    }
}
