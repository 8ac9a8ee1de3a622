/*
 * A single eagerly created instance whose clear() uses the application-wide context to cancel
 * every notification this app has posted.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import android.app.NotificationManager;
import android.content.Context;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Push notifications shown since the user last looked; clear() removes them from the status bar.
 */
public class PendingNotificationsCount {

    private static final PendingNotificationsCount instance = new PendingNotificationsCount();

    private PendingNotificationsCount() {
    }

    public static PendingNotificationsCount getInstance() {
        return instance;
    }

    public synchronized void clear() {
        NotificationManager manager = (NotificationManager) ApplicationDelegate.getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null, and then clear does nothing.
        if (manager != null) {
            manager.cancelAll();
        }
    }
}
