// Stand-in for Google Play Billing's client (com.android.billingclient.api), a billing service not
// rebuilt here: it connects, supports subscriptions, its store holds only what tests put there, and
// it answers unpaid (a purchase flow always ends as cancelled, with no purchase).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";

        private FeatureType() {
        }
    }

    public static final class ProductType {
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        /**
         * In this stub the body is empty, whereas the Play Billing library enables pending
         * purchases here.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("A PurchasesUpdatedListener is required.");
            }
            return new BillingClient(listener);
        }
    }

    // The store: empty, unless test code fills it through the helper in this package under src/test.
    static final List<ProductDetails> storeProducts = new ArrayList<>();
    static final List<Purchase> storePurchases = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored in this stub.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * This stub always connects with OK on the main looper, while the real client binds to Google
     * Play and can fail.
     */
    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        if (ready) {
            synchronized (storeProducts) {
                for (ProductDetails product : storeProducts) {
                    if (params.asks(product.productId(), product.productType())) {
                        found.add(product);
                    }
                }
            }
        }
        BillingResult result = answer(BillingResponseCode.OK);
        mainHandler.post(() -> listener.onProductDetailsResponse(result, found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> found = new ArrayList<>();
        if (ready) {
            synchronized (storePurchases) {
                found.addAll(storePurchases);
            }
        }
        BillingResult result = answer(BillingResponseCode.OK);
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result, found));
    }

    /**
     * No purchase screen is shown in this stub, unlike the library's, so every flow reports
     * USER_CANCELED with null purchases.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No payment is ever taken: the flow ends as cancelled by the user, with no purchase.
        BillingResult result = answer(BillingResponseCode.USER_CANCELED);
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, null));
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        if (!ready) {
            code = BillingResponseCode.SERVICE_DISCONNECTED;
        } else {
            synchronized (storePurchases) {
                for (Purchase purchase : storePurchases) {
                    if (params.purchaseToken().equals(purchase.getPurchaseToken())) {
                        purchase.markAcknowledged();
                        code = BillingResponseCode.OK;
                    }
                }
            }
        }
        BillingResult result = new BillingResult(code);
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    private BillingResult answer(int codeWhenReady) {
        return new BillingResult(ready ? codeWhenReady : BillingResponseCode.SERVICE_DISCONNECTED);
    }
}
