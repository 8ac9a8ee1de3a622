package com.pelnenix.bearing.client.notifications.push;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.NamedAsyncTask;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;

import java.util.Date;

public class PushNotificationSelectedReceiver extends BroadcastReceiver {

    private static final String TAG = PushNotificationSelectedReceiver.class.getSimpleName();
    /**
     * Read once per receiver instance; it only guards the two verbose log calls in onPostExecute.
     */
    private boolean DEBUG = DebugConstants.DEBUG_PUSH;

    @Override
    public void onReceive(final Context context, Intent intent) {
        final Bundle pushData = intent.getBundleExtra("extraPushNotification");
        // An intent without the bundle extra is dropped, and no task is started.
        if (pushData != null) {
            // Parsing runs in doNamedInBackground off the main thread; onPostExecute then runs on
            // the main thread, where the database lookup and the activity launches happen.
            AsyncTask<Void, Void, Notification> openTask = new NamedAsyncTask<Void, Void, Notification>() {
                @Override
                protected Notification doNamedInBackground(Void... params) {

                    Notification notification = null;
                    try {
                        // Any exception from fromBundle is logged and reported, and null is
                        // returned; onPostExecute treats null as a reason to stop.
                        notification = Notification.fromBundle(pushData);
                    } catch (Exception e) {
                        CCLogger.error(TAG, "openNotification", String.format("Error converting push notification into a JSON Object. context = %s, PushMessage = %s. Error message = %s", PushNotificationSelectedReceiver.this, pushData.get("message"), e.getLocalizedMessage()), e);
                        ErrorTracker.logSilentException(getClass(), e);
                    }
                    return notification;
                }

                @Override
                protected void onPostExecute(Notification notification) {
                    if (notification == null) {
                        CCLogger.error(TAG, "openNotification", "Error - notification JSON could not be converted to usable object.");
                        return;
                    }

                    String eventOid = notification.getEventOid();

                    // TextUtils.isEmpty treats both null and "" as missing, so no screen is opened
                    // without an event oid.
                    if (TextUtils.isEmpty(eventOid)) {
                        CCLogger.warn(TAG, "openNotification", "event oid was null. Ignoring notification");
                        return;
                    }

                    Date publishedAt = notification.getPublishedAt();
                    String nxUrl = notification.getNxUrl();

                    // The event may not be stored locally. In that case analytics gets an empty
                    // short name and no activeEvent parcel is added to the extras.
                    Event pushEvent = SyncObject.findFirstByOid(Event.class, eventOid);
                    String eventShortName = (pushEvent != null) ? pushEvent.getShortName() : "";

                    AnalyticsEngine.logPushEvent(nxUrl, eventOid, eventShortName);

                    if (DEBUG)
                        CCLogger.log(TAG, "openNotification", String.format("Notification = %s, publishedAt = %s opened at %s", notification, publishedAt, new Date()));

                    if (DEBUG)
                        CCLogger.log(TAG, "openNotification", "Opening notification with nxUrl = " + nxUrl);

                    // This bundle collects the extras for every launch path; the http/https path
                    // never attaches it.
                    Bundle bundle = new Bundle();
                    if (pushEvent != null) {
                        bundle.putParcelable("com.pelnenix.activeEvent", pushEvent);
                    }

                    if (!TextUtils.isEmpty(nxUrl)) {
                        IntentBuilder intentBuilder = new IntentBuilder();
                        Intent intent = null;
                        if (URLUtil.isHttpUrl(nxUrl) || URLUtil.isHttpsUrl(nxUrl)) {
                            intent = intentBuilder.buildIntentFromUrl(context, nxUrl);
                        } else {
                            Event.setSelectedEvent(eventOid);
                            intent = intentBuilder.buildBaseActivityIntentFromNxUrl(context, nxUrl);
                            bundle.putString("event_oid", eventOid);
                            // On this path the extras are merged straight into the intent. The
                            // fallback paths below nest the bundle under
                            // "com.pelnenix.extraData" instead.
                            intent.putExtras(bundle);
                        }
                        // setFlags replaces any flags the builder set. FLAG_ACTIVITY_NEW_TASK is
                        // required because the context here is not an Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            //No activity handles the built intent, so fall back to the event's home screen.
                            Event.setSelectedEvent(eventOid);
                            intent = intentBuilder.buildBaseActivityIntentFromNxUrl(context, "nx://home");
                            // If the nx-url path already ran, this overwrites event_oid with the
                            // same value.
                            bundle.putString("event_oid", eventOid);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("com.pelnenix.extraData", bundle);
                            context.startActivity(intent);
                        }
                    } else {
                        //Without a url, select the notification's event and open its event compass.
                        Event.setSelectedEvent(eventOid);
                        // The tab index travels in the nested extras bundle together with
                        // event_oid.
                        bundle.putInt("tab", 2);
                        IntentBuilder intentBuilder = new IntentBuilder();
                        Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(context, "nx://eventCompass");
                        bundle.putString("event_oid", eventOid);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("com.pelnenix.extraData", bundle);
                        context.startActivity(intent);
                    }
                }
            };
            openTask.execute();
        }
    }


    /**
     * An intent matches when its action is pushMessageSelected and every category it carries is in
     * this filter; an intent with no categories also matches.
     */
    public IntentFilter buildIntentFilter() {
        IntentFilter pushReceivedFilter = new IntentFilter();
        pushReceivedFilter.addAction("pushMessageSelected");
        pushReceivedFilter.addCategory("com.pelnenix.apptAvysb4CXb");
        return pushReceivedFilter;
    }
}
