package com.pelnenix.bearing.client.navigation.access;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.pelnenix.apptAvysb4CXb.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.navigation.NavigationAccessController.AuthenticationAction;
import com.pelnenix.util.CCLogger;

/**
 * Headless fragment (tag "access_handler") that decides whether an action may go ahead and sends
 * signed-out users to the sign-in screen. It also works when it was never attached to an activity:
 * it then starts screens from the application context.
 */
public class AccessHandler extends android.support.v4.app.Fragment {

    private static final String TAG = AccessHandler.class.getSimpleName();

    /**
     * Extra of the sign-in intent with the extras to pass on to the destination url.
     */
    public static final String EXTRA_DATA = "com.pelnenix.extraData";

    private static final String JOIN_ATTENDEE_LIST_DIALOG_TAG = "join_attendee_list_dialog";
    private static final String REQUEST_ACCESS_DIALOG_TAG = "request_access_dialog";

    public AccessHandler() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * Likes, the activity feed and locked launch items need a signed-in user. A signed-out user is
     * sent to the sign-in screen, to come back to nxUrl afterwards.
     */
    public AuthenticationAction handleAccess(SyncableAction action, LaunchItem launchItem, String nxUrl, Bundle bundle) {
        boolean needsUser = action == SyncableAction.LIKE || action == SyncableAction.ACTIVITY_FEED
                || (launchItem != null && launchItem.isLocked());
        if (needsUser && !AuthenticationHelper.isAuthenticated()) {
            redirectToLoginPage(true, action, nxUrl, bundle);
            return AuthenticationAction.REDIRECT_TO_LOGIN;
        }
        return AuthenticationAction.PROCEED_TO_CONTENT;
    }

    /**
     * Starts nx://login. With returnAfterLogin the nx url travels as "destination_url" and the
     * bundle as "com.pelnenix.extraData".
     */
    public void redirectToLoginPage(boolean returnAfterLogin, SyncableAction action, String nxUrl, Bundle bundle) {
        FragmentActivity activity = getActivity();
        Context context = activity != null ? activity : ApplicationDelegate.getContext();
        if (context == null) {
            CCLogger.warn(TAG, "redirectToLoginPage", "no context to start the sign-in screen");
            return;
        }

        IntentBuilder intentBuilder = new IntentBuilder();
        Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(context, "nx://login");
        if (returnAfterLogin) {
            if (!TextUtils.isEmpty(nxUrl)) {
                intent.putExtra(IntentBuilder.EXTRA_DESTINATION_URL, nxUrl);
            }
            if (bundle != null) {
                intent.putExtra(EXTRA_DATA, bundle);
            }
        }
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        CCLogger.log(TAG, "redirectToLoginPage", "action = " + action + ", destination = " + nxUrl);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CCLogger.warn(TAG, "redirectToLoginPage", "No sign-in screen found");
        }
    }

    /** "Sign in" / "Not now"; the listener handles both answers. */
    public void showJoinAttendeeListDialog(String nxUrl, Bundle extras, AlertDialogFragment.DialogOnClickListener listener) {
        FragmentManager manager = getFragmentManager();
        if (!isAdded() || manager == null) {
            CCLogger.warn(TAG, "showJoinAttendeeListDialog", "not attached, dialog not shown for " + nxUrl);
            return;
        }
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                getString(R.string.cc_dialog_join_attendee_list_title),
                getString(R.string.cc_dialog_join_attendee_list_message),
                getString(R.string.cc_button_sign_in),
                getString(R.string.cc_button_not_now));
        dialog.setListener(listener);
        dialog.show(manager, JOIN_ATTENDEE_LIST_DIALOG_TAG);
    }

    /** "Request access" opens nx://requestAccess, "Close" just closes the dialog. */
    public void showIWasInvitedOrRequestAccessDialog() {
        FragmentManager manager = getFragmentManager();
        if (!isAdded() || manager == null) {
            CCLogger.warn(TAG, "showIWasInvitedOrRequestAccessDialog", "not attached, dialog not shown");
            return;
        }
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                getString(R.string.cc_dialog_invite_only_title),
                getString(R.string.cc_dialog_invite_only_message),
                getString(R.string.cc_button_request_access),
                getString(R.string.cc_button_close));
        dialog.setListener(new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialog) {
                Context context = dialog.getActivity();
                if (context == null) {
                    return;
                }
                Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, "nx://requestAccess");
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    CCLogger.warn(TAG, "showIWasInvitedOrRequestAccessDialog", "No request-access screen found");
                }
            }

            @Override
            public void doNegativeClick(AlertDialogFragment dialog) {
                // The dialog closes itself.
            }
        });
        dialog.show(manager, REQUEST_ACCESS_DIALOG_TAG);
    }
}
