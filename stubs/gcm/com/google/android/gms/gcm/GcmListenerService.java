/*
 * Stand-in for the Google Cloud Messaging client library's GcmListenerService. The push transport
 * is a device service and is not rebuilt here: nothing calls onMessageReceived except the app's own
 * code and tests, which hand it the message bundle directly.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
