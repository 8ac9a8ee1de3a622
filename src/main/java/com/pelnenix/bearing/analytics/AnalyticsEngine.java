/*
 * Records analytics calls by writing each one to the log through CCLogger. The static methods work
 * without the service being started: each formats its arguments into one message under the class's
 * simple name as tag. The service side only logs that it started, and it refuses binding.
 */
package com.pelnenix.bearing.analytics;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterMap;

/**
 * There is no analytics server: every record is written to the log.
 */
public class AnalyticsEngine extends Service {
    private static final String TAG = AnalyticsEngine.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CCLogger.log(TAG, "onStartCommand", "analytics started");
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redeliver this start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null refuses binding, so the service can only be started.
        return null;
    }

    public static void logAction(String actionType, TrackedParameterMap parameters) {
        CCLogger.log(TAG, "logAction", actionType + " " + parameters);
    }

    /** A screen restored from saved state is not a new view. */
    public static void pageViewed(String actionType, String viewType, String viewTitle, Bundle savedState,
                                  TrackedParameterMap parameters) {
        // Only whether savedState is null is checked; its contents are never read.
        if (savedState != null) {
            return;
        }
        CCLogger.log(TAG, "pageViewed", actionType + " type=" + viewType + " title=" + viewTitle + " " + parameters);
    }

    public static void logPushEvent(String nxUrl, String eventOid, String eventShortName) {
        CCLogger.log(TAG, "logPushEvent", "url=" + nxUrl + " event=" + eventOid + " (" + eventShortName + ")");
    }

    public static void logExternalWebPageMetrics(String context, String url) {
        CCLogger.log(TAG, "logExternalWebPageMetrics", "context=" + context + " url=" + url);
    }

    public static void logEventDrawerOpened() {
        CCLogger.log(TAG, "logEventDrawerOpened", "event drawer opened");
    }
}
