package com.pelnenix.bearing.client.util.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

/**
 * Runs an action once a runtime permission is granted, asking the user when needed. The owning
 * activity passes its onRequestPermissionsResult here.
 */
public class PermissionManager {

    private static final String TAG = PermissionManager.class.getSimpleName();

    private static final int FIRST_REQUEST_CODE = 1;
    private static final int MAX_REQUEST_CODE = 0xff;

    private final Activity activity;
    private final SparseArray<Runnable> pendingRequests = new SparseArray<Runnable>();
    private int nextRequestCode = FIRST_REQUEST_CODE;

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Runs onGranted at once when the permission is held, else asks for it and runs onGranted
     * if the user grants it.
     */
    public void requestPermission(String permission, Runnable onGranted) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            if (onGranted != null) {
                onGranted.run();
            }
            return;
        }
        int requestCode = nextRequestCode;
        nextRequestCode = nextRequestCode >= MAX_REQUEST_CODE ? FIRST_REQUEST_CODE : nextRequestCode + 1;
        pendingRequests.put(requestCode, onGranted);
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Runnable onGranted = pendingRequests.get(requestCode);
        pendingRequests.remove(requestCode);
        if (onGranted == null || grantResults == null || grantResults.length == 0) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        onGranted.run();
    }
}
