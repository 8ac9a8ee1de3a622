/*
 * Answers session questions from the access token kept by AuthenticationPersistence, sends the
 * user to the sign-in screen, and signs out. isAuthenticated and getLocalAccessToken reread shared
 * preferences through the application context on every call, so they always reflect the last
 * write. logOut does its cleanup on a background AsyncTask and reports back through an optional
 * delegate.
 */
package com.pelnenix.bearing.client.account;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.authentication.AuthenticationPersistence;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.CCLogger;

public class AuthenticationHelper {

    private static final String TAG = AuthenticationHelper.class.getSimpleName();

    public static boolean isAuthenticated() {
        // An empty token, a null token, or no stored session at all each count as signed out.
        return !TextUtils.isEmpty(getLocalAccessToken());
    }

    public static String getLocalAccessToken() {
        AuthenticationPersistence persistence = AuthenticationPersistence
                .loadAuthenticationFromSharedPreferences(ApplicationDelegate.getContext());
        // With no stored session, or no context yet, this returns null instead of failing.
        return persistence != null ? persistence.getAccessToken() : null;
    }

    public static void redirectToLoginPage(Activity activity) {
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(activity, "nx://login");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CCLogger.warn(TAG, "redirectToLoginPage", "No sign-in screen found");
        }
    }

    /**
     * Forgets the session and the user, and clears the user's likes in the selected event's
     * unfiltered feed, off the main thread. The delegate is told on the main thread.
     */
    public static void logOut(Activity activity, final CleanupLogoutTaskDelegate delegate) {
        // Only the application context is captured, so the background task does not keep the
        // activity alive.
        final Context context = activity.getApplicationContext();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AuthenticationPersistence.clear(context);
                User.getInstance().clear();
                if (Event.getSelectedEvent() != null) {
                    FeedItem.clearLikesIncludesYouInUnfilteredFeeds();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // A null delegate is allowed; the cleanup still runs, and no one is told when it
                // ends.
                if (delegate != null) {
                    delegate.cleanupFinished();
                }
            }
        }.execute();
    }
}
