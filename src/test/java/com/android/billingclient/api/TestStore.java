// Test code only: fills and empties the billing stand-in's store, which nothing in the app can reach.
package com.android.billingclient.api;

public final class TestStore {
    private TestStore() {
    }

    public static void addProduct(ProductDetails productDetails) {
        synchronized (BillingClient.storeProducts) {
            BillingClient.storeProducts.add(productDetails);
        }
    }

    public static void addPurchase(Purchase purchase) {
        synchronized (BillingClient.storePurchases) {
            BillingClient.storePurchases.add(purchase);
        }
    }

    public static void clear() {
        synchronized (BillingClient.storeProducts) {
            BillingClient.storeProducts.clear();
        }
        synchronized (BillingClient.storePurchases) {
            BillingClient.storePurchases.clear();
        }
    }
}
