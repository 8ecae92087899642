// Stand-in for Google Play Billing's BillingClient (library 3): answers from the product catalog in catalog.json and
// keeps the purchases of this process. Every purchase flow is left unpaid (USER_CANCELED) unless a test has called
// setNextFlowPaid(true) just before it. Answers arrive later on the main looper, as from the real library.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    private static final SecureRandom random = new SecureRandom();
    /** productId -> JSON of the product, in catalog order */
    private static Map<String, String> catalog;
    /** purchaseToken -> purchase, for every purchase not yet consumed */
    private static final Map<String, Purchase> purchases = new LinkedHashMap<>();
    private static boolean nextFlowPaid;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** Tests only: the next purchase flow is paid instead of cancelled by the user. */
    public static void setNextFlowPaid(boolean paid) {
        nextFlowPaid = paid;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Setup always succeeds here and onBillingServiceDisconnected is never called,
                // unlike the library, whose connection to the Play Store service can fail or drop.
                ready = true;
                stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service is disconnected.");
        }
        // Only SUBSCRIPTIONS is reported as supported; the library answers for each feature from
        // what the installed Play Store offers.
        return FeatureType.SUBSCRIPTIONS.equals(feature) ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature is not supported: " + feature);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED, "Service is disconnected."), null);
        }
        List<Purchase> owned = new ArrayList<>();
        for (Purchase purchase : purchases.values()) {
            if (skuType.equals(typeOf(purchase.getSku()))) {
                owned.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), owned);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final BillingResult billingResult;
        final List<SkuDetails> found = new ArrayList<>();
        if (!ready) {
            billingResult = result(BillingResponseCode.SERVICE_DISCONNECTED, "Service is disconnected.");
        } else if (params.getSkuType() == null || params.getSkuType().isEmpty()) {
            billingResult = result(BillingResponseCode.DEVELOPER_ERROR, "SKU type can't be empty.");
        } else if (params.getSkusList() == null || params.getSkusList().isEmpty()) {
            billingResult = result(BillingResponseCode.DEVELOPER_ERROR, "SKU list can't be empty.");
        } else {
            for (String sku : params.getSkusList()) {
                if (params.getSkuType().equals(typeOf(sku))) {
                    found.add(skuDetails(sku));
                }
            }
            billingResult = result(BillingResponseCode.OK, "");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(billingResult, billingResult.getResponseCode() == BillingResponseCode.OK ? found : null);
            }
        });
    }

    /**
     * Stands for the store's purchase screen: the answer reaches the purchases-updated listener. A product that is
     * already owned can't be bought again; a subscription change needs the token of the owned old subscription
     * (which, DEFERRED, stays listed until it would renew).
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity is ignored and no purchase screen is shown; the outcome comes from
        // nextFlowPaid, which each call resets, where the library waits for the user.
        boolean paid = nextFlowPaid;
        nextFlowPaid = false;
        String sku = params.getSkuDetails().getSku();
        final BillingResult billingResult;
        final List<Purchase> bought = new ArrayList<>();
        if (!ready) {
            billingResult = result(BillingResponseCode.SERVICE_DISCONNECTED, "Service is disconnected.");
        } else if (owned(sku) != null) {
            billingResult = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
        } else if (params.getOldSku() != null && (owned(params.getOldSku()) == null
                || !owned(params.getOldSku()).getPurchaseToken().equals(params.getOldSkuPurchaseToken()))) {
            billingResult = result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned: " + params.getOldSku());
        } else if (!paid) {
            billingResult = result(BillingResponseCode.USER_CANCELED, "User canceled.");
        } else {
            billingResult = result(BillingResponseCode.OK, "");
            bought.add(newPurchase(params.getSkuDetails()));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(billingResult, billingResult.getResponseCode() == BillingResponseCode.OK ? bought : null);
            }
        });
        return ready ? result(BillingResponseCode.OK, "") : billingResult;
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        Purchase purchase = purchases.get(params.getPurchaseToken());
        final BillingResult billingResult;
        if (!ready) {
            billingResult = result(BillingResponseCode.SERVICE_DISCONNECTED, "Service is disconnected.");
        } else if (purchase == null || !SkuType.INAPP.equals(typeOf(purchase.getSku()))) {
            billingResult = result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned.");
        } else {
            purchases.remove(params.getPurchaseToken());
            billingResult = result(BillingResponseCode.OK, "");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(billingResult, params.getPurchaseToken());
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = purchases.get(params.getPurchaseToken());
        final BillingResult billingResult;
        if (!ready) {
            billingResult = result(BillingResponseCode.SERVICE_DISCONNECTED, "Service is disconnected.");
        } else if (purchase == null) {
            billingResult = result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned.");
        } else {
            try {
                store(new JSONObject(purchase.getOriginalJson()).put("acknowledged", true));
                billingResult = result(BillingResponseCode.OK, "");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(billingResult);
            }
        });
    }

    private Purchase newPurchase(SkuDetails skuDetails) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", String.format("GPA.%04d-%04d-%04d-%05d", random.nextInt(10000),
                            random.nextInt(10000), random.nextInt(10000), random.nextInt(100000)))
                    .put("packageName", context.getPackageName())
                    .put("productId", skuDetails.getSku())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()))
                    .put("acknowledged", false);
            if (SkuType.SUBS.equals(skuDetails.getType())) {
                json.put("autoRenewing", true);
            }
            return store(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps the purchase under its token, replacing the earlier state of the same purchase. */
    private static Purchase store(JSONObject json) throws JSONException {
        String text = json.toString();
        Purchase purchase = new Purchase(text, sign(text));
        purchases.put(purchase.getPurchaseToken(), purchase);
        return purchase;
    }

    /** The store signs with its private key; without one, the stand-in's signature is the SHA-256 digest of the JSON. */
    private static String sign(String json) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Purchase owned(String sku) {
        for (Purchase purchase : purchases.values()) {
            if (purchase.getSku().equals(sku)) {
                return purchase;
            }
        }
        return null;
    }

    private static String typeOf(String sku) {
        String json = catalog().get(sku);
        try {
            return json == null ? null : new JSONObject(json).getString("type");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SkuDetails skuDetails(String sku) {
        try {
            return new SkuDetails(catalog().get(sku));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized Map<String, String> catalog() {
        if (catalog == null) {
            try (InputStream in = BillingClient.class.getResourceAsStream("catalog.json")) {
                JSONArray products = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                Map<String, String> byId = new LinkedHashMap<>();
                for (int i = 0; i < products.length(); i++) {
                    JSONObject product = products.getJSONObject(i);
                    byId.put(product.getString("productId"), product.toString());
                }
                catalog = Collections.unmodifiableMap(byId);
            } catch (Exception e) {
                throw new IllegalStateException("catalog.json can't be read", e);
            }
        }
        return catalog;
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * Does nothing here; in the library, build throws IllegalArgumentException unless this was
         * called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * No checks happen here; the library's build also throws when no listener was set.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }
}
