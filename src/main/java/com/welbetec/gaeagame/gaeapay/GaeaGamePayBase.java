/*
 * Base class for payment channels. Subclasses override startReplacementOrders, startPurchase and
 * onActivityResult, while finish turns a result code into exactly one callback. The two static
 * listener fields are set by GaeaGamePay before each request and are shared by all instances, so
 * calling finish on any instance ends the current request.
 */
package com.welbetec.gaeagame.gaeapay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welbetec.gaeagame.base.android.GaeaGameUtil;
import com.welbetec.gaeagame.base.android.IGaeaPayCallbackListener;
import com.welbetec.gaeagame.base.android.IGaeaProductCallbackListener;
import com.welbetec.gaeagame.gaeapay.model.GaeaGamePayInfo;
import com.welbetec.gaeagame.lib.log.GaeaLog;

import java.lang.ref.WeakReference;

/**
 * 支付渠道的基类: 保存发起支付的 Activity, 由 finish 结束进行中的请求
 */
public class GaeaGamePayBase {
    private static final String TAG = "GaeaGamePayBase";

    /**
     * 进行中的支付请求的回调, finish 时交还结果后清空
     */
    public static IGaeaPayCallbackListener mPayListener;
    /**
     * 进行中的商品信息查询的回调, 成功由 GaeaGameUtil.getGoogleProductInforPost 交还, 失败由 finish 交还
     */
    public static IGaeaProductCallbackListener mProductListener;

    /**
     * Weak, so a pending payment does not keep the Activity alive after it is destroyed; get() may
     * return null.
     */
    protected WeakReference<Activity> mActivity;

    /**
     * key 为渠道的密钥 (Google Play 公钥), 子类使用时从 GaeaConfig 读取
     */
    public GaeaGamePayBase(Activity activity, String key) {
        mActivity = new WeakReference<Activity>(activity);
    }

    /**
     * 补单: 处理上次未完成的购买
     */
    public void startReplacementOrders() {
        GaeaLog.i(TAG, "startReplacementOrders");
    }

    public void startPurchase(GaeaGamePayInfo gaeaPayInfo) {
        GaeaLog.i(TAG, "startPurchase");
    }

    public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
    }

    /**
     * 结束进行中的请求: 4001 成功, 4003 取消, 其他为失败; 商品信息查询只会在失败时走到这里
     */
    public void finish(int resultCode, String response) {
        GaeaLog.i(TAG, "finish " + resultCode + " " + response);
        GaeaGameUtil.dismissProgressDialog();
        // Both listeners are copied and cleared before any callback runs. A callback that starts a
        // new request can therefore set fresh listeners without this call clearing them
        // afterwards. A second finish for the same request finds both fields null and calls
        // nothing.
        IGaeaPayCallbackListener payListener = mPayListener;
        IGaeaProductCallbackListener productListener = mProductListener;
        mPayListener = null;
        mProductListener = null;
        if (productListener != null) {
            productListener.onError(resultCode, response);
        } else if (payListener != null) {
            if (resultCode == 4001) {
                payListener.onSuccess(response);
            } else if (resultCode == 4003) {
                payListener.onCancel(response);
            } else {
                payListener.onError(resultCode, response);
            }
        }
    }
}
