package com.rennonor.lagudjremix.lengkap;

import java.util.Locale;

/**
 * Player times as the screens show them.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as minutes and seconds, "m:ss": 61000 gives "1:01", an hour "60:00".
     */
    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
