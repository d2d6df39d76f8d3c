// Stand-in for Google Play Billing's product details (com.android.billingclient.api), from a
// billing service not rebuilt here: a subscription product with its offers (base plans) and their
// pricing phases. Test code builds them with the public constructors to fill the store.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable subscription product data built through public constructors, which copy the given
 * offer and pricing-phase lists into unmodifiable lists.
 */
public final class ProductDetails {

    public static final class PricingPhase {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        public PricingPhase(long priceAmountMicros, String priceCurrencyCode) {
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        private PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String basePlanId;
        private final String offerToken;
        private final PricingPhases pricingPhases;

        public SubscriptionOfferDetails(String basePlanId, String offerToken, List<PricingPhase> pricingPhaseList) {
            this.basePlanId = basePlanId;
            this.offerToken = offerToken;
            this.pricingPhases = new PricingPhases(Collections.unmodifiableList(new ArrayList<>(pricingPhaseList)));
        }

        public String getBasePlanId() {
            return basePlanId;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    private final String productId;
    private final String productType;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    public ProductDetails(String productId, String productType, List<SubscriptionOfferDetails> subscriptionOfferDetails) {
        this.productId = productId;
        this.productType = productType;
        this.subscriptionOfferDetails = Collections.unmodifiableList(new ArrayList<>(subscriptionOfferDetails));
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    /**
     * Id and type are readable only inside this package in this stub, whereas Play Billing's
     * ProductDetails exposes public getProductId and getProductType.
     */
    String productId() {
        return productId;
    }

    String productType() {
        return productType;
    }
}
