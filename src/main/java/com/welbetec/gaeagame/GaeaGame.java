/*
 * A static facade that passes game calls on to SDK classes: setup, language, login state and game
 * id go to the base class of the same simple name, purchases and product lookups to GaeaGamePay,
 * sharing to GaeaGameShare, and resource and dialog helpers to utility classes. Methods keep no
 * state and pass arguments straight through, some after a debug log line. Both init overloads also
 * set up payment, so their context must be an Activity. Activity results must be passed in through
 * gaeaOnActivityResult, which hands them to payment, sharing and the base class in turn.
 */
package com.welbetec.gaeagame;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Window;

import com.welbetec.gaeagame.base.android.GaeaGameUtil;
import com.welbetec.gaeagame.base.android.GameUtils;
import com.welbetec.gaeagame.base.android.IGaeaInitCallbackListener;
import com.welbetec.gaeagame.base.android.IGaeaLoginCenterListener;
import com.welbetec.gaeagame.base.android.IGaeaPayCallbackListener;
import com.welbetec.gaeagame.base.android.IGaeaProductCallbackListener;
import com.welbetec.gaeagame.base.android.IGaeaShareCallbackListener;
import com.welbetec.gaeagame.base.android.utils.GaeaGameRhelperUtil;
import com.welbetec.gaeagame.gaeapay.GaeaGamePay;
import com.welbetec.gaeagame.lib.log.GaeaLog;
import com.welbetec.gaeagame.login.GaeaGameLogin;
import com.welbetec.gaeagame.share.GaeaGameShare;

import java.util.ArrayList;

public class GaeaGame {

    /**
     * Log tag taken from the simple class name, "GaeaGame".
     */
    private static final String TAG = GaeaGame.class.getSimpleName();

    public static void createUserCenter(Context context, String gameId,
            String serverId, String roleId, String roleName) {
        com.welbetec.gaeagame.base.android.GaeaGame.createUserCenter(context,
                gameId, serverId, roleId, roleName);
    }

    /**
     * 初始化方法
     */
    public static void init(Context context,
            IGaeaInitCallbackListener listener) {
        // The base SDK is initialized before payment; the cast throws ClassCastException if the
        // context is not an Activity.
        com.welbetec.gaeagame.base.android.GaeaGame.init(context,listener);
    	GaeaGamePay.init((Activity)context);

    }

    /**
     * Same as the two-argument init, but it also hands a language and game id to the base class.
     */
    public static void init(Context context, String language, String gameId,
            IGaeaInitCallbackListener listener) {
        com.welbetec.gaeagame.base.android.GaeaGame.init(context, language, gameId, listener);
    	GaeaGamePay.init((Activity)context);

    }

    // 支付方法
    public static void gaeaPay(Context context, String serverId,
            String roleId, String roleLevel, String gameOrder, String productId, String curProductId,
            String payExt, IGaeaPayCallbackListener listener) {
    	// Only productId is logged; curProductId and payExt go through unchanged.
    	GaeaLog.d(TAG, ">>>>>>>>>>>>, gaeaPay.productId: " + productId);
        GaeaGamePay.gaeaPay(context, serverId, roleId, roleLevel, gameOrder,
                productId, curProductId, payExt, listener);
    }

    /**
     * 发放Google预约奖励
     */
    public static void gaeaGoogleWelfare(Context context, String sku_id, String purchaseToken) {
    	GaeaLog.d(TAG, ">>>>>>>>>>>>, 预约奖励发放 ");
		GaeaGamePay.googleWelfare(context, sku_id, purchaseToken);
    }

    public static void gaeaWebPay(Context context, String gameId,
            String serverId, String roleId, String roleName, String productId) {
        GaeaGamePay.gaeaWebPay(context, gameId, serverId, roleId, roleName,
                productId);
    }

    /**
     * 更改语言接口
     */
    public static void setLanguage(Context context, String language) {
            com.welbetec.gaeagame.base.android.GaeaGame.setLanguage(context, language);
    }

    /**
     * Read from the base class on each call; nothing is cached here.
     */
    public static boolean isLogin() {
        return com.welbetec.gaeagame.base.android.GaeaGame.isLogin();
    }

    /**
     * 登录接口平台
     */
    public static void showGaeaLoginCenter(Context context,
            IGaeaLoginCenterListener listener) {
    	// Goes through the GaeaGameLogin singleton, and the result arrives through listener.
    	GaeaGameLogin.getInstance().showGaeaLoginCenter(context, listener);

    }

