// Stand-in for Google Play Billing's acknowledgement listener (com.android.billingclient.api), from
// a billing service not rebuilt here: it is told whether a purchase was acknowledged.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
