package com.pelnenix.util;

import android.util.Log;

/**
 * Thin wrapper around {@link Log}. The first part is the tag, the remaining parts are joined
 * with spaces into the message. A single part is logged under the tag "CCLogger".
 */
public final class CCLogger {
    private static final String DEFAULT_TAG = "CCLogger";

    private CCLogger() {
    }

    public static void log(String... parts) {
        Log.d(tag(parts), message(parts));
    }

    public static void verbose(String... parts) {
        Log.v(tag(parts), message(parts));
    }

    public static void warn(String... parts) {
        Log.w(tag(parts), message(parts));
    }

    public static void error(String... parts) {
        Log.e(tag(parts), message(parts));
    }

    public static void error(String tag, String method, String message, Throwable t) {
        Log.e(tag == null ? DEFAULT_TAG : tag, method + " " + message, t);
    }

    private static String tag(String[] parts) {
        if (parts == null || parts.length < 2 || parts[0] == null) {
            return DEFAULT_TAG;
        }
        return parts[0];
    }

    private static String message(String[] parts) {
        if (parts == null || parts.length == 0) {
            return "";
        }
        if (parts.length == 1) {
            return String.valueOf(parts[0]);
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 1; i < parts.length; i++) {
            if (i > 1) {
                builder.append(' ');
            }
            builder.append(parts[i]);
        }
        return builder.toString();
    }
}
