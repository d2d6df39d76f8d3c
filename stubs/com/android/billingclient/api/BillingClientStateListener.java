// Stand-in for Google Play Billing's connection listener (com.android.billingclient.api), from a
// billing service not rebuilt here: it is told when the connection is set up or lost.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
