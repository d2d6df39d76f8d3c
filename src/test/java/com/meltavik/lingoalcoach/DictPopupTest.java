/*
 * Checks the dictionary popup that a page opens through its bridge, the page shown inside it and
 * that page's "native" interface, the popup's title-strip touch handling, and the word activities
 * it starts. setUp builds a HomeActivity whose page has answered its first query. tearDown closes
 * the popup and clears the statics of DictPopupWindow, HomeBaseActivity and HTMLBaseActivity,
 * which otherwise carry over between tests. popupWebView adds the popup's web view to page, and
 * call reaches its interface by reflection.
 */
package com.meltavik.lingoalcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Arrays;

/** The dictionary popup on the home screen, its page's bridge, its title strip and the word pages. */
@RunWith(RobolectricTestRunner.class)
public class DictPopupTest {
    /**
     * The home page's query for the word "running": lemma run, part of speech VB, grade 2, lemmas
     * separated by |, with knowledge, difficulty and dictPopupMode left empty.
     */
    static final String RUN = "lemma=run&word=running&pos=VB&msg=springa&knowledge=&wordIndex=3&x=0&y=0&grade=2"
            + "&definitions=d&difficulty=&lemmas=run|runs&dictPopupMode=";
    HomeActivity home;
    Page page;

    @Before
    public void setUp() {
        // The speech engine lives in a static on PolyApplication, so it is reset here; the tests
        // then finish its start-up with onInit on PolyApplication.tts.
        PolyApplication.resetTTS();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        page = new Page(home.webView).answer("localStorage.getItem('checked')", "checked")
                .answer("getCurrentLanguage().name", "de");
        page.loaded(home.webView);
        // setUp returns only after the home page has sent its first query.
        page.waitFor("localStorage.getItem('checked')");
    }

    @After
    public void tearDown() {
        DictPopupWindow.close(false, true, true);
        // Setting the saved places for both orientations back to -1 keeps a place from one test
        // out of the next; the orientation test expects its first landscape popup at top 0.
        DictPopupWindow.leftPortrait = DictPopupWindow.topPortrait = -1;
        DictPopupWindow.leftLandscape = DictPopupWindow.topLandscape = -1;
        HomeBaseActivity.deferredExp = "";
        HTMLBaseActivity.deferredFunc = "";
    }

    /**
     * Waits for the popup to open and then has page watch its web view, so waitFor and answers
     * apply to the popup's scripts too.
     */
    WebView popupWebView() {
        assertTrue(page.until(DictPopupWindow::isOpen));
        WebView webView = DictPopupWindow.popupView.findViewById(R.id.dictPopupWebView);
        page.watch(webView);
        return webView;
    }

