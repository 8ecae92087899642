package com.welbetec.gaeagame.base.android;

/**
 * 商品信息回调: onSuccess 收到商品信息的 JSON 数组
 */
public interface IGaeaProductCallbackListener {
    void onSuccess(String products);

    void onError(int code, String msg);
}
