/*
 * Checks how millisecond counts become minutes:seconds text: part seconds are dropped, so 999
 * gives 0:00.
 */
package com.rennonor.lagudjremix.lengkap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void formatsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:01", TimeFormatter.format(61000));
        // 4500000 ms is 4500 s, and minutes are not carried into hours, so it prints as 75:00.
        assertEquals("75:00", TimeFormatter.format(4500000));
    }
}
