package com.pelnenix.bearing.client.eventguide.sync;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.List;

/**
 * Receives the messages of a database download (AsyncDatabaseLoading) on the main looper: a
 * message whose obj is a List of changed tables means success, obj 5 means failure, and any other
 * message is a progress step (msg.what: 2 download, 3 unzip, 4 copy and migrate).
 */
public class SyncHandler extends Handler {
    private static final String TAG = SyncHandler.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    public static final int SYNC_FAILURE = 5;

    public interface Callback {
        void onSyncSuccess(List<String> tablesChanged);

        void onSyncFailure();
    }

    private final Callback callback;

    public SyncHandler(Callback callback) {
        super(Looper.getMainLooper());
        this.callback = callback;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleMessage(Message msg) {
        if (msg == null) {
            return;
        }
        if (msg.obj instanceof List) {
            if (callback != null) {
                callback.onSyncSuccess((List<String>) msg.obj);
            }
        } else if (msg.obj instanceof Integer && (Integer) msg.obj == SYNC_FAILURE) {
            if (callback != null) {
                callback.onSyncFailure();
            }
        } else if (DEBUG) {
            CCLogger.log(TAG, "handleMessage", "progress " + msg.what);
        }
    }
}
