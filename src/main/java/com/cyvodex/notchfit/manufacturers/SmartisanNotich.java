/*
 * Estimates notch size on Smartisan devices: a real screen ratio of 2:1 or more counts as notched,
 * the hidden check always answers false, and both size getters redo the ratio check before
 * returning model-specific pixel values.
 */
package com.cyvodex.notchfit.manufacturers;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import com.cyvodex.notchfit.DeviceInfo;
import com.cyvodex.notchfit.NotchFit;
import com.unity3d.player.UnityPlayer;

public class SmartisanNotich extends DeviceInfo {
    @Override
    public boolean isSupportNotch() {
        WindowManager wm = (WindowManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        wm.getDefaultDisplay().getRealSize(point);
        // Both ratios are taken so orientation does not matter; 1080x2242 gives about 2.08 and
        // counts as notched, while 1080x1920 gives 1.78 and does not.
        float a = (float) point.x / point.y;
        float b = (float) point.y / point.x;
        return a >= 2.0f || b >= 2.0f;
    }

    @Override
    public int getNotchHeight() {
        if (!isSupportNotch()) {
            return 0;
        }
        if (isHideNotch()) {
            return 0;
        }
        // Only model names containing R1 get a height; every other model returns 0.
        if (Build.MODEL.contains("R1")) {
            return 82;
        }

        return 0;
    }

    @Override
    public boolean isHideNotch() {
        return false;
    }


    @Override
    public String getManufacturer() {
        return "Smartisan";
    }

    @Override
    public int getNotchWidth() {
        if (!isSupportNotch()) {
            Log.e(getManufacturer(), "不支持刘海");
            return 0;
        } else {
            Log.e(getManufacturer(), "支持刘海");
            if (isHideNotch()) {
                return 0;
            }
            if (Build.MODEL.contains("R1")) {
                return 296;
            }
            // Models other than R1 fall back to the platform notch_width dimen, which is read only
            // when getIdentifier returns a positive id.
            int resourceId = NotchFit.getMainActivity().getResources().getIdentifier("notch_width", "dimen", "android");
            if (resourceId > 0) {
                return NotchFit.getMainActivity().getResources().getDimensionPixelSize(resourceId);
            }
        }
        return 0;
    }

}
