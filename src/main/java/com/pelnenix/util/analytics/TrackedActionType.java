/*
 * String names of the action types sent with tracked actions.
 */
package com.pelnenix.util.analytics;

public final class TrackedActionType {
    public static final String EVENT_PAGE_VIEWED = "event_page_viewed";
    public static final String EVENT_SOCIAL_ACTION = "event_social_action";

    private TrackedActionType() {
    }
}
