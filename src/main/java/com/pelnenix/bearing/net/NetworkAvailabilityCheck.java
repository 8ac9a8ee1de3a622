/*
 * Reports whether the device has a network that is connected or about to connect, using the
 * application context from ApplicationDelegate and the system connectivity service.
 */
package com.pelnenix.bearing.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelnenix.bearing.client.ApplicationDelegate;

public class NetworkAvailabilityCheck {
    /** Connected or connecting; false without a context or connectivity service. */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable() {
        Context context = ApplicationDelegate.getContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null and counts as unavailable; a network that is
        // still connecting counts as available, so a request made right after can still fail.
        return info != null && info.isConnectedOrConnecting();
    }
}
