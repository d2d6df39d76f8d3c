/*
 * Tests BrowserActivity, which loads an article's own web address rather than an app page. Each
 * test opens it from the home page's showArticle with a url parameter and waits until the web view
 * has loaded that address; the address first goes through the home page's decodeURIComponent, so
 * decodes must register those replies in advance. The tests then check the injected script and
 * assets, the replies to each bridge call the injected page makes, the not-found pane and its
 * buttons, and the next-article order read from feed.json and articles.json in the app's files
 * directory.
 */
package com.meltavik.lingoalcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest extends ReadingScreens {
    /**
     * Every test address is this base with a name such as a1 appended.
     */
    private static final String NEWS = "https://news.example/";

    /** The home page decodes each address as it is. */
    private void decodes(String... names) {
        for (String name : names)
            page.answer("decodeURIComponent('" + NEWS + name + "')", NEWS + name);
    }

    /**
     * Opens the browser with the intent the home activity started and polls until NEWS plus name
     * has loaded, so callers get a screen already on its article.
     */
    private ActivityController<BrowserActivity> openBrowser(String name) {
        ActivityController<BrowserActivity> ctl = open(BrowserActivity.class, started());
        assertTrue(page.until(() -> (NEWS + name).equals(shadowOf(ctl.get().webView).getLastLoadedUrl())));
        return ctl;
    }

    /**
     * Reads the whole stream as UTF-8 and closes it, so a served asset can be compared as text
     * with the file in assets.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void articleInBrowser_injectionMessagesAndPageCalls() throws IOException {
        decodes("a1");
        Page.bridge(home.webView).showArticle("filename=a1&title=A1&url=" + NEWS + "a1");
        BrowserActivity b = openBrowser("a1").get();
        WebViewClient client = shadowOf(b.webView).getWebViewClient();

        page.loaded(b.webView);
        // After the load, the activity evaluates a script that sets currentArticleId and lists
        // core.js and the knowledge stylesheet under the **injection** prefix of the article's
        // host.
        String injected = page.waitFor("**injection**/www/js/articles/inbrowser.js");
        assertTrue(injected.contains("currentArticleId: 'a1'"));
        assertTrue(injected.contains("'**injection**/www/js/users/core.js'"));
        assertTrue(injected.contains("'**injection**/www/css/article-knowledge.css'"));
        WebResourceResponse js = client.shouldInterceptRequest(b.webView, NEWS + "**injection**/www/js/articles/inbrowser.js");
        assertEquals("application/javascript", js.getMimeType());
        assertEquals(read(b.getAssets().open("www/js/articles/inbrowser.js")), read(js.getData()));
        WebResourceResponse css = client.shouldInterceptRequest(b.webView, NEWS + "**injection**/www/css/article-knowledge.css");
        assertEquals("text/css", css.getMimeType());
        assertEquals(read(b.getAssets().open("www/css/article-knowledge.css")), read(css.getData()));

        // the page's calls; a repost is let through only until the article is found
        JSToNative bridge = Page.bridge(b.webView);
        // Under the postArticleFromText condition the call is forwarded to ajaxWithCallback. Once
        // articleFound has made the condition false, the same call gets {"ignore":true} straight
        // back through its callback.
        bridge.ajax("callback=cb1&params=p1&condition=postArticleFromText");
        page.waitFor("window.poly.users.core.ajaxWithCallback('p1', 'cb1')");
        bridge.articleFound("");
        assertTrue(page.until(() -> !b.testCondition("postArticleFromText")));
        bridge.ajax("callback=cb2&params=p2&condition=postArticleFromText");
        page.waitFor("cb2('{\"ignore\":true}')");
        bridge.applyCallback("callbackToApply=cb3&result=r");
        // applyCallback loads a javascript: URL that calls the named callback with the result.
        assertTrue(page.until(() -> "javascript:cb3('r')".equals(shadowOf(b.webView).getLastLoadedUrl())));
        bridge.getCurrentArticle("callback=cb4");
        assertTrue(page.until(() -> ("javascript:cb4('a1|" + NEWS + "a1')").equals(shadowOf(b.webView).getLastLoadedUrl())));
        page.answer("getLocalStorage()", "{}").answer("localStorage.getItem('k')", "v");
        bridge.getLocalStorage("callback=cb5");
        page.waitFor("cb5('{}')");
        bridge.getLocalStorageItem("callback=cb6&item=k");
        page.waitFor("cb6('v')");
        bridge.setLocalStorage("item=k&val=w");
        page.waitFor("localStorage.setItem('k', 'w')");
        // The value is URL-decoded and then escaped for a quoted script string: it%27s becomes
        // it\'s.
        bridge.setLocalStorage("item=k&val=it%27s");
        page.waitFor("localStorage.setItem('k', 'it\\'s')");
        bridge.setUserData("{\"id\":1}");
        page.waitFor("window.poly.userDataForArticle = {\"id\":1}");
        bridge.evalInCurrentHost("script=window.x%3D1");
        // The script is decoded (%3D to =) and run on the home page's web view, not in the
        // browser.
        assertTrue(page.until(() -> "window.x=1".equals(shadowOf(home.webView).getLastEvaluatedJavascript())));
        bridge.refreshHighlight("lemma=dog&difficulty=2&inWordList=true");
        // The query values become typed arguments: difficulty as a number and inWordList as a
        // boolean.
        page.waitFor("window.poly.refreshHighlight('dog', 2, true)");

        // not found: reload the article
        View pane = b.findViewById(R.id.browser_msg_pane);
        TextView message = b.findViewById(R.id.browser_message);
        TextView tryAgain = b.findViewById(R.id.browser_try_again);
        // For a missing "article" the pane shows InBrowser_3 and the button reads InBrowser_5.
        // Tapping it decodes the address again (the second decodeURIComponent), reloads NEWS + a1
        // and hides the pane.
        bridge.articleNotFound("article");
        assertTrue(page.until(() -> pane.getVisibility() == View.VISIBLE));
        assertEquals(b.getString(R.string.InBrowser_3), message.getText().toString());
        assertEquals(b.getString(R.string.InBrowser_5), tryAgain.getText().toString());
        tryAgain.performClick();
        assertTrue(page.until(() -> page.evaluated.stream().filter(e -> e.contains("decodeURIComponent")).count() == 2));
        assertTrue(page.until(() -> (NEWS + "a1").equals(shadowOf(b.webView).getLastLoadedUrl())));
        assertEquals(View.GONE, pane.getVisibility());

        // not found on the home page: analyse again, open outside, cancel
        bridge.articleNotFound("");
        assertTrue(page.until(() -> pane.getVisibility() == View.VISIBLE));
        assertEquals(b.getString(R.string.InBrowser_0), message.getText().toString());
        assertEquals(b.getString(R.string.InBrowser_2), tryAgain.getText().toString());
        tryAgain.performClick();
        // Here the same button asks the page to getAndAnalyze instead of reloading.
        page.waitFor("window.poly.getAndAnalyze()");
        assertEquals(View.GONE, pane.getVisibility());
        bridge.articleNotFound("");
        assertTrue(page.until(() -> pane.getVisibility() == View.VISIBLE));
        b.findViewById(R.id.browser_open).performClick();
        Intent outside = started();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(NEWS + "a1", outside.getDataString());
        // Cancel sends a -1 like for a1 with a final true and then checkBeforeLeave; the backHome
        // sent on the home bridge then starts HomeActivity.
        b.findViewById(R.id.browser_cancel).performClick();
        page.waitFor("window.poly.setLike('article', -1, \"a1\", true)");
        page.waitFor("window.poly.checkBeforeLeave()");
        sync();
        Page.bridge(home.webView).backHome();
        assertEquals(HomeActivity.class.getName(), started().getComponent().getClassName());
    }

    /**
     * Taps next, then answers the leave with backHome on the home page's bridge; the next article
     * loads only after that answer.
     */
    private void next(BrowserActivity b) {
        b.findViewById(R.id.browser_next_button).performClick();
        sync();
        Page.bridge(home.webView).backHome();
    }

    @Test
    public void nextArticleFromFeedAndArticles_browseToUrl() throws IOException {
        // All six addresses are decoded by the home page, so each needs its reply before it loads.
        decodes("a1", "a2", "b1", "b2", "c1", "c2");
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // The feed has articles a1 and a2 of type 1 with a type 2 entry t1 between them; next from
        // a1 skips t1 and loads a2.
        Files.writeString(new File(dir, "feed.json").toPath(), "{\"feed\":["
                + "{\"type\":1,\"filename\":\"a1\",\"url\":\"" + NEWS + "a1\",\"title\":\"A1\"},"
                + "{\"type\":2,\"filename\":\"t1\"},"
                + "{\"type\":1,\"filename\":\"a2\",\"url\":\"" + NEWS + "a2\",\"title\":\"A2\"}]}");
        // articles.json is an array of groups, each with an articles list; next from b1 loads b2.
        Files.writeString(new File(dir, "articles.json").toPath(), "[{\"articles\":["
                + "{\"filename\":\"b1\",\"url\":\"" + NEWS + "b1\",\"title\":\"B1\"},"
                + "{\"filename\":\"b2\",\"url\":\"" + NEWS + "b2\",\"title\":\"B2\"}]}]");

        // the feed's next article is its last one; after it comes the last-article message
        Page.bridge(home.webView).showArticle("filename=a1&isFeed=true&url=" + NEWS + "a1");
        BrowserActivity feed = openBrowser("a1").get();
        next(feed);
        assertTrue(page.until(() -> (NEWS + "a2").equals(shadowOf(feed.webView).getLastLoadedUrl())));
        // open outside: the article shown now
        feed.findViewById(R.id.browser_open).performClick();
        assertEquals(NEWS + "a2", started().getDataString());
        next(feed);
        page.waitFor("window.poly.localize(\"message-last-article\")");

        Page.bridge(home.webView).showArticle("filename=b1&url=" + NEWS + "b1");
        ActivityController<BrowserActivity> ctl = openBrowser("b1");
        BrowserActivity b = ctl.get();
        next(b);
        assertTrue(page.until(() -> (NEWS + "b2").equals(shadowOf(b.webView).getLastLoadedUrl())));

        // the page in the browser browses on, or an article over the browser sends it on
        Page.bridge(b.webView).browseToUrl(NEWS + "c1", "c1");
        assertTrue(page.until(() -> (NEWS + "c1").equals(shadowOf(b.webView).getLastLoadedUrl())));
        Page.bridge(b.webView).showArticle("filename=c1&noBrowser=true");
        Intent intent = started();
        // The browser is paused and stopped, as it would be with the article activity covering it.
        ctl.pause().stop();
        ActivityController<ArticleActivity> art = open(ArticleActivity.class, intent);
        // From the article on top, browseToUrl finishes that article; when the browser resumes, it
        // loads c2 and takes c2 as its current article id.
        Page.bridge(art.get().webView).browseToUrl(NEWS + "c2", "c2");
        assertTrue(page.until(art.get()::isFinishing));
        art.pause().stop().destroy();
        ctl.restart().resume();
        assertTrue(page.until(() -> (NEWS + "c2").equals(shadowOf(b.webView).getLastLoadedUrl())));
        assertEquals("c2", b.getCurrentArticleId());
    }
}
