/*
 * Shows a long toast from any thread by posting it to the main looper, using GaeaGame.CONTEXT.
 */
package com.welbetec.gaeagame.base.android.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.welbetec.gaeagame.base.android.GaeaGame;

public class GaeaGameToastUtil {
    public static void ShowLongInfo(final String msg) {
        // Always posted, even from the main thread, so the toast appears after the current task
        // finishes.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GaeaGame.CONTEXT, msg, Toast.LENGTH_LONG).show();
            }
        });
    }
}
