/*
 * Checks TimeUtil.formatTime on seconds: 59 gives 00:59, and 3725 (1 h 2 min 5 s) gives 1:02:05
 * with an unpadded hour.
 */
package me.mibelix.phplayer;

import static org.junit.Assert.assertEquals;

import me.mibelix.phplayer.utils.TimeUtil;

import org.junit.Test;

public class TimeUtilTest {

    @Test
    public void hoursShowOnlyWhenNonzero() {
        assertEquals("00:59", TimeUtil.formatTime(59));
        assertEquals("1:02:05", TimeUtil.formatTime(3725));
    }
}
