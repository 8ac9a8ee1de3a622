/*
 * Values for tracked parameters, such as the share social action.
 */
package com.pelnenix.util.analytics;

public final class TrackedParameterValue {
    public static final String EVENT_SOCIAL_ACTION_SHARE = "share";

    private TrackedParameterValue() {
    }
}
