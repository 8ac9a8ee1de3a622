package com.pelnenix.bearing.client.util.permissions;

/**
 * An activity that routes its permission results through a PermissionManager.
 */
public interface ManagedPermissionActivity {
    PermissionManager getPermissionManager();
}
