/*
 * Runs one blocking CompassHttpResult.execute on a new daemon thread for each create or delete
 * call, and returns the outcome through a Handler on the main looper. didStartRequest is posted
 * before the worker starts, and the result is posted after execute returns. Both go through the
 * same queue, so the start callback runs first. deliver maps a null result to a network error, a
 * 2xx status to success, and any other status to HubError.fromStatus.
 */
package com.pelnenix.bearing.net.queue;

import android.os.Handler;
import android.os.Looper;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONObject;

/**
 * Sends a create (POST) or delete request on a background thread and reports to the callback on
 * the main thread: didStartRequest, then didFinishRequest with the body as a String for a 2xx
 * status, else didFinishWithError (404 ITEM_NOT_FOUND, no connection NETWORK_ERROR).
 */
public class CompassHubHandler {
    private static final String TAG = CompassHubHandler.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    /**
     * Bound to the main looper, so callbacks reach the main thread whichever thread calls doCreate
     * or doDelete.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void doCreate(String url, JSONObject body, HttpClientResultCallback callback) {
        // A null body becomes a POST with no request body, because execute skips writing when the
        // text is null.
        perform("POST", url, body == null ? null : body.toString(), callback);
    }

    public void doDelete(String url, HttpClientResultCallback callback) {
        perform("DELETE", url, null, callback);
    }

    private void perform(final String method, final String url, final String body,
                         final HttpClientResultCallback callback) {
        if (DEBUG) { CCLogger.log(TAG, "perform", method, url); }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The callback may be null; the request still runs, and only the log records the
                // outcome.
                if (callback != null) {
                    callback.didStartRequest();
                }
            }
        });

        // Each call gets its own thread, with no limit on how many run at once. As a daemon
        // thread, it does not keep the process alive.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                final CompassHttpResult result = CompassHttpResult.execute(method, url, body);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(method, url, result, callback);
                    }
                });
            }
        }, TAG);
        worker.setDaemon(true);
        worker.start();
    }

    private void deliver(String method, String url, CompassHttpResult result, HttpClientResultCallback callback) {
        // A null result means execute hit an IOException, a timeout included, not that the server
        // answered with an error status.
        if (result == null) {
            CCLogger.warn(TAG, "deliver", method, url, "no connection");
            if (callback != null) {
                callback.didFinishWithError(new HubError(HubError.HubErrorCode.NETWORK_ERROR));
            }
            return;
        }

        int status = result.getStatusCode();
        // For example, 201 succeeds and passes the body text on, while 302 or 500 go to
        // fromStatus.
        if (status >= 200 && status < 300) {
            if (callback != null) {
                callback.didFinishRequest(status, new HttpHeaders(), result.getResponseBody());
            }
        } else {
            CCLogger.warn(TAG, "deliver", method, url, "status " + status);
            if (callback != null) {
                callback.didFinishWithError(HubError.fromStatus(status));
            }
        }
    }
}
