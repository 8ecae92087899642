/*
 * Loads SDK settings from a properties file in the app's assets into public static fields, and
 * records the app's version code. Only the first call does this. It caches the Properties, and
 * later calls return the cache without rereading, so values other code assigns to the fields are
 * left alone. language and gameId are not read from the file; they keep their defaults until they
 * are set elsewhere.
 */
package com.welbetec.gaeagame.base.android;

import android.content.Context;
import android.content.pm.PackageManager;

import com.welbetec.gaeagame.lib.log.GaeaLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * SDK 配置, 读自随应用发布的 assets/gaea_config.properties
 */
public class GaeaConfig {
    private static final String TAG = "GaeaConfig";
    public static final String CONFIG_FILE = "gaea_config.properties";

    public static String platform_source = "";
    public static String language = "en";
    public static String gameId = "";
    /**
     * signKey comes from key param1 and channel from key param2. Like the fields below, they stay
     * null when the key is missing or the file could not be read.
     */
    public static String signKey;
    public static String channel;
    public static String google_play_key;
    public static String preRegistrationRewardsID;
    public static String AppId_fb;
    public static String APPSecret_fb;
    public static String callbackurl_fb;
    public static String oauthCallback_twitter;
    public static String oauthConsumerKey_twitter;
    public static String oauthConsumerSecret_twitter;
    /**
     * Stays empty if the package lookup fails.
     */
    private static String clientVersion = "";
    private static Properties settings;

    /**
     * 只在进程中第一次调用时读取配置
     */
    public static Properties load(Context context) {
        if (settings != null) {
            return settings;
        }
        Properties p = new Properties();
        // Try-with-resources closes the stream. On IOException, p stays empty and every field gets
        // its default. That empty Properties is still cached, so a missing file is not read again.
        try (InputStream in = context.getAssets().open(CONFIG_FILE)) {
            p.load(in);
        } catch (IOException e) {
            GaeaLog.e(TAG, "load " + CONFIG_FILE + " failed: " + e.getMessage());
        }
        // Only platform_source has a default (""); every other getProperty call yields null for a
        // missing key.
        platform_source = p.getProperty("platform_source", "");
        signKey = p.getProperty("param1");
        channel = p.getProperty("param2");
        google_play_key = p.getProperty("google_play_key");
        preRegistrationRewardsID = p.getProperty("preRegistrationRewardsID");
        AppId_fb = p.getProperty("AppId_fb");
        APPSecret_fb = p.getProperty("APPSecret_fb");
        callbackurl_fb = p.getProperty("callbackurl_fb");
        oauthCallback_twitter = p.getProperty("oauthCallback_twitter");
        oauthConsumerKey_twitter = p.getProperty("oauthConsumerKey_twitter");
        oauthConsumerSecret_twitter = p.getProperty("oauthConsumerSecret_twitter");
        try {
            // The version code is turned into decimal text, so 42 becomes "42".
            clientVersion = String.valueOf(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            GaeaLog.e(TAG, e.getMessage());
        }
        // The cache is set only after every field is filled, so a returned cache means the fields
        // were already loaded.
        settings = p;
        return p;
    }

    public static String getClientVersion() {
        return clientVersion;
    }

    public static String getLanguage() {
        return language;
    }

    public static String getGameID() {
        return gameId;
    }
}
