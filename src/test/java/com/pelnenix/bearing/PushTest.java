/*
 * Runs push messages through SnsListenerService by calling onMessageReceived directly, then finds
 * the notification it posts by its text. The test registers the event and the device token with
 * the stub server and taps notifications through their content intents. It then turns push off and
 * expects messages to post nothing.
 */
package com.pelnenix.bearing;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.notifications.push.PushNotificationManager;
import com.pelnenix.bearing.client.notifications.push.sns.SnsInstanceIDListenerService;
import com.pelnenix.bearing.client.notifications.push.sns.SnsListenerService;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestBase {

    private Notification receive(String eventOid) {
        Bundle data = new Bundle();
        data.putString("event_oid", eventOid);
        data.putString("nx_url", "nx://map");
        data.putString("message", "to " + eventOid);
        Robolectric.buildService(SnsListenerService.class).create().get().onMessageReceived("gcm", data);
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (data.get("message").equals(n.extras.getString(Notification.EXTRA_TEXT))) {
                return n;
            }
        }
        return null;
    }

    private void waitForDevice(boolean enabled) throws Exception {
        // Boolean.valueOf(enabled).equals stays false while the token is not registered yet,
        // because the map then yields null.
        waitFor(() -> Boolean.valueOf(enabled).equals(StubServer.registeredDevices().get(PushNotificationManager.getToken())));
    }

    @Test
    public void messagesNotifyAndOpenTheirScreen() throws Exception {
        prepareEvent("evt1");
        waitFor(() -> StubServer.registeredEvents().toString().contains("evt1"));
        NotificationSyncHelper.enablePushNotifications(true);
        Robolectric.buildService(SnsInstanceIDListenerService.class).create().get().onTokenRefresh();
        waitForDevice(true);

        // A message without event_oid must still post a notification with a content intent that
        // can be sent.
        receive(null).contentIntent.send();
        Notification shown = receive("evt1");
        // Receiving a message must not select its event; only the tap does.
        assertNull(Event.getSelectedEventOid());
        shown.contentIntent.send();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("nx://map", started[0].getDataString());
        assertEquals("evt1", started[0].getStringExtra("event_oid"));
        assertEquals("evt1", Event.getSelectedEventOid());
        // The tap starts exactly one activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        NotificationSyncHelper.enablePushNotifications(false);
        waitForDevice(false);
        assertNull(receive("evt2"));
    }
}
