/*
 * Wraps the system Vibrator for Unity. The constructor takes the application context and the
 * vibrator service from UnityPlayer.currentActivity, so the helper must be built while that
 * activity is set; later calls reuse that vibrator.
 */
package com.cyvodex.vibrationhelper;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class VibrationHelper {
    Context context = null;
    Vibrator vibrator = null;

    public VibrationHelper() {
        Log.e("VibrationHelper", "初始化震动接口");
        this.context = UnityPlayer.currentActivity.getApplicationContext();
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * 是否拥有震动功能
     */
    public Boolean hasVibrator() {
        return this.vibrator.hasVibrator();
    }

    /**
     * 震动
     *
     * @param duration  震动时长(毫秒)
     * @param amplitude 震动强度
     *                  为了向前兼任，当大于26(8.0)的都可以单独设置出震动效果，当小于8.0的时候只能根据时候而调整
     */
    public void VibrateOneShot(long duration, int amplitude) {
        Log.e("VibrationHelper", "震动：" + duration + "  强度：" + amplitude);
        // From API 26 the amplitude is applied through VibrationEffect, which expects 1 to 255 or
        // VibrationEffect.DEFAULT_AMPLITUDE. Older releases ignore amplitude and vibrate for the
        // duration alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude));
        } else {
            this.vibrator.vibrate(duration);
        }
    }

    /**
     * 取消震动
     */
    public void cancle() {
        // cancel is only reached on devices that have a vibrator.
        if (!hasVibrator()) {
            return;
        }
        this.vibrator.cancel();
    }
}
