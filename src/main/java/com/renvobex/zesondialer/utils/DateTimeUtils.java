/*
 * Formats call timestamps as short labels for call-log rows and day headers, using the default
 * time zone and the locale in force when the class loads. Both label methods move the call time
 * and the current time to local midnight, count whole days between them, and then pick time of day
 * or a Today or Yesterday word, a month-day date within the same year, or a full date otherwise.
 * All three patterns are shared static SimpleDateFormat instances.
 */
package com.renvobex.zesondialer.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time formatting helpers for the call log interface.
 */
public final class DateTimeUtils {

    /**
     * The locale is read once when the class loads, so a later locale change does not alter these
     * formats.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a", Locale.getDefault());
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM d", Locale.getDefault());
    private static final SimpleDateFormat DATE_FORMAT_YEAR = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());

    private DateTimeUtils() {
    }

    /**
     * @param epochMillis a call timestamp in milliseconds
     * @return the wall-clock time of day (e.g. "2:15 PM") for an entry's time detail
     */
    public static String formatTime(long epochMillis) {
        return TIME_FORMAT.format(new Date(epochMillis));
    }

    /**
     * Formats a call time for the row's leading column:
     * - Today      -> time of day (e.g. "2:15 PM")
     * - Yesterday  -> "Yesterday"
     * - Older      -> calendar date (e.g. "Nov 12", with year when different)
     */
    public static String formatRelativeLabel(long epochMillis) {
        Calendar callDay = Calendar.getInstance();
        callDay.setTimeInMillis(epochMillis);
        Calendar today = Calendar.getInstance();

        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Compare calendar days, not elapsed time since the call.
        callDay.set(Calendar.HOUR_OF_DAY, 0);
        callDay.set(Calendar.MINUTE, 0);
        callDay.set(Calendar.SECOND, 0);
        callDay.set(Calendar.MILLISECOND, 0);

        // Rounding absorbs daylight-saving days: a 23-hour gap gives 0.958 and a 25-hour gap gives
        // 1.04, both rounding to 1 and giving "Yesterday". A future timestamp makes diffDays
        // negative, for example -1 for tomorrow, so it falls through to a date.
        long diffDays = Math.round((today.getTimeInMillis() - callDay.getTimeInMillis()) / (24.0 * 60.0 * 60.0 * 1000.0));
        if (diffDays == 0) {
            return TIME_FORMAT.format(new Date(epochMillis));
        }
        if (diffDays == 1) {
            return "Yesterday";
        }
        // Years come from the midnight-truncated calendars: a call on Dec 30 viewed on Jan 5
        // differs in year and gets the "MMM d, yyyy" form.
        if (callDay.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            return DATE_FORMAT.format(new Date(epochMillis));
        }
        return DATE_FORMAT_YEAR.format(new Date(epochMillis));
    }

    /**
     * Formats the date header used to group entries by calendar day: "Today",
     * "Yesterday", or the calendar date (with year when different).
     */
    public static String formatDayGroup(long epochMillis) {
        Calendar callDay = Calendar.getInstance();
        callDay.setTimeInMillis(epochMillis);
        Calendar today = Calendar.getInstance();

        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Compare calendar days, not elapsed time since the call.
        callDay.set(Calendar.HOUR_OF_DAY, 0);
        callDay.set(Calendar.MINUTE, 0);
        callDay.set(Calendar.SECOND, 0);
        callDay.set(Calendar.MILLISECOND, 0);

        // Same day count as formatRelativeLabel; only the result for the current day differs,
        // giving "Today" instead of a time.
        long diffDays = Math.round((today.getTimeInMillis() - callDay.getTimeInMillis()) / (24.0 * 60.0 * 60.0 * 1000.0));
        if (diffDays == 0) {
            return "Today";
        }
        if (diffDays == 1) {
            return "Yesterday";
        }
        if (callDay.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            return DATE_FORMAT.format(new Date(epochMillis));
        }
        return DATE_FORMAT_YEAR.format(new Date(epochMillis));
    }
}
