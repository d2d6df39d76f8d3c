package com.meltavik.lingoalcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Rewarded ads, consent and the ad pages, over the ad and consent stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private HomeActivity home;
    private Page page;

    @Before
    public void startHome() {
        HomeBaseActivity.deferredExp = "";
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        page = new Page(home.webView).answer("localStorage.getItem('checked')", "checked");
        page.loaded(home.webView);
        page.until(() -> home.isReady);
    }

    private Intent started(Activity from) {
        assertTrue(page.until(() -> shadowOf(from).peekNextStartedActivity() != null));
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void rewardedAdWithoutFillOpensOwnAdOverAdPage() {
        Page.bridge(home.webView).openAdPage("returning=true");
        Intent adIntent = started(home);
        assertEquals("file:///android_asset/www/ad.html?isAndroid=true&returning=true", adIntent.getStringExtra("url"));
        ActivityController<HTMLContentActivity> adCtrl = Robolectric.buildActivity(HTMLContentActivity.class, adIntent).setup();
        HTMLContentActivity ad = adCtrl.get();
        JSToNative adBridge = Page.bridge(ad.webView);
        adBridge.openAdPage("");
        assertNull(shadowOf(ad).getNextStartedActivity());

        // no ad fills: the page hears of it and the app's own ad opens
        adBridge.rewardedAd("backfill=false&erwPeriod=7");
        Intent own = started(ad);
        assertEquals("window.poly.users.core.sendEvent('lingoal.adMissing')", page.waitFor("lingoal.adMissing"));
        assertEquals(HomeStandardActivity.class.getName(), own.getComponent().getClassName());
        adCtrl.pause().stop();
        HomeStandardActivity self = Robolectric.buildActivity(HomeStandardActivity.class, own).setup().get();
        String url = shadowOf(self.webView).getLastLoadedUrl();
        assertTrue(url, url.contains("&start=intro&") && url.endsWith("&options=rewardedSelfAd"));

        // closing the own ad returns to the ad page, which shows the rewarded page
        Page.bridge(self.webView).closeSelfAd("");
        assertTrue(page.until(self::isFinishing));
        adCtrl.restart().resume();
        assertEquals("file:///android_asset/www/ad-rewarded.html?isAndroid=true", shadowOf(ad.webView).getLastLoadedUrl());

        adBridge.closeAdPage("");
        assertTrue(page.until(ad::isFinishing));

        Page.bridge(home.webView).openAdRewardedPage("");
        assertEquals("file:///android_asset/www/ad-rewarded.html?isAndroid=true", started(home).getStringExtra("url"));
    }

    @Test
    public void consentNotRequiredAndPrivacyOptions() {
        JSToNative bridge = Page.bridge(home.webView);
        bridge.getIsPrivacyConsentRequired("callback=window.consentCb");
        assertEquals("window.consentCb()", page.waitFor("window.consentCb("));

        bridge.showPrivacyOptions("");
        assertTrue(page.until(() -> ShadowLog.getLogsForTag("poly").stream()
                .anyMatch(log -> log.msg.equals("3: Privacy options form is not required."))));
    }
}
