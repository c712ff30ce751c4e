package com.zebra.scannercontrol;

import android.util.Log;

/**
 * Both the release logger and the notices ignore their extra arguments.
 */
class DebugConfig {
    public enum DEBUG_TYPE {TYPE_DEBUG, TYPE_ERROR};

    public static void log(DEBUG_TYPE  type, String tag, String msg) {
        // Every message is logged at info level, whatever its type.
        Log.i(tag, msg);
    }

    public static String getDebugNotice(byte[] baPayload) {
        // The payload is never read or formatted here.
        return "** Use Debug Build ***";
    }

    /**
     * The release build does not print payloads: this gives the same notice as getDebugNotice.
     */
    public static String bytesToHex(byte[] baPayload) {
        return getDebugNotice(baPayload);
    }

    public static String getDebugNoticeWithLimit(byte []baPayload, int limit){
        return 	"** Use Debug Build ***";
    }
}
