// Stand-in for Google Play Billing's acknowledgement parameters (com.android.billingclient.api),
// from a billing service not rebuilt here: it names the purchase token to acknowledge.
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {

    public static final class Builder {
        private String purchaseToken;

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            if (purchaseToken == null) {
                throw new IllegalArgumentException("A purchase token is required.");
            }
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }

    private final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String purchaseToken() {
        return purchaseToken;
    }
}
