package com.mivorio.dev245803.app667300;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats playback times, percentages and download sizes for display.
 */
final class TimeFormatter {
    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour. */
    static String formatTime(int ms) {
        return formatDuration(ms / 1000);
    }

    /** Seconds as "m:ss", or "h:mm:ss" from one hour. */
    static String formatDuration(int seconds) {
        int s = Math.max(seconds, 0);
        if (s >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /** How far position is into duration, both in seconds, as "n%". */
    static String formatPercent(int positionSeconds, int durationSeconds) {
        return (durationSeconds > 0 ? positionSeconds * 100 / durationSeconds : 0) + "%";
    }

    /** The template filled with the two sizes, e.g. "Downloading 1.2 MB of 3.4 MB". */
    static String formatProgress(Context context, long doneBytes, long totalBytes, String template) {
        return String.format(template, Formatter.formatFileSize(context, doneBytes),
                Formatter.formatFileSize(context, totalBytes));
    }

    /** The template filled with one size. */
    static String formatSize(Context context, long bytes, String template) {
        return String.format(template, Formatter.formatFileSize(context, bytes));
    }

    /** Bytes in kilobytes, so that progress bar values fit an int. */
    static int scaleBytes(long bytes) {
        return (int) (bytes / 1024);
    }
}
