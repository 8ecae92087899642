/*
 * Carries the HTTP status and also puts it first in the message; status 404 with body "nf" gives
 * "404 nf".
 */
package com.welbetec.gaeagame.lib.http;

/**
 * 服务器返回 HTTP 错误状态码
 */
public class HttpException extends Exception {
    private final int statusCode;

    public HttpException(int statusCode, String message) {
        super(statusCode + " " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
