/*
 * Holds switches for verbose debug logging, all false. Code that checks one of them does its extra
 * logging only after that value here is set to true.
 */
package com.pelnenix.util;

/**
 * Compile-time switches for verbose logging. All off.
 */
public final class DebugConstants {
    public static final boolean DEBUG = false;
    public static final boolean DEBUG_DATABASE_LOADING = false;
    public static final boolean DEBUG_EVENT_DIRECTORY = false;
    public static final boolean DEBUG_EVENT_GUIDE = false;
    public static final boolean DEBUG_MESSAGING = false;
    public static final boolean DEBUG_PUSH = false;
    public static final boolean DEBUG_SMART_CONTENT = false;
    public static final boolean DEBUG_SYNC = false;

    private DebugConstants() {
    }
}
