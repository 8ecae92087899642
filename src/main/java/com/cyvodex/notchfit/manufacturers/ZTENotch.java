/*
 * Estimates notch size on ZTE devices: a real screen ratio of 2:1 or more counts as notched, the
 * hidden check always answers false, and only models whose name contains Axon in one of three
 * spellings get fixed values, 400 wide and 85 high.
 */
package com.cyvodex.notchfit.manufacturers;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import com.cyvodex.notchfit.DeviceInfo;
import com.unity3d.player.UnityPlayer;

public class ZTENotch extends DeviceInfo {
    @Override
    public boolean isSupportNotch() {
        WindowManager wm = (WindowManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        wm.getDefaultDisplay().getRealSize(point);
        // Either ratio at 2.0 or above qualifies, so a portrait 1080x2160 screen gives exactly 2.0
        // and counts as notched.
        float a = (float) point.x / point.y;
        float b = (float) point.y / point.x;
        return a >= 2.0f || b >= 2.0f;
    }

    @Override
    public boolean isHideNotch() {
        return false;
    }


    @Override
    public String getManufacturer() {
        return "ZTE";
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
            // Three spellings are tested because contains is case-sensitive; other notched models
            // return 0.
            if (Build.MODEL.contains("axon") || Build.MODEL.contains("Axon") || Build.MODEL.contains("AXON")) {
                return 400;
            }
        }
        return 0;
    }

    @Override
    public int getNotchHeight() {
        if (!isSupportNotch()) {
            return 0;
        } else {
            if (isHideNotch()) {
                return 0;
            }
            if (Build.MODEL.contains("axon") || Build.MODEL.contains("Axon") || Build.MODEL.contains("AXON")) {
                return 85;
            }
        }
        return 0;
    }
}
