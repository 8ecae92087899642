/*
 * Notch queries keyed on Build.MODEL containing one of three model strings; any other model
 * reports no notch. The hidden check compares the long sides of the display and screenshot sizes
 * with the status bar height. The reported height is the status bar height itself, which leaves
 * the width at 0.
 */
package com.cyvodex.notchfit.manufacturers;

import android.graphics.Point;
import android.os.Build;

import com.cyvodex.notchfit.DeviceInfo;
import com.cyvodex.notchfit.DeviceTools;
import com.cyvodex.notchfit.NotchFit;

//OnePlus
public class OnePlusNotch extends DeviceInfo {

    @Override
    public boolean isSupportNotch() {
        String model = Build.MODEL;
        // contains rather than equals, so longer model strings that include these substrings also
        // match.
        if(model.contains("ONEPLUS A6000") || model.contains("ONEPLUS A6010") || model.contains("GM1900")){
            return true;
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
        if (isSupportNotch() && !isHideNotch()){
            return DeviceTools.getStatusBarHeight(NotchFit.getMainActivity());
        }
        return 0;
    }

    @Override
    public String getManufacturer() {
        return "OnePlus";
    }
}
