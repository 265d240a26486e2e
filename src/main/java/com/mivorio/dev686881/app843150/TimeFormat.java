package com.mivorio.dev686881.app843150;

import java.util.Locale;

/**
 * Formats playback times: "m:ss", or "h:mm:ss" from one hour on.
 */
final class TimeFormat {
    private TimeFormat() { }

    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
