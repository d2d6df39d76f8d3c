/*
 * Connects the app to the Play Billing library for one subscription product that has several base
 * plans, and reports each step to the web layer as JavaScript events. setSkusDetails supplies the
 * plan list, queryProduct fills each plan with its offer and price, and openSubscribe turns those
 * prices into a JSON table for the subscribe page. purchase launches the billing flow, replacing
 * any owned subscription, and onPurchasesUpdated passes the results to handlePurchase, which
 * acknowledges each purchase and calls validatePurchase. validatePurchase gets a URL, token and
 * body template from page script and posts the receipt to a server. queryPurchase and restore
 * revalidate purchases already owned. All paths share billingClient and the subscriptionSkuDetails
 * list, so queryProduct must fill the list before purchase or openSubscribe can use it.
 */
package com.meltavik.lingoalcoach;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Billing implements PurchasesUpdatedListener {
    private static final String TAG = "SpotifyApiHost";
    /**
     * The single product id queried and matched against purchases; the plans in
     * subscriptionSkuDetails are base plans of this product, told apart by their sku.
     */
    private static final String productId = "lingoal_premium";

    private BillingClient billingClient;
    /**
     * Empty until setSkusDetails is called; while it is empty, queryProduct matches nothing,
     * openSubscribe builds an empty table and purchase returns at once.
     */
    private List<SubscriptionSkuDetails> subscriptionSkuDetails = new ArrayList<>();
    public static boolean purchaseQueried = false;
    /**
     * Set to true by validatePurchase just before the receipt request is sent; this class never
     * sets it back to false.
     */
    public static boolean isChecked = false;

    /**
     * One base plan. sku and monthsPeriod come from the JSON config, and the price, currency and
     * offer stay unset until setSkuDetails matches an offer from the store.
     */
    static class SubscriptionSkuDetails {
        private String sku;
        private int monthsPeriod;

        private String currencyCode;
        private long priceAmountMicros;
        private ProductDetails productDetails;
        private ProductDetails.SubscriptionOfferDetails offerDetails;
        private int offerNum;

        /**
         * A missing "sku" or "period" key only prints the error, leaving sku null or monthsPeriod
         * 0 on the new object.
         */
        public SubscriptionSkuDetails(JSONObject options) {
            try {
                this.sku = options.getString("sku");
                this.monthsPeriod = options.getInt("period");
            } catch (JSONException e) {
                System.out.println(e.getMessage());
            }
        }

        public String getSku() {
            return sku;
        }

        public int getPeriod() {
            return monthsPeriod;
        }

        /**
         * Ignores an out-of-range index or an offer with no pricing phases, keeping any earlier
         * values. productDetails and offerDetails are set only after both checks pass, so
         * getProductDetails stays null until a usable offer is matched. The price comes from the
         * first pricing phase.
         */
        public void setSkuDetails(ProductDetails productDetails, int offerNum){
            List<ProductDetails.SubscriptionOfferDetails> offers =  productDetails.getSubscriptionOfferDetails();
            if (offerNum < 0 || offerNum >= offers.size()) return;
            this.offerNum = offerNum;
            ProductDetails.SubscriptionOfferDetails offerDetails = offers.get(offerNum);
            List<ProductDetails.PricingPhase> phaseList = offerDetails.getPricingPhases().getPricingPhaseList();
            if (phaseList.size() == 0) return;
            ProductDetails.PricingPhase phase = phaseList.get(0);
            this.priceAmountMicros = phase.getPriceAmountMicros();
            this.currencyCode = phase.getPriceCurrencyCode();
            this.productDetails = productDetails;
            this.offerDetails = offerDetails;
        }

        public ProductDetails getProductDetails() {
            return productDetails;
        }

        public ProductDetails.SubscriptionOfferDetails getOfferDetails() {
            return offerDetails;
        }

        public String getCurrencyCode() {
            return currencyCode;
        }

        public double getFullPrice() {
            // Converts store micros to whole currency units, e.g. 4990000 micros gives 4.99.
            return priceAmountMicros / Math.pow(10, 6);
        }

        public String getLocalMonthPrice() {
            // Spreads the full price over the period, e.g. 29.94 for 6 months gives 4.99 a month;
            // with monthsPeriod 0 the double division yields Infinity.
            double monthPrice = getFullPrice() / this.monthsPeriod;
            return Utils.getLocalPrice(monthPrice, currencyCode);
        }

        public String getLocalFullPrice() {
            return Utils.getLocalPrice(getFullPrice(), currencyCode);
        }

        /**
         * Prices are written as locale-formatted strings from Utils.getLocalPrice, not as numbers;
         * a JSON error leaves the object partly filled.
         */
        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("sku", sku);
                obj.put("monthsPeriod", monthsPeriod);
                obj.put("fullPrice", getLocalFullPrice());
                obj.put("monthPrice", getLocalMonthPrice());
            } catch (JSONException e) {
                // no-op
            }
            return obj;
        }
    }

    public Billing(Context context) {
        // Registers this object as the purchase listener, so every billing flow result arrives in
        // onPurchasesUpdated.
        billingClient = BillingClient
                .newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build();
    }

    public void setSkusDetails(SubscriptionSkuDetails[] details) {
        // Copies the array into a new list that replaces the old one; queryProduct later writes
        // prices into these same objects.
        subscriptionSkuDetails = new ArrayList<>(Arrays.asList(details));
    }

    /**
     * Runs the callback only when setup reports OK; a failed setup or a disconnect ends silently,
     * and the callback never runs.
     */
    private void connect(final Runnable callback) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    callback.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Posted to the GUI handler because billing callbacks may arrive on another thread; the text
     * is resolved through the current activity's resources.
     */
    private void showError(final int resCode) {
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                Utils.showToast(PolyApplication.currentActivity.getResources().getString(resCode), false, true);
            }
        });
    }

    /**
     * цена через ProductDetails
     */
    public void queryProduct(final Runnable callback) {
        connect(new Runnable() {
            @Override
            public void run() {
                // A device without subscription support gets a toast, and the callback passed to
                // queryProduct is never run.
                if (billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    showError(R.string.Billing_Subs_NotSupported);
                    return;
                }

                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                );

                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();

                billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        // Only an empty result is treated as an error; the response code itself is
                        // not checked here.
                        if (productDetailsList.size() == 0) {
                            showError(R.string.Billing_Subs_Unavailable);
                            return;
                        }
                        // For each plan, scans the product's offers and keeps the first one whose
                        // base plan id equals the plan's sku. Example: plan "monthly" is matched
                        // to the first offer whose base plan id is "monthly", and a plan with no
                        // such offer keeps its old values.
                        for (ProductDetails productDetails : productDetailsList) {
                            for (SubscriptionSkuDetails skuDetails : subscriptionSkuDetails) {
                                List<ProductDetails.SubscriptionOfferDetails> offers =  productDetails.getSubscriptionOfferDetails();
                                for (int i = 0; i < offers.size(); i++) {
                                    if (offers.get(i).getBasePlanId().equals(skuDetails.getSku())) {
                                        skuDetails.setSkuDetails(productDetails, i);
                                        break;
                                    }
                                }
                            }
                        }
                        // Posted to the GUI thread even if some plans found no offer, so callers
                        // must cope with unset prices.
                        if (callback != null) {
                            PolyApplication.getGuiHandler().post(callback);
                        }
                    }
                });
            }
        });
    }

    /**
     * Expects queryProduct to have run first, both to connect the client and to set the plan's
     * product and offer; an unknown sku returns without any message.
     */
    public void purchase(final Activity activity, String sku) {
        SubscriptionSkuDetails skuDetails = null;
        for(SubscriptionSkuDetails details: subscriptionSkuDetails) {
            if (details.getSku().equals(sku)) {
                skuDetails = details;
                break;
            }
        }

        if (skuDetails == null) {
            return;
        }

        final ProductDetails productDetails = skuDetails.getProductDetails();
        final ProductDetails.SubscriptionOfferDetails offerDetails = skuDetails.getOfferDetails();

        // query existing purchases
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
            new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        showError(R.string.Billing_Disconnected);
                        return;
                    }
                    if (purchases != null) {
                        for (Purchase billingPurchase : purchases) {
                            for (String product : billingPurchase.getProducts()) {
                                // an existing subscription is replaced
                                if (product.equals(productId)) {
                                    // The first owned purchase that contains productId supplies
                                    // its token, so the flow replaces that subscription; the
                                    // return prevents a second flow from launching.
                                    launchBillingFlow(productDetails, offerDetails, billingPurchase.getPurchaseToken());
                                    return;
                                }
                            }
                        }
                    }
                    launchBillingFlow(productDetails, offerDetails, null);
                }
            }
        );
    }

    /**
     * Run on the GUI thread and launched from PolyApplication.currentActivity, not from the
     * activity that was passed to purchase.
     */
    private void launchBillingFlow(final ProductDetails productDetails, final ProductDetails.SubscriptionOfferDetails offerDetails, final String oldPurchaseToken){
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                String offerToken = offerDetails.getOfferToken();
                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                productDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(offerToken).build()
                );
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList);

                if (oldPurchaseToken != null) {
                    // With an old token, the flow is a plan change using CHARGE_FULL_PRICE
                    // replacement, which charges the full price of the new plan at once.
                    BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(oldPurchaseToken)
                        .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_FULL_PRICE)
                        .build();
                    builder.setSubscriptionUpdateParams(subscriptionUpdateParams);
                }

                BillingFlowParams billingFlowParams = builder.build();

                // The returned result is not used; the outcome of the flow arrives later in
                // onPurchasesUpdated.
                BillingResult billingResult = billingClient.launchBillingFlow(PolyApplication.currentActivity, billingFlowParams);
            }
        });
    }

    /*
        BillingResponseCode.OK
        BillingResponseCode.USER_CANCELED
        BillingResponseCode.ITEM_ALREADY_OWNED
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult,  List<Purchase> purchases) {
        PolyApplication.mainNativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                // The raw response code is sent before any check, so the page also learns of
                // cancels and failures, e.g. 1 for USER_CANCELED or 7 for ITEM_ALREADY_OWNED.
                Utils.eval(String.format(Locale.US, "window.poly.users.core.sendEvent('lingoal.subscriptionResult', %d)", billingResult.getResponseCode()));

                // Every non-OK code, including a user cancel, shows the same "unavailable" toast.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
                    showError(R.string.Billing_Subs_Unavailable);
                    return;
                }
                for (Purchase purchase : purchases) {
                    // New purchases pass true, which leads to validation with restore false and
                    // closes the subscribe page.
                    handlePurchase(purchase, true);
                }
            }
        });
    }

    private void handlePurchase(final Purchase purchase, final boolean closeSubscribePage) {
        // Pending and other non-purchased states are skipped entirely, with no acknowledgement and
        // no validation.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        if (purchase.isAcknowledged() == false) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
            // The acknowledgement runs asynchronously, and validation below is queued without
            // waiting for it; its result is reported as a separate event.
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    Log.d(TAG, "Purchase acknowledged");

                    PolyApplication.mainNativeToJS.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Utils.eval(String.format(Locale.US, "window.poly.users.core.sendEvent('lingoal.subscriptionAcknowledged', %d)", billingResult.getResponseCode()));
                        }
                    });
                }
            });
        }

        PolyApplication.mainNativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                Utils.eval(String.format(Locale.US, "window.poly.users.core.sendEvent('lingoal.subscriptionValidate', 0)"));
                // Only the purchase's first product id is sent as the sku. restore is the inverse
                // of closeSubscribePage: queryPurchase passes false, giving restore true with the
                // page left open, while restore() and new purchases pass true, giving restore
                // false and closing the page.
                validatePurchase(purchase.getProducts().get(0), purchase.getOriginalJson(), purchase.getSignature(), !closeSubscribePage, closeSubscribePage);
            }
        });
    }

    /**
     * The page script supplies the server URL, token and a body template; the receipt JSON and
     * signature are added to the template's "data" before posting. Error events carry a code: 1
     * when the script's reply can't be parsed, 2 when the server reply can't be parsed, 3 when the
     * server reports failure, and 4 when the request fails.
     */
    private void validatePurchase(final String sku, final String receiptData, final String signature, final boolean restore, final boolean closeSubscribePage) {
        PolyApplication.mainNativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String restoreFlag = restore? "true" : "false";
                    // Expects the script to return JSON text with "data", "token" and "url" keys;
                    // a missing key jumps to error 1.
                    String validateWWWData = PolyApplication.mainNativeToJS.eval("window.poly.validateReceiptToDo('android-rc-sv-subscription', false, " + restoreFlag + ")", PolyApplication.mainWebView);

                    JSONObject respDataObj = new JSONObject(validateWWWData);
                    JSONObject data = respDataObj.getJSONObject("data");
                    data.put("data", receiptData);
                    data.put("signature", signature);

                    final String token = respDataObj.getString("token");
                    final JSONObject postData = new JSONObject();
                    postData.put("product", "android-rc-sv-subscription");
                    postData.put("data", data);

                    final JSONObject result = new JSONObject();
                    isChecked = true;
                    // The success runnable reads the server reply from the "result" key of the
                    // result object; the second runnable handles a failed request.
                    Utils.httpPost(respDataObj.getString("url"), token, postData, result, new Runnable() {
                            @Override
                            public void run() {
                                PolyApplication.mainNativeToJS.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            String responseObj = result.getString("result");
                                            JSONObject respObj = new JSONObject(responseObj);
                                            // The server's "success" value is compared as text, so
                                            // only the value "false" counts as a failure.
                                            if (respObj.getString("success").equals("false")) {
                                                validateErrorEvent("3", responseObj);
                                                return;
                                            }
                                            // The server reply is spliced into the script as a
                                            // literal object and the sku as a quoted string. A
                                            // non-empty return value asks the script for a
                                            // finalize URL, and the same body is posted there with
                                            // no result or callbacks.
                                            String jsText = PolyApplication.mainNativeToJS.eval(String.format(Locale.US, "window.poly.validateReceiptDone(%s, '%s', %s, %s)", responseObj, sku, restore, !closeSubscribePage), PolyApplication.mainWebView);
                                            if (jsText.length() != 0) {
                                                String finalizeWWWData = PolyApplication.mainNativeToJS.eval("window.poly.validateReceiptToDo('android-rc-sv-subscription', true)", PolyApplication.mainWebView);
                                                Utils.httpPost(new JSONObject(finalizeWWWData).getString("url"), token, postData, null, null, null);
                                            }
                                        } catch (JSONException err) {
                                            err.printStackTrace();
                                            validateErrorEvent("2", err.getMessage());
                                        }
                                    }
                                });
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                validateErrorEvent("4", "");
                            }
                        });
                    // Closes the subscribe page as soon as the request has started, before the
                    // server answers.
                    if (closeSubscribePage) {
                        JSToNative.closeSubscribe(true);
                    }
                } catch (JSONException err) {
                    err.printStackTrace();
                    validateErrorEvent("1", err.getMessage());
                }
            }
        });
    }

    private void validateErrorEvent(final String errno, final String msg) {
        PolyApplication.mainNativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                // The message is placed inside a single-quoted script string, e.g. errno "4" with
                // an empty message gives 'Error 4: '.
                Utils.eval(String.format(Locale.US, "window.poly.users.core.sendEvent('lingoal.subscriptionValidate', 'Error %s: %s')", errno, msg));
            }
        });
    }

    /**
     * Connects first if needed, so this entry point works on a fresh client; validation then runs
     * with restore true and the page stays open.
     */
    public void queryPurchase() {
        if (billingClient.isReady()) {
            queryPurchaseInt(false);
        }
        else {
            connect(new Runnable() {
                @Override
                public void run() {
                    queryPurchaseInt(false);
                }
            });
        }
    }

    private void queryPurchaseInt(final boolean closeSubscribePage) {
        final String productId = Billing.productId;
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
            new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                    // A failed query, or one with no purchases, ends silently with no event sent
                    // to the page.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null || purchases.size() == 0) {
                        return;
                    }
                    for (Purchase purchase : purchases) {
                        for (String product : purchase.getProducts()) {
                            // The break only stops scanning this purchase's products; the outer
                            // loop still handles any later purchase that also contains productId.
                            if (product.equals(productId)) {
                                handlePurchase(purchase, closeSubscribePage);
                                break;
                            }
                        }
                    }
                }
            }
        );
    }

    public void restore() {
        // Unlike queryPurchase, this does not connect first, so it relies on an already connected
        // client.
        queryPurchaseInt(true);
    }

    public void openSubscribe() {
        // Prices are refreshed through queryProduct every time, so the table reflects the current
        // store offers.
        queryProduct(new Runnable() {
            @Override
            public void run() {
                // If the subscribe page is already showing, nothing more is done and no second
                // copy is opened.
                if (
                    (PolyApplication.currentActivity instanceof HTMLContentActivity) &&
                    ((HTMLContentActivity)PolyApplication.currentActivity).url.contains("/subscribe.html?")
                ) {
                    return;
                }

                try {
                    JSONArray jsonResult = new JSONArray();
                    // The price of the first 1-month plan is the base; with no such plan it stays
                    // 0, giving an original price of 0 and a negative price difference for every
                    // plan.
                    double baseMonthPrice = 0;
                    for(SubscriptionSkuDetails skuDetails: subscriptionSkuDetails) {
                        if (skuDetails.getPeriod() == 1) {
                            baseMonthPrice = skuDetails.getFullPrice();
                            break;
                        }
                    }
                    for(SubscriptionSkuDetails skuDetails: subscriptionSkuDetails) {
                        JSONObject obj = skuDetails.toJson();
                        // Example: a monthly price of 4.99 and a 12-month plan at 35.88 give an
                        // original price of 59.88 and a difference of 24.00; the monthly plan
                        // itself gets exactly 0.
                        double originalFullPrice = baseMonthPrice * skuDetails.getPeriod();
                        double priceDiff = originalFullPrice - skuDetails.getFullPrice();
                        obj.put("originalFullPrice", Utils.getLocalPrice(originalFullPrice, skuDetails.getCurrencyCode()));
                        // A zero difference is stored as the number 0 rather than a formatted
                        // string, so the page can tell when a plan offers no saving.
                        obj.put("priceDiff", (priceDiff == 0)? 0 : Utils.getLocalPrice(priceDiff, skuDetails.getCurrencyCode()));
                        jsonResult.put(obj);
                    }

                    // On an ad page the subscribe page replaces the current content in the same
                    // host; otherwise it opens in a new HTMLContentActivity. In both cases the
                    // plan table is URL-encoded into the skus parameter.
                    if (JSToNative.isAdPage()) {
                        PolyApplication.currentActivity.getHost().loadUrl(String.format(Locale.US, "file:///android_asset/www/subscribe.html?isAndroid=true&skus=%s", URLEncoder.encode(jsonResult.toString(), "UTF-8")));
                    }
                    else {
                        Intent intent = new Intent(PolyApplication.currentActivity, HTMLContentActivity.class);
                        intent.putExtra("url", String.format(Locale.US, "file:///android_asset/www/subscribe.html?isAndroid=true&skus=%s", URLEncoder.encode(jsonResult.toString(), "UTF-8")));
                        PolyApplication.currentActivity.startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                };
            }
        });
    }

    /**
     * Opens the store's subscription management page for the given sku and a fixed package name,
     * using an ACTION_VIEW intent on the GUI thread from the current activity.
     */
    public static void manageSubscription(final String skuSubscription) {
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                String url = String.format(Locale.US, "https://play.google.com/store/account/subscriptions?sku=%s&package=%s", skuSubscription, "com.meltavik.lingoal.comm");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                PolyApplication.currentActivity.startActivity(intent);
            }
        });
    }
}
