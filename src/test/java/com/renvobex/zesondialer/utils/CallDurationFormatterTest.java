/*
 * Rules of CallDurationFormatter: m:ss under an hour, h:mm:ss from an hour on, never negative.
 */
package com.renvobex.zesondialer.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CallDurationFormatterTest {

    @Test
    public void formatsMinutesUnderAnHourAndHoursFromOne() {
        assertEquals("0:00", CallDurationFormatter.format(0));
        assertEquals("0:45", CallDurationFormatter.format(45));
        // 75 seconds is 1 minute and 15 seconds. Minutes have no padding, and seconds always have
        // two digits.
        assertEquals("1:15", CallDurationFormatter.format(75));
        assertEquals("59:59", CallDurationFormatter.format(3599));
        assertEquals("1:00:00", CallDurationFormatter.format(3600));
        // 3725 = 3600 + 2·60 + 5, which gives 1:02:05. Once hours show, minutes are padded to two
        // digits as well.
        assertEquals("1:02:05", CallDurationFormatter.format(3725));
        // A negative count comes out as 0:00, never with a minus sign.
        assertEquals("0:00", CallDurationFormatter.format(-5));
    }
}
