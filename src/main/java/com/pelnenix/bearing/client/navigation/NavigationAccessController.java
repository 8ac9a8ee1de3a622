/*
 * Answers two access questions for navigation. The first is whether the signed-in user's stored
 * oid has an Attendee row. The second is whether the selected event is invite-only.
 * AuthenticationAction names the two outcomes callers choose between.
 */
package com.pelnenix.bearing.client.navigation;

import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.authentication.AuthenticationPersistence;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;

public class NavigationAccessController {
    public enum AuthenticationAction {
        PROCEED_TO_CONTENT,
        REDIRECT_TO_LOGIN
    }

    /** Reads the event database. */
    public static boolean isUserOnAttendeeList() {
        // Being signed out, or having no stored oid, counts as not on the list, and the database
        // is not read.
        if (!AuthenticationHelper.isAuthenticated()) {
            return false;
        }
        AuthenticationPersistence persistence = AuthenticationPersistence
                .loadAuthenticationFromSharedPreferences(ApplicationDelegate.getContext());
        String oid = persistence != null ? persistence.getOid() : null;
        if (TextUtils.isEmpty(oid)) {
            return false;
        }
        // The stored authentication oid is matched against the oid column of the attendee rows.
        return SyncObject.findFirstByOid(Attendee.class, oid) != null;
    }

    public static boolean isEventInviteOnly() {
        Event event = Event.getSelectedEvent();
        // No selected event counts as not invite-only.
        return event != null && event.isInviteOnly();
    }
}
