/*
 * Notch queries for the devices NotchFit routes here, lenovo and motorola. Support comes from the
 * system boolean resource config_screen_has_notch, and the size from the system integer resources
 * notch_w and notch_h, all looked up by name through the main activity. The notch counts as hidden
 * when the display's long side exceeds the screenshot's long side by the status bar height, give
 * or take one pixel. Both size getters return 0 when the notch is unsupported or hidden.
 */
package com.cyvodex.notchfit.manufacturers;

import android.graphics.Point;

import com.cyvodex.notchfit.DeviceInfo;
import com.cyvodex.notchfit.DeviceTools;
import com.cyvodex.notchfit.NotchFit;

//联想
public class LenoveNotch extends DeviceInfo {

    @Override
    public boolean isSupportNotch() {
        int resourceId = NotchFit.getMainActivity().getResources().getIdentifier("config_screen_has_notch", "bool", "android");
        // getIdentifier returns 0 when the platform declares no such resource.
        if (resourceId > 0) {
            return NotchFit.getMainActivity().getResources().getBoolean(resourceId);
        }
        return false;
    }

    @Override
    public boolean isHideNotch() {
        Point realSize = DeviceTools.getScreenDisplaySize(NotchFit.getMainActivity());
        Point screenshotSize = DeviceTools.getScreenShotSize();
        int n1 = realSize.x > realSize.y ? realSize.x : realSize.y;
        int n2 = screenshotSize.x > screenshotSize.y ? screenshotSize.x : screenshotSize.y;
        int statusBarHeight = DeviceTools.getStatusBarHeight(NotchFit.getMainActivity());
        int diff = n1 - n2;
        return diff == statusBarHeight || diff == statusBarHeight + 1 || diff == statusBarHeight - 1;
    }

    @Override
    public int getNotchHeight() {
        if (isSupportNotch() && !isHideNotch()) {
            int id = NotchFit.getMainActivity().getResources().getIdentifier("notch_h", "integer", "android");
            if (id > 0) {
                return NotchFit.getMainActivity().getResources().getInteger(id);
            }
        }
        return 0;
    }
    @Override
    public int getNotchWidth() {
        if (isSupportNotch() && !isHideNotch()) {
            int id = NotchFit.getMainActivity().getResources().getIdentifier("notch_w", "integer", "android");
            if (id > 0) {
                return NotchFit.getMainActivity().getResources().getInteger(id);
            }
        }
        return 0;
    }
    @Override
    public String getManufacturer() {
        return "Lenove";
    }
}
