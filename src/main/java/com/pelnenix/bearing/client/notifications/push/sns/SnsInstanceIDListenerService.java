/*
 * Broadcasts pushTokenRefreshed in the shared category when the instance ID token refreshes, so
 * SnsPushNotificationBroadcastReceiver can call the manager's onTokenRefreshed.
 */
package com.pelnenix.bearing.client.notifications.push.sns;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class SnsInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Intent refreshTokenIntent = new Intent();
        refreshTokenIntent.setAction("pushTokenRefreshed");
        refreshTokenIntent.addCategory("com.pelnenix.apptAvysb4CXb");
        sendBroadcast(refreshTokenIntent);
    }
}
