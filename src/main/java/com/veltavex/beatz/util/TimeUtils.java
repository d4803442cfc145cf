/*
 * Formats millisecond timestamps and parses date strings with SimpleDateFormat patterns in the
 * default time zone, and formats a count of seconds as minutes and seconds. Each method builds its
 * own formatter; only dateFormat is shared.
 */
package com.veltavex.beatz.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeUtils {

    /**
     * SimpleDateFormat holds mutable state, so this shared instance needs outside synchronisation
     * when used from several threads.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy", Locale.UK);

    public static String formatCompactDate(long timestamp) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        Date date = new Date();
        date.setTime(timestamp);
        return format.format(date);
    }

    public static Date parseSlashDate(String dateString) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        Date date = null;
        try {
            // A non-matching string is caught and yields null; a null argument throws from trim
            // instead.
            date = format.parse(dateString.trim());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public static long parseDateToMillis(String dateString) {
        // The middle field is read as the day and the last as the month; unparseable input returns
        // 0.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-dd-MM", Locale.US);
        Date date = null;
        try {
            date = format.parse(dateString.trim());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return (date != null) ? date.getTime() : 0;
    }

    public static String formatSlashDate(long timestamp) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        Date date = new Date();
        date.setTime(timestamp);
        return format.format(date);
    }

    public static String formatClockTime(long timestamp) {
        SimpleDateFormat format = new SimpleDateFormat("HHmmss", Locale.US);
        Date date = new Date();
        date.setTime(timestamp);
        return format.format(date);
    }

    public static String formatTimestampMillis(long timestamp) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
        Date date = new Date();
        date.setTime(timestamp);
        return format.format(date);
    }

    public static String formatDuration(long seconds) {
        String duration = String.format(Locale.getDefault(), "%d:%02d",
                TimeUnit.SECONDS.toMinutes(seconds),
                TimeUnit.SECONDS.toSeconds(seconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(seconds)));
        // 754 seconds gives 12 minutes and 34 seconds, "12:34"; under ten minutes two spaces are
        // prefixed, so 65 gives "  1:05".
        return TimeUnit.SECONDS.toMinutes(seconds) < 10 ? "  " + duration : duration;
    }
}
