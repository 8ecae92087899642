/*
 * Process-wide holder of the logged-in user's id and login token; GaeaGame.init clears both.
 */
package com.welbetec.gaeagame.base.android.model;

/**
 * 当前登录的用户
 */
public class GaeaUser {
    private static final GaeaUser instance = new GaeaUser();

    public String userId;
    public String loginToken;

    public static GaeaUser getInstance() {
        return instance;
    }
}
