/*
 * Tests the web dictionary screen, which is started from the home screen, either from the
 * dictionary popup's more button or from the page's bridge. setUp builds the home screen and gives
 * the page canned answers for its checked flag and languages, which later appear in the setup
 * page's address. start() waits for the started intent, stops home and builds the dictionary
 * screen, and it watches both panes so that their evaluations reach the same Page. Page loads are
 * driven by hand through each WebViewClient, and the results are read from default
 * SharedPreferences and from the scripts that were evaluated.
 */
package com.meltavik.lingoalcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Web dictionaries: opened from the popup or the page, set up, looked up in, saved from. */
@RunWith(RobolectricTestRunner.class)
public class WebDictTest {
    ActivityController<HomeActivity> home;
    Page page;

    @Before
    public void setUp() {
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        // These answers become the setup page's l1=en&l2=de parameters.
        page = new Page(home.get().webView).answer("localStorage.getItem('checked')", "checked")
                .answer("getCurrentLanguage().name", "de").answer("getCurrentLanguage().l1", "en");
        page.loaded(home.get().webView);
        page.waitFor("localStorage.getItem('checked')");
    }

    @After
    public void tearDown() {
        // Static state survives between tests in the same JVM, so the popup is closed and deferred
        // scripts are cleared to keep one test's leftovers out of the next.
        DictPopupWindow.close(false, true, true);
        HomeBaseActivity.deferredExp = "";
        HTMLBaseActivity.deferredFunc = "";
    }

    WebDictActivity start() {
        // The one-element array lets the lambda store the intent it found, because a lambda can
        // only capture effectively final locals.
        Intent[] started = new Intent[1];
        assertTrue(page.until(() -> (started[0] = shadowOf(home.get()).getNextStartedActivity()) != null));
        assertEquals(WebDictActivity.class.getName(), started[0].getComponent().getClassName());
        // Home is paused and stopped, as it would be when the new screen covers it, so that
        // restarting it later runs the resume path.
        home.pause().stop();
        WebDictActivity webDict = Robolectric.buildActivity(WebDictActivity.class, started[0]).setup().get();
        // Both panes are watched so that scripts evaluated in either pane can be answered and
        // waited for through page.
        page.watch(webDict.webViews[0]).watch(webDict.webViews[1]);
        return webDict;
    }

