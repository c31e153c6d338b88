package com.draratro.sid.notifybravia.util;

import android.util.Log;

/**
 * Log wrapper for "android.util.Log".
 *
 */
public final class Logger {
    /**
     * Fixed at false, so debug, verbose and info write nothing; only warn and error reach
     * android.util.Log. Callers still build the message strings for the dropped levels.
     */
    private static final boolean debugEnabled = false;

    /**
     * Log level Debug.
     * @param tag tag used as log tag.
     * @param msg message to be logged.
     */
    public static void debug(final String tag, final String msg) {
        // Checked on every call; since the flag is final, enabling these levels needs a rebuild.
        if (debugEnabled) {
            Log.d(tag, msg);
        }
    }

    /**
     * Log level verbose.
     * @param tag tag used as log tag.
     * @param msg message to be logged.
     */
    public static void verbose(final String tag, final String msg) {
        if (debugEnabled) {
            Log.v(tag, msg);
        }
    }

    /**
     * Log level info.
     * @param tag tag used as log tag.
     * @param msg message to be logged.
     */
    public static void info(final String tag, final String msg) {
        if (debugEnabled) {
            Log.i(tag, msg);
        }
    }

    /**
     * Log level warn, always logged.
     * @param tag tag used as log tag.
     * @param msg message to be logged.
     */
    public static void warn(final String tag, final String msg) {
        Log.w(tag, msg);
    }

    /**
     * Log level error, always logged.
     * @param tag tag used as log tag.
     * @param msg message to be logged.
     */
    public static void error(final String tag, final String msg) {
        Log.e(tag, msg);
    }
}
