package com.cyvodex.notchfit.manufacturers;

import android.provider.Settings;
import android.util.Log;

import com.cyvodex.notchfit.DeviceInfo;
import com.cyvodex.notchfit.NotchFit;

import java.lang.reflect.Method;

//华为
public class HuaWeiNotch extends DeviceInfo {
    private String TAG = "BTHuaWei";

    /**
     * Asks the system's HwNotchSizeUtil by reflection. Any failure, such as the class being absent,
     * is logged and reported as no notch.
     */
    @Override
    public boolean isSupportNotch() {
        boolean ret = false;
        try {
            Class<?> HwNotchSizeUtil = Class.forName("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
            Log.e(TAG, "hasNotchInScreen Exception");
        }
        return ret;
    }

    /**
     * The "display_notch_status" secure setting equal to 1 means the notch area is hidden. A
     * missing setting reads as 0, meaning shown.
     */
    @Override
    public boolean isHideNotch() {
        int displayMode = Settings.Secure.getInt(NotchFit.getMainActivity().getContentResolver(), "display_notch_status", 0);
        return displayMode == 1;
    }

    //刘海尺寸 {宽, 高}，获取失败时为 {0, 0}
    private int[] getNotchSize() {
        int[] ret = new int[]{0, 0};
        try {
            Class<?> HwNotchSizeUtil = Class.forName("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            ret = (int[]) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
            Log.e(TAG, "getNotchSize Exception");
        }
        return ret;
    }

    @Override
    public int getNotchWidth() {
        if (isSupportNotch() && !isHideNotch()) {
            return getNotchSize()[0];
        }
        return 0;
    }

    @Override
    public int getNotchHeight() {
        if (isSupportNotch() && !isHideNotch()) {
            return getNotchSize()[1];
        }
        return 0;
    }

    @Override
    public String getManufacturer() {
        return "HuaWei";
    }
}
