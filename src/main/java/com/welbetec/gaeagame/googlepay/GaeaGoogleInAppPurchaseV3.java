/*
 * Runs Google Play in-app and subscription purchases for the game SDK, using GoogleBillingManager
 * and the Gaea payment server. A normal purchase runs in this order: startPurchase, init, a scan
 * of owned purchases, querySkuDetails, createGaeaOrder, launchPurchaseFlow, then gaeaGooglePayment
 * for server verification. It ends in consumeProduct or acknowledgePurchase, which report
 * analytics through appsFlyerPay before calling finish. Purchases left unacknowledged reuse the
 * same chain: the flags isReplaceOrder and isAdditionalOrder make querySkuDetails skip order
 * creation and billing and go straight to verification. Results are reported through finish, which
 * also calls onDestroy on the billing manager, so each entry point calls init before using
 * billing.
 */
package com.welbetec.gaeagame.googlepay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.welbetec.gaeagame.base.android.GaeaConfig;
import com.welbetec.gaeagame.base.android.GaeaGame;
import com.welbetec.gaeagame.base.android.GaeaGameUtil;
import com.welbetec.gaeagame.base.android.IGaeaInitCallbackListener;
import com.welbetec.gaeagame.base.android.IGaeaPayCallbackListener;
import com.welbetec.gaeagame.base.android.constant.GameURL;
import com.welbetec.gaeagame.base.android.utils.GaeaGameNetUtils;
import com.welbetec.gaeagame.base.android.utils.GaeaGameStringUtil;
import com.welbetec.gaeagame.base.sqlite.GaeaGameSharedPreferencesUtil;
import com.welbetec.gaeagame.gaeapay.GaeaGamePayBase;
import com.welbetec.gaeagame.gaeapay.GaeaGamePayManager;
import com.welbetec.gaeagame.gaeapay.model.GaeaGamePayInfo;
import com.welbetec.gaeagame.lib.log.GaeaLog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The boolean flags are instance state read inside the asynchronous callbacks, so they describe
 * whichever flow last set them on this instance.
 */
public class GaeaGoogleInAppPurchaseV3 extends GaeaGamePayBase {

    private static final String TAG = "GaeaGoogleInAppPurchaseV3";
    /**
     * Only startGoogleWelfare sets this, and googleWelfarePayment reads server and role IDs from
     * it, so that method depends on startGoogleWelfare having run first.
     */
    private GaeaGamePayInfo mGaeaPayInfo;
    /**
     * Message passed to finish with code 4002 when init finds GaeaConfig.google_play_key null.
     */
    public static final String GOOGLE_KEY_NULL = "google key is null.";

    /**
     * 判断是否是补单
     */
    public boolean isAdditionalOrder = false;
    /**
     * Set by startReplacementOrders when it finds an unacknowledged purchase. While it is true,
     * querySkuDetails verifies that purchase instead of creating an order, and a successful
     * consume or acknowledge calls startReplacementOrders again to look for the next one.
     */
    public boolean isReplaceOrder = false;
    /**
     * Set when the scan in startPurchase or startGoogleWelfare finds an acknowledged,
     * auto-renewing purchase of the requested product; those methods then finish with code 4001
     * instead of buying again.
     */
    public boolean isAutoRenew = false;
    /**
     * 判断是否是预约返利
     */
    public boolean isWelfare = false;

    public GaeaGoogleInAppPurchaseV3(Activity activity, String key) {
        super(activity, key);
    }

