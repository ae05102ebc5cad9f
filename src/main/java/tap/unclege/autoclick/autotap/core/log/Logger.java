/*
 * Each public method forwards to one private log with a priority; log(tag, ...) uses INFO.
 * Formatting runs only when arguments are given, so a message with a literal % and no arguments
 * prints as written.
 */
package tap.unclege.autoclick.autotap.core.log;

import android.util.Log;

/**
 * printf-style logging to android.util.Log. A Throwable given as the last argument is also logged
 * with its stack trace.
 */
public class Logger {

    public static void verbose(String tag, String format, Object... args) {
        log(Log.VERBOSE, tag, format, args);
    }

    public static void debug(String tag, String format, Object... args) {
        log(Log.DEBUG, tag, format, args);
    }

    public static void info(String tag, String format, Object... args) {
        log(Log.INFO, tag, format, args);
    }

    public static void warn(String tag, String format, Object... args) {
        log(Log.WARN, tag, format, args);
    }

    public static void error(String tag, String format, Object... args) {
        log(Log.ERROR, tag, format, args);
    }

    public static void log(String tag, String format, Object... args) {
        log(Log.INFO, tag, format, args);
    }

    private static void log(int priority, String tag, String format, Object... args) {
        String message = args.length == 0 ? format : String.format(format, args);
        // A trailing Throwable can also fill a %s in the format; either way its stack trace
        // follows after a newline, e.g. warn(TAG, "failed %s", e) logs "failed " plus e's text,
        // then the trace.
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            message = message + '\n' + Log.getStackTraceString((Throwable) args[args.length - 1]);
        }
        Log.println(priority, tag, message);
    }
}
