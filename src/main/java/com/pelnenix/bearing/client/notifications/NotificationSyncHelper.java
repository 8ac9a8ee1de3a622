/*
 * Sends two settings out of the app. The push on/off switch goes as a broadcast limited to this
 * package. An event registration goes as a background POST that carries the current push token.
 */
package com.pelnenix.bearing.client.notifications;

import android.content.Context;
import android.content.Intent;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.notifications.push.PushNotificationManager;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push settings toward the push manager (a broadcast its receiver turns into enable/disable) and
 * event registration toward the server.
 */
public class NotificationSyncHelper {

    private static final String TAG = NotificationSyncHelper.class.getSimpleName();

    /**
     * Sends actionEnablePushMessages, which SnsPushNotificationBroadcastReceiver (registered by
     * ApplicationDelegate) hands to PushNotificationManager.
     */
    public static void enablePushNotifications(boolean enabled) {
        Context context = ApplicationDelegate.getContext();
        Intent intent = new Intent("actionEnablePushMessages");
        // The category, together with the action, is what a receiver's filter has to match.
        intent.addCategory("com.pelnenix.apptAvysb4CXb");
        // setPackage keeps the broadcast inside this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra("pushMessagingEnabled", enabled);
        context.sendBroadcast(intent);
    }

    public static void registerForEventNotifications(String eventOid) {
        try {
            JSONObject body = new JSONObject();
            // The body is {"token": ..., "event_oid": ...}; a null token or oid is left out,
            // because put with a null value removes the key.
            body.put("token", PushNotificationManager.getToken());
            body.put("event_oid", eventOid);
            // Sent in the background, so the caller neither waits nor sees a result.
            CompassHttpResult.postInBackground(CompassUriBuilder.getBaseUrl() + "v3/push/events", body);
        } catch (JSONException e) {
            CCLogger.error(TAG, "registerForEventNotifications", "bad request body", e);
        }
    }
}
