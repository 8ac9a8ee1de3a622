/*
 * Stand-in for the Google Cloud Messaging client library's InstanceIDListenerService. The push
 * transport is a device service and is not rebuilt here: nothing calls onTokenRefresh except the
 * app's own code and tests.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
