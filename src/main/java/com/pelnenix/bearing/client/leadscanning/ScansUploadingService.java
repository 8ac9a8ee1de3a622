/*
 * Gives callers a static entry point that starts this service through the base class's start,
 * passing a reason string along with the class.
 */
package com.pelnenix.bearing.client.leadscanning;

import android.content.Context;

import com.pelnenix.bearing.client.ReasonLoggingService;

/**
 * There are no lead scans here.
 */
public class ScansUploadingService extends ReasonLoggingService {

    public static void startService(Context context, String reason) {
        start(context, ScansUploadingService.class, reason);
    }
}
