// Stand-in for Google Play Billing's PurchasesUpdatedListener: receives the outcome of every purchase flow.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
