/*
 * Drives the home and menu screens under Robolectric by calling the JavaScript bridge methods that
 * page scripts would call, then checks which screen each call starts and what work it leaves
 * behind. Page plays the page's side: it answers evaluated expressions with set values and runs
 * the main looper until a condition holds. Each test starts home through startHome, opens further
 * screens with openMenu or Page.follow, and comes back with backToHome. Work handed from one
 * screen to another travels through the static fields HomeBaseActivity.deferredExp and
 * HTMLBaseActivity.deferredFunc, which resetStatics empties at both ends of each test.
 */
package com.meltavik.lingoalcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.android.billingclient.api.TestStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/** Issue 5: the menu overlay, going home with work to do, content pages and support. */
@RunWith(RobolectricTestRunner.class)
public class MenuPagesTest {
    /**
     * Kept so follow can pause and stop home under each new screen, and so backToHome can restart
     * it once the screen on top is gone.
     */
    private ActivityController<HomeActivity> homeController;
    private HomeActivity home;
    /**
     * Watches home's WebView from startHome on; follow adds each later screen's WebView, so
     * expressions evaluated on those are answered too.
     */
    private Page page;

    /**
     * The deferred fields and the test store are static and outlive each test's activities, so
     * clearing them before and after keeps one test's leftover work from being picked up by the
     * next.
     */
    @Before
    @After
    public void resetStatics() {
        HomeBaseActivity.deferredExp = "";
        HTMLBaseActivity.deferredFunc = "";
        TestStore.clear();
        // FileProvider keeps the files folder of an earlier test's app
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    private void startHome() {
        // setup runs create, start and resume, so the home WebView already has its client and
        // bridge when Page starts watching it.
        homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        home = homeController.get();
        // Answering the 'checked' lookup lets home's start-up go on; any expression with no
        // matching answer gets the empty string.
        page = new Page(home.webView).answer("localStorage.getItem('checked')", "checked");
        // The shadow WebView never finishes a load by itself, so onPageFinished is fired by hand,
        // and the wait for the text-selection style script shows that home's load handling has
        // run.
        page.loaded(home.webView);
        page.waitFor("-webkit-user-select");
    }

    private ActivityController<MenuActivity> openMenu() {
        // Calls the bridge as the page's menu button would; the query picks the topic kind and the
        // menu icon, both checked later in the menu's URL and action bar.
        Page.bridge(home.webView).openMenu("kind=topic&params=&iconToShow=menu");
        // follow checks that MenuActivity is the screen started, pauses and stops home under it,
        // and watches the menu's WebView.
        ActivityController<MenuActivity> menu = page.follow(home, homeController, MenuActivity.class);
        // The short settle lets the menu's start-up evaluations be answered before the caller acts
        // on it.
        page.settle(100);
        return menu;
    }

    /** The screen on top closed or went home: home comes back, as Android would bring it. */
    private void backToHome(ActivityController<?> top) {
        // The top screen is taken fully down before home restarts, in the order Android uses, so
        // home's restart handling, where the deferred calls below get evaluated, runs with the top
        // screen already gone.
        top.pause().stop().destroy();
        homeController.restart().resume();
    }

    private void assertHomeStarted(Activity from) {
        // Consumes the next started intent, so each call to this checks exactly one start.
        Intent intent = page.started(from);
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        // Only the two flags are masked out, so other flags on the intent don't fail the check;
        // both must be set so the existing home is brought back and the screens above it cleared,
        // instead of a second home being created.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    @Test
    public void menuOverlayUpgradeSignInAndClose() {
        startHome();
        // With showUpgrade answered true, the menu shows the upgrade view in its action bar and
        // keeps the sign-in item hidden.
        page.answer("showUpgrade()", "true");
        MenuActivity menu = openMenu().get();
        assertTrue(shadowOf(menu.webView).getLastLoadedUrl()
                .startsWith("file:///android_asset/www/menu-comm.html?isAndroid=true&kind=topic"));
        // The options menu is built later, so polling until the menu item's icon comes from
        // v2_menu also waits for the menu to exist; iconToShow=menu in openMenu chose that icon.
        assertTrue(page.until(() -> shadowOf(Page.optionsMenu(menu).findItem(R.id.action_menu).getIcon())
                .getCreatedFromResId() == R.drawable.v2_menu));
        Menu options = Page.optionsMenu(menu);

        // not paid and the page offers it: UPGRADE opens the subscription offer on the home page
        assertTrue(page.until(() -> upgradeView(menu) != null));
        View upgrade = upgradeView(menu);
        assertFalse(options.findItem(R.id.action_signin).isVisible());
        // The click must start home and leave the subscription call in deferredExp for home to
        // evaluate on its page.
        upgrade.performClick();
        assertHomeStarted(menu);
        assertEquals("window.poly.users.core.openSubscribe()", HomeBaseActivity.deferredExp);

        // signed out, no upgrade offered: the sign-in item shows and signs in through the settings
        page.answer("showUpgrade()", "");
        // Showing the page again makes the menu ask showUpgrade anew; with notSignedIn=true and no
        // upgrade, the sign-in item becomes visible.
        Page.bridge(menu.webView).onShowPage("page=menu&notSignedIn=true");
        assertTrue(page.until(() -> Page.optionsMenu(menu).findItem(R.id.action_signin).isVisible()));
        options = Page.optionsMenu(menu);
        page.settle(1000); // the menu takes one tap a second
        menu.onOptionsItemSelected(options.findItem(R.id.action_signin));
        assertHomeStarted(menu);
        assertEquals("window.poly.menu.openSettings(function() { window.poly.signIn() })", HomeBaseActivity.deferredExp);

        // The finish is checked by polling because it may happen on a later looper task.
        Page.bridge(menu.webView).closeMenu();
        assertTrue(page.until(menu::isFinishing));
    }

    @Test
    public void homeWorkAndDeferredFuncs() {
        startHome();
        ActivityController<MenuActivity> menuC = openMenu();
        MenuActivity menu = menuC.get();
        JSToNative bridge = Page.bridge(menu.webView);
        // A LinkedHashMap keeps the calls in the order written, so they run in a fixed order; each
        // method reference is a distinct key.
        Map<Runnable, String> calls = new LinkedHashMap<>();
        calls.put(bridge::openSettings, "window.poly.menu.openSettings()");
        calls.put(bridge::openProfile, "window.poly.menu.openProfile()");
        calls.put(bridge::openLists, "window.poly.menu.openLists()");
        calls.put(bridge::openFeed, "window.poly.menu.openFeed()");
        calls.put(bridge::openPodcasts, "window.poly.menu.openPodcasts()");
        calls.put(() -> bridge.openMediaType("songs"), "window.poly.menu.openMediaType('songs')");
        calls.put(bridge::openWordList, "window.poly.menu.openWordList()");
        calls.put(bridge::openActivity, "window.poly.menu.openActivity()");
        // The item id arrives as the string "7" but is expected unquoted in the call, so the
        // bridge passes it on as a number.
        calls.put(() -> bridge.openMediaItem("7"), "window.poly.menu.openMediaItem(7)");
        calls.put(bridge::openLearnAndAnalyze, "window.poly.menu.openLearnAndAnalyze()");
        calls.put(bridge::openSongs, "window.poly.menu.openSongs()");
        calls.put(bridge::openLangStart, "window.poly.menu.openLangStart()");
        // deferredExp is not cleared inside the loop, so each equality check also shows that the
        // new call replaced the previous one.
        for (Map.Entry<Runnable, String> call : calls.entrySet()) {
            call.getKey().run();
            assertHomeStarted(menu);
            assertEquals(call.getValue(), HomeBaseActivity.deferredExp);
        }
        // plain ways home leave no work
        HomeBaseActivity.deferredExp = "";
        for (Runnable call : new Runnable[]{() -> bridge.goHome(""), bridge::downgradeLanguage, bridge::backHome, bridge::backHomeBase}) {
            call.run();
            assertHomeStarted(menu);
        }
        assertEquals("", HomeBaseActivity.deferredExp);
        // This call isn't deferred through home; its restore call is expected to be evaluated
        // while the menu is still up.
        bridge.WordListRestoreInMain("");
        page.waitFor("window.poly.wordListRestore()");

        // home comes back and runs the deferred call on its page
        bridge.openLangStart();
        assertHomeStarted(menu);
        // After home restarts, the deferred call is evaluated on home's page and deferredExp is
        // emptied, so the call runs once.
        backToHome(menuC);
        page.waitFor("window.poly.menu.openLangStart()");
        assertEquals("", HomeBaseActivity.deferredExp);

        // deferred functions run by the screen that comes back after the menu closes
        menuC = openMenu();
        // setDeferredFunc stores only the function name; closing the menu and restarting home
        // turns it into the window.poly.menu call checked below.
        Page.bridge(menuC.get().webView).setDeferredFunc("func=openArticles");
        Page.bridge(menuC.get().webView).closeMenu();
        assertTrue(page.until(menuC.get()::isFinishing));
        backToHome(menuC);
        page.waitFor("window.poly.menu.openArticles()");

        // Answers the tail of the current-language lookup, so home reads 'de' as the language name
        // when it builds the browser intent.
        page.answer("getCurrentLanguage()||{}).name", "de");
        // Unlike openArticles, these two names are not evaluated on home's page: home starts
        // ArticleBrowserActivity with the language and a type of websites or articles, and leaves
        // deferredFunc empty.
        for (String func : new String[]{"openWebsites", "openArticleBrowser"}) {
            menuC = openMenu();
            Page.bridge(menuC.get().webView).setDeferredFunc("func=" + func);
            Page.bridge(menuC.get().webView).closeMenu();
            assertTrue(page.until(menuC.get()::isFinishing));
            backToHome(menuC);
            Intent browser = page.started(home);
            assertEquals(ArticleBrowserActivity.class.getName(), browser.getComponent().getClassName());
            assertEquals("de", browser.getStringExtra("lang"));
            assertEquals(func.equals("openWebsites") ? "websites" : "articles", browser.getStringExtra("type"));
            assertEquals("", HTMLBaseActivity.deferredFunc);
        }

        // the menu's deferred jobs for the other screens: set, and the menu closes
        String[] expected = {"openPlayerSettings", "openReaderSettings", "share", "save"};
        for (int i = 0; i < expected.length; i++) {
            menuC = openMenu();
            JSToNative menuBridge = Page.bridge(menuC.get().webView);
            new Runnable[]{menuBridge::openPlayerSettings, menuBridge::openReaderSettings,
                    menuBridge::shareArticle, menuBridge::saveArticle}[i].run();
            assertEquals(expected[i], HTMLBaseActivity.deferredFunc);
            assertTrue(page.until(menuC.get()::isFinishing));
            // Cleared before home comes back, so home's restart finds no pending job and the next
            // round starts from empty.
            HTMLBaseActivity.deferredFunc = "";
            backToHome(menuC);
        }
    }

    @Test
    public void contentPagesAndLinks() {
        startHome();
        JSToNative bridge = Page.bridge(home.webView);
        // Uri.encode keeps the inner query in one piece inside ref, and the started intent carries
        // the URL decoded again.
        bridge.openInBrowser("type=browser&ref=" + Uri.encode("https://site.example/a?b=1"));
        assertView(page.started(home), "https://site.example/a?b=1");
        // The ref "program:P1;episode:E2" is split on ';' and ':' into pairs that end the started
        // URL as query parameters.
        bridge.openInBrowser("type=svtVideo&ref=" + Uri.encode("program:P1;episode:E2"));
        assertTrue(page.started(home).getDataString().endsWith("&program=P1&episode=E2"));
        bridge.openAppSettings("");
        Intent settings = page.started(home);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.meltavik.lingoalcoach", settings.getDataString());
        bridge.openBadge("streak-7");
        assertEquals("file:///android_asset/www/badge.html?isAndroid=true&badge=streak-7", page.started(home).getStringExtra("url"));
        // playerOpenIonic passes its argument through unchanged as the query of the ionic index
        // page.
        bridge.playerOpenIonic("start=history");
        ActivityController<PlayHistoryActivity> history = page.follow(home, homeController, PlayHistoryActivity.class);
        assertEquals("file:///android_asset/www/ionic2/www/index.html?start=history",
                shadowOf(history.get().webView).getLastLoadedUrl());
        backToHome(history);
        // LangStartActivity is built directly with a url extra to check that it loads that URL as
        // given.
        Intent langStart = new Intent(home, LangStartActivity.class).putExtra("url", "file:///android_asset/www/support.html");
        assertEquals("file:///android_asset/www/support.html", shadowOf(Robolectric.buildActivity(LangStartActivity.class, langStart)
                .setup().get().webView).getLastLoadedUrl());

        bridge.openUrl("url=" + Uri.encode("https://lingoal.com/news"));
        HTMLContentActivity content = page.follow(home, homeController, HTMLContentActivity.class).get();
        assertEquals("https://lingoal.com/news", shadowOf(content.webView).getLastLoadedUrl());
        ProgressBar bar = content.findViewById(R.id.progress_bar_htmlcontent);
        // The chrome client's progress is fired by hand: below 100 the bar shows the value, and at
        // 100 it hides.
        shadowOf(content.webView).getWebChromeClient().onProgressChanged(content.webView, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        shadowOf(content.webView).getWebChromeClient().onProgressChanged(content.webView, 100);
        assertEquals(View.GONE, bar.getVisibility());

        WebViewClient client = shadowOf(content.webView).getWebViewClient();
        // Links ending in -ignore-dont-open are caught and start nothing; if one were started, the
        // next assertView would read its intent instead.
        assertTrue(client.shouldOverrideUrlLoading(content.webView, "https://x.example/a-ignore-dont-open"));
        // The -lingVis-gotobrowser suffix is cut off, and the rest opens in a browser without
        // asking.
        assertTrue(client.shouldOverrideUrlLoading(content.webView, "https://www.example.org/page-lingVis-gotobrowser"));
        assertView(page.started(content), "https://www.example.org/page");
        // Links on the app's own site open directly, with the trailing slash dropped.
        assertTrue(client.shouldOverrideUrlLoading(content.webView, "https://lingoal.com/about/"));
        assertView(page.started(content), "https://lingoal.com/about");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // book downloads and other sites go out only after a confirmation
        String[][] confirmed = {
                {"https://books.example/list-polybookdownload", "will open the download page", "https://books.example/list"},
                {"https://books.example/any-polybookdownloadany", "Download any EPUB", "https://books.example/any"},
                {"https://news.example/item", "Open this link in your browser?", "https://news.example/item"},
                {"https://www.youtube.com/watch?v=1", "Open this link in YouTube?", "https://www.youtube.com/watch?v=1"}};
        // Each link is caught and shows a dialog whose message contains the given text, starts
        // nothing until the positive button is pressed, and then opens the URL in the third
        // column, with any book-download suffix removed.
        for (String[] link : confirmed) {
            assertTrue(client.shouldOverrideUrlLoading(content.webView, link[0]));
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(dialog).getMessage().toString().contains(link[1]));
            assertNull(shadowOf(content).getNextStartedActivity());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertView(page.started(content), link[2]);
        }

        // closeUrl finishes the screen only when its URL contains urlPart; the settle gives a
        // wrong finish time to happen before the check that it didn't.
        Page.bridge(content.webView).closeUrl("urlPart=other.example");
        page.settle(100);
        assertFalse(content.isFinishing());
        Page.bridge(content.webView).closeUrl("urlPart=lingoal.com");
        assertTrue(page.until(content::isFinishing));
    }

    @Test
    public void supportPageOrMailedLog() throws Exception {
        startHome();
        ActivityController<MenuActivity> menuC = openMenu();
        // Without the debug answer, support goes through home, which opens PlayHelpActivity on the
        // support page.
        Page.bridge(menuC.get().webView).openSupport();
        assertTrue(page.until(menuC.get()::isFinishing));
        backToHome(menuC);
        ActivityController<PlayHelpActivity> help = page.follow(home, homeController, PlayHelpActivity.class);
        assertEquals("file:///android_asset/www/support.html", shadowOf(help.get().webView).getLastLoadedUrl());
        backToHome(help);

        // with the page's debug switch set, the app's log goes out by e-mail
        page.answer("additional-settings-werfrtg", "true");
        menuC = openMenu();
        Page.bridge(menuC.get().webView).openSupport();
        assertTrue(page.until(menuC.get()::isFinishing));
        backToHome(menuC);
        Intent chooser = page.started(home);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("logs@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The log goes out as a FileProvider content URI under the files path, which is why
        // resetStatics empties FileProvider's cache.
        assertEquals(Uri.parse("content://com.meltavik.lingoalcoach.provider/files/polylog.txt"),
                mail.getParcelableExtra(Intent.EXTRA_STREAM));
        // The file in the app's files folder must hold the log command for this process's id,
        // showing it was filled before the mail was offered.
        String log = new String(Files.readAllBytes(new File(home.getFilesDir(), "polylog.txt").toPath()));
        assertTrue(log, log.contains("logcat stand-in -d --pid=" + android.os.Process.myPid()));
    }

    /**
     * Used for both direct browser opens and confirmed links: a VIEW action whose data string is
     * exactly the given URL.
     */
    private static void assertView(Intent intent, String url) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /**
     * The upgrade button sits in the action bar's custom view and is found by tag; this returns
     * null while no custom view is set, which is why callers poll.
     */
    private static View upgradeView(AppCompatActivity activity) {
        View custom = activity.getSupportActionBar().getCustomView();
        return custom == null ? null : custom.findViewWithTag("actionBarUpgrade");
    }
}
