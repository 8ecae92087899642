/*
 * Builds the SDK's loading dialog in code, without layout resources, and computes MD5 digests as
 * 32-character lowercase hex text.
 */
package com.welbetec.gaeagame.base.android;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GameUtils {
    /**
     * 加载中对话框: 一个进度圈和一行提示, 不可取消
     */
    public static Dialog createLoadingDialog(Context context, String msg) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // Padding is in raw pixels, not dp.
        layout.setPadding(40, 40, 40, 40);
        layout.addView(new ProgressBar(context));
        TextView tip = new TextView(context);
        tip.setText(msg);
        layout.addView(tip);
        Dialog dialog = new Dialog(context);
        // Not cancelable, so back or an outside tap cannot close it; only dismiss can.
        dialog.setCancelable(false);
        dialog.setContentView(layout);
        return dialog;
    }

    /**
     * 32 位 md5, 十六进制
     */
    public static String md5_32(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // Signum 1 makes BigInteger read the digest as positive. %032x pads with leading
            // zeros, so a digest starting 0x0a still gives 32 characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // Java guarantees both MD5 and UTF-8, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
