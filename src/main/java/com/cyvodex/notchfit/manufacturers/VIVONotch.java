/*
 * Sizes the notch and the bottom unsafe area on vivo devices. Notch support comes from a reflected
 * system feature query. The hidden-notch and resolution decisions compare the longer side of the
 * real or display size with the screenshot size from DeviceTools. The width, height and bottom
 * getters each repeat both checks and then scale the status bar height by fixed ratios, so every
 * call redoes the reflection and the size queries.
 */
package com.cyvodex.notchfit.manufacturers;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;

import com.cyvodex.notchfit.DeviceInfo;
import com.cyvodex.notchfit.DeviceTools;
import com.cyvodex.notchfit.NotchFit;

import java.lang.reflect.Method;

public class VIVONotch extends DeviceInfo {
    private String TAG = "BTVivo";

    @Override
    public Point getResolution() {
        int statusHeight = DeviceTools.getStatusBarHeight(NotchFit.getMainActivity());
        int navigationHeight = DeviceTools.getNavigationBarHeight(NotchFit.getMainActivity());
        Point p2 = DeviceTools.getScreenRealSize();
        Point p1 = DeviceTools.getScreenShotSize();
        // Takes the longer side of each size so the comparison works in both portrait and
        // landscape.
        int height2 = p2.x;
        if (p2.x < p2.y) {
            height2 = p2.y;
        }
        int height1 = p1.x;
        if (p1.x < p1.y) {
            height1 = p1.y;
        }
        int height = height2 - height1;
        // If the gap between the real and screenshot long sides is exactly the status bar plus
        // navigation bar height, the logical display size is returned; e.g. 2340 - 2220 = 120 with
        // bars of 80 and 40. Any other gap returns the real size.
        if (height == (statusHeight + navigationHeight)) {
            //说明没有显示刘海，直接使用逻辑分辨率
            return DeviceTools.getScreenDisplaySize(NotchFit.getMainActivity());
        } else {
            return p2;
        }
    }

    /**
     * 是否支持刘海
     */
    @Override
    public boolean isSupportNotch() {
        try {
            Log.e(getManufacturer(),"获取刘海");
            Class<?> Class_FtFeature = Class.forName("android.util.FtFeature");
            /* 通过Class对象的getDeclaredMethods()方法来获取一个方法数组*/
            Method[] methods = Class_FtFeature.getDeclaredMethods();
            Method method = null;
            // The name is matched case-insensitively. If nothing matches, method stays null,
            // invoke throws, and the generic catch turns that into false.
            for (Method m : methods) {
                if (m.getName().equalsIgnoreCase("isFeatureSupport")) {
                    method = m;
                    break;
                }
            }
            Log.e(getManufacturer(),"获取刘海并且返回");
            return (Boolean) method.invoke(null, 0x00000020);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "getFeature ClassNotFoundException");
        } catch (Exception e) {
            Log.e(TAG, "getFeature Exception");
        }
        return false;
    }

    @Override
    public boolean isHideNotch() {
        Point p2 = DeviceTools.getScreenDisplaySize(NotchFit.getMainActivity());
        Point p1 = DeviceTools.getScreenShotSize();
        int height2 = p2.x;
        if (p2.x < p2.y) {
            height2 = p2.y;
        }
        int height1 = p1.x;
        if (p1.x < p1.y) {
            height1 = p1.y;
        }
        int statusHeight = DeviceTools.getStatusBarHeight(NotchFit.getMainActivity());
        int height = height2 - height1;
        // A gap below 27 pixels means the notch is not hidden. A gap up to the status bar height
        // counts as hidden; e.g. a gap of 60 with a status bar of 80 returns true.
        if (height < 27) {
            return false;
        }
        if (height <= statusHeight) {
            return true;
        } else {
            int orientation = NotchFit.getMainActivity().getResources().getConfiguration().orientation;
            // Beyond the status bar height, only a landscape V1824 with a gap of exactly 73 is
            // also treated as hidden.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE && Build.MODEL.contains("V1824") && height == 73) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int getNotchWidth() {
        boolean hasNotch = isSupportNotch();
        if (hasNotch && !isHideNotch()) {
            //vivo手机手机头部状态你高度是32，刘海宽度为100
            //这个刘海宽度只是用自己魔术出来的参数
            int statusHeight = DeviceTools.getStatusBarHeight(NotchFit.getMainActivity());
            // Multiplying before dividing keeps integer precision: a status bar of 64 gives 64 *
            // 100 / 32 = 200.
            return statusHeight * 100 / 32;
        }
        return 0;
    }

    @Override
    public int getNotchHeight() {
        boolean hasNotch = isSupportNotch();
        if (hasNotch && !isHideNotch()) {
            //vivo手机手机头部状态你高度是32，刘海高度为27
            //这个刘海高度只是用自己魔术出来的参数
            int statusHeight = DeviceTools.getStatusBarHeight(NotchFit.getMainActivity());
            // For example, 64 * 27 / 32 = 54, with integer division truncating any remainder.
            return statusHeight * 27 / 32;
        }
        return 0;
    }

    @Override
    public int getBottomDangerHeight() {
        boolean hasNotch = isSupportNotch();
        if (hasNotch && !isHideNotch()) {
            //vivo手机手机头部状态你高度是32，下巴高度为24
            //这个下巴高度只是用自己魔术出来的参数
            int statusHeight = DeviceTools.getStatusBarHeight(NotchFit.getMainActivity());
            // For example, 64 * 24 / 32 = 48.
            return statusHeight * 24 / 32;
        }
        return 0;
    }

    @Override
    public String getManufacturer() {
        return "VIVO";
    }


}
