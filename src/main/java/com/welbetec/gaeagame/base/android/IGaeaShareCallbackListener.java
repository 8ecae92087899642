/*
 * Reports a share outcome: success, cancel, or an error code with a message.
 */
package com.welbetec.gaeagame.base.android;

/**
 * 分享回调
 */
public interface IGaeaShareCallbackListener {
    void onSuccess(String msg);

    void onCancel(String msg);

    void onError(int code, String msg);
}
