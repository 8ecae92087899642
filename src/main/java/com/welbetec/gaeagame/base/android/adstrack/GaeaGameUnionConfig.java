/*
 * Fixed OAuth 1.0a parameter values: the HMAC-SHA1 signature method and protocol version 1.0.
 */
package com.welbetec.gaeagame.base.android.adstrack;

/**
 * OAuth 1.0a 签名参数
 */
public class GaeaGameUnionConfig {
    public static final String oauthSignatureMethod = "HMAC-SHA1";
    public static final String oauthVersion = "1.0";
}
