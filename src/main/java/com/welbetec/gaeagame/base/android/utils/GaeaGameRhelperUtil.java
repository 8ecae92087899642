/*
 * Looks up the app's own resource ids by name through getIdentifier, so code can reach resources
 * without the generated R class. Each typed method only fixes the resource type.
 */
package com.welbetec.gaeagame.base.android.utils;

import android.content.Context;

/**
 * 按名称取应用包内的资源 id, 找不到时为 0
 */
public class GaeaGameRhelperUtil {
    public static int getStringResIDByName(Context context, String name) {
        return getResIDByName(context, name, "string");
    }

    public static int getDrawableResIDByName(Context context, String name) {
        return getResIDByName(context, name, "drawable");
    }

    public static int getLayoutResIDByName(Context context, String name) {
        return getResIDByName(context, name, "layout");
    }

    public static int getIdResIDByName(Context context, String name) {
        return getResIDByName(context, name, "id");
    }

    private static int getResIDByName(Context context, String name, String type) {
        // Uses the context's package name, so only this app's resources are found, not the
        // platform's.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
