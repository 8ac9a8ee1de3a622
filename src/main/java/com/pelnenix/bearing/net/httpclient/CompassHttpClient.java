package com.pelnenix.bearing.net.httpclient;

import android.content.Context;

public class CompassHttpClient {
    /** Cancels the queued requests tagged with the context; others keep running. */
    public static void cancelAllRequestsInContext(Context context) {
        NetworkQueue.getInstance().cancelAll(context);
    }
}
