/*
 * Together with SnsListenerService and SnsInstanceIDListenerService, this receiver routes push
 * events through local broadcasts. Those services send pushMessageReceived and pushTokenRefreshed,
 * and this receiver also handles actionEnablePushMessages. Each action is dispatched to the
 * PushNotificationManager passed at construction.
 */
package com.pelnenix.bearing.client.notifications.push.sns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.pelnenix.bearing.client.notifications.push.PushNotificationManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Receives push notification messages, token refreshes, and other push notification-related
 * broadcasts and redirects them to the appropriate
 * {@link PushNotificationManager} methods.
 */
public class SnsPushNotificationBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = SnsPushNotificationBroadcastReceiver.class.getSimpleName();

    private static final boolean DEBUG = DebugConstants.DEBUG_PUSH;

    /**
     * Every handled action calls this manager, so a null manager fails on the first matching
     * broadcast.
     */
    private PushNotificationManager manager;

    public SnsPushNotificationBroadcastReceiver(PushNotificationManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // When registered with buildIntentFilter, delivered intents carry one of the three listed
        // actions. Any other action falls through the switch and nothing happens.
        switch (action) {
            case "pushTokenRefreshed":
                manager.onTokenRefreshed();
                break;

            case "pushMessageReceived":
                // Passed on as is; it is null if the sender left out the extra.
                Bundle data = intent.getBundleExtra("bundlePushMessage");
                manager.onPushReceived(context, data);
                break;
            case "actionEnablePushMessages":
                // A missing extra reads as false and therefore disables push notifications.
                boolean enable = intent.getBooleanExtra("pushMessagingEnabled", false);
                if (DEBUG) {
                    CCLogger.log(TAG, "Push Notifications Enabled: " + enable);
                }
                if (enable) {
                    manager.enablePushNotifications();
                } else {
                    manager.disablePushNotifications();
                }
                break;
        }
    }

    /**
     * All three actions share one category, the same one both services add to their broadcasts.
     */
    public IntentFilter buildIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("pushMessageReceived");
        intentFilter.addAction("pushTokenRefreshed");
        intentFilter.addAction("actionEnablePushMessages");
        intentFilter.addCategory("com.pelnenix.apptAvysb4CXb");
        return intentFilter;
    }
}
