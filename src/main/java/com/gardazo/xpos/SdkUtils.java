package com.gardazo.xpos;

import android.content.Context;
import android.media.AudioManager;

import java.io.File;

/**
 * Keeps the application context given at start: the log folder, the saved communication mode
 * (shared preferences "pos_sdk") and the media volume.
 */
public class SdkUtils {
    private static Context appContext;

    public static void init(Context context, String sdkVersion) {
        AppLog.info("SDK version " + sdkVersion);
        if (context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    static File getLogDir() {
        return appContext == null ? null : appContext.getFilesDir();
    }

    public static void saveCommunicationMode(String mode) {
        if (appContext == null) {
            return;
        }
        appContext.getSharedPreferences("pos_sdk", Context.MODE_PRIVATE).edit()
                .putString("communicationMode", mode).apply();
    }

    // media volume to its maximum, for the audio jack channel
    public static void setMaxVolume() {
        if (appContext == null) {
            return;
        }
        AudioManager am = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
    }
}
