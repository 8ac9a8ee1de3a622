/*
 * Shows the comment thread of one activity-feed item: a header with the poster's name, avatar and
 * time, a list of comments, and a text box for posting a new one. onCreate builds
 * CommentActivityValuesModel from the launching intent before the nested ViewHolder binds widgets,
 * since binding reads the poster values and posting later reads the comments URL from it. The list
 * adapter is created after binding because it attaches to the bound ListView. Posting runs an
 * AsyncTask that sends the text to the comments URL; on an HTTP 201 reply it parses the new
 * comment and appends it to the activity's CommentListAdapter. Focusing the box, entering text and
 * tapping submit each ask the AccessHandler whether the user may proceed.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.authentication.AuthenticationPersistence;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.dialog.SpinningProgressDialog;
import com.pelnenix.bearing.client.eventguide.model.CommentActivityValuesModel;
import com.pelnenix.bearing.client.global.controller.list.CommentListAdapter;
import com.pelnenix.bearing.client.global.controller.list.EndlessDataSourceAdapter;
import com.pelnenix.bearing.client.model.Comment;
import com.pelnenix.bearing.client.model.CommentAdapter;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.comment_value_element;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.util.EventCompassException;
import com.pelnenix.bearing.client.util.FactoryManager;
import com.pelnenix.bearing.net.AuthenticationNetworkManager;
import com.pelnenix.bearing.net.HttpCallConstants;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.pelnenix.view.StyledEditText;
import com.pelnenix.view.StyledMaterialButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class CommentListActivity extends BaseToolbarActivity {


    /**
     * This field is static, so the URI is shared by all instances. It comes from the intent on a
     * fresh start and from the "saved_data" entry on re-creation, and onNewIntent replaces it when
     * a different URI arrives.
     */
    private static Uri data;
    static final String TAG = CommentListActivity.class.getSimpleName();

    AccessHandler accessHandler;
    CommentActivityValuesModel valuesModel;
    private CommentListAdapter commentAdapter;
    private Bundle bundle;
    /**
     * Holds the screen's widgets and the posting logic. It reaches the activity's valuesModel,
     * commentAdapter and access check through getActivity, so those must be set before the
     * matching calls run.
     */
    public static class ViewHolder {
        private ListView commentList;
        SwipeRefreshLayout swipeRefreshLayout;
        StyledMaterialButton commentButton;
        SpinningProgressDialog dialog;
        StyledEditText commentText;
        private ImageView attendeeAvatar;
        private TextView attendeeName;
        private TextView attendeeTime;
        private CommentListActivity activity;


        public ViewHolder(CommentListActivity activity) {
            this.activity = activity;
        }

        public void bindWidgets() {
            commentList = (ListView) getActivity().findViewById(android.R.id.list);
            swipeRefreshLayout = (SwipeRefreshLayout) getActivity().findViewById(com.pelnenix.apptAvysb4CXb.R.id.list_swipe_refresh);
            commentButton = (StyledMaterialButton) getActivity().findViewById(com.pelnenix.apptAvysb4CXb.R.id.comment_submit_button);
            commentText = (StyledEditText) getActivity().findViewById(com.pelnenix.apptAvysb4CXb.R.id.comment_text);
            attendeeName = (TextView) getActivity().findViewById(com.pelnenix.apptAvysb4CXb.R.id.cc_social_feed_attendee_name);
            attendeeAvatar = (ImageView) getActivity().findViewById(com.pelnenix.apptAvysb4CXb.R.id.cc_social_feed_attendee_thumbnail);
            attendeeTime = (TextView) getActivity().findViewById(com.pelnenix.apptAvysb4CXb.R.id.cc_social_feed_time_elapsed);

            attendeeName.setText(getActivity().valuesModel.getPosterAttendeeName());
            // The avatar skips Glide's memory cache but keeps the original downloaded image in the
            // disk cache (DiskCacheStrategy.SOURCE).
            Glide.with(getActivity())
                    .load(getActivity().valuesModel.getPosterAvatarUrl())
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(attendeeAvatar);

            attendeeTime.setText(getActivity().valuesModel.getPosterTime());
            configureCommentText();
            configureCommentButton();
        }

        /**
         * Keeps the submit button enabled exactly when the box holds text. The first check covers
         * text already present, and onTextChanged repeats it on every edit.
         */
        public void configureCommentText() {
            //Comment button is disabled on page load
            if (commentText.getText() != null && commentText.getText().toString().length() > 0) {
                commentButton.setEnabled(true);
            } else {
                commentButton.setEnabled(false);
            }
            // The access check runs each time the box gains focus, and a redirect result takes the
            // focus away again.
            commentText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // clear focus and require authentication
                        if (getActivity().actionRedirected(SyncableAction.ACTIVITY_FEED)) {
                            v.clearFocus();
                        }
                    }
                }
            });

            commentText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s != null && s.length() > 0) {
                        commentButton.setEnabled(true);
                    } else {
                        commentButton.setEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // clear text when the action is redirected (the cleared text comes back here)
                    if (s.length() > 0 && getActivity().actionRedirected(SyncableAction.ACTIVITY_FEED)) {
                        // Clearing the text calls this watcher again with an empty Editable. The
                        // length check above ends that second pass without another access check.
                        commentText.setText("");
                        commentText.clearFocus();
                    }
                }
            });

        }

        private void configureCommentButton() {
            commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A comment is submitted only when the access check lets the user proceed;
                    // otherwise the click only runs the check.
                    if (!getActivity().actionRedirected(SyncableAction.ACTIVITY_FEED)) {
                        submitComment();
                    }
                }
            });
        }

        private void submitComment() {

            // Each tap creates a new task. The progress dialog is kept in the holder's dialog
            // field so onPostExecute can dismiss it.
            final AsyncTask<Void, Void, CompassHttpResult> task = new AsyncTask<Void, Void, CompassHttpResult>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    AuthenticationPersistence authenticationPersistence = AuthenticationPersistence
                            .loadAuthenticationFromSharedPreferences(getActivity());
                    Activity activity = null;
                    // The progress dialog appears only when stored authentication has an oid.
                    // Otherwise activity stays null, no dialog is built, and the post still runs.
                    if (authenticationPersistence != null && authenticationPersistence.getOid() != null) {
                        activity = getActivity();
                    }
                    if (activity != null) {
                        final SpinningProgressDialog.Builder builder = new SpinningProgressDialog.Builder(activity);
                        dialog = builder.setMessage(R.string.progress_loading).makeDialog();
                        dialog.show();
                    }
                }

                @Override
                protected CompassHttpResult doInBackground(Void... params) {

                    // Create the comment.
                    String urlstring = getActivity().valuesModel.getCommentsUrl();
                    // The request parameters form a flat name/value pair: index 0 holds the text
                    // parameter name and index 1 holds the typed comment.
                    String commentParams[] = new String[2];
                    commentParams[0] = HttpCallConstants.PARAM_TEXT;
                    commentParams[1] = commentText.getText().toString();

                    AuthenticationNetworkManager networkManager = new AuthenticationNetworkManager(getActivity());

                    // Create the comment and return it.
                    return networkManager.getActivityFeedCommentsNetworkManager().createComment(urlstring, commentParams);
                }

                @Override
                protected void onPostExecute(CompassHttpResult result) {
                    super.onPostExecute(result);
                    Comment newComment = null;
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    // Only a 201 Created reply with a body counts as success. Any other status or
                    // a null result leaves the typed text in place and changes nothing on screen.
                    if (result != null && result.getResponseBody() != null) {
                        if (result.getStatusCode() == HttpURLConnection.HTTP_CREATED) {
                            comment_value_element commentValueElement;
                            GsonBuilder gsonBuilder = new GsonBuilder();
                            // CommentAdapter is registered as the Gson type adapter for
                            // comment_value_element, so it decides how the response body maps to
                            // the wrapper that getComment unwraps.
                            gsonBuilder.registerTypeAdapter(comment_value_element.class, new CommentAdapter());
                            String body = result.getResponseBody();
                            Gson gson = gsonBuilder.create();

                            try {
                                commentValueElement = gson.fromJson(body, comment_value_element.class);
                                newComment = commentValueElement.getComment();
                                // The box is cleared only after the comment has been appended and
                                // logged. If parsing or any of these steps throws, the remaining
                                // steps are skipped and the exception goes to
                                // EventCompassException.throwDebugVersion with this class's TAG.
                                appendComment(newComment);
                                logCommentPosted(newComment.getOid());
                                commentText.setText("");
                                commentText.clearFocus();
                            } catch (Exception e) {
                                // shouldn't happen
                                EventCompassException.throwDebugVersion(e, TAG);

                            }
                        }
                    }

                }

            };
            // Runs on the shared thread pool through the New Relic instrumentation wrapper.
            AsyncTaskInstrumentation.executeOnExecutor(task, AsyncTask.THREAD_POOL_EXECUTOR);

        }

        /**
         * Records the post as a social share action for the opened event. The comment's oid is
         * added only when the parsed comment has one.
         */
        public void logCommentPosted(String commentOid) {
            TrackedParameterMap metricsStringValues = new TrackedParameterMap();
            metricsStringValues.put(TrackedParameterType.ACTION, TrackedParameterValue.EVENT_SOCIAL_ACTION_SHARE);
            metricsStringValues.put(TrackedParameterType.VIEW_TITLE, getActivity().getString(R.string.activity_feed_comments_title));
            OpenedEvent openedEvent = new OpenedEvent();
            metricsStringValues.put(TrackedParameterType.EVENT_OID, openedEvent.getOid());
            if (commentOid != null) {
                metricsStringValues.put(TrackedParameterType.ENTITY_RECORD_OID, commentOid);
            }

            AnalyticsEngine.logAction(TrackedActionType.EVENT_SOCIAL_ACTION, metricsStringValues);

        }

        /**
         * Wraps the single comment in a list because addComments takes a list, then notifies the
         * inner CommentListAdapter of the change.
         */
        public void appendComment(Comment comment) {
            List<Comment> commentList = new ArrayList<Comment>();
            commentList.add(comment);
            getActivity().commentAdapter.addComments(commentList);
            getActivity().commentAdapter.notifyDataSetChanged();
        }

        public CommentListActivity getActivity() {
            return activity;
        }
    }

    private ViewHolder viewHolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved state is kept in bundle and later passed to the access handler and to the
        // page-view metric. It is null on a first start.
        bundle = savedInstanceState;
        if (savedInstanceState == null) {
            data = getIntent().getData();
        } else {
            data = savedInstanceState.getParcelable("saved_data");
        }

        if (getIntent() != null) {
            // valuesModel must exist before bindWidgets below, which reads the poster name, avatar
            // URL and time from it.
            valuesModel = new CommentActivityValuesModel(getIntent());
        }

        viewHolder = new ViewHolder(this);

        setTitle(getString(R.string.activity_feed_comments_title));
        showUpButton();

        // The access handler is created on a background thread, so getAccessHandler can still
        // return null right after onCreate. In that case handleAccess treats the user as allowed
        // to proceed.
        restoreAccessHandlerReference(savedInstanceState);
        // Widgets are bound and the list is created once, so a restart adds no second text
        // watcher and keeps the comments already appended.
        viewHolder.bindWidgets();
        initCommentList();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The page view is logged in onStart, so it is recorded each time the screen becomes
        // visible again, not only when it is created.
        logMetricPageViewed();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (data != null) {
            // The URI is stored under the same "saved_data" key that onCreate reads back. A null
            // URI is not saved, so onCreate then restores null.
            savedInstanceState.putParcelable("saved_data", data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only data is updated here; valuesModel and the bound widgets keep the values set in
        // onCreate.
        if (!isSameIntent(intent)) {
            data = intent.getData();
        }
    }

    @Override
    protected int specifyContentViewId() {
        // This layout must supply every id that bindWidgets looks up, from the list to the poster
        // header views.
        return com.pelnenix.apptAvysb4CXb.R.layout.activity_comments;
    }

    private boolean isSameIntent(final Intent intent) {
        // A null stored URI makes every new intent count as different.
        return data != null && data.equals(intent.getData());
    }

    protected void initCommentList() {
        // commentAdapter holds the comments. The ListView shows the EndlessDataSourceAdapter
        // wrapped around it, which uses list_item_loading as its loading row layout.
        commentAdapter = new CommentListAdapter();
        EndlessDataSourceAdapter endlessDataSourceAdapter = new EndlessDataSourceAdapter(this, commentAdapter, com.pelnenix.apptAvysb4CXb.R.layout.list_item_loading);
        viewHolder.commentList.setAdapter(endlessDataSourceAdapter);

    }

    public void logMetricPageViewed() {
        TrackedParameterMap metricsStringValues = new TrackedParameterMap();

        //track view title
        metricsStringValues.put(TrackedParameterType.VIEW_TITLE, getString(R.string.activity_feed_comments_title));

        //track event oid
        OpenedEvent openedEvent = new OpenedEvent();
        metricsStringValues.put(TrackedParameterType.EVENT_OID, openedEvent.getOid());

        // Table name and record oid are added together, and only when valuesModel has a feed item
        // oid.
        if (valuesModel.getFeedItemOid() != null) {
            metricsStringValues.put(TrackedParameterType.ENTITY_TABLE_NAME, valuesModel.getTableName());
            metricsStringValues.put(TrackedParameterType.ENTITY_RECORD_OID, valuesModel.getFeedItemOid());
        }
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED,
                TrackedParameterType.VIEW_TYPE_LIST,
                null,
                bundle,
                metricsStringValues);
    }

    /**
     * Returns true when the access check gives anything other than PROCEED_TO_CONTENT, which tells
     * the caller to skip its own action.
     */
    protected boolean actionRedirected(SyncableAction syncable) {
        return handleAccess(syncable) != NavigationAccessController.AuthenticationAction.PROCEED_TO_CONTENT;
    }

    private NavigationAccessController.AuthenticationAction handleAccess(SyncableAction action) {
        AccessHandler handler = getAccessHandler();
        // Passes a fixed URI string and the saved-state bundle to the handler. While no handler
        // exists yet, access is granted.
        return handler != null ? handler.handleAccess(action, null, "nx://eventCompass", bundle)
                : NavigationAccessController.AuthenticationAction.PROCEED_TO_CONTENT;
    }

    protected AccessHandler getAccessHandler() {
        return accessHandler;
    }

    private void restoreAccessHandlerReference(Bundle savedInstanceState) {
        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The handler comes from the factory registered for AccessHandler. accessHandler
                // stays null until this assignment runs.
                accessHandler = (AccessHandler) FactoryManager.getFactory(AccessHandler.class)
                        .createDefaultInstance();
                return null;
            }
        };
        AsyncTaskInstrumentation.executeOnExecutor(task, AsyncTask.THREAD_POOL_EXECUTOR);

    }

    final Event getActiveEvent() {
        final String eventId = new OpenedEvent().getOid();
        // Returns null when no event is open, otherwise the first stored Event with that oid.
        return eventId == null ? null : Event.findFirstByOid(Event.class, eventId);
    }


}
