/*
 * Sizes the notch on Xiaomi devices. Support comes from a system property read through reflection,
 * and hiding comes from a global setting. When the notch shows, the width and height getters
 * return per-model pixel values and fall back to the platform notch dimens. Both getters also post
 * a message to a Handler that reflectively calls clearExtraFlags or addExtraFlags on the main
 * activity's window, so reading a size also changes window flags according to the hidden state.
 */
package com.cyvodex.notchfit.manufacturers;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;

import com.cyvodex.notchfit.DeviceInfo;
import com.cyvodex.notchfit.NotchFit;

import java.lang.reflect.Method;

public class XiaoMiNotch extends DeviceInfo {

    @Override
    public boolean isSupportNotch() {
        boolean ret = false;
        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            //参数类型
            Class<?>[] paramTypes = new Class<?>[2];
            paramTypes[0] = String.class;
            paramTypes[1] = Integer.TYPE;
            // SystemProperties.getInt(String, int) is reached by reflection; the default of 0
            // means a missing property reads as no notch.
            Method getInt = SystemProperties.getDeclaredMethod("getInt", paramTypes);
            //参数
            Object[] params = new Object[2];
            params[0] = "ro.miui.notch";
            params[1] = 0;
            int hasNotch = (Integer) getInt.invoke(SystemProperties, params);
            // Only the value 1 counts as support; any reflection failure leaves ret false.
            ret = hasNotch == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            // msg.obj carries a Window method name. It is looked up with a single int parameter
            // and invoked on the main activity's window with a fixed flag value, and failures are
            // only printed.
            String methodName = (String) msg.obj;
            try {
                Method method = Window.class.getMethod(methodName, int.class);
                method.invoke(NotchFit.getMainActivity().getWindow(), 0x00000700);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public boolean isHideNotch() {
        // A force_black value of 1 means the notch is hidden; an absent setting defaults to 0,
        // which means visible.
        return Settings.Global.getInt(NotchFit.getMainActivity().getContentResolver(), "force_black", 0) == 1;
    }


    @Override
    public String getManufacturer() {
        return "XiaoMi";
    }

    @Override
    public int getNotchWidth() {
        if (!isSupportNotch()) {
            Log.e(getManufacturer(), "不支持刘海");
            return 0;
        } else {
            Log.e(getManufacturer(), "支持刘海");
            if (isHideNotch()) {
                // Clearing the flag when the notch is hidden and adding it otherwise brings the
                // window flag in line with the current setting each time a size is read.
                Message msg = new Message();
                msg.obj = "clearExtraFlags";
                mHandler.sendMessage(msg);
                return 0;
            } else {
                Message msg = new Message();
                msg.obj = "addExtraFlags";
                mHandler.sendMessage(msg);
                if (Build.MODEL.contains("MI8Lite")) {
                    return 296;
                }
                if (Build.MODEL.contains("Redmi 6 Pro")) {
                    return 352;
                }
                // MI 8 SE must be tested before the broader MI 8 check, because contains would
                // otherwise match it there and return 560 instead of 540.
                if (Build.MODEL.contains("MI 8 SE")) {
                    return 540;
                }
                if (Build.MODEL.contains("MI 8") || Build.MODEL.contains("MI 8 Explorer Edition") || Build.MODEL.contains("MI 8 UD")) {
                    return 560;
                }
                if (Build.MODEL.contains("POCO F1")) {
                    return 588;
                }
                // Both capitalisations are tested because contains is case-sensitive.
                if (Build.MODEL.contains("MI") && (Build.MODEL.contains("PLAY") || Build.MODEL.contains("Play"))) {
                    return 150;
                }
                // Unlisted models use the platform notch_width dimen when getIdentifier finds it
                // (a positive id); otherwise the method returns 0.
                int resourceId = NotchFit.getMainActivity().getResources().getIdentifier("notch_width", "dimen", "android");
                if (resourceId > 0) {
                    return NotchFit.getMainActivity().getResources().getDimensionPixelSize(resourceId);
                }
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
                Message msg = new Message();
                msg.obj = "clearExtraFlags";
                mHandler.sendMessage(msg);
                return 0;
            } else {
                Message msg = new Message();
                msg.obj = "addExtraFlags";
                mHandler.sendMessage(msg);
                if (Build.MODEL.contains("MI8Lite")) {
                    return 82;
                }
                // The same ordering applies here: MI 8 SE returns 85 only because it is checked
                // ahead of the MI 8 test, which gives 89.
                if (Build.MODEL.contains("MI 8 SE")) {
                    return 85;
                }
                if (Build.MODEL.contains("POCO F1")) {
                    return 86;
                }
                if (Build.MODEL.contains("MI 8") || Build.MODEL.contains("MI 8 Explorer Edition") || Build.MODEL.contains("MI 8 UD") || Build.MODEL.contains("Redmi 6 Pro")) {
                    return 89;
                }
                if (Build.MODEL.contains("MI 9")) {
                    return 89;
                }
                if (Build.MODEL.contains("MI") && (Build.MODEL.contains("PLAY") || Build.MODEL.contains("Play"))) {
                    return 89;
                }
                int resourceId = NotchFit.getMainActivity().getResources().getIdentifier("notch_height", "dimen", "android");
                if (resourceId > 0) {
                    return NotchFit.getMainActivity().getResources().getDimensionPixelSize(resourceId);
                }
            }
        }
        return 0;
    }
}
