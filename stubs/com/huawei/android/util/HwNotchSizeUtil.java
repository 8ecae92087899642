// Stand-in for the HwNotchSizeUtil class of Huawei's system (EMUI), which HuaWeiNotch reaches by reflection:
// it reports the notch of the built-in panel, here read from the default display's cutout.
package com.huawei.android.util;

import android.graphics.Rect;
import android.hardware.display.DisplayManagerGlobal;
import android.view.Display;
import android.view.DisplayCutout;

import java.util.List;

public class HwNotchSizeUtil {

    private static List<Rect> notchRects() {
        Display display = DisplayManagerGlobal.getInstance().getRealDisplay(Display.DEFAULT_DISPLAY);
        DisplayCutout cutout = display.getCutout();
        return cutout == null ? null : cutout.getBoundingRects();
    }

    public static boolean hasNotchInScreen() {
        List<Rect> rects = notchRects();
        return rects != null && !rects.isEmpty();
    }

    /** {width, height} of the notch in pixels, {0, 0} without one. */
    public static int[] getNotchSize() {
        if (!hasNotchInScreen()) {
            return new int[]{0, 0};
        }
        Rect rect = notchRects().get(0);
        return new int[]{rect.width(), rect.height()};
    }
}
