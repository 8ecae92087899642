/*
 * Holds the SDK's global context and login token, and runs initialization. Initialization loads
 * the config, clears the current user, sets up the server hosts, and posts an app-init request
 * whose result goes to the caller's listener. Language and game id live in GaeaConfig's static
 * fields and are set through this class. Changing the language clears the cached common request
 * parameters so they are rebuilt. Other calls, such as opening the user center, depend on the
 * login state kept here.
 */
package com.welbetec.gaeagame.base.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.appsflyer.AppsFlyerLib;
import com.gata.android.gatasdkbase.GATAAgent;
import com.welbetec.gaeagame.base.android.constant.GameURL;
import com.welbetec.gaeagame.base.android.model.GaeaUser;
import com.welbetec.gaeagame.base.android.utils.GaeaGameNetUtils;
import com.welbetec.gaeagame.lib.log.GaeaLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * SDK 基础: 初始化、语言、登录状态、用户中心
 */
public class GaeaGame {
    private static final String TAG = "GaeaGame";
    /**
     * verifyLanguage compares exactly, so "zh-TW" or "EN" counts as unsupported.
     */
    private static final List<String> SUPPORTED_LANGUAGES = Arrays.asList("en", "ja-JP", "ko-KR", "zh-CN", "zh-Hant-TW");

    /**
     * The context from the most recent init. Dialogs, toasts and string lookups in other helpers
     * use it.
     */
    public static Context CONTEXT;
    /**
     * Non-empty means logged in; init resets it to null.
     */
    public static String LOGIN_AUTH_TOKEN;

    /**
     * 初始化: 读取配置、设置服务器地址、请求 app-init; 重新初始化即注销当前用户
     */
    public static void init(Context context, final IGaeaInitCallbackListener listener) {
        if (CONTEXT != context) {
            // 加载框属于之前的 Activity
            GaeaGameUtil.progressDialog = null;
        }
        CONTEXT = context;
        // Only the first init in the process actually reads the config file; later ones reuse the
        // cached values.
        GaeaConfig.load(context);
        LOGIN_AUTH_TOKEN = null;
        GaeaUser.getInstance().loginToken = null;
        GaeaUser.getInstance().userId = null;
        GameURL.initGameURLHost();
        // A TreeMap keeps the parameters in key order for signing.
        Map<String, String> params = new TreeMap<String, String>();
        params.put("gameId", GaeaConfig.getGameID());
        GaeaGameNetUtils.asyncRequest(GameURL.getInitURL(), GaeaGameNetUtils.signParam(params), "POST",
                new GaeaGameNetUtils.GaeaGameRequestListener() {
                    @Override
                    public void onReturn(int resultCode, String response, String errorMsg) {
                        GaeaLog.d(TAG, "init result: " + resultCode + " " + response);
                        // Only -1 counts as failure here. Any other result code passes the
                        // response to onSuccess.
                        if (resultCode == -1) {
                            listener.onFail(resultCode, response);
                        } else {
                            listener.onSuccess(response);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        listener.onFail(errorCode, errorMsg);
                    }
                });
    }

    /**
     * Language and game id are set before init because init reads the game id into its request.
     */
    public static void init(Context context, String language, String gameId, IGaeaInitCallbackListener listener) {
        setLanguage(context, language);
        setGameId(gameId);
        init(context, listener);
    }

    public static void setLanguage(Context context, String language) {
        GaeaConfig.language = language;
        // 公共参数里缓存了语言, 重新生成
        GaeaGameNetUtils.commonParametersInstance = null;
    }

    /**
     * 不支持的语言改用英文
     */
    public static void verifyLanguage() {
        if (!SUPPORTED_LANGUAGES.contains(GaeaConfig.language)) {
            GaeaLog.i(TAG, "unsupported language " + GaeaConfig.language + ", use en");
            // setLanguage does not use its context, so this works even before init has set
            // CONTEXT.
            setLanguage(CONTEXT, "en");
        }
    }

    public static boolean isLogin() {
        return !TextUtils.isEmpty(LOGIN_AUTH_TOKEN);
    }

    public static void setGameId(String gameId) {
        GaeaConfig.gameId = gameId;
    }

    public static void setCollectAndroidID(boolean isExist) {
        GATAAgent.setCollectAndroidID(isExist);
    }

    /**
     * Only logs the result; it takes no action.
     */
    public static void gaeaOnActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        GaeaLog.d(TAG, "gaeaOnActivityResult " + requestCode + " " + resultCode);
    }

    /**
     * 广告统计: 进入游戏
     */
    public static void gaeaAdPlayGame(Context context, String gameId, String serverId, String roleId,
            String roleName) {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("gameId", gameId);
        values.put("serverId", serverId);
        values.put("roleId", roleId);
        values.put("roleName", roleName);
        // Logs a "play_game" event carrying the game, server and role values.
        AppsFlyerLib.getInstance().logEvent(context, "play_game", values);
    }

    /**
     * 用户中心: 登录后在 WebView 中打开带签名参数的用户中心页
     */
    public static void createUserCenter(Context context, String gameId, String serverId, String roleId,
            String roleName) {
        // Without a login token, nothing is shown and only an error is logged.
        if (!isLogin()) {
            GaeaLog.e(TAG, "createUserCenter: not logged in");
            return;
        }
        // A TreeMap keeps the parameters in key order for getUcUrlParams.
        Map<String, String> params = new TreeMap<String, String>();
        params.put("gameId", gameId);
        params.put("serverId", serverId);
        params.put("roleId", roleId);
        params.put("roleName", roleName);
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(GaeaGameNetUtils.getUcUrlParams(GameURL.getUserCenterURL(), params));
        Dialog dialog = new Dialog(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        dialog.setContentView(webView);
        dialog.show();
    }
}
