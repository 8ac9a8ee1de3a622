package com.pelnenix.bearing.client.util.permissions;

import android.app.Activity;

/**
 * Where the owning activity passes its onRequestPermissionsResult. The app asks for no runtime
 * permission, so no result has an action waiting for it.
 */
public class PermissionManager {

    public PermissionManager(Activity activity) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
