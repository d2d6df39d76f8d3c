// Stand-in for Google Play Billing's purchase query listener (com.android.billingclient.api), from
// a billing service not rebuilt here: it receives the purchases the store holds.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
