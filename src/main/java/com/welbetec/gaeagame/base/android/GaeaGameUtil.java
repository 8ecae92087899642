/*
 * Shared helpers: an immersive full-screen switch, a single loading dialog, a confirm dialog, a
 * version-name lookup, random strings, and delivery of queried Google Play products to the pending
 * product listener. The loading dialog lives in a static field, is touched only through runOnMain,
 * and is built on GaeaGame.CONTEXT. GaeaGame.init clears that field when the context changes.
 */
package com.welbetec.gaeagame.base.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;

import com.android.billingclient.api.SkuDetails;
import com.welbetec.gaeagame.base.android.utils.GaeaGameStringUtil;
import com.welbetec.gaeagame.gaeapay.GaeaGamePayBase;
import com.welbetec.gaeagame.lib.log.GaeaLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.List;

public class GaeaGameUtil {
    private static final String TAG = "GaeaGameUtil";
    /**
     * Used for showTipsDialog, the only instance method.
     */
    private static final GaeaGameUtil instance = new GaeaGameUtil();
    private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();
    /**
     * Package-private so GaeaGame.init can drop it. At most one loading dialog is referenced at a
     * time.
     */
    static Dialog progressDialog;

    public static GaeaGameUtil getInstance() {
        return instance;
    }

    /**
     * 全屏: 隐藏状态栏与导航栏, 滑动边缘时暂时显示
     */
    public static void setAutoFullScreen(Window window) {
        // With IMMERSIVE_STICKY, an edge swipe shows the bars briefly and they hide again by
        // themselves.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * 在 SDK 的 Activity 上显示加载框, msg 为空时显示 loading
     */
    public static void showProgressDialog(final String msg) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // A dialog that is already showing is kept, so a second call with a different
                // message does not change its text.
                if (progressDialog != null && progressDialog.isShowing()) {
                    return;
                }
                Context context = GaeaGame.CONTEXT;
                progressDialog = GameUtils.createLoadingDialog(context,
                        msg != null ? msg : GaeaGameStringUtil.resIdtoString(context, "loading"));
                progressDialog.show();
            }
        });
    }

    public static void dismissProgressDialog() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Clearing the field lets the next show build a fresh dialog.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    static void runOnMain(Runnable runnable) {
        // Runs inline when already on the main thread; otherwise it is posted to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * 确认对话框: 确定执行 listener, 取消只关闭对话框
     */
    public void showTipsDialog(Context context, String msg, DialogInterface.OnClickListener listener) {
        // The cancel button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(GaeaGameStringUtil.resIdtoString(context, "dialog_button_ok"), listener)
                .setNegativeButton(GaeaGameStringUtil.resIdtoString(context, "dialog_button_cancel"), null)
                .show();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            GaeaLog.e(TAG, e.getMessage());
            // Falls back to an empty string when the package lookup fails.
            return "";
        }
    }

    public static String RandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn independently from 62 choices, so length 8 gives 62^8
            // possible strings. Length 0 gives "", and a negative length throws from the
            // StringBuilder constructor.
            sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * 把查询到的 Google 商品交给进行中的商品信息查询: 各商品 JSON 组成的数组
     */
    public static void getGoogleProductInforPost(List<SkuDetails> skuDetailsList) {
        JSONArray products = new JSONArray();
        try {
            for (SkuDetails skuDetails : skuDetailsList) {
                // A JSONException ends the loop, but the products parsed before it are still
                // delivered.
                products.put(new JSONObject(skuDetails.getOriginalJson()));
            }
        } catch (JSONException e) {
            GaeaLog.e(TAG, "getGoogleProductInforPost: " + e.getMessage());
        }
        // The listener is taken and cleared before it is called, so each result reaches it once; a
        // call with no pending query does nothing.
        IGaeaProductCallbackListener listener = GaeaGamePayBase.mProductListener;
        GaeaGamePayBase.mProductListener = null;
        if (listener != null) {
            listener.onSuccess(products.toString());
        }
    }
}
