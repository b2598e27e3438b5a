/*
 * Reads and writes boolean flags by key in the preferences file named config; each call fetches
 * that file again through the given context. A write is queued with apply(), so it reaches disk
 * later, while a read right after it already sees the new value.
 */
package com.tortetec.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Boolean flags kept in the app's private preferences file.
 */
public class SharedPreferencesUtil {

    private static final String FILE_NAME = "config";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
