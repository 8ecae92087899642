/*
 * Callback for a raw HTTP result: the body string on success, or the exception.
 */
package com.welbetec.gaeagame.lib.http;

public interface IHttpResultListener {
    void onComplete(String result);

    void onError(Exception e);
}
