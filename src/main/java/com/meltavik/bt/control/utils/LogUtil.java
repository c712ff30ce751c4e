package com.meltavik.bt.control.utils;

import android.util.Log;

/**
 * Logging of the SDK. LOG_LEVEL 0 logs nothing, 1 errors, 2 warnings too, 4 debug too and 5
 * everything (the default).
 */
public class LogUtil {

    public static int LOG_LEVEL = 5;

    private static void println(int priority, String tag, String msg) {
        // Log.VERBOSE is 2 and Log.ERROR is 6, so level 5 passes priorities from 2 and level 1 only 6.
        if (priority >= 7 - LOG_LEVEL) {
            Log.println(priority, tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        println(Log.VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        println(Log.DEBUG, tag, msg);
    }

    public static void w(String tag, String msg) {
        println(Log.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        println(Log.ERROR, tag, msg);
    }
}
