/*
 * Holds the seven strings of one payment request, passed from the game through GaeaGamePay to the
 * purchase module and GaeaGamePayManager.
 */
package com.welbetec.gaeagame.gaeapay.model;

/**
 * 一次支付请求的信息, 由游戏传入
 */
public class GaeaGamePayInfo {
    private String serverId;
    private String roleId;
    private String roleLevel;
    /** 游戏自己的订单号 */
    private String gameOrder;
    private String productId;
    /** 升级时当前持有的商品ID, 为空表示正常下单 */
    private String curProductId;
    /** 游戏的透传参数 */
    private String payExt;

    /**
     * No value is checked here; googleWelfare passes empty strings for everything except
     * productId.
     */
    public GaeaGamePayInfo(String serverId, String roleId, String roleLevel, String gameOrder, String productId,
            String curProductId, String payExt) {
        this.serverId = serverId;
        this.roleId = roleId;
        this.roleLevel = roleLevel;
        this.gameOrder = gameOrder;
        this.productId = productId;
        this.curProductId = curProductId;
        this.payExt = payExt;
    }

    public String getServerId() {
        return serverId;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public String getGameOrder() {
        return gameOrder;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * This is the only setter, so productId is the one field that can change after the constructor
     * sets all seven.
     */
    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getCurProductId() {
        return curProductId;
    }

    public String getPayExt() {
        return payExt;
    }
}
