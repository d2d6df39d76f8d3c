package com.meltavik.lingoalcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestStore;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Subscription offer, buying and the purchase check, against the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    private static final String PLANS = "productsSku=" + URLEncoder.encode(
            "{\"sku\":\"monthly\",\"period\":1}\u0001{\"sku\":\"yearly\",\"period\":12}", StandardCharsets.UTF_8);
    private static final String UNAVAILABLE = "Subscriptions are not available right now.";

    private ActivityController<HomeActivity> homeCtrl;
    private HomeActivity home;
    private Page page;

    @Before
    @After
    public void reset() throws Exception {
        TestStore.clear();
        Billing.purchaseQueried = false;
        Billing.isChecked = false;
        JSToNative.billing = null;
        HomeBaseActivity.deferredExp = "";
        Field toast = Utils.class.getDeclaredField("toast");
        toast.setAccessible(true);
        toast.set(null, null);
    }

    private void startHome(String ready) {
        homeCtrl = Robolectric.buildActivity(HomeActivity.class).setup();
        home = homeCtrl.get();
        page = new Page(home.webView).answer("localStorage.getItem('checked')", ready);
        page.loaded(home.webView);
        page.until(() -> home.isReady);
    }

    private static void addProduct() {
        TestStore.addProduct(new ProductDetails("lingoal_premium", BillingClient.ProductType.SUBS, Arrays.asList(
                new ProductDetails.SubscriptionOfferDetails("monthly", "offer-m",
                        Collections.singletonList(new ProductDetails.PricingPhase(9990000, "USD"))),
                new ProductDetails.SubscriptionOfferDetails("yearly", "offer-y",
                        Collections.singletonList(new ProductDetails.PricingPhase(59990000, "USD"))))));
    }

    private Intent started(Activity from) {
        assertTrue(page.until(() -> shadowOf(from).peekNextStartedActivity() != null));
        return shadowOf(from).getNextStartedActivity();
    }

    private String toastText() {
        assertTrue(page.until(() -> ShadowToast.getLatestToast() != null));
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /** Calls the bridge on a thread of its own, as the page's JavaScript does. */
    private static void js(Runnable call) {
        new Thread(call, "JavaBridge").start();
    }

    @Test
    public void offerWithPlansThenBuyManageAndClose() {
        addProduct();
        startHome("checked");
        Page.bridge(home.webView).openSubscribe(PLANS);

        Intent offer = started(home);
        assertEquals(HTMLContentActivity.class.getName(), offer.getComponent().getClassName());
        String url = offer.getStringExtra("url");
        assertTrue(url, url.startsWith("file:///android_asset/www/subscribe.html?isAndroid=true&skus="));
        assertEquals("[{\"sku\":\"monthly\",\"monthsPeriod\":1,\"fullPrice\":\"$9.99\",\"monthPrice\":\"$9.99\","
                + "\"originalFullPrice\":\"$9.99\",\"priceDiff\":0},"
                + "{\"sku\":\"yearly\",\"monthsPeriod\":12,\"fullPrice\":\"$59.99\",\"monthPrice\":\"$5.00\","
                + "\"originalFullPrice\":\"$119.88\",\"priceDiff\":\"$59.89\"}]", Uri.parse(url).getQueryParameter("skus"));

        HTMLContentActivity subscribe = Robolectric.buildActivity(HTMLContentActivity.class, offer).setup().get();
        page.watch(subscribe.webView);
        JSToNative bridge = Page.bridge(subscribe.webView);

        // the stand-in answers unpaid: the result reaches the page, with the unavailable message
        js(() -> bridge.buySubscription("sku=yearly"));
        assertEquals("window.poly.users.core.sendEvent('lingoal.subscriptionResult', 1)", page.waitFor("subscriptionResult"));
        assertNotNull(page.find("localStorage.setItem('checked-id', 'yearly')"));
        assertEquals(UNAVAILABLE, toastText());

        // with a subscription already owned, the flow replaces it and ends the same way
        TestStore.addPurchase(new Purchase(Collections.singletonList("lingoal_premium"), "owned-token",
                Purchase.PurchaseState.PURCHASED, true, "{}", "sig"));
        js(() -> bridge.buySubscription("sku=monthly"));
        assertTrue(page.until(() -> page.evaluated.stream().filter(e -> e.contains("subscriptionResult', 1")).count() == 2));

        bridge.manageSubscription("sku=lingoal_premium");
        Intent manage = started(subscribe);
        assertEquals(Intent.ACTION_VIEW, manage.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions?sku=lingoal_premium&package=com.meltavik.lingoal.comm",
                manage.getDataString());

        page.answer("window.poly.isSignedIn()", "false");
        bridge.closeSubscribe("subscribed=true");
        Intent back = started(subscribe);
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("window.poly.pageHome.openSignup()", HomeBaseActivity.deferredExp);
    }

    @Test
    public void offerWithoutPlansOrProductOrOnAdPage() {
        TestStore.addPurchase(new Purchase(Collections.singletonList("lingoal_premium"), "owned-token",
                Purchase.PurchaseState.PURCHASED, true, "{}", "sig"));
        startHome("checked");
        JSToNative bridge = Page.bridge(home.webView);

        // no plans: the home page's own offer
        bridge.openSubscribe("");
        Intent toHome = started(home);
        assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
        homeCtrl.pause().newIntent(toHome).resume();
        page.waitFor("window.poly.users.core.openSubscribe()");

        // a store without the product: the unavailable message, no page
        bridge.openSubscribe(PLANS);
        assertEquals(UNAVAILABLE, toastText());
        assertNull(shadowOf(home).getNextStartedActivity());

        // the ad page showing: the offer loads in it
        addProduct();
        bridge.openAdPage("");
        HTMLContentActivity ad = Robolectric.buildActivity(HTMLContentActivity.class, started(home)).setup().get();
        Page.bridge(ad.webView).openSubscribe(PLANS);
        assertTrue(page.until(() -> shadowOf(ad.webView).getLastLoadedUrl().contains("/subscribe.html?isAndroid=true&skus=")));
        assertNull(shadowOf(ad).getNextStartedActivity());
        // the page holds the checked mark: no purchase check
        assertNull(page.find("validateReceiptToDo"));
    }

    @Test
    public void purchaseCheckAndRestoreValidateWithServer() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        String[] reply = {"{\"success\":true}"};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Authorization")
                    + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] out = reply[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            TestStore.addPurchase(new Purchase(Collections.singletonList("lingoal_premium"), "bought-token",
                    Purchase.PurchaseState.PURCHASED, false, "{\"orderId\":\"GPA.1\"}", "sig-1"));
            homeCtrl = Robolectric.buildActivity(HomeActivity.class).setup();
            home = homeCtrl.get();
            page = new Page(home.webView)
                    .answer("validateReceiptToDo('android-rc-sv-subscription', false", "{\"url\":\"" + base
                            + "/validate\",\"token\":\"jwt-1\",\"data\":{\"user\":\"u1\"}}")
                    .answer("validateReceiptToDo('android-rc-sv-subscription', true)", "{\"url\":\"" + base + "/finalize\"}")
                    .answer("validateReceiptDone", "finalize")
                    .answer("localStorage.getItem('checked')", "true");
            page.loaded(home.webView);

            // the first ready page without the checked mark: the purchase is acknowledged and validated
            assertEquals("window.poly.validateReceiptDone({\"success\":true}, 'lingoal_premium', true, true)",
                    page.waitFor("validateReceiptDone"));
            assertNotNull(page.find("window.poly.validateReceiptToDo('android-rc-sv-subscription', false, true)"));
            assertNotNull(page.find("sendEvent('lingoal.subscriptionAcknowledged', 0)"));
            assertNotNull(page.find("sendEvent('lingoal.subscriptionValidate', 0)"));
            assertTrue(page.until(() -> requests.size() == 2));
            String body = "{\"product\":\"android-rc-sv-subscription\",\"data\":{\"user\":\"u1\","
                    + "\"data\":\"{\\\"orderId\\\":\\\"GPA.1\\\"}\",\"signature\":\"sig-1\"}}";
            assertEquals("/validate JWT jwt-1 " + body, requests.get(0));
            assertEquals("/finalize JWT jwt-1 " + body, requests.get(1));

            // restorePremium, the server says no
            reply[0] = "{\"success\":false}";
            Page.bridge(home.webView).restorePremium("");
            assertEquals("window.poly.users.core.sendEvent('lingoal.subscriptionValidate', 'Error 3: {\"success\":false}')",
                    page.waitFor("Error 3"));
            assertNotNull(page.find("window.poly.validateReceiptToDo('android-rc-sv-subscription', false, false)"));

            // restorePremium, the server is gone
            server.stop(0);
            Page.bridge(home.webView).restorePremium("");
            assertEquals("window.poly.users.core.sendEvent('lingoal.subscriptionValidate', 'Error 4: ')", page.waitFor("Error 4"));
            assertEquals(3, requests.size());
        } finally {
            server.stop(0);
        }
    }
}
