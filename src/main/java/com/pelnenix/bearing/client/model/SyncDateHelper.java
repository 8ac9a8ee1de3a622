/*
 * Converts between Date and the stored text form "yyyy-MM-dd HH:mm:ss" in a time zone the caller
 * picks. Each call builds its own strict formatter through newFormat. Both directions pass null
 * through as null.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.util.CCLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as stored in the databases: "yyyy-MM-dd HH:mm:ss" in a given time zone.
 */
public class SyncDateHelper {
    private static final String TAG = SyncDateHelper.class.getSimpleName();

    private static final String DB_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static Date getDate(String value, TimeZone timeZone) {
        // Null or empty text gives null. So does text that fails to parse, which is logged; with
        // leniency off, a month of 13 is rejected instead of rolling into the next year.
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return newFormat(timeZone).parse(value);
        } catch (ParseException e) {
            CCLogger.warn(TAG, "getDate", "not a stored date: " + value);
            return null;
        }
    }

    public static String formatForDB(Date date, TimeZone timeZone) {
        if (date == null) {
            return null;
        }
        return newFormat(timeZone).format(date);
    }

    // SimpleDateFormat is not thread-safe, so each call gets its own.
    private static SimpleDateFormat newFormat(TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(DB_DATE_FORMAT, Locale.US);
        format.setLenient(false);
        // With a null zone the formatter keeps its default, the device's zone.
        if (timeZone != null) {
            format.setTimeZone(timeZone);
        }
        return format;
    }
}
