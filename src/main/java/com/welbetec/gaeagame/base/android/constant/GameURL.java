/*
 * Builds absolute endpoint URLs for the account, payment and user-center services by appending
 * fixed relative paths to one shared, mutable host string. PASSPORT_HOST starts as the norravex
 * production host and is replaced by initGameURLHost according to GaeaConfig.platform_source, so
 * that call must run before any getter whose result should reflect the configured platform. For
 * the overseas source it also fills a public list of four regional proxy hosts, ordered by
 * GaeaConfig.language. Every getter reads the host at call time, so a URL a caller stored earlier
 * keeps whatever host was current then.
 */
package com.welbetec.gaeagame.base.android.constant;

import android.text.TextUtils;

import com.welbetec.gaeagame.base.android.GaeaConfig;

import java.util.ArrayList;
import java.util.List;

public class GameURL {
    /**
     * Constant false, so each ternary below picks the production host; it drives the field default
     * and the norravex and douwu branches, but not the overseas branch.
     */
    private static final boolean IS_TEST_ENVIRONMENT = false;
    private static final String PASSPORT_HOST_NORRAVEX = "https://account.platform-one.example/";
    private static final String PASSPORT_HOST_TEST_NORRAVEX = "https://account5.platform-one.example/";
    private static final String PASSPORT_HOST_DOUWU = "http://account2.platform-two.example:31098/";
    /**
     * Same string as the production douwu host, so douwu resolves identically in either
     * environment.
     */
    private static final String PASSPORT_HOST_TEST_DOUWU = "http://account2.platform-two.example:31098/";
    private static final String PASSPORT_HOST_OVERSEAS = "https://passport.global-portal.example/";
    private static final String PASSPORT_HOST_TEST_OVERSEAS = "https://passport5.global-portal.example/";

    private static final String PASSPORT_HOST_PROXY_HK = "https://passport.portal-hk.example/";
    private static final String PASSPORT_HOST_PROXY_JP = "https://passport.portal-jp.example/";
    private static final String PASSPORT_HOST_PROXY_KR = "https://passport.portal-kr.example/";
    private static final String PASSPORT_HOST_PROXY_SG = "https://passport.portal-sg.example/";
    /**
     * Filled only by the overseas branch of initGameURLHost, which appends without clearing, so a
     * second overseas call leaves eight entries with each proxy listed twice; stays empty for
     * other sources.
     */
    public static List<String> PASSPORT_HOST_PROXY_LIST = new ArrayList<String>();

    /**
     * Non-final default used until initGameURLHost replaces it.
     */
    public static String PASSPORT_HOST = IS_TEST_ENVIRONMENT ? PASSPORT_HOST_TEST_NORRAVEX : PASSPORT_HOST_NORRAVEX;

    // API URL path
    private static final String PASSPORT_INIT_URL_QUERY = "api/app-init";
    private static final String PASSPORT_LOGIN_URL_QUERY = "api/login";
    private static final String PASSPORT_SOCIAL_LOGIN_URL_QUERY = "api/quick";
    private static final String PASSPORT_REGISTER_URL_QUERY = "api/register";
    private static final String PASSPORT_RESET_PW_URL_QUERY = "api/reset-password-apply";
    private static final String PAY_CREATE_ORDER_URL_QUERY = "api/create-order";
    private static final String PAY_GOOGLE_PAYMENT_URL_QUERY = "api/google-payment";
    private static final String PAY_WEB_URL_QUERY = "pay-web/index";
    private static final String PASSPORT_APP_CONFIG_URL_QUERY = "api/app-config";
    private static final String PAY_GOOGLE_WELFARE_URL_QUERY = "api/google-welfare-payment";
    private static final String PAY_TWDGD_PAYMENT_URL_QUERY = "api/taiwan-mobile-payment";
    private static final String PAY_MYCARD_CREATE_ORDER_URL_QUERY = "api/mycard-auth-code";
    private static final String PAY_MYCARD_PAYMENT_URL_QUERY = "api/mycard-payment";
    private static final String PAY_ONESTORE_PAYMENT_URL_QUERY = "api/one-store-payment";
    private static final String PAY_GOODINFO_URL_QUERY = "api/get-good-info";
    private static final String PASSPORT_USERCENTER_URL_QUERY = "ucenter/index";

    public static String getInitURL(){
        return PASSPORT_HOST + PASSPORT_INIT_URL_QUERY;
    }

    public static String getLoginURL() {
        return PASSPORT_HOST + PASSPORT_LOGIN_URL_QUERY;
    }

    public static String getSocialLoginURL() {
        return PASSPORT_HOST + PASSPORT_SOCIAL_LOGIN_URL_QUERY;
    }

    public static String getRegisterURL() {
        return PASSPORT_HOST + PASSPORT_REGISTER_URL_QUERY;
    }

    public static String getResetPasswordURL() {
        return PASSPORT_HOST + PASSPORT_RESET_PW_URL_QUERY;
    }

    public static String getCreateOrderURL() {
        return PASSPORT_HOST + PAY_CREATE_ORDER_URL_QUERY;
    }

    public static String getUserCenterURL() {
        return PASSPORT_HOST + PASSPORT_USERCENTER_URL_QUERY;
    }

