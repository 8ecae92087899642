/*
 * Sends blocking HTTP requests with HttpURLConnection and returns the response body as a UTF-8
 * string. Both public openUrl overloads encode their parameters with encodeUrl and then share one
 * private method. That method puts the parameters in the URL for GET or in the form body for POST,
 * adds the sdkVersion and optional signature headers, and throws HttpException for any status of
 * 400 or above. read is package-visible so that GaeaHttpsUtil can reuse it.
 */
package com.welbetec.gaeagame.lib.http;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP 请求: GET 的参数拼在 url 后, POST 的参数以表单提交
 */
public class GaeaHttpUtil {
    /**
     * In milliseconds, used for both the connect and the read timeout, so each phase can stall for
     * up to 15 seconds before failing.
     */
    private static final int TIMEOUT = 15000;

    public static String openUrl(String url, String method, Bundle params, String signature, String sdkVersion)
            throws IOException, HttpException {
        return openUrl(url, method, encodeUrl(params), signature, sdkVersion);
    }

    public static String openUrl(String url, String method, Map<String, String> params, String signature,
            String sdkVersion) throws IOException, HttpException {
        return openUrl(url, method, encodeUrl(params), signature, sdkVersion);
    }

    private static String openUrl(String url, String method, String query, String signature, String sdkVersion)
            throws IOException, HttpException {
        // The match is case-insensitive, and any method other than POST is sent as GET.
        boolean post = "POST".equalsIgnoreCase(method);
        if (!post && query.length() > 0) {
            url = url + (url.contains("?") ? "&" : "?") + query;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setRequestMethod(post ? "POST" : "GET");
        conn.setRequestProperty("sdkVersion", sdkVersion);
        if (signature != null && signature.length() > 0) {
            conn.setRequestProperty("signature", signature);
        }
        if (post) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(query.getBytes("UTF-8"));
            out.close();
        }
        // getResponseCode sends the request and waits for the status line.
        int status = conn.getResponseCode();
        if (status >= 400) {
            // Error bodies come from getErrorStream, which can return null; read turns that into
            // "".
            throw new HttpException(status, read(conn.getErrorStream()));
        }
        return read(conn.getInputStream());
    }

    static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        // All bytes are collected before decoding, so a UTF-8 character split across two 4096-byte
        // reads still decodes correctly.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        return out.toString("UTF-8");
    }

    public static String encodeUrl(Bundle parameters) {
        StringBuilder sb = new StringBuilder();
        if (parameters != null) {
            // Bundle key order is not fixed, so the order of the parameters may differ between
            // calls.
            for (String key : parameters.keySet()) {
                Object value = parameters.get(key);
                append(sb, key, value == null ? null : value.toString());
            }
        }
        return sb.toString();
    }

    public static String encodeUrl(Map<String, String> parameters) {
        StringBuilder sb = new StringBuilder();
        if (parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                append(sb, entry.getKey(), entry.getValue());
            }
        }
        return sb.toString();
    }

    private static void append(StringBuilder sb, String key, String value) {
        // A null value drops the whole pair: {"a":"1 2","b":null} encodes as "a=1+2".
        if (value == null) {
            return;
        }
        if (sb.length() > 0) {
            sb.append('&');
        }
        try {
            sb.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Java platforms must support UTF-8, so this only satisfies the checked exception.
            throw new IllegalStateException(e);
        }
    }
}
