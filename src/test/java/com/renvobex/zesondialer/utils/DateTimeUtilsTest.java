/*
 * Tests for DateTimeUtils, the day labels that Recents groups its rows under and the row's own
 * time label: calendar days, not elapsed hours, decide Today and Yesterday, and older days show
 * a date with the year only when it differs. Runs under Robolectric for its fixed en-US locale.
 */
package com.renvobex.zesondialer.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilsTest {

    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute);
        return c.getTimeInMillis();
    }

    private static long todayAt(int dayOffset, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, dayOffset);
        return at(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), hour, minute);
    }

    @Test
    public void dayGroupFollowsCalendarDays() {
        assertEquals("Today", DateTimeUtils.formatDayGroup(todayAt(0, 0, 0)));
        assertEquals("Today", DateTimeUtils.formatDayGroup(todayAt(0, 23, 59)));
        assertEquals("Yesterday", DateTimeUtils.formatDayGroup(todayAt(-1, 23, 59)));
        assertEquals("Yesterday", DateTimeUtils.formatDayGroup(todayAt(-1, 0, 0)));
    }

    @Test
    public void olderDaysShowDateWithYearOnlyWhenItDiffers() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Jan 1 is at least two days back from Jan 3 on; before that Dec 31 of this year is used.
        boolean early = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) < 3;
        long sameYear = early ? at(year, Calendar.DECEMBER, 31, 9, 0) : at(year, Calendar.JANUARY, 1, 9, 0);
        String expected = early ? "Dec 31" : "Jan 1";
        assertEquals(expected, DateTimeUtils.formatDayGroup(sameYear));
        assertEquals(expected, DateTimeUtils.formatRelativeLabel(sameYear));

        long otherYear = at(year - 2, Calendar.MARCH, 5, 9, 0);
        assertEquals("Mar 5, " + (year - 2), DateTimeUtils.formatDayGroup(otherYear));
        assertEquals("Mar 5, " + (year - 2), DateTimeUtils.formatRelativeLabel(otherYear));
    }

    @Test
    public void relativeLabelShowsTimeForTodayAndWordForYesterday() {
        assertEquals("2:15 PM", DateTimeUtils.formatRelativeLabel(todayAt(0, 14, 15)));
        assertEquals("Yesterday", DateTimeUtils.formatRelativeLabel(todayAt(-1, 8, 0)));
        assertEquals("9:05 AM", DateTimeUtils.formatTime(todayAt(-3, 9, 5)));
    }
}
