/*
 * Mutable holder that collects one Google order step by step: the product and request info, then
 * the billing library's SkuDetails and Purchase, the price strings, and the Gaea order number.
 * Every field starts null and is filled only through its setter, so a getter called before its
 * step returns null.
 */
package com.welbetec.gaeagame.googlepay;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.welbetec.gaeagame.gaeapay.model.GaeaGamePayInfo;

/**
 * 一笔 Google 订单在下单、购买、校验、消耗过程中的信息
 */
public class GoogleOrderInfo {
    /**
     * Kept separately from the productId inside payInfo; each has its own setter, so the two can
     * differ.
     */
    private String productId;
    private GaeaGamePayInfo payInfo;
    private SkuDetails skuDetails;
    /**
     * The Google Play Billing Purchase, which carries the purchase token and order data returned
     * by Google Play.
     */
    private Purchase purchase;
    /** 价格, 如 "4.99" */
    private String priceAmount;
    /**
     * Currency code kept apart from priceAmount, for example "USD" alongside "4.99".
     */
    private String priceCurrency;
    /** Gaea 服务器的订单号 */
    private String gaeaOrderNo;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public GaeaGamePayInfo getPayInfo() {
        return payInfo;
    }

    public void setPayInfo(GaeaGamePayInfo payInfo) {
        this.payInfo = payInfo;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public void setSkuDetails(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public Purchase getPurchase() {
        return purchase;
    }

    public void setPurchase(Purchase purchase) {
        this.purchase = purchase;
    }

    public String getPriceAmount() {
        return priceAmount;
    }

    public void setPriceAmount(String priceAmount) {
        this.priceAmount = priceAmount;
    }

    public String getPriceCurrency() {
        return priceCurrency;
    }

    public void setPriceCurrency(String priceCurrency) {
        this.priceCurrency = priceCurrency;
    }

    public String getGaeaOrderNo() {
        return gaeaOrderNo;
    }

    public void setGaeaOrderNo(String gaeaOrderNo) {
        this.gaeaOrderNo = gaeaOrderNo;
    }
}