    String loadedInPopup(WebView webView, String part) {
        // String.valueOf turns a not-yet-loaded null URL into "null", so polling before the first
        // load does not throw.
        assertTrue(part, page.until(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).contains(part)));
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Finds a public method, including inherited ones, by name and argument count and invokes it,
     * with boxed ints unboxed by invoke. If none matches, it fails with an AssertionError naming
     * the method.
     */
    static Object call(Object bridge, String name, Object... args) throws Exception {
        for (Method m : bridge.getClass().getMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        throw new AssertionError(name);
    }

    /** The screen point at x, y of the popup's view. */
    static int[] at(int x, int y) {
        int[] at = new int[2];
        DictPopupWindow.popupView.getLocationOnScreen(at);
        // The popup view's screen position plus the offset; for example, a view at (40, 300) and
        // offset (95, 10) give (135, 310).
        return new int[]{at[0] + x, at[1] + y};
    }

    /** A touch at a screen point, delivered to the popup's window as the system would. */
    static void touch(int action, int[] point) {
        View root = DictPopupWindow.popupView.getRootView();
        int[] rootAt = new int[2];
        root.getLocationOnScreen(rootAt);
        MotionEvent event = MotionEvent.obtain(0, 0, action, point[0], point[1], 0);
        // dispatchTouchEvent expects coordinates relative to the root, so the root's screen
        // position is subtracted; a screen point (135, 310) with the root at (40, 250) arrives as
        // (95, 60).
        event.offsetLocation(-rootAt[0], -rootAt[1]);
        root.dispatchTouchEvent(event);
    }

    static void tap(int x, int y) {
        int[] point = at(x, y);
        touch(MotionEvent.ACTION_DOWN, point);
        touch(MotionEvent.ACTION_UP, point);
    }

    static int popupTop() {
        // The popup's top is the y of its window layout parameters, and this is the value a drag
        // changes.
        return ((WindowManager.LayoutParams) DictPopupWindow.popupView.getRootView().getLayoutParams()).y;
    }

    @Test
    public void popupOpensFillsMarksAndCloses() throws Exception {
        JSToNative bridge = Page.bridge(home.webView);
        // The reply becomes the popup page's query. The check below shows that lemma, word and msg
        // each go through encodeURIComponent while pos is appended as is.
        page.answer("&isAndroid=true&lemma=", "&isAndroid=true&lemma=run&msg=springa");
        bridge.dictPopup(RUN);
        WebView popupPage = popupWebView();
        assertEquals("file:///android_asset/www/dict-popup.html?&isAndroid=true&lemma=run&msg=springa",
                loadedInPopup(popupPage, "dict-popup.html"));
        String query = page.find("&isAndroid=true&lemma=");
        assertTrue(query, query.contains("encodeURIComponent('run')") && query.contains("encodeURIComponent('running')")
                && query.contains("encodeURIComponent('springa')") && query.contains("&pos=VB"));

        bridge.dictShowWithParams("trans=laufen");
        // The translation and msg reach dictPopupSetData joined by |; the positional popup below
        // has an empty msg and gets 'laufen' alone.
        assertTrue(loadedInPopup(popupPage, "dictPopupSetData").contains("'laufen|springa'"));
        // a phrase with an apostrophe goes to the home page for its translation
        bridge.translatePhrase("phrase=don%27t%20run&word=don%27t&lemma=do&toLanguage=sv&fromLanguage=en");
        // The decoded phrase and word are re-escaped as don\'t, and fromLanguage and toLanguage
        // end up in the language object as name and l1.
        assertEquals("window.poly.translatePhrase('don\\'t run', 'don\\'t', 'do', '', '', {_id: '', name: 'en', l1: 'sv'}, null, "
                + "{grade: '', tags: ''}, null, '', 0, '', true)", page.waitFor("window.poly.translatePhrase("));

        // The update reaches the popup only for its own word. RUN matches run regardless of case,
        // but pos NN does not match VB, so after settle the last URL is unchanged.
        bridge.setInWordList("inWordList=true&lemma=RUN&pos=VB");
        assertEquals("javascript:window.poly.setInWordList('true')", loadedInPopup(popupPage, "setInWordList"));
        bridge.setInWordList("inWordList=false&lemma=run&pos=NN");
        page.settle(100);
        assertEquals("javascript:window.poly.setInWordList('true')", shadowOf(popupPage).getLastLoadedUrl());

        bridge.closeDict("keepPosition=&clearSelection=true");
        assertTrue(page.until(() -> !DictPopupWindow.isOpen()));
        // clearSelection=true also sends clearSelection to the home page.
        page.waitFor("window.poly.clearSelection()");

        // the positional form, modal, before the translation is known; dictShow fills it in
        bridge.dictPopup("run", "running", "VB", "", true, "1", 3, "", 0, 0, 2, "{}", "d", "", "", "modal");
        popupPage = popupWebView();
        assertTrue(DictPopupWindow.popup.isClippingEnabled());
        assertEquals(true, call(shadowOf(popupPage).getJavascriptInterface("native"), "isDictPopupModal"));
        bridge.dictShow("laufen");
        assertTrue(loadedInPopup(popupPage, "dictPopupSetData").contains("'laufen'"));
        assertTrue(page.evaluated.stream().anyMatch(e -> e.contains("&isAndroid=true&lemma=") && e.contains("&knowledge=1")));

        bridge.closeDictPopup("");
        assertTrue(page.until(() -> !DictPopupWindow.isOpen()));
    }

    @Test
    public void popupPageBridge() throws Exception {
        Page.bridge(home.webView).dictPopup(RUN);
        WebView popupPage = popupWebView();
        loadedInPopup(popupPage, "dict-popup.html");   // the popup's page is there to be tapped
        Object bridge = shadowOf(popupPage).getJavascriptInterface("native");

        assertEquals(false, call(bridge, "isDictPopupModal"));
        // switchTo(2) tells the home page setKnow(2, 2, 'run|VB', false) and loads switchTo(0)
        // back into the popup.
        call(bridge, "switchTo", 2);
        page.waitFor("window.poly.setKnow(2, 2, 'run|VB', false)");
        assertEquals("javascript:window.poly.switchTo(0)", loadedInPopup(popupPage, "switchTo(0)"));
        // From knowledge 2, switchKnowledge goes to 0.
        call(bridge, "switchKnowledge");
        page.waitFor("window.poly.setKnow(0, 2, 'run|VB', false)");

        // Adding to the word list also sets knowledge 1.
        call(bridge, "wordList");
        page.waitFor("window.poly.wordListAdd('run', 'VB', 2,");
        page.waitFor("window.poly.setKnow(1, 2, 'run|VB', false)");

        call(bridge, "rotateDictPopup", "true", 1);
        page.waitFor("window.poly.rotateDictPopup(true, 1)");

        shadowOf(PolyApplication.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        TextToSpeech tts = PolyApplication.tts;
        call(bridge, "speak");
        // speak says the word first and then its lemma.
        assertTrue(page.until(() -> shadowOf(tts).getSpokenTextList().equals(Arrays.asList("running", "run"))));

        page.answer("getCurrentLanguage().l1", "en");
        // With l1 en, morePressed disables the web-dict backfill ad and starts WebDictActivity for
        // srcWord run.
        call(bridge, "morePressed");
        page.waitFor("window.poly.disableBackfillAd('web-dict')");
        Intent webDict = waitForStarted();
        assertEquals(WebDictActivity.class.getName(), webDict.getComponent().getClassName());
        assertEquals("run", webDict.getStringExtra("srcWord"));

        call(bridge, "close");
        // close shuts the popup and tells the home page onCloseDict(false).
        assertTrue(page.until(() -> !DictPopupWindow.isOpen()));
        page.waitFor("window.poly.onCloseDict && window.poly.onCloseDict(false)");
    }

    @Test
    public void knowledgeInTheModernCoreAddsAndDeletesTheListedLemma() throws Exception {
        // a separable verb: the list keeps its first lemma, the core its split lemma "machen"
        Page.bridge(home.webView).onShowPage("page=book&title=Book");
        // The reply holds a difficulty and an example sentence joined by |; they come back as
        // 'hidden' and 'Wir machen auf.' in wordListAdd.
        page.answer("getDifficulty('machen', 'VB') + '|'", "hidden|Wir machen auf.");
        Page.bridge(home.webView).dictPopup("auf+\\machen", "machen", "VB", "open", true, "", 0, "", 0, 0, 2, "{}", "d", "", "", "");
        Object bridge = shadowOf(popupWebView()).getJavascriptInterface("native");
        call(bridge, "switchTo", 1);
        // The backslash in auf+\machen is doubled in the script, and the listed lemma, not machen,
        // goes to wordListAdd.
        page.waitFor("window.poly.wordListAdd('auf+\\\\machen', 'VB', 2, 'hidden', null, true, null, true, false, 'Wir machen auf.')");
        call(bridge, "switchTo", 2);
        // Moving to knowledge 2 sets the core difficulty of the split lemma machen to 0 and
        // deletes the listed lemma from the list.
        page.waitFor("window.lingVisSdk.core.setDifficulty('machen', '', 0)");
        page.waitFor("window.poly.wordListDelete('auf+\\\\machen', 'VB', true)");
    }

    Intent waitForStarted() {
        Intent[] started = new Intent[1];
        // A lambda cannot assign a local, so the started intent is caught in a one-element array
        // while polling.
        assertTrue(page.until(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null));
        return started[0];
    }

    @Test
    public void titleStripTapsDragAndPlacePerOrientation() throws Exception {
        Page.bridge(home.webView).dictPopup(RUN);
        WebView popupPage = popupWebView();
        page.waitFor("&isAndroid=true&lemma=");
        Object bridge = shadowOf(popupPage).getJavascriptInterface("native");
        shadowOf(PolyApplication.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        TextToSpeech tts = PolyApplication.tts;
        // 320 px wide, title 200 wide: knowledge left of 140 (pager at 80..110), star to 200,
        // audio to 260, close beyond
        call(bridge, "setTitleDims", 30, 200, 80, 30, true);

        // Times the first tap: it must finish within five seconds, so the touch handler may not
        // wait on the page.
        long start = System.nanoTime();
        // By the dimensions above, x 95 is on the pager (rotate), 20 on knowledge, 170 on the star
        // (list add), 230 on audio and 300 on close.
        tap(95, 10);
        assertTrue("the GUI waited for the page", System.nanoTime() - start < 5_000_000_000L);
        page.waitFor("window.poly.rotateDictPopup(false, 1)");
        tap(20, 10);
        page.waitFor("window.poly.setKnow(2, 2, 'run|VB', false)");
        tap(170, 10);
        page.waitFor("window.poly.wordListAdd('run'");
        page.waitFor("window.poly.setKnow(1, 2, 'run|VB', false)");
        tap(230, 10);
        assertTrue(page.until(() -> shadowOf(tts).getSpokenTextList().equals(Arrays.asList("running", "run"))));

        // a drag by the title strip moves the popup and is no tap
        int top = popupTop(), evaluated = page.evaluated.size();
        int[] from = at(20, 10);
        touch(MotionEvent.ACTION_DOWN, from);
        touch(MotionEvent.ACTION_MOVE, new int[]{from[0], from[1] - 50});
        touch(MotionEvent.ACTION_MOVE, new int[]{from[0], from[1] - 120});
        touch(MotionEvent.ACTION_UP, new int[]{from[0], from[1] - 120});
        // Moving up by 120 px lowers the window's y by 120. Since no script is evaluated
        // afterwards, the release at x 20 did not count as a knowledge tap.
        assertEquals(top - 120, popupTop());
        page.settle(200);
        assertEquals(evaluated, page.evaluated.size());

        tap(300, 10);
        assertTrue(page.until(() -> !DictPopupWindow.isOpen()));

        // the place is kept per orientation
        RuntimeEnvironment.setQualifiers("+land");
        Page.bridge(home.webView).dictPopup(RUN);
        popupWebView();
        assertTrue(page.until(() -> popupTop() == 0));
        Page.bridge(home.webView).closeDictPopup("");
        RuntimeEnvironment.setQualifiers("+port");
        Page.bridge(home.webView).dictPopup(RUN);
        popupWebView();
        assertTrue(page.until(() -> popupTop() == top - 120));
    }

    @Test
    public void wordPagesOpenFromPopup() throws Exception {
        Page.bridge(home.webView).dictPopup(RUN);
        Object bridge = shadowOf(popupWebView()).getJavascriptInterface("native");

        call(bridge, "openDictInfo", "run", "VB", 2, "running");
        Intent info = waitForStarted();
        DictInfoActivity dictInfo = Robolectric.buildActivity(DictInfoActivity.class, info).setup().get();
        String url = shadowOf(dictInfo.webView).getLastLoadedUrl();
        // The word page starts at dict-info with the lemma prefixed word: and the grade and word
        // appended.
        assertTrue(url, url.contains("start=dict-info") && url.endsWith("&lemma=word:run&pos=VB&grade=2&word=running"));

        call(bridge, "grammarOpenBook", "verbs/past");
        GrammarActivity grammar = Robolectric.buildActivity(GrammarActivity.class, waitForStarted()).setup().get();
        url = shadowOf(grammar.webView).getLastLoadedUrl();
        // The grammar page starts at grammar with the path passed on unchanged.
        assertTrue(url, url.contains("start=grammar") && url.endsWith("&path=verbs/past"));
    }

    @Test
    public void readerViewFromPopupInBrowser() throws Exception {
        Intent intent = new Intent(home, BrowserActivity.class).putExtra("filename", "f1").putExtra("url", "https://news.example/a");
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        // The browser's web view is watched as well, and its like query is answered so the reader
        // view can open.
        page.watch(browser.webView).answer("window.poly.like", "{}");
        Page.bridge(browser.webView).dictPopup(RUN);
        call(shadowOf(popupWebView()).getJavascriptInterface("native"), "openReaderView");
        Intent[] started = new Intent[1];
        assertTrue(page.until(() -> (started[0] = shadowOf(browser).getNextStartedActivity()) != null));
        assertEquals(ArticleActivity.class.getName(), started[0].getComponent().getClassName());
        // openReaderView starts ArticleActivity for the browser's file f1.
        assertEquals("f1", started[0].getStringExtra("filename"));
    }

    @Test
    public void clozeAndTestMode() {
        JSToNative bridge = Page.bridge(home.webView);
        bridge.onShowPage("page=vocab&title=Vocabulary");
        assertTrue(page.until(() -> title() != null));

        // With "flashcards", cloze mode on removes the title and off restores "Vocabulary"; each
        // call answers its callback with an empty string.
        bridge.onClozeMode("cb1", true, "flashcards");
        page.waitFor("window.cordova.callback(cb1, '')");
        assertNull(title());
        bridge.onClozeMode("cb2", false, "flashcards");
        page.waitFor("window.cordova.callback(cb2, '')");
        assertEquals("Vocabulary", String.valueOf(title().getText()));

        // Without the third argument, only DictPopupWindow.clozeMode changes and the title stays.
        bridge.onClozeMode("cb3", true);
        page.waitFor("window.cordova.callback(cb3, '')");
        assertTrue(DictPopupWindow.clozeMode);
        assertNotNull(title());
        bridge.onClozeMode("cb4", false);
        page.waitFor("window.cordova.callback(cb4, '')");
        assertFalse(DictPopupWindow.clozeMode);
    }

    android.widget.TextView title() {
        View bar = home.getSupportActionBar().getCustomView();
        // The title is the view tagged actionBarTitleView in the action bar's custom view; it is
        // null when there is no custom view.
        return bar == null ? null : bar.findViewWithTag("actionBarTitleView");
    }
}
