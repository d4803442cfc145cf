/*
 * Checks TimeUtils' duration text for the mini player and its shared date format.
 */
package com.veltavex.beatz.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class TimeUtilsTest {

    @Test
    public void durationPadsShortTimesForTheMiniPlayer() {
        // 185 seconds is 3 minutes 5 seconds, shown as 3:05 with two leading spaces; 720 seconds
        // shows as 12:00 with none.
        assertEquals("  3:05", TimeUtils.formatDuration(185));
        assertEquals("12:00", TimeUtils.formatDuration(720));
    }

    @Test
    public void sharedDateFormatShowsTheMonth() {
        // The format gives day, month and a two-digit year; the time of day is dropped.
        assertEquals("25/12/26", TimeUtils.dateFormat.format(
                new GregorianCalendar(2026, Calendar.DECEMBER, 25, 10, 30).getTime()));
    }
}
