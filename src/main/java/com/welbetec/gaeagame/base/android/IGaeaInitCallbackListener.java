/*
 * Receives GaeaGame.init's result: the server response, or a code and message.
 */
package com.welbetec.gaeagame.base.android;

/**
 * SDK初始化回调
 */
public interface IGaeaInitCallbackListener {
    void onSuccess(String msg);

    void onFail(int code, String msg);
}
