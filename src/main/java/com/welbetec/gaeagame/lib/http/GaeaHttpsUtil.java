/*
 * Sends a form-encoded UTF-8 POST with 15-second timeouts and returns the body through
 * GaeaHttpUtil.read.
 */
package com.welbetec.gaeagame.lib.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POST 请求, 返回服务器应答的正文(错误状态时为错误正文)
 */
public class GaeaHttpsUtil {
    public static String HttpsPost(String url, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = conn.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        // Unlike GaeaHttpUtil.openUrl, this does not throw on a status of 400 or above, so the
        // return value alone cannot tell an error body from a success body.
        if (conn.getResponseCode() >= 400) {
            return GaeaHttpUtil.read(conn.getErrorStream());
        }
        return GaeaHttpUtil.read(conn.getInputStream());
    }
}
