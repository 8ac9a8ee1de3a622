/*
 * Runs first-run work once per install. onStartCommand lets a single worker thread run at a time
 * through the process-wide running flag. That thread opens the app database, then fetches
 * settings, then events, broadcasting progress before and after each step. The done flag is saved
 * only when both fetches return true, so startupTaskNeeded stays true and a later start repeats
 * every step after any failure. The thread clears the flag and stops the service when it ends,
 * whether it returned or threw.
 */
package com.pelnenix.bearing.client.startup;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.apptAvysb4CXb.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the app's first-run work once: opens the app database, fetches the app settings and the
 * event directory from the server. Progress goes out as local broadcasts
 * (com.pelnenix.SPLASH_TASK_STARTED, _PROGRESS with "message" or "progress", _FINISHED).
 */
public class StartupService extends Service {

    private static final String TAG = StartupService.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG;

    private static final String PREFERENCES_NAME = "startup_service";
    private static final String KEY_STARTUP_TASK_DONE = "startupTaskDone";

    private static final String ACTION_STARTED = "com.pelnenix.SPLASH_TASK_STARTED";
    private static final String ACTION_PROGRESS = "com.pelnenix.SPLASH_TASK_PROGRESS";
    private static final String ACTION_FINISHED = "com.pelnenix.SPLASH_TASK_FINISHED";

    /** Process-wide, so a second start while the task runs does not start it twice. */
    private static final AtomicBoolean running = new AtomicBoolean(false);

    public static boolean startupTaskNeeded() {
        // Defaults to true on a fresh install, because the done flag is absent.
        return !getPreferences().getBoolean(KEY_STARTUP_TASK_DONE, false);
    }

    private static SharedPreferences getPreferences() {
        return ApplicationDelegate.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the caller that flips the flag from false to true starts a worker. Any other start
        // returns at once.
        if (!running.compareAndSet(false, true)) {
            if (DEBUG) CCLogger.log(TAG, "onStartCommand", "startup task already running");
            // START_NOT_STICKY means the system does not restart the service after killing it. An
            // unfinished run is redone on the next start instead, because the done flag was never
            // saved.
            return START_NOT_STICKY;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runStartupTask();
                } finally {
                    // Runs even if runStartupTask throws an Error. Without it, every later start
                    // would see running == true and do nothing.
                    running.set(false);
                    stopSelf();
                }
            }
        }, TAG).start();
        return START_NOT_STICKY;
    }

    private void runStartupTask() {
        boolean success = false;
        // Any exception from the steps leaves success false, so the done flag is not written.
        try {
            broadcast(new Intent(ACTION_STARTED));

            sendMessage(R.string.cc_startup_opening_database);
            // The returned database is not used here; the call only makes sure the APP database is
            // created or opened before settings and events are stored.
            StorageManager.getInstance().getDatabase(DBContext.DBContextType.APP);
            sendProgress(10);

            sendMessage(R.string.cc_startup_loading_settings);
            boolean settingsFetched = fetchAppSettings();
            // Progress moves 10, 50, 100 after the database, settings and events steps, even when
            // a fetch returned false.
            sendProgress(50);

            sendMessage(R.string.cc_startup_loading_events);
            boolean eventsFetched = fetchEventDirectory();
            sendProgress(100);

            // Both fetches must succeed. A missing response from either one makes the whole task
            // run again next time.
            success = settingsFetched && eventsFetched;
        } catch (Exception e) {
            CCLogger.error(TAG, "runStartupTask", "startup task failed", e);
        }

        if (success) {
            getPreferences().edit().putBoolean(KEY_STARTUP_TASK_DONE, true).apply();
        } else {
            CCLogger.warn(TAG, "runStartupTask", "startup task incomplete; it runs again next time");
        }
        // FINISHED carries no result, so a receiver learns about success only through
        // startupTaskNeeded().
        broadcast(new Intent(ACTION_FINISHED));
    }

    /**
     * GET v3/app_settings: {"app_settings":[{"name","value"}]}, each stored as an AppSetting.
     */
    private boolean fetchAppSettings() throws JSONException {
        JSONObject response = get("v3/app_settings");
        if (response == null) {
            return false;
        }
        // A response without an "app_settings" array still counts as success, with nothing stored.
        JSONArray settings = response.optJSONArray("app_settings");
        if (settings != null) {
            for (int i = 0; i < settings.length(); i++) {
                JSONObject setting = settings.getJSONObject(i);
                // Entries without a "name" are skipped.
                String name = setting.optString("name", null);
                if (name != null) {
                    // A JSON null or missing "value" is stored as null. Without the isNull check,
                    // optString would store the text "null".
                    AppSetting.saveSetting(name, setting.isNull("value") ? null : setting.optString("value"));
                }
            }
        }
        return true;
    }

    /**
     * GET v3/events: {"events":[event JSON]}, each stored in the APP database.
     */
    private boolean fetchEventDirectory() throws JSONException {
        JSONObject response = get("v3/events");
        if (response == null) {
            return false;
        }
        JSONArray events = response.optJSONArray("events");
        if (events != null) {
            for (int i = 0; i < events.length(); i++) {
                // Entries that Event.fromJSON rejects with null are skipped; the rest are still
                // saved.
                Event event = Event.fromJSON(events.getJSONObject(i));
                if (event == null) {
                    continue;
                }
                // the server JSON has no is_downloaded, so a stored event keeps its flag
                event.save();
            }
        }
        // Sent whenever a response arrived, including one without an "events" array.
        broadcast(new Intent("com.pelnenix.eventDataChanged"));
        return true;
    }

    private JSONObject get(String path) {
        // The fetchers treat a null result as a failed request.
        return CompassHttpResult.getJSON(CompassUriBuilder.getBaseUrl() + path);
    }

    private void sendMessage(int messageRes) {
        // Messages and progress share ACTION_PROGRESS. A receiver tells them apart by whether
        // "message" or "progress" is present.
        Intent intent = new Intent(ACTION_PROGRESS);
        intent.putExtra("message", getString(messageRes));
        broadcast(intent);
    }

    private void sendProgress(int progress) {
        Intent intent = new Intent(ACTION_PROGRESS);
        intent.putExtra("progress", progress);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
    }
}
