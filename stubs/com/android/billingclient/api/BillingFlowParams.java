// Stand-in for Google Play Billing's purchase flow parameters (com.android.billingclient.api), from
// a billing service not rebuilt here: it holds the offer to buy and the subscription it replaces.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Builders that check their required inputs and assemble the parameters of a purchase flow: each
 * product offer to buy and, when a subscription is replaced, its old purchase token and
 * replacement mode.
 */
public final class BillingFlowParams {

    public static final class ProductDetailsParams {

        public static final class Builder {
            private ProductDetails productDetails;
            private String offerToken;

            private Builder() {
            }

            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                this.offerToken = offerToken;
                return this;
            }

            public ProductDetailsParams build() {
                if (productDetails == null) {
                    throw new IllegalArgumentException("Product details are required.");
                }
                return new ProductDetailsParams(productDetails, offerToken);
            }
        }

        private final ProductDetails productDetails;
        private final String offerToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        public static Builder newBuilder() {
            return new Builder();
        }
    }

    public static final class SubscriptionUpdateParams {

        public static final class ReplacementMode {
            /**
             * Only CHARGE_FULL_PRICE is defined here, while Play Billing's ReplacementMode also
             * defines other modes such as WITH_TIME_PRORATION and DEFERRED.
             */
            public static final int CHARGE_FULL_PRICE = 5;

            private ReplacementMode() {
            }
        }

        public static final class Builder {
            private String oldPurchaseToken;
            private int replacementMode;

            private Builder() {
            }

            public Builder setOldPurchaseToken(String oldPurchaseToken) {
                this.oldPurchaseToken = oldPurchaseToken;
                return this;
            }

            public Builder setSubscriptionReplacementMode(int replacementMode) {
                this.replacementMode = replacementMode;
                return this;
            }

            public SubscriptionUpdateParams build() {
                if (oldPurchaseToken == null) {
                    throw new IllegalArgumentException("The old purchase token is required.");
                }
                return new SubscriptionUpdateParams(oldPurchaseToken, replacementMode);
            }
        }

        private final String oldPurchaseToken;
        private final int replacementMode;

        private SubscriptionUpdateParams(String oldPurchaseToken, int replacementMode) {
            this.oldPurchaseToken = oldPurchaseToken;
            this.replacementMode = replacementMode;
        }

        public static Builder newBuilder() {
            return new Builder();
        }
    }

    public static final class Builder {
        private List<ProductDetailsParams> productDetailsParamsList;
        private SubscriptionUpdateParams subscriptionUpdateParams;

        private Builder() {
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            this.productDetailsParamsList = new ArrayList<>(productDetailsParamsList);
            return this;
        }

        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams subscriptionUpdateParams) {
            this.subscriptionUpdateParams = subscriptionUpdateParams;
            return this;
        }

        public BillingFlowParams build() {
            if (productDetailsParamsList == null || productDetailsParamsList.isEmpty()) {
                throw new IllegalArgumentException("A product details params list is required.");
            }
            return new BillingFlowParams(productDetailsParamsList, subscriptionUpdateParams);
        }
    }

    private final List<ProductDetailsParams> productDetailsParamsList;
    private final SubscriptionUpdateParams subscriptionUpdateParams;

    private BillingFlowParams(List<ProductDetailsParams> productDetailsParamsList,
            SubscriptionUpdateParams subscriptionUpdateParams) {
        this.productDetailsParamsList = productDetailsParamsList;
        this.subscriptionUpdateParams = subscriptionUpdateParams;
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
