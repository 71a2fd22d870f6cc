/*
 * Pins the text formats for play positions in milliseconds, durations in seconds, and download
 * progress and sizes, and it checks how episode date strings parse into Date values. Expected size
 * strings are built with the platform Formatter, so they match whatever locale Robolectric runs
 * with. Parsed dates are compared with instants built by Calendar: in UTC for input that carries a
 * zone, and in the default zone for date-only input.
 */
package com.mivorio.dev476632.app507918;

import android.content.Context;
import android.text.format.Formatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest {

    @Test
    public void formatsPlayTimes() {
        assertEquals("0:00", TimeFormatter.formatPosition(0));
        // Partial seconds are dropped, so 999 ms is still 0:00; 65000 ms is 1 minute 5 seconds; an
        // hour field appears only from 3600 s on, so 3723000 ms gives 1:02:03.
        assertEquals("0:00", TimeFormatter.formatPosition(999));
        assertEquals("1:05", TimeFormatter.formatPosition(65000));
        assertEquals("59:59", TimeFormatter.formatPosition(3599000));
        assertEquals("1:02:03", TimeFormatter.formatPosition(3723000));
        // formatDuration takes seconds: 90 gives 1:30, 36000 gives a two-digit hour, and a
        // negative value is clamped to 0:00.
        assertEquals("1:30", TimeFormatter.formatDuration(90));
        assertEquals("10:00:00", TimeFormatter.formatDuration(36000));
        assertEquals("0:00", TimeFormatter.formatDuration(-5));
    }

    @Test
    public void formatsDownloadSizes() {
        Context context = RuntimeEnvironment.getApplication();
        String done = Formatter.formatShortFileSize(context, 2048);
        String total = Formatter.formatShortFileSize(context, 3 * 1024 * 1024);
        // The string resource supplies the pattern, and the two formatted sizes fill it in order,
        // done then total.
        assertEquals("Downloading " + done + " of " + total, TimeFormatter.formatProgress(context, 2048, 3 * 1024 * 1024,
                context.getString(R.string.downloading_x_of_y_bytesize)));
        assertEquals("Downloading " + done,
                TimeFormatter.formatBytes(context, 2048, context.getString(R.string.downloading_x_bytesize)));
        // Sizes past the int range still give an int bar range, in the same units for both counts.
        assertEquals(5 * 1024 * 1024, TimeFormatter.toProgressUnits(5L * 1024 * 1024 * 1024));
        // 2048 bytes gives 2, so both counts are divided by 1024; 5 GiB becomes 5 * 1024 * 1024,
        // which fits in an int.
        assertEquals(2, TimeFormatter.toProgressUnits(2048));
    }

    @Test
    public void parsesEpisodeDates() {
        assertEquals(utc(2002, Calendar.OCTOBER, 2, 13, 0, 0), DateParser.parse("Wed, 02 Oct 2002 13:00:00 GMT"));
        // 15:00 at +0200 is 13:00 UTC; a one-digit day, a missing weekday, missing seconds and
        // surrounding spaces are all accepted in the lines below.
        assertEquals(utc(2002, Calendar.OCTOBER, 2, 13, 0, 0), DateParser.parse("Wed, 2 Oct 2002 15:00:00 +0200"));
        assertEquals(utc(2002, Calendar.OCTOBER, 2, 13, 0, 0), DateParser.parse("02 Oct 2002 13:00:00 GMT"));
        assertEquals(utc(2002, Calendar.OCTOBER, 2, 13, 0, 0), DateParser.parse(" Wed, 02 Oct 2002 13:00 GMT "));
        // ISO form with an offset: 10:30 at +02:00 is 08:30 UTC.
        assertEquals(utc(2019, Calendar.MAY, 1, 8, 30, 0), DateParser.parse("2019-05-01T10:30:00+02:00"));
        // With no zone the date is read in the default zone at midnight, and a bare year means
        // January 1.
        assertEquals(local(2019, Calendar.MAY, 1), DateParser.parse("2019-05-01"));
        assertEquals(local(2019, Calendar.JANUARY, 1), DateParser.parse("2019"));
    }

    @Test
    public void unreadableDatesGiveNull() {
        assertNull(DateParser.parse(null));
        assertNull(DateParser.parse(""));
        assertNull(DateParser.parse("next Tuesday"));
        // A readable start with trailing text, and impossible dates, are not read.
        assertNull(DateParser.parse("2019 edition"));
        // February 30 is refused rather than rolled into March, and an unknown month name is
        // refused as well.
        assertNull(DateParser.parse("2019-02-30"));
        assertNull(DateParser.parse("Wed, 02 Foo 2002 13:00:00 GMT"));
    }

    private static Date utc(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() drops the current time, milliseconds included, so the Date equals a parsed one
        // exactly.
        calendar.clear();
        calendar.set(year, month, day, hour, minute, second);
        return calendar.getTime();
    }

    private static Date local(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTime();
    }
}
