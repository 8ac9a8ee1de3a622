package com.pelnenix.bearing.client.util;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Unexpected failure that is logged in release builds and thrown in debug builds.
 */
public class EventCompassException extends RuntimeException {
    public EventCompassException(Throwable cause) {
        super(cause);
    }

    public static void throwDebugVersion(Exception e, String tag) {
        CCLogger.error(tag, "throwDebugVersion", String.valueOf(e), e);
        if (DebugConstants.DEBUG) {
            throw new EventCompassException(e);
        }
    }
}
