package com.pelnenix.bearing.client.account;

/**
 * Told on the main thread once sign-out cleanup is done.
 */
public interface CleanupLogoutTaskDelegate {
    void cleanupFinished();
}