    /**
     * 开始购买
     */
    final void launchPurchaseFlow(GoogleOrderInfo orderInfo) {

        // mActivity.get() can yield null; in that case the flow stops here without calling finish.
        if (mActivity.get() == null) {
            return;
        }
        GaeaLog.i(TAG, "launchPurchaseFlow start: " + orderInfo.getProductId() + mActivity.get().getClass().getSimpleName());
        // For an upgrade, the purchase token of the owned current product is looked up first and
        // passed to initiatePurchaseFlow together with the current product ID.
        if (!TextUtils.isEmpty(orderInfo.getPayInfo().getCurProductId())) {
            //该流程为"升级"使用
            getPurchaseInfo(orderInfo.getPayInfo().getCurProductId(), new IGaeaPayCallbackListener() {
                @Override
                public void onSuccess(String value) {
                    // value is the purchase token that getPurchaseInfo found for the current
                    // product.
                    GoogleBillingManager.getInstance().initiatePurchaseFlow(mActivity.get(), orderInfo.getSkuDetails(),
                            orderInfo.getPayInfo().getCurProductId(), value,
                            new GoogleBillingManager.GoogleBillingPurchaseUpdateListener() {

                                @Override
                                public void onFail(int responseCode, String debugMessage) {
                                    GaeaLog.i(TAG, "launchBillingFlow fail finish");
                                    // Billing failures pass the Play response code and debug
                                    // message unchanged to finish.
                                    finish(responseCode, debugMessage);

                                }

                                @Override
                                public void onSuccess(Purchase purchase) {
                                    GaeaLog.i(TAG, "launchBillingFlow success");
                                    // The purchase is stored on the order before verification
                                    // because gaeaGooglePayment reads its order ID and original
                                    // JSON.
                                    orderInfo.setPurchase(purchase);
                                    gaeaGooglePayment(orderInfo);
                                }

                                @Override
                                public void onCancel() {
                                    // Code 4003 with the pay_cancel string is how every
                                    // cancellation in this class is reported.
                                    finish(4003, GaeaGameStringUtil.resIdtoString("pay_cancel"));
                                }
                            });
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    GaeaLog.e(TAG, "升级查询失败 finish");
                    // A current product that is not owned arrives here too, as error 4002 with
                    // "purchase not exist" from getPurchaseInfo.
                    finish(4002, errorMessage);
                }

                @Override
                public void onCancel(String value) {
                }
            });

        } else {
            //该流程为"正常下单"使用
            GoogleBillingManager.getInstance().initiatePurchaseFlow(mActivity.get(), orderInfo.getSkuDetails(),
                    orderInfo.getPayInfo().getCurProductId(), "",
                    new GoogleBillingManager.GoogleBillingPurchaseUpdateListener() {

                        @Override
                        public void onFail(int responseCode, String debugMessage) {
                            GaeaLog.i(TAG, "launchBillingFlow fail finish");
                            finish(responseCode, debugMessage);
                        }

                        @Override
                        public void onSuccess(Purchase purchase) {
                            GaeaLog.i(TAG, "launchBillingFlow success");
                            orderInfo.setPurchase(purchase);
                            gaeaGooglePayment(orderInfo);
                        }

                        @Override
                        public void onCancel() {
                            finish(4003, GaeaGameStringUtil.resIdtoString("pay_cancel"));
                        }
                    });
        }


    }

    /**
     * 消耗商品并回调服务端
     */
    final void consumeProduct(final GoogleOrderInfo orderInfo) {

        // Consumption is only reached for non-subscription products; gaeaGooglePayment sends
        // subscriptions to acknowledgePurchase instead.
        GaeaLog.i(TAG, "后台商品信息校验成功=====, consumeProduct start");
        //消耗商品
        GoogleBillingManager.getInstance().consumeAsync(orderInfo.getPurchase(), new GoogleBillingManager.GoogleBillingConsumeListener() {

            @Override
            public void onFail(int responseCode, String debugMessage) {
                finish(responseCode, debugMessage);
            }

            @Override
            public void onSuccess() {
                GaeaLog.i(TAG, "Consumption finished And result is Success.");
                //开始facebook af支付数据统计
                appsFlyerPay(orderInfo);
                // There are three outcomes after consumption. A replacement run reports success
                // and then rescans for the next unacknowledged purchase. An additional order,
                // where the requested product was owned but unacknowledged, restarts the user's
                // original purchase. Otherwise success is reported with code 4001.
                if (isReplaceOrder) {
                    // finish runs before the rescan and calls onDestroy on the billing manager, so
                    // startReplacementOrders begins with its own init call.
                    finish(4001, "Consumption finished And result is Success.");
                    //如果当前是补单
                    startReplacementOrders();

                } else if (isAdditionalOrder) {
                    //如果当前是补单
                    if (orderInfo.getPayInfo() != null) {
                        // startPurchase shows the progress dialog again and resets
                        // isAdditionalOrder. Dismissing it here keeps two dialogs from stacking
                        // when the original purchase restarts after the stuck one is settled.
                        GaeaGameUtil.dismissProgressDialog();
                        // startPurchase resets isAdditionalOrder to false before it scans owned
                        // purchases again, so the restarted purchase goes through order creation
                        // unless the scan finds another unacknowledged copy.
                        startPurchase(orderInfo.getPayInfo());
                    }
                } else {
                    finish(4001, "Consumption finished And result is Success.");
                }

            }
        });

    }

