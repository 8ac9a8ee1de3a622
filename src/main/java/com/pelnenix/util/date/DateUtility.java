/*
 * Converts between dates and text. stringToDate matches a restricted ISO 8601 form with one
 * regular expression and fills a non-lenient Calendar, in UTC or in the string's own offset.
 * getElapsedTimeInSmartFormat turns the time since a date into a short relative label using the
 * duration constants. The two methods share no state.
 */
package com.pelnenix.util.date;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DateUtility {

    /** yyyy-MM-dd[(T| )HH:mm[:ss[.fraction]]][Z|+HH:MM|+HHMM|+HH] */
    private static final Pattern ISO_8601 = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})"
                    + "(?:[Tt ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?"
                    + "\\s*([Zz]|[+-]\\d{2}(?::?\\d{2})?)?");

    /**
     * Durations in milliseconds, each built from the one before, so they compare directly with
     * differences of epoch millis: MINUTE is 60,000 and WEEK is 604,800,000.
     */
    private static final long MINUTE = 60L * 1000L;
    private static final long HOUR = 60L * MINUTE;
    private static final long DAY = 24L * HOUR;
    private static final long WEEK = 7L * DAY;

    private DateUtility() {
    }

    /** Without an offset the time is taken as UTC; null for null, empty or unparseable input. */
    public static Date stringToDate(String iso8601) {
        if (iso8601 == null) {
            return null;
        }
        Matcher m = ISO_8601.matcher(iso8601.trim());
        if (!m.matches()) {
            return null;
        }
        TimeZone zone = DateFormatterConstants.UTC_TZ;
        String offset = m.group(8);
        if (offset != null && !offset.equalsIgnoreCase("Z")) {
            // Strips the sign and any colon so that +HH:MM and +HHMM both reduce to digits; for
            // example -0800 gives the zone GMT-08:00, and a bare +05 gets minutes 00.
            String digits = offset.substring(1).replace(":", "");
            String hours = digits.substring(0, 2);
            String minutes = digits.length() > 2 ? digits.substring(2) : "00";
            zone = TimeZone.getTimeZone("GMT" + offset.charAt(0) + hours + ":" + minutes);
        }

        Calendar calendar = Calendar.getInstance(zone);
        // Non-lenient, so an impossible field such as day 30 of February throws from getTime
        // instead of rolling over into March.
        calendar.setLenient(false);
        // Zeroes every field the string does not set; without this, a date-only input would keep
        // the current time of day from getInstance.
        calendar.clear();
        calendar.set(Calendar.YEAR, Integer.parseInt(m.group(1)));
        calendar.set(Calendar.MONTH, Integer.parseInt(m.group(2)) - 1);
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(3)));
        if (m.group(4) != null) {
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(4)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(m.group(5)));
        }
        if (m.group(6) != null) {
            calendar.set(Calendar.SECOND, Integer.parseInt(m.group(6)));
        }
        if (m.group(7) != null) {
            // Pads and then cuts to three digits to read the fraction as milliseconds: .5 gives
            // 500, .12 gives 120 and .123456 gives 123.
            String fraction = (m.group(7) + "00").substring(0, 3);
            calendar.set(Calendar.MILLISECOND, Integer.parseInt(fraction));
        }
        try {
            return calendar.getTime();
        } catch (IllegalArgumentException e) {
            // a field out of range, e.g. month 13
            return null;
        }
    }

    /**
     * "just now" under a minute (or in the future), then "5m", "3h", "2d" up to a week, else the
     * date in the default locale's medium format. Empty for null.
     */
    public static String getElapsedTimeInSmartFormat(Date date) {
        if (date == null) {
            return "";
        }
        // Negative for a future date, which then lands in the first branch; later branches
        // truncate, so 90 minutes (5,400,000 ms) yields 1h.
        long elapsed = System.currentTimeMillis() - date.getTime();
        if (elapsed < MINUTE) {
            return "just now";
        }
        if (elapsed < HOUR) {
            return (elapsed / MINUTE) + "m";
        }
        if (elapsed < DAY) {
            return (elapsed / HOUR) + "h";
        }
        if (elapsed < WEEK) {
            return (elapsed / DAY) + "d";
        }
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }
}
