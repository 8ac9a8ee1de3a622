/*
 * Shared UTC time zone for date formatting.
 */
package com.pelnenix.util.date;

import java.util.TimeZone;

public final class DateFormatterConstants {
    public static final TimeZone UTC_TZ = TimeZone.getTimeZone("UTC");

    private DateFormatterConstants() {
    }
}
