package com.pelnenix.util;

/**
 * Records exceptions that were handled and do not reach the user.
 */
public final class ErrorTracker {

    private ErrorTracker() {
    }

    public static void logSilentException(Class<?> source, Throwable t) {
        String tag = source != null ? source.getName() : ErrorTracker.class.getSimpleName();
        CCLogger.error(tag, "logSilentException", String.valueOf(t), t);
    }
}
