/*
 * Forwards debug, error, info, verbose and warning messages to android.util.Log, but only while
 * PRINT is true; PRINT is computed once, when the class is first loaded.
 */
package com.obvalin.utility;

import com.obvalin.appdata.Config;

/**
 * The app's log: android.util.Log, printing only in builds that are not release builds.
 */
public class Log {
    public static final boolean PRINT = !Config.isRelease();

    public static void d(String tag, String message) {
        // String.valueOf turns a null message into the text "null" before it reaches
        // android.util.Log.
        if (PRINT) android.util.Log.d(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        if (PRINT) android.util.Log.e(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        if (PRINT) android.util.Log.i(tag, String.valueOf(message));
    }

    public static void v(String tag, String message) {
        if (PRINT) android.util.Log.v(tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        if (PRINT) android.util.Log.w(tag, String.valueOf(message));
    }
}
