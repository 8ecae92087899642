// Stand-in for Tencent XG push's XGPushConfig: settings and the install's push token, kept in SharedPreferences.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class XGPushConfig {
    static final String TAG = "XGPush";
    static final String PREFERENCES = "xg_push";
    static final String KEY_TOKEN = "token";
    static final String KEY_OTHER_PUSH = "other_push";

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Lets vendor channels (FCM, Huawei, Xiaomi...) carry the pushes; only remembered here. */
    public static void enableOtherPush(Context context, boolean enable) {
        Log.d(TAG, "enableOtherPush " + enable);
        preferences(context).edit().putBoolean(KEY_OTHER_PUSH, enable).apply();
    }

    /** The token registerPush gave this install, or "" before it has registered. */
    public static String getToken(Context context) {
        return preferences(context).getString(KEY_TOKEN, "");
    }
}