    public static void gaeaOnActivityResult(Context context, int requestCode,
            int resultCode, Intent data) {
        // Every result reaches all three handlers, in this order: payment, sharing, then the base
        // class.
        GaeaGamePay.onActivityResult(context, requestCode, resultCode, data);
        GaeaGameShare.gaeaOnActivityResult(context, requestCode, resultCode,
                data);
        com.welbetec.gaeagame.base.android.GaeaGame.gaeaOnActivityResult(context, requestCode, resultCode,
                data);
    }

    /**
     * Empty body: the flag is ignored.
     */
    @Deprecated
    public static void enableDebugLogging(boolean bool) {
    }

    /**
     * Resolves a resource id from its name at run time; the drawable lookup below differs only in
     * resource type.
     */
    public static int getStringResIDByName(Context context, String name) {
        return GaeaGameRhelperUtil.getStringResIDByName(context, name);
    }

    public static int getDrawableResIDByName(Context context, String name) {
        return GaeaGameRhelperUtil.getDrawableResIDByName(context, name);
    }

    public static Dialog createLoadingDialog(Context context, String msg) {
        return GameUtils.createLoadingDialog(context, msg);
    }

    public static void gaeaAdPlayGame(Context context, String gameId,
            String serverId, String gaeaRoleId, String gaeaRoleName) {
        com.welbetec.gaeagame.base.android.GaeaGame.gaeaAdPlayGame(context, gameId, serverId, gaeaRoleId,
                gaeaRoleName);

    }

    /**
     * Sets the id only in the base class; the four-argument init also passes one.
     */
    public static void setGameId(String _gameId) {
        com.welbetec.gaeagame.base.android.GaeaGame.setGameId(_gameId);
    }

    /**
     * 获取商品的具体信息
     */
    public static void googleProductInfo(Context ctx,
            ArrayList<String> productIds,
            IGaeaProductCallbackListener listener) {
        // Product details come back through listener; this method returns nothing.
        GaeaGamePay.googleProductInfo(ctx, productIds, listener);
    }

    public static void verifyLanguage() {
        com.welbetec.gaeagame.base.android.GaeaGame.verifyLanguage();
    }

    /**
     * Deprecated but, unlike enableDebugLogging, still forwards the flag.
     */
    @Deprecated
    public static void setCollectAndroidID(boolean isExist) {
        com.welbetec.gaeagame.base.android.GaeaGame.setCollectAndroidID(isExist);
    }

    public static void setAutoFullScreen(Window window) {
        GaeaGameUtil.setAutoFullScreen(window);
    }

    /**
     * Facebook link and Bitmap photo shares report through listener; the Uri photo and video forms
     * take no listener.
     */
    public static void shareFBLink(Activity activity, String link,
            IGaeaShareCallbackListener listener) {
        GaeaGameShare.shareFBLink(activity, link, listener);
    }

    public static void shareFBPhoto(Activity activity, Uri uri) {
        GaeaGameShare.shareFBPhoto(activity, uri);
    }

    public static void shareFBPhoto(Activity activity, Bitmap bitmap,
            IGaeaShareCallbackListener listener) {
        GaeaGameShare.shareFBPhoto(activity, bitmap, listener);
    }

    public static void shareFBVideo(Activity activity, Uri uri) {
        GaeaGameShare.shareFBVideo(activity, uri);
    }

    /**
     * Twitter shares take text plus, for video, an mp4 path, and for photos, a list of image
     * paths.
     */
    public static void shareTwitterText(Activity activity, String textMsg,IGaeaShareCallbackListener listener) {
        GaeaGameShare.shareTwitterText(activity, textMsg, listener);
    }

    public static void shareTwitterVideo(Activity activity, String textMsg,String mp4Path,IGaeaShareCallbackListener listener) {
        GaeaGameShare.shareTwitterVideo(activity, textMsg, mp4Path, listener);
    }

    public static void shareTwitterPhoto(Activity activity, String textMsg,ArrayList<String> imagePaths,IGaeaShareCallbackListener listener) {
        GaeaGameShare.shareTwitterPhoto(activity, textMsg, imagePaths, listener);
    }

    /**
     * Instagram shares, like the generic sharePhoto and shareVideo below, take only a Uri and
     * report nothing back.
     */
    public static void shareInsPhoto(Activity activity, Uri uri) {
        GaeaGameShare.shareInsPhoto(activity, uri);
    }

    public static void shareInsVideo(Activity activity, Uri uri) {
        GaeaGameShare.shareInsVideo(activity, uri);
    }

    public static void sharePhoto(Activity activity, Uri uri) {
        GaeaGameShare.sharePhoto(activity, uri);
    }

    public static void shareVideo(Activity activity, Uri uri) {
        GaeaGameShare.shareVideo(activity, uri);
    }


}
