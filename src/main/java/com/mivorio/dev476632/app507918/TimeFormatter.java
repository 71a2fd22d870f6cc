/*
 * Turns millisecond and second counts into clock text, and byte counts into localized short sizes
 * or kilobyte progress units. formatPosition feeds formatDuration, and the size methods take their
 * pattern from the caller.
 */
package com.mivorio.dev476632.app507918;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Play times as "m:ss" or, from an hour on, "h:mm:ss"; byte counts as short sizes for the
 * download messages.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * A play position or length in milliseconds.
     */
    public static String formatPosition(long ms) {
        // Integer division drops the fraction, so 59999 ms shows as "0:59".
        return formatDuration(ms / 1000);
    }

    /**
     * A length in seconds; a negative one shows as 0:00.
     */
    public static String formatDuration(long seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        long hours = seconds / 3600;
        // Minutes wrap at 60 once hours take over: 3723 s is 1 h, 2 min, 3 s, shown as "1:02:03",
        // while 125 s shows as "2:05".
        long minutes = (seconds / 60) % 60;
        long secs = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * format takes the bytes done and the total, both as short sizes (%1$s, %2$s).
     */
    public static String formatProgress(Context context, long progress, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progress),
                Formatter.formatShortFileSize(context, total));
    }

    /**
     * format takes the byte count as a short size (%1$s).
     */
    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Byte counts in kilobytes, so that files past 2 GB still fit a ProgressBar's int range.
     */
    public static int toProgressUnits(long bytes) {
        // Truncates, so 1023 bytes is 0 units; the bar's max must be converted the same way to
        // keep the ratio, and an int of kilobytes reaches about 2 TB.
        return (int) (bytes / 1024);
    }
}
