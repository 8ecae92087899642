/*
 * Reads screen sizes in pixels. The real size includes the status bar, the navigation bar and the
 * cutout. The display size is the area the app is given. The screenshot size is the main
 * activity's decor view. Bar heights come from the system's dimen resources, looked up by name.
 */
package com.cyvodex.notchfit;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.view.View;

/**
 * Screen and system bar sizes in pixels, as the maker classes compare them to tell whether the
 * notch is shown.
 */
public class DeviceTools {

    //屏幕真实分辨率，包括状态栏、导航栏和刘海区域
    public static Point getScreenRealSize() {
        Point point = new Point();
        Display display = NotchFit.getMainActivity().getWindowManager().getDefaultDisplay();
        display.getRealSize(point);
        return point;
    }

    //应用可用的显示区域大小
    public static Point getScreenDisplaySize(Activity activity) {
        Point point = new Point();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getSize(point);
        return point;
    }

    //截图得到的大小，即主Activity窗口DecorView的宽高
    public static Point getScreenShotSize() {
        View decorView = NotchFit.getMainActivity().getWindow().getDecorView();
        // The decor view reports 0 by 0 until it has been laid out, so this gives the window's
        // size only after the first layout pass.
        return new Point(decorView.getWidth(), decorView.getHeight());
    }

    //状态栏高度，系统没有该资源时为0
    public static int getStatusBarHeight(Activity activity) {
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the system has no resource by that name, so 0 is the
        // fallback height.
        if (resourceId > 0) {
            return activity.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    //导航栏高度，系统没有该资源时为0
    public static int getNavigationBarHeight(Activity activity) {
        int resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return activity.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }
}