    /**
     * 对购买确认
     */
    final void acknowledgePurchase(final GoogleOrderInfo orderInfo) {

        GaeaLog.i(TAG, "后台商品信息校验成功=====, consumeProduct start");
        //确认购买
        GoogleBillingManager.getInstance().acknowledgePurchase(orderInfo.getPurchase(), new GoogleBillingManager.GoogleBillingAcknowledgeListener() {


            @Override
            public void onFail(int responseCode, String debugMessage) {
                finish(responseCode, debugMessage);
            }

            @Override
            public void onSuccess() {
                GaeaLog.i(TAG, "Consumption finished And result is Success.");
                //开始facebook af支付数据统计
                appsFlyerPay(orderInfo);

                // Unlike consumeProduct, this branch never restarts an additional order, and the
                // replacement branch rescans without calling finish first; outside a replacement
                // run the flow ends with 4001.
                if (isReplaceOrder) {
                    startReplacementOrders();
                } else {
                    finish(4001, "Consumption finished And result is Success.");
                }

            }
        });

    }

    /**
     * 校验购买信息
     */
    final void gaeaGooglePayment(final GoogleOrderInfo orderInfo) {

        GaeaLog.i(TAG, "gaeaGooglePayment 校验商品信息");

        // A TreeMap keeps the parameters ordered by key (amount, currency, googleOrderId, orderNo,
        // responseData) when signParam builds the request from them.
        final Map<String, String> signMap = new TreeMap<String, String>();
        GaeaLog.i(TAG, "googleOrderId " + orderInfo.getPurchase().getOrderId());
        GaeaLog.i(TAG, "googleOriginalJson " + orderInfo.getPurchase().getOriginalJson());
        GaeaLog.i(TAG, "orderNo " + orderInfo.getPurchase().getDeveloperPayload());
        GaeaLog.i(TAG, "amount " + orderInfo.getPriceAmount());
        GaeaLog.i(TAG, "currency " + orderInfo.getPriceCurrency());
        // googleOrderId and responseData come straight from the Play purchase; the developer
        // payload is only logged.
        signMap.put("googleOrderId", orderInfo.getPurchase().getOrderId());
        // orderNo is the order number from createGaeaOrder or, for a recovered purchase, the value
        // saved under gaeaorder_ plus the SKU.
        signMap.put("orderNo", orderInfo.getGaeaOrderNo());
        signMap.put("responseData", orderInfo.getPurchase().getOriginalJson());
        // amount and currency were set by querySkuDetails, for example "4.99" and the Play
        // currency code.
        signMap.put("amount", orderInfo.getPriceAmount());
        signMap.put("currency", orderInfo.getPriceCurrency());
        GaeaGameNetUtils.asyncRequest(GameURL.getGooglePaymentURL(), GaeaGameNetUtils.signParam(signMap), "POST", new GaeaGameNetUtils.GaeaGameRequestListener() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                GaeaLog.i(TAG, "google_payment error =" + errorMsg);
                finish(4002, errorMsg);
            }

            @Override
            public void onReturn(int resultCode, String response, String errorMsg) {
                // A result code of -1 is treated as failure: the response text becomes the 4002
                // message and the purchase is neither consumed nor acknowledged.
                if (resultCode == -1) {
                    finish(4002, response);
                } else if (BillingClient.SkuType.SUBS.equals(orderInfo.getSkuDetails().getType())) {
                    //订阅商品只需确认
                    acknowledgePurchase(orderInfo);
                } else {
                    // Anything other than SUBS is consumed, which lets the same in-app product be
                    // bought again.
                    consumeProduct(orderInfo);
                }

            }

        });

    }

    /**
     * 校验预约奖励信息
     */
    final void googleWelfarePayment(final GoogleOrderInfo orderInfo) {
        GaeaLog.i(TAG, "googleWelfarePayment 校验商品信息");
        // Verifies a pre-registration reward purchase with the login token, the purchase JSON, and
        // the server, role and game IDs from mGaeaPayInfo.
        Map<String, String> signMap = new TreeMap<String, String>();
        signMap.put("loginToken", GaeaGame.LOGIN_AUTH_TOKEN);
        signMap.put("responseData", orderInfo.getPurchase().getOriginalJson());
        signMap.put("serverId", mGaeaPayInfo.getServerId());
        signMap.put("roleId", mGaeaPayInfo.getRoleId());
        signMap.put("gameId", GaeaConfig.getGameID());
        GaeaGameNetUtils.asyncRequest(GameURL.getGoogleWelfareURL(), GaeaGameNetUtils.signParam(signMap), "POST", new GaeaGameNetUtils.GaeaGameRequestListener() {

            @Override
            public void onError(int errorCode, String errorMsg) {
                GaeaLog.i(TAG, "get_google_welfare error =" + errorMsg);
                // Unlike gaeaGooglePayment, the network error code is passed to finish as-is
                // instead of 4002.
                finish(errorCode, errorMsg);
            }

            @Override
            public void onReturn(int resultCode, String response, String errorMsg) {
                // The outcome split matches gaeaGooglePayment: -1 fails, subscriptions are
                // acknowledged, everything else is consumed.
                if (resultCode == -1) {
                    finish(4002, response);
                } else if (BillingClient.SkuType.SUBS.equals(orderInfo.getSkuDetails().getType())) {
                    //订阅商品只需确认
                    acknowledgePurchase(orderInfo);
                } else {
                    consumeProduct(orderInfo);
                }
            }
        });

    }

    /**
     * Turns GoogleBillingManager.init into a success or failure callback: response code OK becomes
     * onSuccess with the code as a string, and any other code becomes onFail with the debug
     * message.
     */
    private void init(final IGaeaInitCallbackListener listener) {

        // With no Play key the flow ends at once with 4002 and the listener is never called, so no
        // caller's onSuccess chain starts.
        if (null == GaeaConfig.google_play_key) {
            finish(4002, GOOGLE_KEY_NULL);
        } else {
            GoogleBillingManager.getInstance().init(mActivity.get(), new GoogleBillingManager.GoogleBillingInitListener() {

                @Override
                public void onCallback(int resultCode, String debugMessage) {
                    // A null listener is allowed; the setup result is then discarded.
                    if (listener != null) {
                        if (resultCode == BillingClient.BillingResponseCode.OK) {
                            listener.onSuccess(String.valueOf(resultCode));
                        } else {
                            listener.onFail(resultCode, debugMessage);
                        }
                    }
                }
            });
        }
    }

    /**
     * 查询商品信息
     */
    public void queryProductInfo(final ArrayList<String> skuList) {
        GaeaLog.i(TAG, "开始调用获取google商品信息的方法");
        // Created per call, so results from earlier calls are never mixed in.
        final ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
        init(new IGaeaInitCallbackListener() {
            @Override
            public void onFail(int errorCode, String errorMsg) {
                finish(errorCode, errorMsg);
            }

            @Override
            public void onSuccess(String sessionToken) {
                // Only INAPP SKUs are queried here, not subscriptions, and the details go to
                // GaeaGameUtil.getGoogleProductInforPost; finish is called only on failure.
                GoogleBillingManager.getInstance().querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList, new GoogleBillingManager.GoogleBillingQuerySkuDetailsListener() {

                    @Override
                    public void onSuccess(List<SkuDetails> skuDetailsListResult) {
                        skuDetailsList.addAll(skuDetailsListResult);
                        GaeaGameUtil.getGoogleProductInforPost(skuDetailsList);
                    }

                    @Override
                    public void onFail(int responseCode, String debugMessage) {
                        finish(responseCode, debugMessage);
                    }
                });
            }

        });
    }

    /**
     * 查询商品信息，先按订阅类型查询，没有结果时再按应用内商品查询
     */
    public void querySkuDetails(final GoogleOrderInfo orderInfo) {
        GaeaLog.i(TAG, "查询商品的信息的商品ID： " + orderInfo.getProductId());

        // Queries SUBS first. An empty or null SUBS result, or a SUBS failure, falls back to an
        // INAPP query for the same ID. Each returned SkuDetails is stored on the order and priced,
        // then routed: a fresh purchase goes to createGaeaOrder, and a recovered one goes straight
        // to verification, through googleWelfarePayment when isWelfare is set.
        GoogleBillingManager.getInstance().querySkuDetailsAsync(BillingClient.SkuType.SUBS, Arrays.asList(orderInfo.getProductId()), new GoogleBillingManager.GoogleBillingQuerySkuDetailsListener() {
            @Override
            public void onSuccess(List<SkuDetails> list) {
                if (list != null && list.size() > 0) {
                    // Only one ID is queried, but every returned entry is priced and routed, and
                    // each overwrites the order's SKU details and price.
                    for (SkuDetails skuDetails : list) {
                        GaeaLog.d(TAG, "SkuDetails ：" + skuDetails.getOriginalJson());
                        orderInfo.setSkuDetails(skuDetails);
                        // Converts micros to units. For example, 4990000 / 1000000.00 = 4.99,
                        // rounded half up to two places, stored through Double.toString as "4.99".
                        // 12500000 gives "12.5", so the string is not padded to two decimals.
                        double amount = skuDetails.getPriceAmountMicros() / 1000000.00;
                        BigDecimal b = new BigDecimal(amount);
                        double amount_double = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        GaeaLog.d(TAG, "amount_double ：" + amount_double);
                        orderInfo.setPriceAmount(Double.toString(amount_double));
                        orderInfo.setPriceCurrency(skuDetails.getPriceCurrencyCode());

                        // Only a fresh purchase creates a server order; additional and replacement
                        // runs already hold a Play purchase and an order number read from shared
                        // preferences.
                        if (!isAdditionalOrder && !isReplaceOrder) {
                            createGaeaOrder(orderInfo);
                        } else {
                            if (isWelfare) {
                                googleWelfarePayment(orderInfo);
                            } else {
                                gaeaGooglePayment(orderInfo);
                            }
                        }
                    }


                } else {
                    // INAPP fallback for when no subscription matched; pricing and routing are the
                    // same as in the SUBS branch.
                    GoogleBillingManager.getInstance().querySkuDetailsAsync(BillingClient.SkuType.INAPP, Arrays.asList(orderInfo.getProductId()), new GoogleBillingManager.GoogleBillingQuerySkuDetailsListener() {
                        @Override
                        public void onSuccess(List<SkuDetails> list) {
                            for (SkuDetails skuDetails : list) {
                                GaeaLog.d(TAG, "SkuDetails ：" + skuDetails.getOriginalJson());
                                orderInfo.setSkuDetails(skuDetails);
                                double amount = skuDetails.getPriceAmountMicros() / 1000000.00;
                                BigDecimal b = new BigDecimal(amount);
                                double amount_double = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                                GaeaLog.d(TAG, "amount_double ：" + amount_double);
                                orderInfo.setPriceAmount(Double.toString(amount_double));
                                orderInfo.setPriceCurrency(skuDetails.getPriceCurrencyCode());

                                if (!isAdditionalOrder && !isReplaceOrder) {
                                    createGaeaOrder(orderInfo);
                                } else {
                                    if (isWelfare) {
                                        googleWelfarePayment(orderInfo);
                                    } else {
                                        gaeaGooglePayment(orderInfo);
                                    }
                                }
                            }

                        }

                        @Override
                        public void onFail(int responseCode, String debugMessage) {
                            finish(responseCode, debugMessage);
                        }
                    });
                }
            }


            @Override
            public void onFail(int responseCode, String debugMessage) {
                // The SUBS failure itself is not reported; the INAPP query decides the outcome.
                GoogleBillingManager.getInstance().querySkuDetailsAsync(BillingClient.SkuType.INAPP, Arrays.asList(orderInfo.getProductId()), new GoogleBillingManager.GoogleBillingQuerySkuDetailsListener() {
                    @Override
                    public void onSuccess(List<SkuDetails> list) {
                        for (SkuDetails skuDetails : list) {
                            GaeaLog.d(TAG, "SkuDetails ：" + skuDetails.getOriginalJson());
                            orderInfo.setSkuDetails(skuDetails);
                            double amount = skuDetails.getPriceAmountMicros() / 1000000.00;
                            BigDecimal b = new BigDecimal(amount);
                            double amount_double = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                            GaeaLog.d(TAG, "amount_double ：" + amount_double);
                            orderInfo.setPriceAmount(Double.toString(amount_double));
                            orderInfo.setPriceCurrency(skuDetails.getPriceCurrencyCode());

                            if (!isAdditionalOrder && !isReplaceOrder) {
                                createGaeaOrder(orderInfo);
                            } else {
                                if (isWelfare) {
                                    googleWelfarePayment(orderInfo);
                                } else {
                                    gaeaGooglePayment(orderInfo);
                                }
                            }
                        }

                    }

                    @Override
                    public void onFail(int responseCode, String debugMessage) {
                        finish(responseCode, debugMessage);
                    }
                });
            }

        });


    }

    /**
     * Finds the first owned purchase whose SKU equals productId and returns its purchase token
     * through onSuccess. No match gives onError 4002, and a query failure passes the billing code
     * on, so the listener gets one of these calls per query.
     */
    public void getPurchaseInfo(String productId, final IGaeaPayCallbackListener listener) {

        GaeaLog.i(TAG, "开始调用获取google商品信息的方法");

        GoogleBillingManager.getInstance().queryPurchasesAsync(new GoogleBillingManager.GoogleBillingQueryPurchasesListener() {
            @Override
            public void onSuccess(List<Purchase> purchases) {
                boolean hasPurchase = false;
                for (Purchase purchase : purchases) {
                    GaeaLog.d(TAG, "purchase ：" + purchase.getOriginalJson());
                    // TextUtils.equals also counts two nulls as equal, while a null productId
                    // never matches a non-null SKU.
                    if (TextUtils.equals(productId, purchase.getSku())) {
                        hasPurchase = true;
                        listener.onSuccess(purchase.getPurchaseToken());
                        break;
                    }
                }

                if (!hasPurchase) {
                    listener.onError(4002, "purchase not exist");
                }
            }

            @Override
            public void onFail(int responseCode, String debugMessage) {
                GaeaLog.e(TAG, "getPurchaseInfo finish, code: " + responseCode + ", message: " + debugMessage);
                listener.onError(responseCode, debugMessage);
            }

        });

    }

    /**
     * 查询当前可以补充的订单信息
     */
    @Override
    public void startReplacementOrders() {
        super.startReplacementOrders();
        GaeaLog.i(TAG, ">>>>>>>>>>>>>>>");
        GaeaLog.i(TAG, "开始调用google补单的方法");
        init(new IGaeaInitCallbackListener() {

            @Override
            public void onFail(int errorCode, String errorMsg) {
                finish(errorCode, errorMsg);
            }

            @Override
            public void onSuccess(String sessionToken) {
                try {
                    //调用商品信息查看是否有未消耗的商品
                    GaeaLog.i(TAG, "开始调用google补单的方法");
                    // A synchronous read of owned purchases, done only after init reported OK.
                    List<Purchase> purchases = GoogleBillingManager.getInstance().queryPurchases();

                    Purchase needRemovePurchase = null;
                    // Each run handles only the first unacknowledged purchase. Once it is settled,
                    // consumeProduct or acknowledgePurchase calls this method again, so runs
                    // repeat until none remain and isReplaceOrder returns to false.
                    if (purchases != null && purchases.size() > 0) {
                        for (Purchase purchase : purchases) {
                            if (purchase != null && !purchase.isAcknowledged()) {
                                needRemovePurchase = purchase;
                                break;
                            }
                        }
                    }

                    if (needRemovePurchase != null) {
                        isReplaceOrder = true;
                        GoogleOrderInfo orderInfo = new GoogleOrderInfo();
                        orderInfo.setProductId(needRemovePurchase.getSku());
                        orderInfo.setPurchase(needRemovePurchase);
                        // The order number is whatever was saved under gaeaorder_ plus the SKU;
                        // gaeaGooglePayment sends it as orderNo.
                        orderInfo.setGaeaOrderNo(GaeaGameSharedPreferencesUtil.getString(mActivity.get(), "gaeaorder_" + needRemovePurchase.getSku()));
                        //走补单机制
                        querySkuDetails(orderInfo);

                    } else {
                        isReplaceOrder = false;
                    }

                } catch (Exception e) {
                    // Exceptions are only logged and finish is not called, so this run reports no
                    // result.
                    GaeaLog.i(TAG, "startReplacementOrders: " + e.toString());
                }
            }

        });

    }

    @Override
    public void startPurchase(GaeaGamePayInfo gaeaPayInfo) {
        super.startPurchase(gaeaPayInfo);
        GaeaGameUtil.showProgressDialog(GaeaGameStringUtil.resIdtoString(mActivity.get(), "loading"));
        if (gaeaPayInfo == null) {
            finish(4002, "gaeaPayInfo is bull.");
            return;
        }
        GaeaLog.i(TAG, ">>>>>>>>>>>>>>>, ProductId: " + gaeaPayInfo.getProductId());
        GaeaLog.i(TAG, "开始调用googleInAppPurchasev3() 正常支付流程方法");
        // Cleared on every start, so a flag left from an earlier additional-order run cannot make
        // querySkuDetails skip order creation.
        isAdditionalOrder = false;

        final GoogleOrderInfo orderInfo = new GoogleOrderInfo();
        orderInfo.setProductId(gaeaPayInfo.getProductId());
        orderInfo.setPayInfo(gaeaPayInfo);

        init(new IGaeaInitCallbackListener() {
            @Override
            public void onFail(int errorCode, String errorMsg) {
                finish(errorCode, errorMsg);
            }

            @Override
            public void onSuccess(String sessionToken) {
                // Looks through the owned purchases for one with the requested product ID.
                List<Purchase> purchases = GoogleBillingManager.getInstance().queryPurchases();

                if (purchases != null && purchases.size() > 0) {
                    for (Purchase purchase : purchases) {
                        GaeaLog.d(TAG, "需要补单的商品ID ：" + purchase.getSku());
                        // A matching unacknowledged purchase turns this into an additional order:
                        // it is verified and settled first, and consumeProduct then calls
                        // startPurchase again to buy what was asked for.
                        if (purchase != null && purchase.getSku().equals(orderInfo.getProductId())) {
                            if (!purchase.isAcknowledged()) {
                                isAdditionalOrder = true;
                                orderInfo.setPurchase(purchase);
                                orderInfo.setGaeaOrderNo(GaeaGameSharedPreferencesUtil.getString(mActivity.get(), "gaeaorder_" + purchase.getSku()));
                            } else if (purchase.isAutoRenewing()) {
                                //如果已经支付成功的是当前的商品信息，需要判断他的订阅信息
                                isAutoRenew = true;
                            }
                        }
                    }
                } else {
                    GaeaLog.d(TAG, "没有掉单的商品");
                }

                //判断是否可以支付
                if (!isAutoRenew) {
                    // querySkuDetails then chooses between creating a new order and settling the
                    // found purchase, based on isAdditionalOrder.
                    querySkuDetails(orderInfo);
                } else {
                    finish(4001, "Commodity has been subscribed");
                }


            }

        });

    }

    public void startGoogleWelfare(GaeaGamePayInfo gaeaGamePayInfo) {
        GaeaLog.i(TAG, "开始调用google预约发放奖励的方法");
        // mGaeaPayInfo and gaeaGamePayInfo are the same object, so setting the reward product ID
        // here also sets the ID that orderInfo copies below.
        mGaeaPayInfo = gaeaGamePayInfo;
        mGaeaPayInfo.setProductId(GaeaConfig.preRegistrationRewardsID);
        // isWelfare only matters when the scan finds an unacknowledged reward purchase;
        // querySkuDetails then verifies it through googleWelfarePayment, and otherwise creates a
        // normal order.
        isWelfare = true;
        final GoogleOrderInfo orderInfo = new GoogleOrderInfo();
        orderInfo.setProductId(gaeaGamePayInfo.getProductId());
        orderInfo.setPayInfo(gaeaGamePayInfo);
        init(new IGaeaInitCallbackListener() {
            @Override
            public void onFail(int errorCode, String errorMsg) {
                finish(errorCode, errorMsg);
            }

            @Override
            public void onSuccess(String sessionToken) {
                // The same scan as in startPurchase, run against the reward product ID.
                List<Purchase> purchases = GoogleBillingManager.getInstance().queryPurchases();
                if (purchases != null && purchases.size() > 0) {
                    for (Purchase purchase : purchases) {
                        GaeaLog.d(TAG, "需要补单的商品ID ：" + purchase.getSku());
                        if (purchase != null && purchase.getSku().equals(orderInfo.getProductId())) {
                            if (!purchase.isAcknowledged()) {
                                isAdditionalOrder = true;
                                orderInfo.setPurchase(purchase);
                                orderInfo.setGaeaOrderNo(GaeaGameSharedPreferencesUtil.getString(mActivity.get(), "gaeaorder_" + purchase.getSku()));
                            } else if (purchase.isAutoRenewing()) {
                                isAutoRenew = true;
                            }
                        }
                    }
                } else {
                    GaeaLog.d(TAG, "没有掉单的商品");
                }
                if (!isAutoRenew) {
                    querySkuDetails(orderInfo);
                } else {
                    finish(4001, "Commodity has been subscribed");
                }

            }

        });


    }

    /**
     * 创建Gaea订单
     */
    final void createGaeaOrder(final GoogleOrderInfo orderInfo) {
        GaeaLog.i(TAG, "createGaeaOrder 创建gaea订单");
        // Creates the server order from the pay info. On success the third callback argument is
        // stored as the Gaea order number, which gaeaGooglePayment later sends as orderNo, and the
        // Play purchase is launched. A -1 result or a network error ends with 4002.
        GaeaGamePayManager.gaeaCreateOrderRequest(mActivity.get(), orderInfo.getPayInfo(), new GaeaGameNetUtils.GaeaGameRequestListener() {

            @Override
            public void onError(int errorCode, String errorMsg) {
                finish(4002, errorMsg);
            }

            @Override
            public void onReturn(int resultCode, String response, String errorMsg) {
                if (resultCode != -1) {
                    orderInfo.setGaeaOrderNo(errorMsg);
                    launchPurchaseFlow(orderInfo);
                } else {
                    finish(4002, response);
                }
            }

        });
    }

    @Override
    public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(context, requestCode, resultCode, data);
        // Only request code 1001 is handled. A non-OK result ends with 4003 and the cancel text,
        // and RESULT_OK falls through to finish(4002) with an empty message. If the cancel path
        // throws, the exception message becomes that 4002 message instead.
        if (requestCode == 1001) {
            GaeaLog.e(TAG, "执行googlepay onActivityResult方法");
            String msg = "";
            GaeaLog.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ")");
            if (resultCode != Activity.RESULT_OK) {
                try {
                    GaeaLog.e(TAG, "onActivityResult user cancelled");
                    finish(4003, GaeaGameStringUtil.resIdtoString("pay_cancel"));
                    return;
                } catch (Exception e) {
                    GaeaLog.e(TAG, "googlepay onActivityResult" + e.getStackTrace());
                    msg = e.getMessage();
                }
            }
            finish(4002, msg);
        }
    }

    /**
     * 发送数据统计
     */
    public void appsFlyerPay(GoogleOrderInfo orderInfo) {
        // Amount and currency were set by querySkuDetails, and the purchase was stored before
        // verification.
        String pay_amount = orderInfo.getPriceAmount();
        String pay_currency = orderInfo.getPriceCurrency();
        Purchase purchase = orderInfo.getPurchase();
        // The AppsFlyer and Facebook reports sit in separate try blocks, so a failure in one does
        // not stop the other, and neither changes the purchase result.
        try {
            //AF统计
            AppsFlyerInAppPurchaseValidatorListener validatorListener = new AppsFlyerInAppPurchaseValidatorListener() {
                @Override
                public void onValidateInApp() {
                    GaeaLog.i(TAG, "Purchase validated successfully");
                }
                @Override
                public void onValidateInAppFailure(String error) {
                    GaeaLog.i(TAG, "onValidateInAppFailure called: " + error);
                }
            };
            AppsFlyerLib.getInstance().registerValidatorListener(mActivity.get(), validatorListener);
            GaeaLog.i(TAG, "GaeaAdPurcharse google_play_key====" + GaeaConfig.google_play_key);
            GaeaLog.i(TAG, "GaeaAdPurcharse signature====" + purchase.getSignature());
            GaeaLog.i(TAG, "GaeaAdPurcharse purchaseData====" + purchase.getOriginalJson());
            GaeaLog.i(TAG, "GaeaAdPurcharse pay_amount====" + pay_amount);
            GaeaLog.i(TAG, "GaeaAdPurcharse pay_currency====" + pay_currency);
            // AppsFlyer receives the Play key, the purchase signature and its original JSON for
            // validation, plus the amount string and currency code for the event.
            AppsFlyerLib.getInstance().validateAndLogInAppPurchase(mActivity.get(),
                    GaeaConfig.google_play_key,
                    purchase.getSignature(),
                    purchase.getOriginalJson(),
                    pay_amount,
                    pay_currency,
                    null);

        } catch (Exception e) {
            GaeaLog.i(TAG, "appflyer submit purcharse error");
            e.printStackTrace();
        }
        try {
            //Facebook
            AppEventsLogger logger = AppEventsLogger.newLogger(mActivity.get());

            if (logger != null) {
                GaeaLog.i(TAG, "facebook submit purchase " + pay_amount);
                Bundle params = new Bundle();
                params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "google");
                // Double.valueOf parses the stored amount string, such as "4.99", and
                // Currency.getInstance needs a valid ISO 4217 code; if either fails, the exception
                // is caught below.
                logger.logPurchase(BigDecimal.valueOf(Double.valueOf(pay_amount)), Currency.getInstance(pay_currency), params);
            }
        }catch (Exception e){
            GaeaLog.i(TAG, "appflyer submit purcharse error");
            e.printStackTrace();
        }
    }

    @Override
    public void finish(int resultCode, String response) {
        // After the base class reports the result, onDestroy is called on the shared billing
        // manager, which is why every entry point starts with init.
        super.finish(resultCode, response);
        GoogleBillingManager.getInstance().onDestroy();
    }
}
