/*
 * Reads the safe-area insets of the display cutout through reflection, without referencing the
 * DisplayCutout type directly. init stores a View in a static field. Each of the four inset
 * getters then does the same three steps: take that View's root WindowInsets, invoke
 * getDisplayCutout on it, and invoke the matching getSafeInset method on the result. init must run
 * first, since with no stored View every getter returns 0. Any reflection failure is printed and
 * also falls back to 0.
 */
package com.cyvodex.notchfit;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;

import java.lang.reflect.Method;

public class BTDisplayCutout {
    /**
     * Shared by all four getters; while it is null, getDisplayCutout skips the lookup and returns
     * null.
     */
    private static View mView;

    public static void init(View view){
        mView = view;
    }

    // 通过反射从 View 的根 WindowInsets 中取得 DisplayCutout 对象
    @SuppressLint("NewApi")
    private static Object getDisplayCutout(View view) {
        if (view != null) {
            Log.d("DisplayCutOutTools", "Build.VERSION.SDK_INT:" +  Build.VERSION.SDK_INT);
            // The gate is API 26, but WindowInsets only declares getDisplayCutout from API 28. On
            // 26 and 27 the lookup throws NoSuchMethodException, which is caught and yields null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    @SuppressLint({"NewApi", "LocalSuppress"}) WindowInsets windowInsets = view.getRootWindowInsets();
                    // getRootWindowInsets gives null while the View is not attached to a window,
                    // so a call before attachment finds no cutout.
                    if (windowInsets != null) {
                        Method method = windowInsets.getClass().getDeclaredMethod("getDisplayCutout");
                        return method.invoke(windowInsets);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d("DisplayCutOutTools", "getDisplayCutout is null.");
        return null;
    }

    public static int getSafeInsetTop() {
        try {
            Object displayCutout = getDisplayCutout(mView);
            if (displayCutout != null) {
                Method method  = displayCutout.getClass().getDeclaredMethod("getSafeInsetTop");
                // The reflected int comes back boxed and the cast unboxes it. A null cutout and a
                // failed lookup both end in the 0 below, so 0 means either no inset or no data.
                return (int) method.invoke(displayCutout);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static int getSafeInsetBottom() {
        try {
            Object displayCutout = getDisplayCutout(mView);
            if (displayCutout != null) {
                Method method = displayCutout.getClass().getDeclaredMethod("getSafeInsetBottom");
                return (int) method.invoke(displayCutout);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static int getSafeInsetLeft() {
        try {
            Object displayCutout = getDisplayCutout(mView);
            if (displayCutout != null) {
                Method method = displayCutout.getClass().getDeclaredMethod("getSafeInsetLeft");
                return (int) method.invoke(displayCutout);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static int getSafeInsetRight() {
        try {
            Object displayCutout = getDisplayCutout(mView);
            if (displayCutout != null) {
                Method method = displayCutout.getClass().getDeclaredMethod("getSafeInsetRight");
                return (int) method.invoke(displayCutout);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
