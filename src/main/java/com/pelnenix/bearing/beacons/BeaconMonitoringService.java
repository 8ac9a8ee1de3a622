/*
 * Starts a service that, through ReasonLoggingService, only logs the reason it was given and then
 * stops itself.
 */
package com.pelnenix.bearing.beacons;

import android.content.Context;

import com.pelnenix.bearing.client.ReasonLoggingService;

/**
 * There is no beacon hardware here.
 */
public class BeaconMonitoringService extends ReasonLoggingService {

    public static void startService(Context context, String reason) {
        start(context, BeaconMonitoringService.class, reason);
    }
}
