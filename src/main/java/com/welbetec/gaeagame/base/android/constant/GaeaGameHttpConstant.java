/*
 * Endpoint addresses for Twitter OAuth 1.0a sign-in and for Facebook authorization, token exchange
 * and user lookup. The fields are static but not final, so other code can reassign them.
 */
package com.welbetec.gaeagame.base.android.constant;

/**
 * 第三方授权与分享的地址
 */
public class GaeaGameHttpConstant {
    // Twitter OAuth 1.0a
    public static String twitterRequestForTokenUrl = "https://api.twitter.com/oauth/request_token";
    public static String twitterAuthorizeUrl = "https://api.twitter.com/oauth/authorize";
    public static String twitterAccessTokenUrl = "https://api.twitter.com/oauth/access_token";

    // Facebook: 授权页与换取 access_token 的地址后直接拼接参数
    public static String fb_Token = "https://www.facebook.com/dialog/oauth?";
    public static String fb_ACCESS_TOKEN = "https://graph.facebook.com/oauth/access_token?";
    /**
     * Unlike the two addresses above it has no trailing '?', so appended parameters need their own
     * separator.
     */
    public static String fb_user = "https://graph.facebook.com/me";
}
