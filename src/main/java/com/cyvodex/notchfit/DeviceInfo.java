/*
 * Base for per-manufacturer notch queries: every method defaults to no notch, zero sizes and an
 * empty name, and subclasses override only what their platform exposes.
 */
package com.cyvodex.notchfit;

import android.graphics.Point;

public abstract class DeviceInfo {
    public boolean isSupportNotch() {
        return false;
    }

    public String getManufacturer() {
        return "";
    }

    public boolean isHideNotch() {
        return false;
    }

    public int getNotchWidth() {
        return 0;
    }

    public int getNotchHeight() {
        return 0;
    }

    public int getBottomDangerHeight() {
        return 0;
    }

    public Point getResolution() {
        return DeviceTools.getScreenRealSize();
    }
}
