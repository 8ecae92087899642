/*
 * Creates a Gaea server order before a Google purchase by sending a signed POST built from the
 * login token, the game ID and the GaeaGamePayInfo fields. On any reply other than a refusal, it
 * stores the returned order number in preferences and then passes the result on. The stored value
 * is keyed per product, so a later order for the same product overwrites it.
 */
package com.welbetec.gaeagame.gaeapay;

import android.app.Activity;

import com.welbetec.gaeagame.base.android.GaeaConfig;
import com.welbetec.gaeagame.base.android.GaeaGame;
import com.welbetec.gaeagame.base.android.constant.GameURL;
import com.welbetec.gaeagame.base.android.utils.GaeaGameNetUtils;
import com.welbetec.gaeagame.base.sqlite.GaeaGameSharedPreferencesUtil;
import com.welbetec.gaeagame.gaeapay.model.GaeaGamePayInfo;
import com.welbetec.gaeagame.lib.log.GaeaLog;

import java.util.Map;
import java.util.TreeMap;

public class GaeaGamePayManager {
    private static final String TAG = "GaeaGamePayManager";

    /**
     * 创建Gaea订单. 成功时服务器在 data 中返回订单号, 按 "gaeaorder_" + 商品ID 保存, 补单时据此取回
     */
    public static void gaeaCreateOrderRequest(final Activity activity, final GaeaGamePayInfo payInfo,
            final GaeaGameNetUtils.GaeaGameRequestListener listener) {
        // The TreeMap hands signParam the keys in alphabetical order.
        Map<String, String> signMap = new TreeMap<String, String>();
        // GaeaGame.LOGIN_AUTH_TOKEN holds the sign from the last successful login in
        // GaeaGameLogin.
        signMap.put("loginToken", GaeaGame.LOGIN_AUTH_TOKEN);
        signMap.put("gameId", GaeaConfig.getGameID());
        signMap.put("serverId", payInfo.getServerId());
        signMap.put("roleId", payInfo.getRoleId());
        signMap.put("roleLevel", payInfo.getRoleLevel());
        signMap.put("gameOrder", payInfo.getGameOrder());
        signMap.put("productId", payInfo.getProductId());
        signMap.put("payExt", payInfo.getPayExt());
        GaeaGameNetUtils.asyncRequest(GameURL.getCreateOrderURL(), GaeaGameNetUtils.signParam(signMap), "POST",
                new GaeaGameNetUtils.GaeaGameRequestListener() {
                    @Override
                    public void onReturn(int resultCode, String response, String orderNo) {
                        GaeaLog.i(TAG, "create order " + resultCode + " " + response + " " + orderNo);
                        // -1 marks a server refusal, as in GaeaResponse. Any other code stores
                        // orderNo; for example, product "gem_1" is saved under "gaeaorder_gem_1".
                        if (resultCode != -1) {
                            GaeaGameSharedPreferencesUtil.putString(activity, "gaeaorder_" + payInfo.getProductId(), orderNo);
                        }
                        listener.onReturn(resultCode, response, orderNo);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        // Transport errors skip the preference write and go straight to the
                        // caller's listener.
                        listener.onError(errorCode, errorMsg);
                    }
                });
    }
}
