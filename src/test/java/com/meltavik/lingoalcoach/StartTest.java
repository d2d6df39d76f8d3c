/*
 * Checks the app's start: the manifest's launcher must be HomeActivity, and launching it must
 * register its WebView as PolyApplication.mainWebView, load the home index page with the
 * coach-home start, expose JSToNative as "native" and deny file pages universal access. It then
 * checks that SingleTaskHomeActivity starts HomeActivity and finishes itself.
 */
package com.meltavik.lingoalcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsHomePageWithBridge() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof PolyApplication);
        // Compared by equals, so the same WebView the activity holds, not just a similar one.
        assertEquals(home.webView, PolyApplication.mainWebView);
        assertTrue(shadowOf(home.webView).getLastLoadedUrl()
                .startsWith("file:///android_asset/www/ionic2/www/index.html?&isNewDesign=true&guiLang=en&start=coach-home"));
        assertTrue(shadowOf(home.webView).getJavascriptInterface("native") instanceof JSToNative);
        // the page's scripts reach no other origin from its file
        assertFalse(home.webView.getSettings().getAllowUniversalAccessFromFileURLs());

        // the single-task entry hands its launch to the home screen and closes, leaving no blank screen
        Activity single = Robolectric.buildActivity(SingleTaskHomeActivity.class, new Intent()).setup().get();
        // getNextStartedActivity takes the intent off the shadow's queue, so it can be read only
        // once.
        assertEquals(HomeActivity.class.getName(), shadowOf(single).getNextStartedActivity().getComponent().getClassName());
        assertTrue(single.isFinishing());
    }
}
