package com.gardazo.xpos;

import android.util.Log;

/**
 * The SDK's log: every level goes to android.util.Log under "POS_SDK" while enabled is set.
 */
public class AppLog {
    private static final String TAG = "POS_SDK";
    public static boolean enabled = false;

    public static void debug(String msg) {
        if (enabled) Log.d(TAG, msg);
    }

    public static void info(String msg) {
        if (enabled) Log.i(TAG, msg);
    }

    public static void warn(String msg) {
        if (enabled) Log.w(TAG, msg);
    }

    public static void error(String msg) {
        if (enabled) Log.e(TAG, msg);
    }

    public static void trace(String msg) {
        if (enabled) Log.v(TAG, msg);
    }

    public static void verbose(String msg) {
        if (enabled) Log.v(TAG, msg);
    }

    // the bytes written to and read from the device
    public static void logIo(String msg) {
        if (enabled) Log.d(TAG, "IO " + msg);
    }
}
