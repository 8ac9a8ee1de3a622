/*
 * Readies an event to be opened. It makes sure the app startup task has run, fetches the event
 * from the server when it is not stored, downloads and inflates its module, migrates its data and
 * saves game settings. Callers bind, take the service from the binder and call
 * prepareEventToLaunch, which runs these steps on a new thread and reports a prepare success or
 * failure action as a local broadcast carrying the event oid. Each step blocks on a Volley
 * RequestFuture or a CountDownLatch with a timeout. The receiver field passes the startup listener
 * from the register helper to the unregister helper.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventdirectory.event.manager.EventModuleManager;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.startup.StartupService;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.MigrationSpec;
import com.pelnenix.bearing.game.model.json.GameJSON;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;
import com.google.common.net.MediaType;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class EventDownloadService extends Service
{
    private static final String TAG = EventDownloadService.class.getSimpleName();
    /**
     * The same binder instance is returned to every client.
     */
    private final IBinder binder = new EventDownloadServiceBinder();
    /**
     * Holds the startup-finished listener only while executeAppStartupTask waits; unregistering
     * sets it back to null.
     */
    private BroadcastReceiver receiver;

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    /**
     * A same-process binder that hands callers the service object itself.
     */
    public class EventDownloadServiceBinder extends Binder
    {
        public EventDownloadService getService() {
            return EventDownloadService.this;
        }
    }

    /**
     * The native-spec migration runs only after the first migration succeeds, and game settings
     * are saved only when both succeed and a URL is given. The status returned is that of the last
     * migration attempted; game settings failures are logged inside saveGameSettings and do not
     * change it.
     */
    public EventDatabaseMigrationUtility.MigrationStatus migrateEvent(String eventOid, String gameSettingUrl)
    {
        EventDatabaseMigrationUtility.MigrationStatus status = EventDatabaseMigrationUtility.migrate(ApplicationDelegate.getContext(), eventOid);
        if (status == EventDatabaseMigrationUtility.MigrationStatus.SUCCESS)
        {
            status = EventDatabaseMigrationUtility.migrate(ApplicationDelegate.getContext(), eventOid, new MigrationSpec.NativeSpec());
        }

        if (status == EventDatabaseMigrationUtility.MigrationStatus.SUCCESS && !TextUtils.isEmpty(gameSettingUrl))
        {
            saveGameSettings(gameSettingUrl);
        }

        return status;
    }

    /**
     * The thread is returned so the caller may join it; the outcome arrives only as a broadcast.
     */
    public Thread prepareEventToLaunch(String eventOid)
    {
        Thread thread = new Thread(new PrepareEventRunnable(eventOid));
        thread.start();
        return thread;
    }

    public class PrepareEventRunnable implements Runnable
    {
        final String eventOid;

        public PrepareEventRunnable(String eventOid)
        {
            this.eventOid = eventOid;
        }

        @Override
        public void run()
        {
            // Steps run in order and the first failure sends the failed action and skips the rest;
            // success is sent only when startup, lookup, download and migration all pass.
            if (!executeAppStartupTask())
            {
                sendEventDownloadStatus("com.pelnenix.eventDownloadService.prepare.failed", eventOid);
            }
            else
            {
                Event event = SyncObject.findFirstByOid(Event.class, eventOid);
                if (event == null)
                {
                    // A retry count of 1 allows a second request if the first one times out.
                    event = syncEvent(eventOid, 1);
                }

                if (event == null)
                {
                    CCLogger.warn(TAG, String.format("failed to get event object for event with oid = %s", eventOid));
                    EventDownloadService.this.sendEventDownloadStatus("com.pelnenix.eventDownloadService.prepare.failed", eventOid);
                }
                else if (!downloadEvent(event.toJSON(), 1))
                {
                    EventDownloadService.this.sendEventDownloadStatus("com.pelnenix.eventDownloadService.prepare.failed", eventOid);
                }
                else if (migrateEvent(eventOid, event.getGameSettingsUrl()) != EventDatabaseMigrationUtility.MigrationStatus.SUCCESS)
                {
                    EventDownloadService.this.sendEventDownloadStatus("com.pelnenix.eventDownloadService.prepare.failed", eventOid);
                }
                else
                {
                    EventDownloadService.this.sendEventDownloadStatus("com.pelnenix.eventDownloadService.prepare.success", eventOid);
                }
            }
        }
    }

    private boolean executeAppStartupTask()
    {
        // With no startup task needed, this stays true and the method returns at once.
        boolean success = true;

        if (StartupService.startupTaskNeeded()) {

            CountDownLatch countDownLatch = new CountDownLatch(1);

            // Wait for StartupService to broadcast that it has finished
            registerLocalBroadcastReceiver(countDownLatch);

            // The receiver is registered before the service starts, so a finish broadcast sent
            // quickly is still caught. The wait lasts up to three minutes and returns false on
            // timeout.
            startService(new Intent(this, StartupService.class));

            try {
                success = countDownLatch.await(3, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                // The finally block still runs on this return, so the receiver is removed on every
                // path.
                return false;
            } finally {
                unregisterLocalBroadcastReceiver();
            }
        }

        return success;
    }

    private void registerLocalBroadcastReceiver(final CountDownLatch countDownLatch) {
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any broadcast with the splash-finished action releases the waiting thread,
                // whatever its extras.
                countDownLatch.countDown();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.SPLASH_TASK_FINISHED");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(EventDownloadService.this);
        localBroadcastManager.registerReceiver(receiver, filter);
    }

    private void unregisterLocalBroadcastReceiver() {
        if (receiver != null) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(EventDownloadService.this);
            localBroadcastManager.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Appends the oid to the event fetch URL, queues a JSON request and blocks up to 10 seconds
     * for the reply. It returns null on an interrupt, a request error, a missing "event" object or
     * a null parse. Only a timeout retries, so retryTime 1 means at most two attempts, about 20
     * seconds in all.
     */
    protected Event syncEvent(String eventOid, int retryTime)
    {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL);
        builder.appendPath(eventOid);
        String url = builder.toString();

        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        NetworkQueue.CCJsonObjectRequest request = new NetworkQueue.CCJsonObjectRequest(url, null, future, future);
        request.setContentType(MediaType.JSON_UTF_8.toString());
        request.addHeader("Accept", MediaType.JSON_UTF_8.withoutParameters().toString());
        NetworkQueue.getInstance().addToRequestQueue(request);
        try
        {
            JSONObject responseJsonObject = future.get(10, TimeUnit.SECONDS);
            if (responseJsonObject != null)
            {
                Event event = Event.fromJSON(responseJsonObject.optJSONObject("event"));
                if (event != null)
                {
                    // The fetched event is tagged with updatedBy "S" before it is returned; this
                    // method does not save it.
                    event.setUpdatedBy("S");
                    return event;
                }
            }
        }
        catch (InterruptedException | ExecutionException interruptedEx)
        {
        }
        catch (TimeoutException excTimeout)
        {
            if (retryTime > 0)
            {
                retryTime--;
                return syncEvent(eventOid, retryTime);
            }
        }
        return null;
    }

    /**
     * Each call builds a new manager, so a retry gets a fresh one for the same JSON.
     */
    EventModuleManager getEventModuleManager(final JSONObject eventJSON)
    {
        return new EventModuleManager(eventJSON);
    }

    /**
     * An event already stored and downloaded only gets an OpenedEvent record. Otherwise the module
     * download starts and the thread waits up to three minutes on a latch that either callback
     * releases. Success is then judged by reading the event back from storage, not by which
     * callback fired.
     */
    protected boolean downloadEvent(final JSONObject eventJSON, int retryTime)
    {
        final String eventOid = eventJSON.optString("oid");
        Event event = SyncObject.findFirstByOid(Event.class, eventOid);
        if (event == null || !event.isDownloaded())
        {
            final CountDownLatch downloadFinishSignal = new CountDownLatch(1);
            EventModuleManager eventModuleManager = getEventModuleManager(eventJSON);

            ILongRunningProcessDelegate eventModuleDelegate = new ILongRunningProcessDelegate()
            {
                @Override
                public void processDidUpdateToPercentComplete(Object runningObject, int percentComplete)
                {
                }

                @Override
                public void processDidBeginTask(Object runningObject, String message)
                {
                }

                @Override
                public void processDidError(Object runningObject, String errorMessage, Exception exception)
                {
                    // An error still releases the latch, so the thread stops waiting at once and
                    // falls through to the storage check and possible retry.
                    downloadFinishSignal.countDown();
                }

                @Override
                public void processDidComplete(Object runningObject, String message)
                {
                    // Notification registration happens only on the complete callback, before the
                    // latch is released.
                    NotificationSyncHelper.registerForEventNotifications(eventOid);
                    downloadFinishSignal.countDown();
                }
            };

            eventModuleManager.setDelegate(eventModuleDelegate);
            eventModuleManager.downloadAndInflateEventModule();

            try
            {
                if (!downloadFinishSignal.await(3, TimeUnit.MINUTES))
                {
                    // A timed-out wait fails without retrying.
                    return false;
                }
            }
            catch (InterruptedException excInterrupted)
            {
                return false;
            }

            // check if the event successfully downloaded
            event = SyncObject.findFirstByOid(Event.class, eventOid);
            // Only a stored event flagged as downloaded counts; it is recorded as opened and
            // listeners are told that event data changed.
            if (event != null && event.isDownloaded())
            {
                OpenedEvent openedEvent = new OpenedEvent(event);
                openedEvent.save();
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate
                                                                                                   .getContext());
                Intent eventsUpdatedIntent = new Intent("com.pelnenix.eventDataChanged");
                broadcastManager.sendBroadcast(eventsUpdatedIntent);
                return true;
            }
            else if (retryTime > 0)
            {
                retryTime--;
                // The retry reuses the same JSON, so the worst case with a count of 1 is two
                // three-minute waits.
                return downloadEvent(eventJSON, retryTime);
            }
            return false;
        }

        // This already-downloaded path does not send the eventDataChanged broadcast.
        OpenedEvent openedEvent = new OpenedEvent(event);
        openedEvent.save();
        return true;
    }

    // Download and save game settings immediately
    protected void saveGameSettings(final String gameSettingsUrl)
    {
        if (ApplicationSettings.isFeatureEnabled("game"))
        {
            if (NetworkAvailabilityCheck.isNetworkAvailable())
            {
                RequestFuture<JSONObject> future = RequestFuture.newFuture();
                JsonObjectRequest request = new NetworkQueue.CCJsonObjectRequest(gameSettingsUrl, null, future, future);
                NetworkQueue.getInstance().addToRequestQueue(request);

                try
                {
                    JSONObject result = future.get(8000, TimeUnit.MILLISECONDS);
                    // The IllegalArgumentException catch below covers the building and saving of
                    // the settings.
                    GameJSON gameJSON = new GameJSON(result);
                    gameJSON.save(getContentResolver());
                }
                catch (InterruptedException e)
                {
                    CCLogger.error(TAG, "saveGameSettings", "Unable to save game settings "+gameSettingsUrl+" - request was interrupted.", e);
                }
                catch (ExecutionException e)
                {
                    CCLogger.error(TAG, "saveGameSettings", "Unable to save game settings "+gameSettingsUrl+" - error during execution.", e);
                }
                catch (IllegalArgumentException e)
                {
                    CCLogger.error(TAG, "saveGameSettings", "Unable to save game settings "+gameSettingsUrl+" - error saving json", e);
                }
                catch (TimeoutException e)
                {
                    CCLogger.error(TAG, "saveGameSettings", "Unable to save game settings "+gameSettingsUrl+" - request timeout", e);
                }
            }
            else
            {
                CCLogger.warn(TAG, "saveGameSettings", "Not saving game settings "+gameSettingsUrl+" - network is not available.");
            }
        }
    }

    /**
     * The status string becomes the intent action, so listeners filter on the prepare success or
     * failed actions and read the oid from the extra.
     */
    private void sendEventDownloadStatus(final String status, String eventOid) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        Intent eventDownloadStatus = new Intent(status);
        eventDownloadStatus.putExtra("EventDownloadService.Extra.EventOid", eventOid);
        localBroadcastManager.sendBroadcast(eventDownloadStatus);
    }
}
