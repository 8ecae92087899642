/*
 * Notch queries that check a vendor system feature through the package manager. The hidden check
 * uses the same display-versus-screenshot comparison against the status bar height, within one
 * pixel. When the notch is supported and shown, width and height are fixed constants, not
 * measured, so every such device reports the same packed size.
 */
package com.cyvodex.notchfit.manufacturers;

import android.graphics.Point;

import com.cyvodex.notchfit.DeviceInfo;
import com.cyvodex.notchfit.DeviceTools;
import com.cyvodex.notchfit.NotchFit;

//OPPO
public class OPPONotch extends DeviceInfo {

    @Override
    public boolean isSupportNotch() {
        return NotchFit.getMainActivity().getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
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
    public int getNotchWidth() {
        // Support and hidden state are checked again for each of width and height, so NotchFit's
        // packing runs both checks twice.
        if (isSupportNotch() && !isHideNotch()) {
            return 324;
        }
        return 0;
    }
    @Override
    public int getNotchHeight() {
        if (isSupportNotch() && !isHideNotch()) {
            return 80;
        }
        return 0;
    }

    @Override
    public String getManufacturer() {
        return "OPPO";
    }
}
