/*
 * Formats a playback position for the player's time labels.
 */
package com.evvotia.md;

import java.util.Locale;

/** Milliseconds as m:ss, or h:mm:ss from one hour up. */
final class TimeFormat {

    private TimeFormat() {
    }

    static String format(int millis) {
        if (millis < 0) {
            return "0:00";
        }
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        // 3,725,000 ms is 3725 s, which is 1 hour, 2 minutes and 5 seconds, so 1:02:05; 1500 ms
        // gives 0:01.
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
