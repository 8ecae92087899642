/*
 * Parses a server reply into code, msg and data once, when the object is constructed.
 */
package com.welbetec.gaeagame.lib.http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passport 服务器的应答: {"code":0,"msg":"...","data":...}, code 为 -1 表示服务器拒绝
 */
public class GaeaResponse {
    private final int code;
    private final String msg;
    private final String data;

    public GaeaResponse(String result) throws JSONException {
        JSONObject json = new JSONObject(result);
        // getInt throws JSONException when code is missing or not numeric, so such a reply fails
        // to construct.
        code = json.getInt("code");
        msg = json.optString("msg");
        Object value = json.opt("data");
        // A missing data field or JSON null becomes ""; an object or array is kept as its JSON
        // text.
        data = value == null || value == JSONObject.NULL ? "" : value.toString();
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getData() {
        return data;
    }
}
