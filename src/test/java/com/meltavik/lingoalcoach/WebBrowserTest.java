package com.meltavik.lingoalcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserTest extends ReadingScreens {
    private static String loaded(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Nothing in the app starts this screen (see the note): it is started directly. */
    @Test
    public void webBrowser_menuExercisesAndBackInStages() {
        WebBrowserActivity wb = open(WebBrowserActivity.class,
                new Intent(home, WebBrowserActivity.class)).get();
        assertEquals("file:///android_asset/www/exercises.html", loaded(wb.webViewEx));
        View mode = wb.findViewById(R.id.fab_toggle_mode);
        Page.bridge(wb.webView).hideModeToggle("hide=false");
        page.settle(50);
        assertEquals(View.GONE, mode.getVisibility());   // this screen has no mode button
        Menu menu = menu(wb);
        assertTrue(menu.findItem(R.id.action_menu_web_browser).isVisible());
        assertTrue(menu.findItem(R.id.action_mcq).isVisible());
        shadowOf(wb).clickMenuItem(R.id.action_menu_web_browser);
        assertEquals("file:///android_asset/www/menu-comm.html?isAndroid=true&kind=web", started().getStringExtra("url"));

        // exercises need words to learn
        page.answer("window.poly.localize('There aren", "Too few words");
        Page.bridge(wb.webView).openExercises("type=flashcards");
        page.waitFor("lingVisSdk.core.getWordsInContext()");
        assertTrue(page.until(() -> ShadowToast.getLatestToast() != null));
        assertEquals("Too few words", toastText());
        assertEquals(View.GONE, wb.webViewEx.getVisibility());
        page.answer("lingVisSdk.core.getWordsInContext()", "[\"w\"]");
        shadowOf(wb).clickMenuItem(R.id.action_mcq);
        page.waitFor("window.poly.openExercise([\"w\"], 'mcq')");
        page.waitFor("lingVisSdk.core.onOpenExercise && lingVisSdk.core.onOpenExercise()");
        assertEquals(View.VISIBLE, wb.webViewEx.getVisibility());
        assertEquals(View.GONE, wb.webView.getVisibility());
        assertFalse(menu(wb).findItem(R.id.action_mcq).isVisible());

        // back: the exercise first, then the page's history, then the screen
        page.answer("window.poly.goBack()", "done");
        wb.onBackPressed();
        page.waitFor("window.poly.goBack()");
        sync();
        assertEquals(View.VISIBLE, wb.webViewEx.getVisibility());
        page.answer("window.poly.goBack()", "");
        wb.onBackPressed();
        assertTrue(page.until(() -> wb.webView.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, wb.webViewEx.getVisibility());
        assertSame(PolyApplication.mainWebView, PolyApplication.currentHost);
        page.waitFor("window.poly.flushChanges()");
        shadowOf(wb.webView).pushEntryToHistory("https://news.example/a1");
        shadowOf(wb.webView).pushEntryToHistory("https://news.example/a2");
        wb.onBackPressed();
        assertTrue(page.until(() -> shadowOf(wb.webView).getGoBackInvocations() == 1));
        wb.onBackPressed();
        page.waitFor("window.poly.sendBeforeLeave()");
    }

    @Test
    public void ytMusic_playlistSharedOrHome_exercisesAndShare() {
        Page.bridge(home.webView).openYTMusic("playlistId=PL1");
        ActivityController<YTMusicActivity> ctl = open(YTMusicActivity.class, started());
        YTMusicActivity yt = ctl.get();
        assertEquals("https://music.youtube.com/playlist?list=PL1", loaded(yt.webView));
        assertEquals("file:///android_asset/www/exercises.html?mediaType=yt-music", loaded(yt.webViewEx));

        // flashcards from the page's menu
        page.answer("lingVisSdk.core.getWordsInContext()", "[\"w\"]");
        viaMenu(ctl, b -> b.openFlashcards(""));
        page.waitFor("window.poly.openExercise([\"w\"], 'flashcards')");
        assertTrue(page.until(() -> yt.webViewEx.getVisibility() == View.VISIBLE));
        assertFalse(menu(yt).findItem(R.id.action_share).isVisible());
        page.answer("window.poly.goBack()", "");
        yt.onBackPressed();
        assertTrue(page.until(() -> yt.webViewEx.getVisibility() == View.GONE));

        // share: the song's details come from the page while the screen resumes
        shadowOf(yt).clickMenuItem(R.id.action_share);
        page.waitFor("document.querySelector('video').pause()");
        page.waitFor("window.poly.onMediaShare()");
        page.answer("window.lingVisSdk_internal.getArticleMetadata()", "&list=PL1");
        viaMenu(ctl, JSToNative::shareArticle);
        Intent chooser = started();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("lang=en&type=yt-music&list=PL1", share.getStringExtra(Intent.EXTRA_TEXT));

        // a shared address from the menu, or the home page
        Page.bridge(yt.webView).openMenu("kind=x");
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class, started()).setup();
        Page.bridge(menu.get().webView).openYTMusic("playlistId=shared:https://music.youtube.com/watch?v=x");
        Intent shared = started();
        assertTrue(menu.get().isFinishing());
        assertEquals("https://music.youtube.com/watch?v=x", loaded(open(YTMusicActivity.class, shared).get().webView));
        Page.bridge(home.webView).openYTMusic("");
        assertEquals("https://music.youtube.com", loaded(open(YTMusicActivity.class, started()).get().webView));
    }
}
