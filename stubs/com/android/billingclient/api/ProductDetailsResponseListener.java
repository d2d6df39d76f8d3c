// Stand-in for Google Play Billing's product query listener (com.android.billingclient.api), from
// a billing service not rebuilt here: it receives the asked products the store holds.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
