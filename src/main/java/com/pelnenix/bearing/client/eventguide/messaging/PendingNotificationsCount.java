package com.pelnenix.bearing.client.eventguide.messaging;

import android.app.NotificationManager;
import android.content.Context;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Push notifications shown since the user last looked; clear() also removes them from the status bar.
 */
public class PendingNotificationsCount {

    private static final PendingNotificationsCount instance = new PendingNotificationsCount();

    private int count;

    private PendingNotificationsCount() {
    }

    public static PendingNotificationsCount getInstance() {
        return instance;
    }

    public synchronized void increment() {
        count++;
    }

    public synchronized void clear() {
        count = 0;
        NotificationManager manager = (NotificationManager) ApplicationDelegate.getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }
}
