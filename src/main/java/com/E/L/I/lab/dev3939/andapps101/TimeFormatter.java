package com.E.L.I.lab.dev3939.andapps101;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

public class TimeFormatter {

    /**
     * "m:ss", or "h:mm:ss" from one hour up; "0:00" for zero or less.
     */
    public static String formatMillis(long ms) {
        if (ms <= 0) {
            return "0:00";
        }
        long seconds = ms / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    public static String formatSeconds(long seconds) {
        return formatMillis(seconds * 1000);
    }

    /**
     * Byte counts in KiB, so a ProgressBar's progress and max stay within int.
     */
    public static int toProgressUnits(long bytes) {
        return (int) (bytes / 1024);
    }

    /**
     * format takes the downloaded and the total size as %1$s and %2$s.
     */
    public static String formatByteProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes),
                Formatter.formatFileSize(context, totalBytes));
    }

    /**
     * format takes the downloaded size as %1$s.
     */
    public static String formatSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }
}
