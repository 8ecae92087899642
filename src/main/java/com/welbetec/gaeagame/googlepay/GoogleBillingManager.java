/*
 * Wraps the Play Billing client in a process-wide singleton that the game calls for setup, product
 * lookup, purchase launch, acknowledge, consume and purchase queries. init must run first: it
 * builds the client, and every later request goes through executeServiceRequest, which does
 * nothing while the client is null. A request runs at once when the client is connected; otherwise
 * a connection is started and the request runs only after setup returns OK. A failed connection is
 * reported to whichever stored listener matches the request's type code. Purchase outcomes arrive
 * separately, through onPurchasesUpdated, to the most recently stored purchase-update listener.
 */
package com.welbetec.gaeagame.googlepay;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/**
 * Registers itself as the client's purchases listener in init, so purchase results from
 * launchBillingFlow come back through onPurchasesUpdated on this object.
 */
public class GoogleBillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "GoogleBillingManager";

    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    /**
     * Type codes passed with each request so that startServiceConnection knows which stored
     * listener should receive a failed setup result; the init code also makes it report success.
     */
    private static final int BILLING_INIT_LISTENER = 1;
    private static final int BILLING_QUERYSKUDETAILS_LISTENER = 2;
    private static final int BILLING_PURCHASEUPDATE_LISTENER = 3;
    private static final int BILLING_CONSUME_LISTENER = 4;
    private static final int BILLING_QUERYPURCHASES_LISTENER = 5;
    private static final int BILLING_ACKNOWLEDGE_LISTENER = 6;

    /**
     * Created lazily by getInstance and cleared by onDestroy, after which getInstance builds a
     * new, uninitialised manager that needs init again.
     */
    private static GoogleBillingManager mSingleton;
    /**
     * Null until init and again after onDestroy; while null, every executeServiceRequest call is
     * dropped without any callback.
     */
    BillingClient mBillingClient;
    /**
     * Each listener field holds only the most recent listener passed for its operation, so a later
     * call replaces it; these fields are used for connection failures, while completed requests
     * report to the listener captured by their own callback.
     */
    GoogleBillingConsumeListener mConsumeListener;
    GoogleBillingQuerySkuDetailsListener mQuerySkuDetailsListener;
    GoogleBillingInitListener mInitListener;
    GoogleBillingQueryPurchasesListener mQueryPurchasesListener;
    private GoogleBillingPurchaseUpdateListener mPurchaseUpdateListener;
    private GoogleBillingAcknowledgeListener mAcknowledgeListener;

    /**
     * Runs the request synchronously on the caller's thread when the client is connected;
     * otherwise it defers the request to a new connection attempt. A null runnable is used by
     * init, where only the setup result matters.
     */
    private void executeServiceRequest(Runnable runnable, final int listenerType) {
        if (mBillingClient != null) {
            Log.d(TAG, "mBillingClient.isReady: " + mBillingClient.isReady());
            if (mBillingClient.isReady()) {
                if (runnable != null) {
                    runnable.run();
                }
            } else {
                startServiceConnection(runnable, listenerType);
            }
        }
    }

    /**
     * Double-checked creation: the unsynchronised null test skips the lock on the common path, and
     * the second test inside the lock stops two threads that both saw null from each creating an
     * instance.
     */
    public static GoogleBillingManager getInstance() {
        if (mSingleton == null) {
            synchronized (GoogleBillingManager.class) {
                if (mSingleton == null) {
                    mSingleton = new GoogleBillingManager();
                }
            }
        }

        return mSingleton;
    }

    /**
     * Reports only success. When the client has been cleared or the in-app query code is not OK,
     * it logs and returns, so the listener gets neither onSuccess nor onFail in that case.
     */
    final void onQueryPurchasesFinished(Purchase.PurchasesResult result, GoogleBillingQueryPurchasesListener queryPurchasesListener) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "Billing client was null or result code (" + result.getResponseCode()
                    + ") was bad - quitting");

            return;
        }

        Log.d(TAG, "Query inventory was successful.");

        queryPurchasesListener.onSuccess(result.getPurchasesList());
    }

    /**
     * Each call starts its own connection attempt with a new state listener capturing the runnable
     * and type code. Example: consumeAsync on a disconnected client whose setup returns a non-OK
     * code calls mConsumeListener.onFail(code, debugMessage), and the consume request never runs.
     */
    private void startServiceConnection(final Runnable executeOnSuccess, final int listenerType) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();

                Log.d(TAG, "startServiceConnection, onBillingSetupFinished: " + responseCode + ", listenerType: " + listenerType);

                // For the init type the setup result always goes to the init listener, and the
                // runnable is not run even on OK.
                if (listenerType == BILLING_INIT_LISTENER) {
                    if (mInitListener == null) {
                        return;
                    }

                    if (responseCode == BillingResponseCode.OK) {
                        mInitListener.onSuccess();
                    }
                    else {
                        mInitListener.onFail(responseCode, billingResult.getDebugMessage());
                    }
                }
                else if (responseCode == BillingResponseCode.OK) {
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                else {
                    if (listenerType == BILLING_QUERYSKUDETAILS_LISTENER) {
                        if (mQuerySkuDetailsListener != null) {
                            mQuerySkuDetailsListener.onFail(responseCode, billingResult.getDebugMessage());
                        }
                    }
                    else if (listenerType == BILLING_PURCHASEUPDATE_LISTENER) {
                        if (mPurchaseUpdateListener != null) {
                            mPurchaseUpdateListener.onFail(responseCode, billingResult.getDebugMessage());
                        }
                    }
                    else if (listenerType == BILLING_CONSUME_LISTENER) {
                        if (mConsumeListener != null) {
                            mConsumeListener.onFail(responseCode, billingResult.getDebugMessage());
                        }
                    }
                    else if (listenerType == BILLING_QUERYPURCHASES_LISTENER) {
                        if (mQueryPurchasesListener != null) {
                            mQueryPurchasesListener.onFail(responseCode, billingResult.getDebugMessage());
                        }
                    }
                    else if (listenerType == BILLING_ACKNOWLEDGE_LISTENER) {
                        if (mAcknowledgeListener != null) {
                            mAcknowledgeListener.onFail(responseCode, billingResult.getDebugMessage());
                        }
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w(TAG, "GoogleBilling onBilling Service Disconnected");
            }
        });
    }

    /**
     * The purchase token is read before any connection attempt, so purchase must be non-null. The
     * acknowledge result goes to the listener argument; with a null listener the result is
     * dropped.
     */
    public void acknowledgePurchase(Purchase purchase, final GoogleBillingAcknowledgeListener listener) {
        mAcknowledgeListener = listener;
        final AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        if (listener == null) {
                            return;
                        }

                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == BillingResponseCode.OK) {
                            listener.onSuccess();
                        }
                        else {
                            listener.onFail(responseCode, billingResult.getDebugMessage());
                        }
                    }
                });
            }
        }, BILLING_ACKNOWLEDGE_LISTENER);
    }

    /**
     * Synchronous check; any non-OK code, and a null client, both count as not supported.
     */
    public boolean areSubscriptionsSupported() {
        if (mBillingClient == null) {
            return false;
        }

        final BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + billingResult.getResponseCode());
        }
        return billingResult.getResponseCode() == BillingResponseCode.OK;
    }

    /**
     * Consuming uses the purchase token read up front, so purchase must be non-null. The consume
     * result goes to the listener argument, and a null listener drops it.
     */
    public void consumeAsync(Purchase purchase, final GoogleBillingConsumeListener listener) {
        mConsumeListener = listener;
        final ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        if (listener == null) {
                            return;
                        }

                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == BillingResponseCode.OK) {
                            listener.onSuccess();
                        }
                        else {
                            listener.onFail(responseCode, billingResult.getDebugMessage());
                        }
                    }
                });
            }
        }, BILLING_CONSUME_LISTENER);
    }

    /**
     * Uses the application context so the client does not hold the caller's activity. The new
     * client is not yet connected, so executeServiceRequest starts a connection whose result
     * reaches initListener as onSuccess or onFail.
     */
    public void init(Context context, GoogleBillingInitListener initListener) {
        mInitListener = initListener;
        mBillingClient = BillingClient.newBuilder(context.getApplicationContext())
                .enablePendingPurchases()
                .setListener(this)
                .build();

        Log.d(TAG, "Starting setup.");

        executeServiceRequest(null, BILLING_INIT_LISTENER);
    }

    /**
     * Only launches the purchase UI; the purchase outcome comes later through onPurchasesUpdated
     * to the listener stored here, not from the launchBillingFlow return value.
     */
    public void initiatePurchaseFlow(final Activity activity, final SkuDetails skuDetails, final String oldSku, final String purchaseToken, GoogleBillingPurchaseUpdateListener listener) {
        mPurchaseUpdateListener = listener;

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Launching in-app purchase flow. skuDetails: " + skuDetails.getSku());
                BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);

                BillingFlowParams purchaseParams = null;
                // Replacement mode needs both values: with oldSku set but an empty purchaseToken,
                // the flow is built as a plain purchase of skuDetails. With both set, the old SKU
                // is replaced using DEFERRED proration.
                if (!TextUtils.isEmpty(oldSku) && !TextUtils.isEmpty(purchaseToken)) {
                    purchaseParams = billingFlowParamsBuilder.setOldSku(oldSku, purchaseToken).setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.DEFERRED).build();
                }
                else {
                    purchaseParams = billingFlowParamsBuilder.build();
                }

                mBillingClient.launchBillingFlow(activity, purchaseParams);
            }
        }, BILLING_PURCHASEUPDATE_LISTENER);
    }

    /**
     * Ends the connection and clears both client and singleton only when the client is connected;
     * if it is not ready, both references are kept.
     */
    public void onDestroy() {
        Log.d(TAG, "onDestroy, Destroying the manager.");

        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
            mSingleton = null;
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated() : " + (null == purchases? "purchases is null" : purchases.size()));

        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    // Only completed purchases are reported; pending ones are left for a later update
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        Log.d(TAG, "purchase: " + purchase);
                        if (null != mPurchaseUpdateListener) {
                            mPurchaseUpdateListener.onSuccess(purchase);
                        }
                    }
                }
            }
            else {
                if (null != mPurchaseUpdateListener) {
                    mPurchaseUpdateListener.onSuccess(null);
                }
            }
        }
        else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");

            if (null != mPurchaseUpdateListener) {
                mPurchaseUpdateListener.onCancel();
            }
        }
        else {
            // Handle any other error codes.
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + billingResult.getResponseCode());

            if (null != mPurchaseUpdateListener) {
                mPurchaseUpdateListener.onFail(billingResult.getResponseCode(), billingResult.getDebugMessage());
            }
        }
    }

    /**
     * Lifecycle hook that only logs; no state changes here.
     */
    public void onResume() {
        Log.d(TAG, "onResume");
    }

    /**
     * Synchronous query that never connects: it returns null unless the client is already ready.
     * It returns null when the in-app code is not OK, even if the subscription query succeeded. A
     * failed subscription query is only logged, and the in-app list is still returned.
     */
    public List<Purchase> queryPurchases() {
        if (mBillingClient == null || !mBillingClient.isReady()) {
            return null;
        }

        long time = System.currentTimeMillis();
        Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);

        Log.d(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time) + "ms");

        // If there are subscriptions supported, we add subscription rows as well
        if (areSubscriptionsSupported()) {
            Purchase.PurchasesResult subscriptionResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
            Log.d(TAG, "Querying purchases and subscriptions elapsed time: " + (System.currentTimeMillis() - time) + "ms");

            if (subscriptionResult.getResponseCode() == BillingResponseCode.OK) {
                // Subscription purchases are appended in place to the list object held by the
                // in-app result, so the returned list holds both kinds.
                if (purchasesResult.getPurchasesList() != null && subscriptionResult.getPurchasesList() != null) {
                    purchasesResult.getPurchasesList().addAll(subscriptionResult.getPurchasesList());
                }
            }
            else {
                Log.e(TAG, "Got an error response trying to query subscription purchases");
            }
        }
        else if (purchasesResult.getResponseCode() == BillingResponseCode.OK) {
            Log.d(TAG, "Skipped subscription purchases query since they are not supported");
        }
        else {
            Log.w(TAG, "queryPurchases() got an error response code: " + purchasesResult.getResponseCode());
        }

        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (mBillingClient == null || purchasesResult.getResponseCode() != BillingResponseCode.OK) {
            Log.w(TAG, "Billing client was null or result code (" + purchasesResult.getResponseCode()
                    + ") was bad - quitting");

            return null;
        }

        Log.d(TAG, "Query inventory was successful.");

        return purchasesResult.getPurchasesList();
    }

    /**
     * Same merge of in-app and subscription purchases as queryPurchases, but routed through
     * executeServiceRequest so a disconnected client is connected first. The merged result then
     * goes through onQueryPurchasesFinished, which reports only the OK case.
     */
    public void queryPurchasesAsync(final GoogleBillingQueryPurchasesListener listener) {
        mQueryPurchasesListener = listener;
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);

                Log.d(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time) + "ms");

                // If there are subscriptions supported, we add subscription rows as well
                if (areSubscriptionsSupported()) {
                    Purchase.PurchasesResult subscriptionResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    Log.d(TAG, "Querying purchases and subscriptions elapsed time: " + (System.currentTimeMillis() - time) + "ms");
                    List<Purchase> subscriptionList = subscriptionResult.getPurchasesList();
                    Log.d(TAG, "Querying subscriptions result code: " + subscriptionResult.getResponseCode()
                            + " res: " + (subscriptionList == null ? "null" : String.valueOf(subscriptionList.size())));

                    if (subscriptionResult.getResponseCode() == BillingResponseCode.OK) {
                        if (purchasesResult.getPurchasesList() != null && subscriptionList != null) {
                            purchasesResult.getPurchasesList().addAll(subscriptionList);
                        }
                    }
                    else {
                        Log.e(TAG, "Got an error response trying to query subscription purchases");
                    }
                }
                else if (purchasesResult.getResponseCode() == BillingResponseCode.OK) {
                    Log.d(TAG, "Skipped subscription purchases query since they are not supported");
                }
                else {
                    Log.w(TAG, "queryPurchases() got an error response code: " + purchasesResult.getResponseCode());
                }

                onQueryPurchasesFinished(purchasesResult, listener);
            }
        }, BILLING_QUERYPURCHASES_LISTENER);
    }

    /**
     * itemType is passed straight to SkuDetailsParams, so it must be one of the client's SKU type
     * values such as INAPP or SUBS; the details list or error goes to the listener argument.
     */
    public void querySkuDetailsAsync(final String itemType, final List<String> skuList, final GoogleBillingQuerySkuDetailsListener listener) {
        mQuerySkuDetailsListener = listener;
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
                mBillingClient.querySkuDetailsAsync(skuDetailsParams,
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                if (listener == null) {
                                    return;
                                }

                                int responseCode = billingResult.getResponseCode();

                                if (responseCode == BillingResponseCode.OK) {
                                    listener.onSuccess(skuDetailsList);
                                }
                                else {
                                    listener.onFail(responseCode, billingResult.getDebugMessage());
                                }
                            }
                        });
            }
        }, BILLING_QUERYSKUDETAILS_LISTENER);
    }

    /**
     * The setup result arrives in onCallback, with BillingResponseCode.OK on success.
     */
    public interface GoogleBillingInitListener {
        /**
         * The single abstract method, so an implementation can be a lambda; both default methods
         * below funnel into it.
         */
        void onCallback(int resultCode, String debugMessage);

        /**
         * Success is reported as the OK code with an empty debug message.
         */
        default void onSuccess() {
            onCallback(BillingResponseCode.OK, "");
        }

        default void onFail(int errorCode, String errorMsg) {
            onCallback(errorCode, errorMsg);
        }
    }

    /**
     * Receives the merged in-app and subscription purchase list from queryPurchasesAsync.
     */
    public interface GoogleBillingQueryPurchasesListener {
        void onSuccess(List<Purchase> purchases);
        void onFail(int errorCode, String errorMsg);
    }

    /**
     * Receives the details list for the requested SKUs, or the client's error code and debug
     * message.
     */
    public interface GoogleBillingQuerySkuDetailsListener {
        void onSuccess(List<SkuDetails> skuDetails);
        void onFail(int errorCode, String errorMsg);
    }

    /**
     * onSuccess runs once per purchased item and may receive null when the client reports OK with
     * no list; onCancel covers the user-cancel code.
     */
    public interface GoogleBillingPurchaseUpdateListener {
        void onSuccess(Purchase purchase);
        void onCancel();
        void onFail(int errorCode, String errorMsg);
    }

    /**
     * Result of acknowledgePurchase, also used for its connection failures.
     */
    public interface GoogleBillingAcknowledgeListener {
        void onSuccess();
        void onFail(int errorCode, String errorMsg);
    }

    /**
     * Result of consumeAsync, also used for its connection failures.
     */
    public interface GoogleBillingConsumeListener {
        void onSuccess();
        void onFail(int errorCode, String errorMsg);
    }
}