    /** The pane's WebView starts and finishes loading url. */
    void loaded(WebView webView, String url) {
        // Robolectric's WebView loads nothing, so the page start and finish callbacks are sent to
        // the client here.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    static String url(WebView webView) {
        // String.valueOf turns a null address into "null", so equals and startsWith don't throw
        // while a pane is still empty.
        return String.valueOf(shadowOf(webView).getLastLoadedUrl());
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void setUpByMarkerWordLookUpAndSaveFromPopup() throws Exception {
        Page.bridge(home.get().webView).dictPopup("lemma=Haus&word=Haus&pos=NN&msg=house&wordIndex=0&x=0&y=0&grade=1&lemmas=Haus");
        assertTrue(page.until(DictPopupWindow::isOpen));
        WebView popupPage = DictPopupWindow.popupView.findViewById(R.id.dictPopupWebView);
        // Pressing more in the popup's native interface is what starts the dictionary screen for
        // Haus.
        DictPopupTest.call(shadowOf(popupPage).getJavascriptInterface("native"), "morePressed");
        WebDictActivity webDict = start();

        // a small screen shows one pane, on the setup page
        assertEquals(View.GONE, webDict.webViewContainer1.getVisibility());
        assertEquals(View.GONE, webDict.separatorLayoutWebDict.getVisibility());
        assertTrue(page.until(() -> url(webDict.webViews[0]).equals("file:///android_asset/www/web-dict-setup.html?l1=en&l2=de")));
        // its help points at the translation field
        page.waitFor("window.poly.users.core.countDown('shown-help-web-dict-0', 3)");
        // The help counter for this key is capped at 3, and the first help text must be shown.
        assertTrue(page.until(() -> HelpTest.shows(webDict, webDict.getString(R.string.Help_WebDict_0))));
        int[] edit = new int[2], bubble = new int[2];
        page.settle(50);
        webDict.translEdit.getLocationOnScreen(edit);
        HelpTest.tooltip(webDict).getChildAt(0).getLocationOnScreen(bubble);
        // The bubble's top sits right under the field: an edit at y=200 with height 48 puts the
        // bubble at y=248.
        assertEquals(edit[1] + webDict.translEdit.getHeight(), bubble[1]);

        // the user browses to a dictionary, follows its link to the search page and types the
        // marker word into its search field
        webDict.urlEdit0.requestFocus();
        webDict.urlEdit0.setText("dict.example");
        webDict.translEdit.requestFocus();
        assertEquals("http://dict.example", url(webDict.webViews[0]));
        // Any evaluation containing 'languageplay' answers q, the id of the field the user marked.
        page.answer("'languageplay'", "q");
        loaded(webDict.webViews[0], "http://dict.example/search");
        // After the search page loads, the marked field id and that page's address are stored for
        // pane 0, and a success dialog follows.
        assertTrue(page.until(() -> "q".equals(prefs().getString("webDict-sourceTextId-0", ""))));
        assertEquals("http://dict.example/search", prefs().getString("webDict-url-0", ""));
        assertTrue(page.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(webDict.getString(R.string.WebDictSetup_Success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // the set-up dictionary is reloaded and gets the word
        assertEquals("http://dict.example/search", url(webDict.webViews[0]));
        assertEquals(View.GONE, webDict.editLayout0.getVisibility());
        loaded(webDict.webViews[0], "http://dict.example/search");
        // The reloaded dictionary gets the lemma and the field id to fill in.
        page.waitFor("window.poly_queryText='Haus';window.poly_queryId='q';");

        webDict.translEdit.setText(" hus ");
        webDict.saveBtn.performClick();
        assertTrue(webDict.isFinishing());
        home.restart().start().resume();
        // " hus " is saved trimmed as 'hus', with the lemma and the part of speech, once home
        // resumes.
        page.waitFor("window.poly.saveWebDictWord('Haus', 'hus', 'NN')");
        page.waitFor("window.poly.native.dictShow('')");
    }

    @Test
    @Config(qualifiers = "w800dp-h1000dp")
    public void twoPanesSetupLinkSeparatorAndClear() {
        Page.bridge(home.get().webView).openWebDict("lemma=Haus&pos=NN");
        WebDictActivity webDict = start();
        // At w800dp-h1000dp both panes and the separator are shown.
        assertEquals(View.VISIBLE, webDict.separatorLayoutWebDict.getVisibility());
        for (WebView pane : webDict.webViews)
            assertTrue(page.until(() -> url(pane).startsWith("file:///android_asset/www/web-dict-setup.html")));

        // the user browses to a dictionary in each pane and marks its search field
        loaded(webDict.webViews[0], "https://d0.example/s");
        loaded(webDict.webViews[1], "https://d1.example/s");
        // The test waits until both panes have asked for their marked field before answering, so
        // each pane stores its own address under its index.
        assertTrue(page.until(() -> page.evaluated.stream().filter(e -> e.contains("'languageplay'")).count() >= 2));
        page.answer("'languageplay'", "field");
        assertTrue(page.until(() -> prefs().getString("webDict-url-0", "").equals("https://d0.example/s")));
        assertTrue(page.until(() -> prefs().getString("webDict-url-1", "").equals("https://d1.example/s")));

        // the setup page's link sets up the second pane
        WebView second = webDict.webViews[1];
        // The link's fields are split on |, its address is URL-decoded and <word> is replaced by
        // the lemma for loading, while the template itself is stored.
        assertTrue(shadowOf(second).getWebViewClient().shouldOverrideUrlLoading(second,
                "poly://x|openWebDict|https%3A%2F%2Fdict.example%2F%3Fq%3D%3Cword%3E|q"));
        assertEquals("https://dict.example/?q=Haus", url(second));
        assertTrue(page.until(() -> prefs().getString("webDict-url-1", "").equals("https://dict.example/?q=<word>")));
        loaded(second, url(second));
        // The query script for the link's field id must end by calling setQueryText(false).
        assertTrue(page.waitFor("window.poly_queryId='q'").endsWith("window.poly.setQueryText(false)"));

        // dragging the separator resizes the first pane and is kept
        View separator = webDict.separatorLayoutWebDict;
        int height = webDict.webViewContainer0.getHeight();
        separator.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        separator.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 105, 0));
        // A 100 px drag adds 100 to the first pane: a height of 400 becomes 500, kept as text
        // under the portrait key.
        assertEquals(height + 100, webDict.webViewContainer0.getLayoutParams().height);
        assertTrue(page.until(() -> prefs().getString("webDict-pos-portrait", "").equals(String.valueOf(height + 100))));

        Page.bridge(home.get().webView).clearWebDictSettings("");
        // The default "x" shows that the keys are set to empty strings rather than removed.
        assertTrue(page.until(() -> prefs().getString("webDict-url-1", "x").isEmpty()));
        assertEquals("", prefs().getString("webDict-sourceTextId-1", "x"));
    }
}
