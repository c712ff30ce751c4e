package com.meltavik.bt.control.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK settings kept in SharedPreferences. Values are String, Boolean or Integer; get returns the
 * stored value in the type of the default, or the default when nothing is stored.
 */
public class BTSPUtils {

    private static final String FILE_NAME = "bt_sdk_settings";

    public static void put(Context context, String key, Object object) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE).edit();
        if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else {
            editor.putString(key, (String) object);
        }
        editor.apply();
    }

    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        }
        return sp.getString(key, (String) defaultObject);
    }
}
