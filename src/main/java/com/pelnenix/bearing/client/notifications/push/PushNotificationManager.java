/*
 * Stores the device's push token and the user's push on/off choice in the "push_notifications"
 * preferences, and reports both to the server. It also shows each received message as a tappable
 * notification. getToken creates the token the first time it is read. onTokenRefreshed replaces
 * the token, and setPushEnabled stores the flag; both then call registerDevice, which reads the
 * current token through getToken. onPushReceived checks the stored flag before it builds anything.
 * Token writes and first creation both lock PushNotificationManager.class, so a refresh cannot
 * interleave with a first token being created.
 */
package com.pelnenix.bearing.client.notifications.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.pelnenix.apptAvysb4CXb.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's side of push: the device token and the enabled flag (kept in SharedPreferences and
 * registered with the server), and the notification shown for a received message. The token
 * is made here once; a real push transport would hand one in.
 */
public class PushNotificationManager {

    private static final String TAG = PushNotificationManager.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_PUSH;

    private static final String PREFERENCES_NAME = "push_notifications";
    private static final String KEY_TOKEN = "deviceToken";
    private static final String KEY_ENABLED = "pushEnabled";
    private static final String CHANNEL_ID = "event_messages";

    // seeded from the clock so ids (and request codes) differ from those of an earlier process
    private static final AtomicInteger nextNotificationId = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFFFFF));

    private final Context context;

    public PushNotificationManager(Context context) {
        // Keeps the application context rather than the caller's, so a manager made from an
        // activity does not hold that activity.
        this.context = context.getApplicationContext();
    }

    /** False until the user was asked. */
    public static boolean isPushEnabled() {
        // Static and built on ApplicationDelegate's context, so onPushReceived and any other
        // caller can check the flag without an instance.
        return getPreferences(ApplicationDelegate.getContext()).getBoolean(KEY_ENABLED, false);
    }

    /**
     * Locks the class so that two first calls cannot each generate and store a different UUID.
     * Once a token is stored, the same token is returned until onTokenRefreshed overwrites it.
     */
    public static synchronized String getToken() {
        SharedPreferences preferences = getPreferences(ApplicationDelegate.getContext());
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void onTokenRefreshed() {
        synchronized (PushNotificationManager.class) {
            // Always replaces the stored token with a fresh UUID, even if one exists. Locking the
            // class keeps this write from racing a first creation in getToken.
            getPreferences(context).edit().putString(KEY_TOKEN, UUID.randomUUID().toString()).apply();
        }
        // Re-registers under the stored enabled flag, so the server receives the new token without
        // the user's choice changing.
        registerDevice(isPushEnabled());
    }

    public void enablePushNotifications() {
        setPushEnabled(true);
    }

    public void disablePushNotifications() {
        setPushEnabled(false);
    }

    private void setPushEnabled(boolean enabled) {
        // The flag is saved before the request is sent, so isPushEnabled reflects the user's
        // choice even if registration fails.
        getPreferences(context).edit().putBoolean(KEY_ENABLED, enabled).apply();
        registerDevice(enabled);
    }

    private void registerDevice(boolean enabled) {
        try {
            JSONObject body = new JSONObject();
            body.put("token", getToken());
            body.put("enabled", enabled);
            // Posts {"token": "<uuid>", "enabled": true|false} to the base URL plus
            // "v3/push/devices". If building the JSON throws, the error is logged and nothing is
            // sent.
            CompassHttpResult.postInBackground(CompassUriBuilder.getBaseUrl() + "v3/push/devices", body);
        } catch (JSONException e) {
            CCLogger.error(TAG, "registerDevice", "bad request body", e);
        }
    }

    /**
     * Shows a received message (keys "title", "message", ...) as a notification whose tap
     * broadcasts pushMessageSelected with the message under "extraPushNotification". Nothing is
     * shown while push is disabled.
     */
    public void onPushReceived(Context ctx, Bundle data) {
        // Both a null bundle and a disabled flag drop the message without any notification.
        if (data == null || !isPushEnabled()) {
            if (DEBUG) CCLogger.log(TAG, "onPushReceived", "ignored; data = " + data);
            return;
        }
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // Channels exist only from Android O on. Creating a channel whose id already exists does
        // not reset it, so calling this for every message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    ctx.getString(R.string.cc_push_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // The same id serves as the notification id and the PendingIntent request code. Each
        // message therefore gets its own PendingIntent, and FLAG_UPDATE_CURRENT cannot overwrite
        // the extras of an earlier notification.
        int id = nextNotificationId.getAndIncrement();
        // setPackage limits the broadcast to receivers in this app.
        Intent selected = new Intent("pushMessageSelected")
                .addCategory("com.pelnenix.apptAvysb4CXb")
                .setPackage(ctx.getPackageName())
                .putExtra("extraPushNotification", data);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists only from API 23, so it is added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentIntent = PendingIntent.getBroadcast(ctx, id, selected, flags);

        String title = data.getString("title");
        // A missing or empty "title" falls back to the app name.
        if (TextUtils.isEmpty(title)) {
            title = ctx.getString(R.string.app_name);
        }
        String message = data.getString("message");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        manager.notify(id, builder.build());
    }
}
