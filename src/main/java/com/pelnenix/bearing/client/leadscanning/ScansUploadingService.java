package com.pelnenix.bearing.client.leadscanning;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.pelnenix.util.CCLogger;

/**
 * There are no lead scans here: the service logs why it was started and stops.
 */
public class ScansUploadingService extends Service {
    private static final String TAG = ScansUploadingService.class.getSimpleName();

    public static final String EXTRA_REASON = "reason";

    public static void startService(Context context, String reason) {
        Intent intent = new Intent(context, ScansUploadingService.class);
        intent.putExtra(EXTRA_REASON, reason);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String reason = intent != null ? intent.getStringExtra(EXTRA_REASON) : null;
        CCLogger.log(TAG, "onStartCommand", "started, reason: " + reason);
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
