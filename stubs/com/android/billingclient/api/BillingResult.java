// Stand-in for Google Play Billing's result (com.android.billingclient.api), from a billing service
// not rebuilt here: it carries the response code of one billing answer.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
