package com.veltavex.beatz.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeUtilsTest {

    @Test
    public void durationPadsShortTimesForTheMiniPlayer() {
        assertEquals("  3:05", TimeUtils.formatDuration(185));
        assertEquals("12:00", TimeUtils.formatDuration(720));
    }
}
