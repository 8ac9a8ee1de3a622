package com.pelnenix.bearing.net.httpclient;

import android.content.Context;

/**
 * Request bookkeeping tied to a screen.
 */
public class CompassHttpClient {
    /**
     * Cancels the queued requests tagged with the given context (a screen that is going away).
     * Requests without that tag keep running.
     */
    public static void cancelAllRequestsInContext(Context context) {
        NetworkQueue.getInstance().cancelAll(context);
    }
}
