/*
 * Notch queries built on platform cutout data. Support means the system string resource
 * config_mainBuiltInDisplayCutout exists and is not empty. Hidden state and height both come from
 * BTDisplayCutout safe insets: the top and bottom pair in portrait, and the left and right pair in
 * any other orientation. The height is the larger inset of the pair. BTDisplayCutout reads from
 * the View given to its init, so without that call every inset is 0 and the notch counts as
 * hidden.
 */
package com.cyvodex.notchfit.manufacturers;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.cyvodex.notchfit.BTDisplayCutout;
import com.cyvodex.notchfit.DeviceInfo;
import com.cyvodex.notchfit.NotchFit;

//三星
public class SamsungNotch extends DeviceInfo {
    private String TAG = "BTSamsung";
    @Override
    public boolean isSupportNotch() {
        boolean notch = false;
        try {
            String cutoutSpec = null;

            Resources resources = NotchFit.getMainActivity().getResources();

            int resourceId = resources.getIdentifier("config_mainBuiltInDisplayCutout", "string", "android");
            if (resourceId > 0) {
                cutoutSpec = resources.getString(resourceId);
            }

            if (cutoutSpec != null && !TextUtils.isEmpty(cutoutSpec)) {
                notch = true;
            }
        } catch (Exception e) {
            // Any failure during the lookup leaves the result false.
            Log.e(TAG, "getFeature Exception");
        }
        return notch;
    }

    @Override
    public boolean isHideNotch() {
        boolean rotate = NotchFit.getMainActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (rotate) {
            int top = BTDisplayCutout.getSafeInsetTop();
            int bottom = BTDisplayCutout.getSafeInsetBottom();

            // Zero or negative insets on both ends of the axis mean hidden. Example: portrait with
            // top 0 and bottom 0 is hidden, while top 110 is not.
            return top <= 0 && bottom <= 0;
        } else {

            int left = BTDisplayCutout.getSafeInsetLeft();
            int right = BTDisplayCutout.getSafeInsetRight();

            return left <= 0 && right <= 0;
        }
    }

    @Override
    public int getNotchHeight() {
        if (isSupportNotch() && !isHideNotch()) {
            boolean rotate = NotchFit.getMainActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

            int outInsetTop = 0;
            int outInsetBottom = 0;
            int outInsetLeft = 0;
            int outInsetRight = 0;
            if (rotate) {
                outInsetTop = BTDisplayCutout.getSafeInsetTop();
                outInsetBottom = BTDisplayCutout.getSafeInsetBottom();
                // Takes the larger side, since the cutout sits on only one of them. Example:
                // portrait with top 110 and bottom 0 returns 110.
                return outInsetTop > outInsetBottom ? outInsetTop : outInsetBottom;
            } else {
                outInsetLeft = BTDisplayCutout.getSafeInsetLeft();
                outInsetRight = BTDisplayCutout.getSafeInsetRight();
                return outInsetLeft > outInsetRight ? outInsetLeft : outInsetRight;
            }
        }
        return 0;
    }

    @Override
    public String getManufacturer() {
        return "Samsung";
    }
}
