/*
 * The queue is shared by enqueue callers, the retry pass and the request callbacks, and every read
 * and write locks on the list itself. enqueueUpsyncItem drops any queued item for the same url,
 * adds the new one and reschedules retryPass on the main looper. The pass sends a snapshot of the
 * queue, and each request's callback removes its item once it has gone through. An item whose
 * request fails otherwise stays queued until a later pass.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.os.Handler;
import android.os.Looper;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the likes that could not be sent and sends them again RETRY_DELAY_MS after the last
 * enqueue. An item leaves the queue on success or when it no longer exists (ITEM_NOT_FOUND).
 */
public class SynchronizationClient {
    private static final String TAG = SynchronizationClient.class.getSimpleName();

    /**
     * Thirty seconds, and each enqueue moves the pass back, so likes sent within 30 s of each
     * other share one pass, 30 s after the last.
     */
    public static final long RETRY_DELAY_MS = 30000;

    private static SynchronizationClient instance;

    private final List<QueuedShareItem> queue = new ArrayList<QueuedShareItem>();
    /**
     * Bound to the main looper, so retryPass, and with it every send, starts on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable retryPass = new Runnable() {
        @Override
        public void run() {
            sendQueuedItems();
        }
    };

    private SynchronizationClient() {
    }

    public static synchronized SynchronizationClient getInstance() {
        if (instance == null) {
            instance = new SynchronizationClient();
        }
        return instance;
    }

    /** A queued item for the same url is replaced: the newest like state wins. */
    public void enqueueUpsyncItem(QueuedShareItem item) {
        if (item == null) {
            return;
        }
        synchronized (queue) {
            Iterator<QueuedShareItem> it = queue.iterator();
            while (it.hasNext()) {
                QueuedShareItem queued = it.next();
                // Only the url is compared, so a DELETE replaces a queued create for the same url;
                // an item with a null url replaces nothing.
                if (queued.getUrl() != null && queued.getUrl().equals(item.getUrl())) {
                    it.remove();
                }
            }
            queue.add(item);
        }
        CCLogger.log(TAG, "enqueueUpsyncItem", item.toString());
        // Removing before posting keeps at most one pending pass.
        handler.removeCallbacks(retryPass);
        handler.postDelayed(retryPass, RETRY_DELAY_MS);
    }

    public List<QueuedShareItem> getQueuedItems() {
        synchronized (queue) {
            // A copy made under the lock, so callers and sendQueuedItems can iterate while
            // callbacks remove items from the live list.
            return new ArrayList<QueuedShareItem>(queue);
        }
    }

    private void sendQueuedItems() {
        for (QueuedShareItem item : getQueuedItems()) {
            send(item);
        }
    }

    private void send(final QueuedShareItem item) {
        // The token is read when the request is sent, not when the item was queued, so each pass
        // uses the current token.
        String token = AuthenticationHelper.getLocalAccessToken();
        HttpClientResultCallback callback = new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                // Any finished request, whatever its status code, takes the item off the queue.
                remove(item);
            }

            @Override
            public void didFinishWithError(HubError hubError) {
                if (hubError != null && hubError.getStatusCode() == HubError.HubErrorCode.ITEM_NOT_FOUND) {
                    remove(item);
                } else {
                    // The item stays queued; another pass runs only when a later enqueue schedules
                    // one.
                    CCLogger.warn(TAG, "send", item.toString(), "failed again:", String.valueOf(hubError));
                }
            }
        };

        CompassHubHandler hubHandler = new CompassHubHandler();
        if (item.getMethod() == QueuedShareItem.Method.DELETE) {
            // DELETE carries the token as a query parameter; every other method sends it in a JSON
            // body through doCreate.
            hubHandler.doDelete(item.getUrl() + "?access_token=" + token, callback);
        } else {
            JSONObject body = new JSONObject();
            try {
                body.put("access_token", token);
            } catch (JSONException e) {
                CCLogger.error(TAG, "send", "Unable to build the body", e);
                // If the body cannot be built, this item is not sent and stays in the queue.
                return;
            }
            hubHandler.doCreate(item.getUrl(), body, callback);
        }
    }

    private void remove(QueuedShareItem item) {
        synchronized (queue) {
            queue.remove(item);
        }
    }
}
