/*
 * Drives Google Play purchases the way Unity does: tests call GameActivity.iap and read the OnPay
 * messages. Most tests log in a fresh account first. They decide through the static
 * BillingClient.setNextFlowPaid switch whether a flow ends with a purchase. They then check the
 * text Unity received and what the store still owns. Helpers build their own BillingClient on the
 * same activity to make and inspect purchases outside the SDK, and those clients see the purchases
 * the SDK's flows make and settle. In-app products end consumed, so owned returns null for them,
 * while a subscription stays owned but acknowledged. Tests that leave an in-app purchase owned
 * consume it before they end.
 */
package com.welbetec.gaeagame.gaeapay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.norravex.aotu.GameActivity;
import com.norravex.aotu.TestSupport;
import com.unity3d.player.UnityPlayer;
import com.welbetec.gaeagame.GaeaGame;
import com.welbetec.gaeagame.base.android.constant.GameURL;
import com.welbetec.gaeagame.base.android.utils.GaeaGameNetUtils;
import com.welbetec.gaeagame.base.sqlite.GaeaGameSharedPreferencesUtil;
import com.welbetec.gaeagame.gaeapay.model.GaeaGamePayInfo;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Google Play purchases as Unity starts them through GameActivity, against the billing stand-in and the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * Product ids; all but CARD are bought as in-app products, while CARD is a subscription and is
     * acknowledged rather than consumed.
     */
    private static final String GEMS = "aotu_gems_60";
    private static final String CHEST = "aotu_gems_330";
    private static final String VAULT = "aotu_gems_1090";
    private static final String CARD = "aotu_monthly_card";

    @Before
    public void unpaid() {
        // Runs before every test, so a flow ends without payment unless a test turns the switch on
        // first.
        BillingClient.setNextFlowPaid(false);
    }

    @Test
    public void paidPurchasesAreVerifiedThenConsumedOrAcknowledged() {
        GameActivity activity = loggedIn();
        BillingClient store = store(activity);
        BillingClient.setNextFlowPaid(true);
        iap(activity, GEMS, "");
        // After the server verifies an in-app purchase, the SDK consumes it and Unity gets this
        // exact text; the product is then no longer owned.
        assertEquals("Consumption finished And result is Success.", TestSupport.await("OnPaySuccess"));
        assertNull(owned(store, GEMS));

        BillingClient.setNextFlowPaid(true);
        iap(activity, CARD, "");
        TestSupport.await("OnPaySuccess");
        // A subscription is still owned after success; it is only acknowledged.
        assertTrue(owned(store, CARD).isAcknowledged());
    }

    @Test
    public void unpaidFlowIsCancelledAndNothingIsSentWhileLoggedOut() {
        GameActivity activity = TestSupport.launch();
        iap(activity, GEMS, "");
        TestSupport.settle(500);
        // Not logged in, the SDK sends Unity no message whose method begins with OnPay during the
        // half second above.
        for (String[] message : UnityPlayer.messages) {
            assertFalse(message[1], message[1].startsWith("OnPay"));
        }

        // A nanoTime suffix gives a new account on each run; login creates it.
        TestSupport.login(activity, "payer" + System.nanoTime(), "secret");
        iap(activity, GEMS, "");
        assertEquals("Payment cancelled", TestSupport.await("OnPayCancel"));
        assertNull(owned(store(activity), GEMS));
    }

    @Test
    public void refusalsAndBillingFailuresReachUnityAsFailures() {
        GameActivity activity = loggedIn();
        String token = com.welbetec.gaeagame.base.android.GaeaGame.LOGIN_AUTH_TOKEN;
        // The fully qualified base GaeaGame holds the login token; a forged one makes the server
        // refuse the order with code 4002.
        com.welbetec.gaeagame.base.android.GaeaGame.LOGIN_AUTH_TOKEN = "forged";
        iap(activity, GEMS, "");
        assertEquals("4002||not logged in", TestSupport.await("OnPayFailed"));
        // The real token goes back before the next case, which needs a valid login.
        com.welbetec.gaeagame.base.android.GaeaGame.LOGIN_AUTH_TOKEN = token;

        // upgrade from a product the player doesn't own
        iap(activity, CHEST, VAULT);
        assertEquals("4002||purchase not exist", TestSupport.await("OnPayFailed"));

        // an in-app product acknowledged elsewhere but never consumed is still owned: the store won't sell it again
        BillingClient store = store(activity);
        // Bought directly in the store, so the SDK has no order for it.
        Purchase kept = buy(activity, store, VAULT, "inapp");
        store.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(kept.getPurchaseToken()).build(),
                result -> { });
        iap(activity, VAULT, "");
        // The store refuses the flow with code 7, and the SDK passes code and text to Unity joined
        // by "||".
        assertEquals("7||Item is already owned.", TestSupport.await("OnPayFailed"));
        // Consumes the kept purchase; idling the main looper runs the consume callback.
        store.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(kept.getPurchaseToken()).build(), (result, t) -> { });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void leftoverPurchasesAreSettledAtInitAndBeforeBuyingAgain() {
        GameActivity activity = loggedIn();
        // Leaves a server order and a paid purchase that nobody has verified.
        leaveUnverifiedPurchase(activity, CHEST);

        final GameActivity restarted = TestSupport.launch();
        // Launching again runs init, which settles the leftover; the loop waits until CHEST is no
        // longer owned.
        waitFor(() -> owned(store(restarted), CHEST) == null);

        TestSupport.login(restarted, "payer" + System.nanoTime(), "secret");
        // Same leftover state, now found when a new order for the same product starts: it is
        // settled before the new flow, and nothing is owned afterwards.
        leaveUnverifiedPurchase(restarted, CHEST);
        BillingClient.setNextFlowPaid(true);
        iap(restarted, CHEST, "");
        TestSupport.await("OnPaySuccess");
        assertNull(owned(store(restarted), CHEST));
    }

    @Test
    public void aBoughtSubscriptionLeavesLaterOrdersToRunAsUsual() {
        GameActivity activity = loggedIn();
        BillingClient.setNextFlowPaid(true);
        iap(activity, CARD, "");
        TestSupport.await("OnPaySuccess");
        BillingClient.setNextFlowPaid(false);
        // With the subscription owned, a second order succeeds with this text even though the next
        // flow is set unpaid.
        iap(activity, CARD, "");
        assertEquals("Commodity has been subscribed", TestSupport.await("OnPaySuccess"));
        iap(activity, GEMS, "");
        assertEquals("Payment cancelled", TestSupport.await("OnPayCancel"));
        // The cancelled GEMS order still leaves its saved entry under "gaeaorder_" plus the
        // product id.
        assertFalse(GaeaGameSharedPreferencesUtil.getString(activity, "gaeaorder_" + GEMS).isEmpty());
    }

    @Test
    public void aFailedSettlementAtStartLeavesTheNextOrderToRunAsUsual() {
        // a leftover purchase with no order of this install: google-payment refuses it at start
        GameActivity activity = TestSupport.launch();
        // Made before any login, so no order of this install matches the purchase.
        BillingClient store = store(activity);
        Purchase orphan = buy(activity, store, CHEST, "inapp");
        // loggedIn launches a new activity, whose init tries and fails to settle the orphan;
        // settle gives that attempt a second to finish.
        GameActivity restarted = loggedIn();
        TestSupport.settle(1000);
        BillingClient.setNextFlowPaid(true);
        iap(restarted, GEMS, "");
        // The failed settlement does not block a new in-app order from being verified and
        // consumed.
        assertEquals("Consumption finished And result is Success.", TestSupport.await("OnPaySuccess"));
        store.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(orphan.getPurchaseToken()).build(), (result, t) -> { });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void productInfoListsTheInAppProductsAskedFor() throws Exception {
        GameActivity activity = TestSupport.launch();
        // Ids are joined by '|'; only the in-app GEMS and CHEST come back, in the order asked, and
        // CARD, a subscription, is left out.
        activity.googleProductInfo(GEMS + "|" + CARD + "|" + CHEST);
        JSONArray products = new JSONArray(TestSupport.await("OnGetPayProductInformationSuccess"));
        assertEquals(2, products.length());
        assertEquals(GEMS, products.getJSONObject(0).getString("productId"));
        // 990000 micros is the price the store reports for GEMS.
        assertEquals(990000, products.getJSONObject(0).getInt("price_amount_micros"));
        assertEquals(CHEST, products.getJSONObject(1).getString("productId"));

        activity.googleProductInfo("");
        // An empty list fails with store code 5, joined to its text by "||".
        assertEquals("5||SKU list can't be empty.", TestSupport.await("OnGetPayProductInformationFailed"));
    }

    @Test
    public void welfareRedeemsTheRewardPurchase() {
        GameActivity activity = loggedIn();
        BillingClient store = store(activity);
        String reward = "aotu_pre_registration_reward";
        Purchase gift = buy(activity, store, reward, "inapp");
        // Welfare is given the reward's purchase token and consumes it, so the wait ends once the
        // reward is no longer owned.
        GaeaGame.gaeaGoogleWelfare(activity, reward, gift.getPurchaseToken());
        waitFor(() -> owned(store, reward) == null);
    }

    @Test
    public void webPayOpensTheSignedPage() throws Exception {
        GameActivity activity = TestSupport.launch();
        // Web pay opens the browser with ACTION_VIEW on the web pay URL plus a query string.
        GaeaGame.gaeaWebPay(activity, GameActivity.GAME_ID, "s1", "r1", "hero", GEMS);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        String url = intent.getDataString();
        assertTrue(url, url.startsWith(GameURL.getWebPayURL() + "?"));
        // Fetching that URL from the local server must answer 200 with a page that contains the
        // role name.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        try (InputStream in = page.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("hero"));
        }
    }

    private static GameActivity loggedIn() {
        GameActivity activity = TestSupport.launch();
        TestSupport.login(activity, "payer" + System.nanoTime(), "secret");
        return activity;
    }

    /** iap as Unity calls it: serverId, roleid, rolelevel, gameorder, productid, curProductId, payext */
    private static void iap(GameActivity activity, String productId, String curProductId) {
        // serverId s1, role r1, level 10 and payext "ext"; nanoTime keeps each game order number
        // new.
        activity.iap("s1", "r1", "10", "game-" + System.nanoTime(), productId, curProductId, "ext");
    }

    /** The state the app leaves when it stops after the store took the money: an order and an unverified purchase. */
    private static Purchase leaveUnverifiedPurchase(GameActivity activity, String productId) {
        // One-element array so the anonymous listener can hand the order number back to this
        // method.
        final String[] orderNo = new String[1];
        // Creates only the server order; no billing flow is started here.
        GaeaGamePayManager.gaeaCreateOrderRequest(activity, new GaeaGamePayInfo("s1", "r1", "10", "g1", productId, "", ""),
                new GaeaGameNetUtils.GaeaGameRequestListener() {
                    @Override
                    public void onReturn(int resultCode, String response, String data) {
                        orderNo[0] = data;
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        fail(errorMsg);
                    }
                });
        // Waits until onReturn has stored the order number; onError fails the test instead.
        waitFor(() -> orderNo[0] != null);
        return buy(activity, store(activity), productId, "inapp");
    }

    /** A paid purchase made in the store itself, outside the SDK. */
    private static Purchase buy(GameActivity activity, BillingClient store, String sku, String type) {
        try {
            // Paid switch on so that this flow ends with a purchase; the SkuDetails carry only
            // productId and type.
            BillingClient.setNextFlowPaid(true);
            store.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                    .setSkuDetails(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\"}")).build());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Idling lets the flow finish before the store is searched; the purchase must then be
        // owned.
        shadowOf(Looper.getMainLooper()).idle();
        Purchase purchase = owned(store, sku);
        assertNotNull(purchase);
        return purchase;
    }

    private static BillingClient store(GameActivity activity) {
        // A new client on each call; its purchase listener ignores updates, since callers read
        // state through queryPurchases.
        BillingClient store = BillingClient.newBuilder(activity).enablePendingPurchases()
                .setListener((result, purchases) -> { }).build();
        store.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        // Idling lets the connection finish before the caller queries or buys.
        shadowOf(Looper.getMainLooper()).idle();
        return store;
    }

    private static Purchase owned(BillingClient store, String sku) {
        // Searches in-app purchases first, then subscriptions, and returns the first whose sku
        // matches, or null if neither type holds one.
        for (String type : new String[] {BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS}) {
            for (Purchase purchase : store.queryPurchases(type).getPurchasesList()) {
                if (purchase.getSku().equals(sku)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails after ten seconds; between checks the main looper runs for 50 ms so callbacks
            // can arrive.
            assertTrue("timed out", System.currentTimeMillis() < end);
            TestSupport.settle(50);
        }
    }
}
