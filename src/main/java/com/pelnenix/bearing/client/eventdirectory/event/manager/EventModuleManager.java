/*
 * Turns an event JSON object into a saved Event, then downloads that event's database through
 * AsyncDatabaseLoading and a SyncHandler. Progress goes to an optional
 * ILongRunningProcessDelegate. Once the event is parsed, the delegate is told the task began and
 * later gets completion or an error, each with the event oid. If the JSON cannot be parsed, only
 * an error with a null oid is sent. On success the stored event is marked downloaded; on failure
 * the event database file for that oid is deleted.
 */
package com.pelnenix.bearing.client.eventdirectory.event.manager;

import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.bearing.client.eventguide.sync.SyncHandler;
import com.pelnenix.bearing.client.global.service.AsyncDatabaseLoading;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONObject;

import java.io.File;

import java.util.List;

/**
 * Stores an event and downloads its database; the delegate gets the event oid as the message.
 */
public class EventModuleManager {

    private static final String TAG = EventModuleManager.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_DATABASE_LOADING;

    private final JSONObject eventJSON;
    /**
     * Optional; every callback is skipped while it is null. Set it before
     * downloadAndInflateEventModule to receive the begin call.
     */
    private ILongRunningProcessDelegate delegate;

    public EventModuleManager(JSONObject eventJSON) {
        this.eventJSON = eventJSON;
    }

    public void setDelegate(ILongRunningProcessDelegate delegate) {
        this.delegate = delegate;
    }

    public void downloadAndInflateEventModule() {
        final Event event = Event.fromJSON(eventJSON);
        if (event == null) {
            CCLogger.warn(TAG, "downloadAndInflateEventModule", "no event JSON");
            reportError(null);
            return;
        }
        final String oid = event.getOid();
        // The event is saved before the download starts, so it is in storage even if the download
        // fails.
        event.save();

        if (delegate != null) {
            delegate.processDidBeginTask(this, oid);
        }

        SyncHandler handler = new SyncHandler(new SyncHandler.Callback() {
            @Override
            public void onSyncSuccess(List<String> tablesChanged) {
                // Reloaded by oid so the downloaded flag is saved on the stored row rather than
                // the earlier parsed copy; the parsed copy is used only if no row is found.
                Event stored = SyncObject.findFirstByOid(Event.class, oid);
                if (stored == null) {
                    stored = event;
                }
                stored.setDownloaded(true);
                stored.save();
                if (DEBUG) CCLogger.log(TAG, "onSyncSuccess", "event downloaded: " + oid);
                if (delegate != null) {
                    delegate.processDidComplete(EventModuleManager.this, oid);
                }
            }

            @Override
            public void onSyncFailure() {
                CCLogger.warn(TAG, "onSyncFailure", "event database download failed: " + oid);
                // a file that failed to migrate is no usable event database
                SQLiteDatabase.deleteDatabase(new File(DatabaseHelper.getEventDBFullPathForOid(oid)));
                reportError(oid);
            }
        });

        // A null from execute means no task was started and the handler will never report, so the
        // error is reported here.
        if (new AsyncDatabaseLoading(handler, oid).execute(event.getDatabaseUrl()) == null) {
            CCLogger.warn(TAG, "downloadAndInflateEventModule", "event has no database url: " + oid);
            reportError(oid);
        }
    }

    /**
     * The oid, which may be null, goes as the message, and no error object is passed.
     */
    private void reportError(String oid) {
        if (delegate != null) {
            delegate.processDidError(this, oid, null);
        }
    }
}
