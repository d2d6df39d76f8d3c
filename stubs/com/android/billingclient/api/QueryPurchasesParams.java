// Stand-in for Google Play Billing's purchase query parameters (com.android.billingclient.api),
// from a billing service not rebuilt here: it names the product type whose purchases are asked.
package com.android.billingclient.api;

public final class QueryPurchasesParams {

    public static final class Builder {
        private String productType;

        private Builder() {
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public QueryPurchasesParams build() {
            if (productType == null) {
                throw new IllegalArgumentException("A product type is required.");
            }
            return new QueryPurchasesParams(productType);
        }
    }

    private final String productType;

    private QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
