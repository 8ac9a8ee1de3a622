/*
 * When the application is created, keeps the application context in a static field so code without
 * a Context can reach it. It also registers two push-notification broadcast receivers for the life
 * of the process. The SNS receiver is built around a PushNotificationManager made with this
 * application. getContext and isTablet both read the static field, so they are only usable after
 * onCreate has run.
 */
package com.pelnenix.bearing.client;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;

import com.pelnenix.bearing.client.notifications.push.PushNotificationManager;
import com.pelnenix.bearing.client.notifications.push.PushNotificationSelectedReceiver;
import com.pelnenix.bearing.client.notifications.push.sns.SnsPushNotificationBroadcastReceiver;

/**
 * Holds the application context for code without one and registers the push receivers.
 */
public class ApplicationDelegate extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        PushNotificationManager pushNotificationManager = new PushNotificationManager(this);
        SnsPushNotificationBroadcastReceiver pushReceiver =
                new SnsPushNotificationBroadcastReceiver(pushNotificationManager);
        register(pushReceiver, pushReceiver.buildIntentFilter());
        PushNotificationSelectedReceiver selectedReceiver = new PushNotificationSelectedReceiver();
        register(selectedReceiver, selectedReceiver.buildIntentFilter());
    }

    /**
     * On API 33 (TIRAMISU) and above, a context-registered receiver can declare whether it is
     * exported. RECEIVER_NOT_EXPORTED keeps other apps from sending to these receivers. Older
     * releases have no such flag, so they use the plain overload.
     */
    private void register(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isTablet() {
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        // The size class is a small value in the masked bits of screenLayout. Comparing it with
        // SIZE_LARGE counts large and xlarge screens as tablets. For example, SIZE_NORMAL (2) is
        // below SIZE_LARGE (3), so a normal phone gives false.
        return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
