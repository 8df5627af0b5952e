/*
 * A single static formatter; negative input counts as zero.
 */
package com.mivorio.dev391844.app835828;

import java.util.Locale;

/** Formats a playback position or duration in milliseconds as m:ss, or h:mm:ss from one hour. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        int secs = Math.max(millis, 0) / 1000;
        // 3723000 ms gives 3723 s, so h 1, m 2, s 3 and "1:02:03"; 65000 ms gives "1:05".
        // Locale.US keeps the digits ASCII.
        int h = secs / 3600, m = secs / 60 % 60, s = secs % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                     : String.format(Locale.US, "%d:%02d", m, s);
    }
}
