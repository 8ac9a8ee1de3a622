package com.pelnenix.bearing.client.notifications;

import android.content.Context;
import android.content.Intent;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.notifications.push.PushNotificationManager;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push settings toward the push manager (a broadcast its receiver turns into enable/disable) and
 * event registration toward the server.
 */
public class NotificationSyncHelper {

    private static final String TAG = NotificationSyncHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_PUSH;

    /**
     * Sends actionEnablePushMessages, which SnsPushNotificationBroadcastReceiver (registered by
     * ApplicationDelegate) hands to PushNotificationManager.
     */
    public static void enablePushNotifications(boolean enabled) {
        Context context = ApplicationDelegate.getContext();
        Intent intent = new Intent("actionEnablePushMessages");
        intent.addCategory("com.pelnenix.apptAvysb4CXb");
        intent.setPackage(context.getPackageName());
        intent.putExtra("pushMessagingEnabled", enabled);
        context.sendBroadcast(intent);
    }

    public static void registerForEventNotifications(final String eventOid) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("token", PushNotificationManager.getToken());
                    body.put("event_oid", eventOid);
                    String url = CompassUriBuilder.getBaseUrl() + "v3/push/events";
                    CompassHttpResult result = CompassHttpResult.execute("POST", url, body.toString());
                    if (result == null || result.getStatusCode() >= 300) {
                        CCLogger.warn(TAG, "registerForEventNotifications", "failed for event " + eventOid);
                    } else if (DEBUG) {
                        CCLogger.log(TAG, "registerForEventNotifications", "registered for event " + eventOid);
                    }
                } catch (JSONException e) {
                    CCLogger.error(TAG, "registerForEventNotifications", "bad request body", e);
                }
            }
        }, TAG).start();
    }
}
