/*
 * Reports the notch size to a Unity game, packed into one int as width * 1000 + height. Below
 * Android 9 it picks a DeviceInfo subclass by the lowercased Build.MANUFACTURER and asks that
 * subclass for the sizes. From Android 9 on it instead reads the first bounding rect of the
 * platform DisplayCutout from the decor view of the Unity player's current activity. Other helpers
 * switch that activity's cutout layout mode and derive screen size in inches and pixel densities
 * from DisplayMetrics.
 */
package com.cyvodex.notchfit;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.cyvodex.notchfit.manufacturers.HuaWeiNotch;
import com.cyvodex.notchfit.manufacturers.LenoveNotch;
import com.cyvodex.notchfit.manufacturers.MeizuNotch;
import com.cyvodex.notchfit.manufacturers.NubiaNotch;
import com.cyvodex.notchfit.manufacturers.OPPONotch;
import com.cyvodex.notchfit.manufacturers.OnePlusNotch;
import com.cyvodex.notchfit.manufacturers.SamsungNotch;
import com.cyvodex.notchfit.manufacturers.SmartisanNotich;
import com.cyvodex.notchfit.manufacturers.VIVONotch;
import com.cyvodex.notchfit.manufacturers.XiaoMiNotch;
import com.cyvodex.notchfit.manufacturers.ZTENotch;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public class NotchFit {
    private static final String TAG = "NotchFit";

    //获取Unity传过来的当前Activity,作为Context去调用需要的kit方法
    public static Activity getMainActivity(){
        // Every helper here that needs a Context, Window or Resources goes through this activity.
        return UnityPlayer.currentActivity;
    }

    /**
     * Cache for getDeviceInfo. It stays null when the manufacturer matches no branch, so detection
     * then runs again on every call.
     */
    private static DeviceInfo deviceInfo;

    public static DeviceInfo getDeviceInfo() {
        if (deviceInfo != null) {
            return deviceInfo;
        }
        // Lowercasing makes the match ignore case. Both lenovo and motorola map to LenoveNotch,
        // and an unlisted value returns null, which callers must check.
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        if (TextUtils.equals(manufacturer, "huawei")) {
            deviceInfo = new HuaWeiNotch();
        }else if (TextUtils.equals(manufacturer, "lenovo")) {
            deviceInfo = new LenoveNotch();
        }else if (TextUtils.equals(manufacturer, "motorola")) {
            deviceInfo = new LenoveNotch();
        }
        else if (TextUtils.equals(manufacturer, "meizu")) {
            deviceInfo = new MeizuNotch();
        } else if (TextUtils.equals(manufacturer, "nubia")) {
            deviceInfo = new NubiaNotch();
        } else if (TextUtils.equals(manufacturer, "oneplus")) {
            deviceInfo = new OnePlusNotch();
        } else if (TextUtils.equals(manufacturer, "oppo")) {
            deviceInfo = new OPPONotch();
        } else if (TextUtils.equals(manufacturer, "samsung")) {
            deviceInfo = new SamsungNotch();
        } else if (TextUtils.equals(manufacturer, "vivo")) {
            deviceInfo = new VIVONotch();
        }else if (TextUtils.equals(manufacturer, "xiaomi")) {
            deviceInfo = new XiaoMiNotch();
        }else if (TextUtils.equals(manufacturer, "smartisan")) {
            deviceInfo = new SmartisanNotich();
        }else if (TextUtils.equals(manufacturer, "zte")) {
            deviceInfo = new ZTENotch();
        }

        Log.e(TAG,"Build.MANUFACTURER ="+manufacturer);

        return deviceInfo;
    }


    /**
     * Only warms the cache; getNotchSize still works without it because getDeviceInfo builds
     * lazily.
     */
    public static void init() {

        getDeviceInfo();
    }


    /**
     * Returns 0 when no notch is found, or below Android 9 when the manufacturer is unlisted.
     * Example: a notch 540 wide and 95 tall returns 540095; width is the result / 1000 and height
     * is the result % 1000.
     */
    public static int getNotchSize() {
        if (!isAndroidPOrNew()) {
            DeviceInfo deviceInfo =getDeviceInfo();

            if(deviceInfo == null) {
                Log.e(TAG,"device info == null");
                return 0;
            }

            Log.e(TAG,"device info " + deviceInfo.getManufacturer());

            // Subclasses that override only getNotchHeight keep the base width of 0, so the packed
            // value is just the height.
            return deviceInfo.getNotchWidth() * 1000 +  deviceInfo.getNotchHeight();
        }

        Activity activity = getMainActivity();

        // On Android 9 and newer the manufacturer classes are skipped entirely and only the
        // platform cutout counts.
        if (isNotchEnableP(activity)) {
            Log.e(TAG,"notch enable p");
            return getNotchSizeP(activity);
        }

        Log.e(TAG,"notch disable p");
        return 0;
    }

    public static float getNotchSizeRatio() {
        // Divides the height part by the display height in pixels; the float cast comes before the
        // division so the fraction survives. Example: packed 540095 on a 2340-pixel-tall display
        // gives 95 / 2340 ≈ 0.0406.
        return  (float)(getNotchSize() % 1000) / getMainActivity().getResources().getDisplayMetrics().heightPixels ;
    }
    //判断是否为 Android 9.0 及以上版本
    private static boolean isAndroidPOrNew() {
        Log.e(TAG,"android version = " + Build.VERSION.SDK_INT);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    //Android 9.0之后的获取刘海屏是否开启
    @TargetApi(Build.VERSION_CODES.P)
    private static boolean isNotchEnableP(Activity activity) {
        // Null root insets, as for a decor view not yet attached, count as no notch.
        WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
        if (windowInsets == null) {
            return false;
        }
        DisplayCutout displayCutout = windowInsets.getDisplayCutout();
        // A cutout that reports no bounding rects is treated the same as no cutout.
        if (displayCutout == null
                || displayCutout.getBoundingRects() == null
                || displayCutout.getBoundingRects().size() == 0) {
            Log.e(TAG,Build.MANUFACTURER + " P notch enable: false");
            return false;
        }
        Log.e(TAG,Build.MANUFACTURER + " P notch enable: true");
        return true;
    }

    /**
     * Packs as width * 1000 + height from the first bounding rect only, like the branch below
     * Android 9, so 324 and 80 give 324080. The low part must stay below 1000 to be separable.
     */
    @TargetApi(Build.VERSION_CODES.P)
    private static int getNotchSizeP(Activity activity) {
        DisplayCutout displayCutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();

        if (!isNotchEnableP(activity)) return 0;

        List<Rect> rect = displayCutout.getBoundingRects();
        int result = 0;
        if (rect.size() > 0) {
            // Only the first rect is used, so a device with several cutouts reports just that one.
            Rect r = rect.get(0);
            Log.e(TAG, "刘海屏尺寸：" + r.width() + r.height());
            result = r.width() * 1000 + r.height();
        }

        return result;
    }

    /**
     * Unlike the rest of the class, this and disApplyNotch are instance methods, so callers need a
     * NotchFit object.
     */
    @TargetApi(Build.VERSION_CODES.P)
    public void applyNotch(Activity activity) {
        if (!isAndroidPOrNew()) return;

        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        // SHORT_EDGES lets window content extend into the cutout along the short screen edges;
        // setAttributes pushes the changed params back to the window.
        layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        activity.getWindow().setAttributes(layoutParams);
    }

    @TargetApi(Build.VERSION_CODES.P)
    public void disApplyNotch(Activity activity) {
        if (!isAndroidPOrNew()) return;

        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        // NEVER keeps content out of the cutout area, reversing applyNotch.
        layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        activity.getWindow().setAttributes(layoutParams);
    }

    // 获得屏幕尺寸(英寸)
    public static double GetScreenSize() {
        Point point = new Point();
        WindowManager windowManager = UnityPlayer.currentActivity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        //获得宽高像素真实值
        display.getRealSize(point);
        //获得xy轴的像素密度
        DisplayMetrics dm = UnityPlayer.currentActivity.getResources().getDisplayMetrics();
        // Diagonal in inches by Pythagoras, using physical pixels over per-axis dpi. Example: 1080
        // x 2340 at 400 dpi on both axes gives sqrt(2.7² + 5.85²) ≈ 6.44.
        double x = Math.pow(point.x / dm.xdpi, 2);
        double y = Math.pow(point.y / dm.ydpi, 2);

        // 屏幕尺寸
        double screenInches = Math.sqrt(x + y);
        return screenInches;
    }

    // 单位是像素/英寸
    public static int DPI() {
        DisplayMetrics dm = UnityPlayer.currentActivity.getResources().getDisplayMetrics();
        // densityDpi is the bucketed logical density and can differ from the measured xdpi and
        // ydpi that PPI uses.
        int ddpi = dm.densityDpi;  // 实际dpi像素密度是多少

        return ddpi;
    }

    // 单位是像素/英寸
    public static int PPI() {
        DisplayMetrics dm = UnityPlayer.currentActivity.getResources().getDisplayMetrics();
        // Averages the measured horizontal and vertical dpi; the int cast then truncates the
        // fraction.
        float ldpi = (dm.xdpi + dm.ydpi)/ 2;

        return (int)ldpi;
    }

    public static int getNotchSizeTest(int test){
        return test;
    }
}
