/*
 * Shared base for the tests of the reading screens. Before each test it resets the static state of
 * the screens, the app's text-to-speech and Utils' toast. It then builds HomeActivity, answers its
 * startup queries and waits until it is ready. Subclasses move between screens with started() and
 * open(), go through the menu screen with viaMenu(), and use sync() to wait for the NativeToJS
 * thread.
 */
package com.meltavik.lingoalcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import org.json.JSONArray;

import java.util.function.Consumer;

/** Shared setup of the reading screens' tests: the home page is up and ready. */
abstract class ReadingScreens {
    Page page;
    ActivityController<HomeActivity> homeCtl;
    HomeActivity home;

    @Before
    public void startHome() {
        HomeBaseActivity.deferredExp = "";
        HTMLBaseActivity.deferredFunc = "";
        // The chained assignment sets both static fields to an empty string.
        BrowserActivity.nextUrl = BrowserActivity.nextFilename = "";
        ArticleBrowserActivity.initDataStr = "{}";
        ArticleBrowserActivity.savedUrls = new JSONArray();
        PolyApplication.resetTTS();
        ReflectionHelpers.setStaticField(Utils.class, "toast", null);
        homeCtl = Robolectric.buildActivity(HomeActivity.class).setup();
        home = homeCtl.get();
        page = new Page(home.webView).answer("localStorage.getItem('checked')", "checked")
                .answer("getCurrentLanguage()", "en");
        page.loaded(home.webView);
        assertTrue(page.until(() -> home.isReady));
    }

    Intent started() {
        Intent[] intent = new Intent[1];
        // Asks the application rather than one activity, so an intent started by any screen is
        // found.
        assertTrue(page.until(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        return intent[0];
    }

    /** Builds the screen that the intent starts, and watches its WebViews. */
    <T extends HTMLBaseActivity> ActivityController<T> open(Class<T> c, Intent intent) {
        // Fails early if the intent targets a different screen than the one the test expects to
        // build.
        assertEquals(c.getName(), intent.getComponent().getClassName());
        ActivityController<T> ctl = Robolectric.buildActivity(c, intent).setup();
        // Screens with several WebViews expose them as webViews, and all of them are watched;
        // otherwise only the single webView is.
        if (ctl.get().webViews != null)
            for (PolyWebView webView : ctl.get().webViews)
                page.watch(webView);
        else
            page.watch(ctl.get().webView);
        return ctl;
    }

    /** Waits until work posted so far to NativeToJS's thread has run. */
    void sync() {
        boolean[] done = new boolean[1];
        // The handler runs posted work in order, so once this marker runs, everything posted
        // before it has run too.
        PolyApplication.mainNativeToJS.handler.post(() -> done[0] = true);
        assertTrue(page.until(() -> done[0]));
    }

    /** The page opens its menu; the menu page makes its choice and closes; the screen resumes. */
    void viaMenu(ActivityController<? extends HTMLBaseActivity> from, Consumer<JSToNative> choice) {
        Page.bridge(from.get().webView).openMenu("kind=x");
        Intent intent = started();
        assertEquals(MenuActivity.class.getName(), intent.getComponent().getClassName());
        // The screen is paused before the menu screen is built, as happens when one activity
        // covers another, and it is resumed only after the menu is destroyed.
        from.pause();
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class, intent).setup();
        choice.accept(Page.bridge(menu.get().webView));
        assertTrue(page.until(menu.get()::isFinishing));
        menu.pause().stop().destroy();
        from.resume();
    }

    /** The options menu as the screen builds it now. */
    static Menu menu(Activity activity) {
        // A new RoboMenu on each call reflects what onCreateOptionsMenu builds at that moment.
        // onPrepareOptionsMenu is not called.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }
}
