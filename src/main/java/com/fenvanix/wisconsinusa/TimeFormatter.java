package com.fenvanix.wisconsinusa;

import java.util.Locale;

/**
 * Formats playback positions for the time indicator.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats a position in milliseconds as "m:ss", or "h:mm:ss" from one hour on. For example,
     * 65000 gives "1:05" and 3725000 gives "1:02:05". Negative positions count as 0.
     */
    public static String format(int positionMillis) {
        int totalSeconds = Math.max(positionMillis, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
