// Stand-in for Tencent XG push's XGPushManager: registers this install under one token that stays across calls.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class XGPushManager {
    public static void registerPush(Context context, XGIOperateCallback callback) {
        SharedPreferences preferences = XGPushConfig.preferences(context);
        String token;
        synchronized (XGPushManager.class) {
            token = preferences.getString(XGPushConfig.KEY_TOKEN, "");
            if (token.isEmpty()) {
                // A random local token; the real service gets one from its servers.
                token = UUID.randomUUID().toString().replace("-", "");
                preferences.edit().putString(XGPushConfig.KEY_TOKEN, token).commit();
            }
        }
        Log.d(XGPushConfig.TAG, "registerPush token " + token);
        if (callback != null) {
            callback.onSuccess(token, 0);
        }
    }
}
