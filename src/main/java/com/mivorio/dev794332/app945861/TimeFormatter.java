package com.mivorio.dev794332.app945861;

import java.util.Locale;

/**
 * Formats a play position for the player's time labels.
 */
public final class TimeFormatter {

    /**
     * "m:ss", or "h:mm:ss" from an hour on; a negative time counts as 0.
     */
    public static String format(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        return seconds >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
