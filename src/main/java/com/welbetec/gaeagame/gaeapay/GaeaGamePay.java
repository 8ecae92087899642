/*
 * Static entry point for payments that routes game calls to one shared GaeaGoogleInAppPurchaseV3
 * held in mGooglePay. init builds the module and runs order replacement, while gaeaPay and
 * googleWelfare build a fresh module for each request. onActivityResult and googleProductInfo
 * forward to whichever module was created last, so one of the creating calls must run first.
 * Before a request, the listener fields of GaeaGamePayBase are set so that only one of the pay or
 * product callbacks is active. Web pay does not use the module and opens a URL instead.
 */
package com.welbetec.gaeagame.gaeapay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.welbetec.gaeagame.base.android.GaeaConfig;
import com.welbetec.gaeagame.base.android.IGaeaPayCallbackListener;
import com.welbetec.gaeagame.base.android.IGaeaProductCallbackListener;
import com.welbetec.gaeagame.base.android.constant.GameURL;
import com.welbetec.gaeagame.base.android.utils.GaeaGameNetUtils;
import com.welbetec.gaeagame.gaeapay.model.GaeaGamePayInfo;
import com.welbetec.gaeagame.googlepay.GaeaGoogleInAppPurchaseV3;
import com.welbetec.gaeagame.lib.log.GaeaLog;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * 支付入口: Google 内购、预约奖励、商品信息与网页支付
 */
public class GaeaGamePay {
    private static final String TAG = "GaeaGamePay";

    /**
     * Replaced by init, gaeaPay and googleWelfare, and read by onActivityResult and
     * googleProductInfo.
     */
    private static GaeaGoogleInAppPurchaseV3 mGooglePay;

    /**
     * 创建 Google 内购模块并处理上次未完成的购买
     */
    public static void init(Activity activity) {
        mGooglePay = new GaeaGoogleInAppPurchaseV3(activity, GaeaConfig.google_play_key);
        mGooglePay.startReplacementOrders();
    }

    /**
     * Google 内购. 参数依次是游戏传给 GameActivity.iap 的值; 结果交给 listener.
     * 每个请求用新的内购模块, 订阅、补单、预约奖励的标记只属于这一单
     */
    public static void gaeaPay(Context context, String serverId, String roleId, String roleLevel, String gameOrder,
            String productId, String curProductId, String payExt, IGaeaPayCallbackListener listener) {
        // Clearing the product listener matters because GaeaGamePayBase.finish prefers the product
        // listener when both are set, which would send this payment's result to the wrong
        // callback.
        GaeaGamePayBase.mProductListener = null;
        GaeaGamePayBase.mPayListener = listener;
        mGooglePay = new GaeaGoogleInAppPurchaseV3((Activity) context, GaeaConfig.google_play_key);
        mGooglePay.startPurchase(new GaeaGamePayInfo(serverId, roleId, roleLevel, gameOrder, productId,
                curProductId, payExt));
    }

    /**
     * 发放 Google 预约奖励: 奖励商品固定为 GaeaConfig.preRegistrationRewardsID, 购买记录从 Google 查询
     */
    public static void googleWelfare(Context context, String sku, String purchaseToken) {
        GaeaLog.i(TAG, "googleWelfare " + sku + " " + purchaseToken);
        mGooglePay = new GaeaGoogleInAppPurchaseV3((Activity) context, GaeaConfig.google_play_key);
        mGooglePay.startGoogleWelfare(new GaeaGamePayInfo("", "", "", "", sku, "", ""));
    }

    /**
     * 网页支付: 在浏览器中打开带签名参数的支付页
     */
    public static void gaeaWebPay(Context context, String gameId, String serverId, String roleId, String roleName,
            String productId) {
        // The TreeMap keeps the keys in alphabetical order when they are turned into the query
        // string.
        Map<String, String> params = new TreeMap<String, String>();
        params.put("gameId", gameId);
        params.put("serverId", serverId);
        params.put("roleId", roleId);
        params.put("roleName", roleName);
        params.put("productId", productId);
        String url = GaeaGameNetUtils.getGetUrl(GameURL.getWebPayURL(), params);
        GaeaLog.i(TAG, "gaeaWebPay " + url);
        // ACTION_VIEW hands the URL to whatever app handles it, normally a browser.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        // Forwards to the module created last, so a result always reaches the newest module.
        mGooglePay.onActivityResult(context, requestCode, resultCode, data);
    }

    /**
     * 查询应用内商品的信息, 结果为商品 JSON 的数组
     */
    public static void googleProductInfo(Context context, ArrayList<String> productIds,
            IGaeaProductCallbackListener listener) {
        // After this only the product listener is set, so finish reports this query's failure to
        // it.
        GaeaGamePayBase.mPayListener = null;
        GaeaGamePayBase.mProductListener = listener;
        mGooglePay.queryProductInfo(productIds);
    }
}
