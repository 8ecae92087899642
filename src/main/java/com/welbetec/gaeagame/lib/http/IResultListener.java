/*
 * Callback for a parsed GaeaResponse, or for an exception instead.
 */
package com.welbetec.gaeagame.lib.http;

public interface IResultListener {
    void onComplete(GaeaResponse response);

    void onException(Exception e);
}
