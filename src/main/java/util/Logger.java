/*
 * Static helpers that pass tag and message straight to android.util.Log at debug, info and warn
 * level, with no filtering.
 */
package util;

import android.util.Log;

/** The game app's logger. */
public class Logger {
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }
}
