// Stand-in for Google Play Billing's purchase (com.android.billingclient.api), from a billing
// service not rebuilt here: the products bought, their token, state, receipt and signature. Only
// test code makes one, with the public constructor, to put it in the store.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    private final List<String> products;
    private final String purchaseToken;
    private final int purchaseState;
    private volatile boolean acknowledged;
    private final String originalJson;
    private final String signature;

    public Purchase(List<String> products, String purchaseToken, int purchaseState, boolean acknowledged,
            String originalJson, String signature) {
        this.products = Collections.unmodifiableList(new ArrayList<>(products));
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public List<String> getProducts() {
        return products;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    void markAcknowledged() {
        acknowledged = true;
    }
}
