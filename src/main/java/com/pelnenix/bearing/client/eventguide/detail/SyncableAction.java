package com.pelnenix.bearing.client.eventguide.detail;

/**
 * User actions that need a signed-in user.
 */
public enum SyncableAction {
    ACTIVITY_FEED,
    LIKE
}