    /**
     * These user-center paths are inline literals and, unlike the constant-based paths, end with a
     * trailing slash.
     */
    public static String getBindEmailURL() {
        return PASSPORT_HOST + "ucenter/bind-email/";
    }
    public static String getVerifyEmailURL() {
        return PASSPORT_HOST + "ucenter/verify-email/";
    }
    public static String getModifyPasswordURL() {
        return PASSPORT_HOST + "ucenter/modify-password/";
    }
    public static String getCallCenterURL() {
        return PASSPORT_HOST + "ucenter/help/";
    }

    public static String getGooglePaymentURL() {
        return PASSPORT_HOST + PAY_GOOGLE_PAYMENT_URL_QUERY;
    }

    public static String getWebPayURL(){
        return PASSPORT_HOST + PAY_WEB_URL_QUERY;
    }

    public static String getAppConfigURL(){
        return PASSPORT_HOST + PASSPORT_APP_CONFIG_URL_QUERY;
    }
    public static String getGoogleWelfareURL(){
        return PASSPORT_HOST + PAY_GOOGLE_WELFARE_URL_QUERY;
    }

    public static String getTwDgdPaymentURL(){
        return PASSPORT_HOST + PAY_TWDGD_PAYMENT_URL_QUERY;
    }
    public static String getMyCardCreateOrderURL(){
        return PASSPORT_HOST + PAY_MYCARD_CREATE_ORDER_URL_QUERY;
    }
    public static String getMyCardPaymentURL(){
        return PASSPORT_HOST + PAY_MYCARD_PAYMENT_URL_QUERY;
    }
    public static String getOneStorePaymentURL(){
        return PASSPORT_HOST + PAY_ONESTORE_PAYMENT_URL_QUERY;
    }
    public static String getGoodInfoURL(){
        return PASSPORT_HOST + PAY_GOODINFO_URL_QUERY;
    }


    public static String getOrderCenterURL() {
        return PASSPORT_HOST + "ucenter/order-list/";
    }

    /**
     * Picks the host for the configured platform source and, for overseas, orders the proxy
     * fallbacks; affects every getter above through the shared static state.
     */
    public static void initGameURLHost(){
        // Calls equals on platform_source itself, so a null source throws NullPointerException; a
        // value matching none of the three branches leaves PASSPORT_HOST and the proxy list
        // unchanged.
        if(GaeaConfig.platform_source.equals("overseas")){
            PASSPORT_HOST = PASSPORT_HOST_OVERSEAS;
            // proxy host order depends on the client language
            if(!TextUtils.equals(GaeaConfig.language,"zh-Hant-TW")){
                // Each branch adds all four proxies and only the order differs; for "ja-JP" the
                // list becomes JP, KR, HK, SG.
                if(TextUtils.equals(GaeaConfig.language,"ja-JP")){
                    PASSPORT_HOST_PROXY_LIST.add(PASSPORT_HOST_PROXY_JP);
                    PASSPORT_HOST_PROXY_LIST.add(PASSPORT_HOST_PROXY_KR);
                    PASSPORT_HOST_PROXY_LIST.add(PASSPORT_HOST_PROXY_HK);
                    PASSPORT_HOST_PROXY_LIST.add(PASSPORT_HOST_PROXY_SG);
                }else if(TextUtils.equals(GaeaConfig.language,"ko-KR")){
                    // "ko-KR" yields KR, JP, HK, SG, swapping the first two relative to Japanese.
                    PASSPORT_HOST_PROXY_LIST.add(PASSPORT_HOST_PROXY_KR);
                    PASSPORT_HOST_PROXY_LIST.add(PASSPORT_HOST_PROXY_JP);
                    PASSPORT_HOST_PROXY_LIST.add(PASSPORT_HOST_PROXY_HK);
                    PASSPORT_HOST_PROXY_LIST.add(PASSPORT_HOST_PROXY_SG);
                }else {
                    // Any other language, including null, yields SG, HK, JP, KR.
                    PASSPORT_HOST_PROXY_LIST.add(PASSPORT_HOST_PROXY_SG);
                    PASSPORT_HOST_PROXY_LIST.add(PASSPORT_HOST_PROXY_HK);
                    PASSPORT_HOST_PROXY_LIST.add(PASSPORT_HOST_PROXY_JP);
                    PASSPORT_HOST_PROXY_LIST.add(PASSPORT_HOST_PROXY_KR);
                }
            }else {
                // "zh-Hant-TW" yields HK, SG, JP, KR.
                PASSPORT_HOST_PROXY_LIST.add(PASSPORT_HOST_PROXY_HK);
                PASSPORT_HOST_PROXY_LIST.add(PASSPORT_HOST_PROXY_SG);
                PASSPORT_HOST_PROXY_LIST.add(PASSPORT_HOST_PROXY_JP);
                PASSPORT_HOST_PROXY_LIST.add(PASSPORT_HOST_PROXY_KR);
            }

        }else if(GaeaConfig.platform_source.equals("norravex")) {
            // Re-selects the same value as the field initializer, restoring the default if the
            // host had been changed.
            PASSPORT_HOST = IS_TEST_ENVIRONMENT ? PASSPORT_HOST_TEST_NORRAVEX : PASSPORT_HOST_NORRAVEX;
        }else if(GaeaConfig.platform_source.equals("douwu")){
            // Douwu uses plain http on port 31098, unlike the https hosts of the other sources.
            PASSPORT_HOST = IS_TEST_ENVIRONMENT ? PASSPORT_HOST_TEST_DOUWU : PASSPORT_HOST_DOUWU;
        }
    }
}
