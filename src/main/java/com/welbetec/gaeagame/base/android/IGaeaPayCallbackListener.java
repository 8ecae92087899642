/*
 * Reports a payment outcome: success, cancel, or an error code with a message.
 */
package com.welbetec.gaeagame.base.android;

/**
 * 支付回调
 */
public interface IGaeaPayCallbackListener {
    void onSuccess(String msg);

    void onCancel(String msg);

    void onError(int code, String msg);
}
