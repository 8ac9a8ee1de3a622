package com.pelnenix.util.analytics;

/** Where in the app a tracked action happened. */
public final class TrackedParameterContext {
    public static final String ACTION_CONTEXT_DETAIL = "detail";

    private TrackedParameterContext() {
    }
}
