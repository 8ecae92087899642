package com.welbetec.gaeagame.base.android;

/**
 * 登录中心回调: key 为登录凭证, unionId 为用户id, json 为服务器返回的用户数据
 */
public interface IGaeaLoginCenterListener {
    void onSuccess(String key, String unionId, String json);
}
