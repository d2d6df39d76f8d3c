// Stand-in for Google Play Billing's purchase listener (com.android.billingclient.api), from a
// billing service not rebuilt here: it is told how a purchase flow ended.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
