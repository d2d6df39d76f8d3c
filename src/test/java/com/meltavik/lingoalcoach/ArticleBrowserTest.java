package com.meltavik.lingoalcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ArticleBrowserTest extends ReadingScreens {
    private static final String URL = "https://news.example/a1";

    private static String loaded(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static int icon(Menu menu, int id) {
        return shadowOf(menu.findItem(id).getIcon()).getCreatedFromResId();
    }

    @Test
    public void givenAddressInReaderMode_bookmarkModeButtonExercisesBack() {
        Page.bridge(home.webView).setArticleBrowserData("data=%7B%22title%22%3A%22T1%22%2C%22text%22%3A%22%3Cp%3EBody%3C%2Fp%3E%22%2C%22idx%22%3A2%7D&savedUrls=%5B%5D");
        Page.bridge(home.webView).openArticleBrowser("type=articles&direct=1&materialId=m1&readerView=1&url=" + URL);
        Intent intent = started();
        assertEquals("en", intent.getStringExtra("lang"));
        assertEquals(URL, intent.getStringExtra("url"));
        page.answer("window.lingVisSdk_internal.activateArticleReader ? 'true'", "true");
        ArticleBrowserActivity ab = open(ArticleBrowserActivity.class, intent).get();
        assertEquals("file:///android_asset/www/exercises.html?mediaType=web-article", loaded(ab.webViewEx));

        // the reader shows the given text, and the article counts as opened
        String activate = page.waitFor("window.lingVisSdk_internal.activateArticleReader('android', 'T1'");
        assertTrue(activate.contains("innerHTML = '<p>Body</p>'"));
        assertEquals("file:///android_asset/www/reader-mode.html?isAndroid=true&isComm=true&isSelected=true", loaded(ab.webViewReader));
        page.waitFor("window.poly.materialId = 'm1'");
        assertTrue(page.until(() -> ab.webView.getVisibility() == View.GONE && ab.webViewReader.getVisibility() == View.VISIBLE));

        // the bookmark
        assertTrue(page.until(() -> menu(ab).findItem(R.id.action_bookmark).isVisible()));
        assertEquals(R.drawable.bookmark_no, icon(menu(ab), R.id.action_bookmark));
        shadowOf(ab).clickMenuItem(R.id.action_bookmark);
        page.waitFor("window.lingVisSdk_internal.saveArticle(false, '{");
        assertEquals(URL, ArticleBrowserActivity.savedUrls.optString(0));
        assertTrue(page.until(() -> icon(menu(ab), R.id.action_bookmark) == R.drawable.bookmark_yes));

        // the mode button: to the page, and back to the reader
        View mode = ab.findViewById(R.id.fab_toggle_mode);
        assertEquals(View.VISIBLE, mode.getVisibility());
        mode.performClick();
        assertEquals(View.VISIBLE, ab.webView.getVisibility());
        assertEquals(View.GONE, ab.webViewReader.getVisibility());
        assertEquals(URL, loaded(ab.webView));
        mode.performClick();
        assertTrue(page.until(() -> page.evaluated.stream().filter(e -> e.contains("activateArticleReader('android'")).count() == 2));
        assertTrue(page.until(() -> ab.webView.getVisibility() == View.GONE));
        Page.bridge(ab.webViewReader).hideModeToggle("hide=true");
        assertTrue(page.until(() -> mode.getVisibility() == View.GONE));
        Page.bridge(ab.webViewReader).hideModeToggle("hide=false");
        assertTrue(page.until(() -> mode.getVisibility() == View.VISIBLE));

        // exercises from the reader's words, then back to the reader, then back to the page
        page.answer("lingVisSdk.core.getWordsInContext()", "[\"w\"]");
        Page.bridge(ab.webViewReader).openFlashcards("");
        page.waitFor("window.poly.openExercise([\"w\"], 'flashcards')");
        assertTrue(page.until(() -> ab.webViewEx.getVisibility() == View.VISIBLE));
        assertFalse(menu(ab).findItem(R.id.action_bookmark).isVisible());
        ab.onBackPressed();
        assertTrue(page.until(() -> ab.webViewReader.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, ab.webViewEx.getVisibility());
        ab.onBackPressed();
        page.waitFor("window.lingVisSdk.core.articlesInit()");
        assertEquals(View.VISIBLE, ab.webView.getVisibility());
        assertEquals(View.GONE, ab.webViewReader.getVisibility());
    }

    @Test
    public void givenAddress_constraintsMcqShareAndLeave() {
        Page.bridge(home.webView).openArticleBrowser("type=articles&direct=1&materialId=m1&url=" + URL);
        ActivityController<ArticleBrowserActivity> ctl = open(ArticleBrowserActivity.class, started());
        ArticleBrowserActivity ab = ctl.get();
        assertTrue(page.until(() -> URL.equals(loaded(ab.webView))));
        JSToNative bridge = Page.bridge(ab.webView);
        bridge.openedArticle("metadata=" + "%7B%22url%22%3A%22" + URL + "%22%2C%22title%22%3A%22T1%22%7D");
        page.waitFor("window.poly.materialId = 'm1'");

        bridge.openWithConstraints("type=t&val=v&url=https://news.example/a2");
        page.waitFor("window.location.href = 'https://news.example/a2'");
        bridge.openWithConstraints("type=level&val=B1&url=https://news.example/a3");
        page.waitFor("window.location.href = 'https://news.example/a3'");
        bridge.getConstraints("url=https://news.example/a2&callback=cb1");
        page.waitFor("cb1('t|v')");
        bridge.getConstraints("url=https://news.example/a3&callback=cb2");
        page.waitFor("cb2('level|B1')");
        bridge.getConstraints("url=https://news.example/a4&callback=cb3");
        page.waitFor("cb3('const|true')");
        shadowOf(ab.webView).getWebViewClient().onPageStarted(ab.webView, "https://www.youtube.com/watch?v=1", null);
        shadowOf(ab.webView).getWebViewClient().onPageFinished(ab.webView, "https://www.youtube.com/watch?v=1");
        assertEquals(View.VISIBLE, ab.msgPane.getVisibility());
        bridge.constraintsChecked("ok=1");
        assertTrue(page.until(() -> ab.msgPane.getVisibility() == View.GONE));

        // multiple choice from the page's menu
        page.answer("lingVisSdk.core.getWordsInContext()", "[\"w\"]");
        viaMenu(ctl, b -> b.openMCQ(""));
        page.waitFor("window.poly.openExercise([\"w\"], 'mcq')");
        assertTrue(page.until(() -> ab.webViewEx.getVisibility() == View.VISIBLE));
        assertFalse(menu(ab).findItem(R.id.action_share).isVisible());
        ab.onBackPressed();
        assertTrue(page.until(() -> ab.webView.getVisibility() == View.VISIBLE));

        // share: the home page's share menu, then the article's share address
        shadowOf(ab).clickMenuItem(R.id.action_share);
        page.waitFor("window.poly.onMediaShare()");
        page.answer("window.lingVisSdk_internal.getArticleMetadata(true, '" + URL + "')", "&url=a1");
        viaMenu(ctl, JSToNative::shareArticle);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("lang=en&type=web-article&url=a1", share.getStringExtra(Intent.EXTRA_TEXT));

        // leaving saves the article to the recent ones
        ab.onBackPressed();
        page.waitFor("window.poly.menu.saveToRecent({\"url\":\"" + URL.replace("/", "\\/") + "\"");
        page.waitFor("window.poly.sendBeforeLeave()");
    }

    @Test
    public void articlesWebsitesTweetsAndTheDeferredBrowser() {
        // the articles list opens in the home page, directly or from the menu
        Page.bridge(home.webView).openArticleBrowser("type=articles&direct=1");
        page.waitFor("window.poly.menu.openArticles()");
        page.evaluated.clear();
        viaMenu(homeCtl, b -> b.openArticleBrowser("type=articles"));
        page.waitFor("window.poly.menu.openArticles()");

        // an article browser from the menu
        viaMenu(homeCtl, b -> b.openArticleBrowser("type=articles&url=" + URL));
        Intent deferred = started();
        assertEquals(ArticleBrowserActivity.class.getName(), deferred.getComponent().getClassName());
        assertEquals("articles", deferred.getStringExtra("type"));
        assertEquals("en", deferred.getStringExtra("lang"));

        // websites from the menu: the list page of the language, with the municipality
        page.answer("localStorage.getItem('municipality')", "Oslo");
        viaMenu(homeCtl, b -> b.openArticleBrowser("type=websites"));
        ArticleBrowserActivity sites = open(ArticleBrowserActivity.class, started()).get();
        String list = "https://lingo-site.example/rc/articles/en/articles.html?isAndroid=true&municipality=Oslo";
        assertTrue(page.until(() -> list.equals(loaded(sites.webView))));
        page.loaded(sites.webView);
        page.waitFor("localStorage.setItem('currMediaReader', 'websites')");
        assertFalse(menu(sites).findItem(R.id.action_share).isVisible());

        // tweets
        Page.bridge(home.webView).openArticleBrowser("type=tweets&direct=1");
        ArticleBrowserActivity tweets = open(ArticleBrowserActivity.class, started()).get();
        assertTrue(page.until(() -> "https://twitter.com/search?q=lang:en".equals(loaded(tweets.webView))));
        assertEquals("file:///android_asset/www/exercises.html?mediaType=tweet", loaded(tweets.webViewEx));
        assertEquals(View.GONE, tweets.findViewById(R.id.fab_toggle_mode).getVisibility());
    }
}
