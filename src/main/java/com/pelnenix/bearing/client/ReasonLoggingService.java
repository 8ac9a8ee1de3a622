package com.pelnenix.bearing.client;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.pelnenix.util.CCLogger;

/**
 * A service for work this project has no hardware or data for: it logs why it was started and stops.
 */
public abstract class ReasonLoggingService extends Service {
    private static final String EXTRA_REASON = "reason";

    protected static void start(Context context, Class<? extends ReasonLoggingService> cls, String reason) {
        context.startService(new Intent(context, cls).putExtra(EXTRA_REASON, reason));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String reason = intent != null ? intent.getStringExtra(EXTRA_REASON) : null;
        CCLogger.log(getClass().getSimpleName(), "onStartCommand", "started, reason: " + reason);
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
