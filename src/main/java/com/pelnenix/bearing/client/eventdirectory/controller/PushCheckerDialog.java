/*
 * Shows a non-cancelable allow/deny dialog until the user answers it once, and records in a
 * private shared-preferences flag that an answer was given. checkForPush may be called any number
 * of times. It does nothing once the flag is set, while the activity is finishing, or while its
 * own dialog is showing. Either button sets the flag, drops the dialog reference and passes the
 * choice to NotificationSyncHelper.enablePushNotifications.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.pelnenix.apptAvysb4CXb.R;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;

/**
 * Asks once whether the app may send push notifications; the answer goes to NotificationSyncHelper.
 */
public class PushCheckerDialog {

    private static final String PREFERENCES_NAME = "push_checker";
    private static final String KEY_ASKED = "pushPermissionAsked";

    private final Activity activity;
    private AlertDialog dialog;

    public PushCheckerDialog(Activity activity) {
        this.activity = activity;
    }

    public void checkForPush() {
        final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The isShowing check stops a second call from stacking another copy of the dialog while
        // the first is still up.
        if (preferences.getBoolean(KEY_ASKED, false) || activity.isFinishing()
                || (dialog != null && dialog.isShowing())) {
            return;
        }
        // The dialog is not cancelable, so back or an outside tap cannot close it without an
        // answer. The flag is set only from the buttons.
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.cc_push_checker_title)
                .setMessage(R.string.cc_push_checker_message)
                .setCancelable(false)
                .setPositiveButton(R.string.cc_push_checker_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        answer(preferences, true);
                    }
                })
                .setNegativeButton(R.string.cc_push_checker_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        answer(preferences, false);
                    }
                })
                .show();
    }

    private void answer(SharedPreferences preferences, boolean allow) {
        // apply updates the in-memory preferences at once and writes to storage later, so an
        // immediate second checkForPush already sees the flag.
        preferences.edit().putBoolean(KEY_ASKED, true).apply();
        // The dialog closes itself after a button click. Clearing the reference lets a later check
        // find no dialog showing.
        dialog = null;
        NotificationSyncHelper.enablePushNotifications(allow);
    }
}
