/*
 * Looks up string resources by name, falling back to the name itself, and computes Base64-encoded
 * HMAC-SHA1 signatures.
 */
package com.welbetec.gaeagame.base.android.utils;

import android.content.Context;
import android.util.Base64;

import com.welbetec.gaeagame.base.android.GaeaGame;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GaeaGameStringUtil {
    /**
     * 按名称取字符串资源, 找不到时返回名称本身
     */
    public static String resIdtoString(Context context, String name) {
        int id = GaeaGameRhelperUtil.getStringResIDByName(context, name);
        // Example: when no "loading" string exists, the text "loading" itself comes back.
        return id == 0 ? name : context.getString(id);
    }

    public static String resIdtoString(String name) {
        // Uses GaeaGame.CONTEXT, which GaeaGame.init sets.
        return resIdtoString(GaeaGame.CONTEXT, name);
    }

    /**
     * HMAC-SHA1 签名, Base64 编码 (OAuth 1.0a)
     */
    public static String computeHmac(String data, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
        // Key and data are both encoded as UTF-8; NO_WRAP keeps the output on one line.
        return Base64.encodeToString(mac.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
