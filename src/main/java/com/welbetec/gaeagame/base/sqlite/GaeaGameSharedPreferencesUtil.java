/*
 * Reads and writes string values in the app-private "gaea_game" preferences file. A missing key
 * reads as an empty string, and apply() writes in the background.
 */
package com.welbetec.gaeagame.base.sqlite;

import android.content.Context;

/**
 * SDK 的本地存储
 */
public class GaeaGameSharedPreferencesUtil {
    private static final String NAME = "gaea_game";

    public static String getString(Context context, String key) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
