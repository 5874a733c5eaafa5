/*
 * Formats a count of seconds as H:MM:SS or MM:SS.
 */
package me.mibelix.phplayer.utils;

import java.util.Locale;

public class TimeUtil {
    public static String formatTime(long second) {
        long h = second / 3600;
        long m = (second % 3600) / 60;
        long s = (second % 3600) % 60;

        // 3725 gives h=1, m=2, s=5 and so "1:02:05". 125 gives "02:05".
        if (h > 0) {
            return String.format(Locale.ENGLISH, "%d:%02d:%02d", h, m, s);
        } else {
            return String.format(Locale.ENGLISH, "%02d:%02d", m, s);
        }
    }

}
