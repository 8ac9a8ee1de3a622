/*
 * Re-broadcasts each received GCM message as pushMessageReceived in the shared category, with the
 * data bundle unchanged under bundlePushMessage.
 */
package com.pelnenix.bearing.client.notifications.push.sns;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

public class SnsListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);
        Intent pushMessageIntent = new Intent();
        // The sender id in from is not forwarded; only the data bundle reaches the receiver.
        pushMessageIntent.putExtra("bundlePushMessage", data);
        pushMessageIntent.setAction("pushMessageReceived");
        pushMessageIntent.addCategory("com.pelnenix.apptAvysb4CXb");
        sendBroadcast(pushMessageIntent);
    }
}
