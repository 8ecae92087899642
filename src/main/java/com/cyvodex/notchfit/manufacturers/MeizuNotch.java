/*
 * Notch queries through vendor system data. Support is read by reflection from a static boolean
 * field on a class loaded by name; where that class is absent, the error is logged and the result
 * is false. The notch counts as hidden when the global setting mz_fringe_hide equals 1, with a
 * default of 0. Only the height is overridden, so NotchFit packs a width of 0.
 */
package com.cyvodex.notchfit.manufacturers;

import android.provider.Settings;
import android.util.Log;

import com.cyvodex.notchfit.DeviceInfo;
import com.cyvodex.notchfit.NotchFit;

import java.lang.reflect.Field;

//魅族
public class MeizuNotch extends DeviceInfo {

    private String TAG = "BTMeizu";

    @Override
    public boolean isSupportNotch() {
        boolean isFringe = false;
        try {
            Class<?> frClass = Class.forName("flyme.config.FlymeFeature");
            Field isFringeFld = frClass.getDeclaredField("IS_FRINGE_DEVICE");
            // get(null) reads a static field, and the cast unboxes it.
            isFringe = (boolean) isFringeFld.get(null);
        } catch (Exception e) {
            Log.e(TAG, "isSupportNotch:\n" + e.toString());
        }
        return isFringe;
    }

    @Override
    public boolean isHideNotch() {
        int displayMode = Settings.Global.getInt(NotchFit.getMainActivity().getContentResolver(), "mz_fringe_hide", 0);
        return displayMode == 1;
    }

    @Override
    public int getNotchHeight() {
        if (isSupportNotch() && !isHideNotch()) {
            int id = NotchFit.getMainActivity().getResources().getIdentifier("fringe_height", "dimen", "android");
            if (id > 0) {
                // Converts the system dimension fringe_height to whole pixels.
                return NotchFit.getMainActivity().getResources().getDimensionPixelSize(id);
            }
        }
        return 0;
    }

    @Override
    public String getManufacturer() {
        return "Meizu";
    }
}
