/*
 * Hosts an article reader on top of the base browser activity: it reads launch extras, loads an
 * exercises page and a reader-mode page alongside the article, and tracks bookmark and metadata
 * state for the article on screen. load() parses the static initDataStr on the nativeToJS handler,
 * then on the GUI handler either loads the page or switches to reader view through openReaderView
 * and the polling WaitUntilReady task. Page events (onLoadStarted, onLoaded, openedArticle)
 * refresh articleUrl, currHost/currPath and the bookmark menu, and bookmarkPressed edits the
 * static savedUrls list and tells the page scripts. Scripts are evaluated through
 * nativeToJS.handler and views are touched through the GUI handler, and fields such as
 * currentMetadata, readerMode and switchingToReaderView are read and written from both.
 */
package com.meltavik.lingoalcoach;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds article behaviour to the browser: bookmarks keyed by URL without query, a reader view fed
 * either by init data or by a readability script run in the page, and a redirect from the
 * news.google.com host to a language front page.
 */
public class ArticleBrowserActivity extends WebBrowserActivity {
    // state of the bookmark menu-item
    private boolean hasBookmark;
    /**
     * bookmarkSelected is true when articleUrl equals an entry of savedUrls once both lose their
     * query string; hasBookmark is recomputed in updateBookmark from the media type and exercise
     * state.
     */
    private boolean bookmarkSelected;
    
    // google news
    private Timer timerGNews = new Timer();
    /**
     * Query-less src of the last iframe the news poller navigated to; the poller script compares
     * against it so the same iframe is not followed twice, and onLoaded resets it to empty.
     */
    private String iframeIntercepted = "";

    // host and path of the current url
    private String currHost = "";
    /**
     * Filled by getCurrAddress; both become empty when the URL is null or malformed, so host
     * checks in onLoaded then match nothing.
     */
    private String currPath = "";

    /**
     * Cleared in openedArticle on any article after the first, or when it holds the no-list
     * marker, so only the first article opened carries it; while empty, onLoaded skips loading a
     * pending urlToOpen on non-news hosts.
     */
    private String materialId = "";
    private String lang = "";
    private String type = "";
    private boolean isTwitter = false;
    /**
     * Both come from the "type" extra: "tweets" sets isTwitter, "websites" sets isWebsites, any
     * other value leaves both false.
     */
    private boolean isWebsites = false;
    
    private boolean fromFeed = false;
    /**
     * Static JSON text read once by load and reset to "{}" straight after parsing; it may hold
     * title, image, description, source, text and idx.
     */
    public static String initDataStr = "{}";

    private boolean onSiteUrl = false;
    /**
     * Holds the launch URL only when the isSite extra was set; when articleUrl matches it ignoring
     * the query, onSiteUrl hides the bookmark, reader and exercise menu items.
     */
    private String siteUrl = "";
    
    /**
     * Holds host and path joined with no separator, added each time constraintsChecked runs.
     */
    private HashSet<String> visitedPaths = new HashSet<>();
    /**
     * Keyed by the exact URL string, so URLs that differ only in their query get separate entries.
     */
    private final Map<String, String> constraintsByUrl = new ConcurrentHashMap<>();
    /**
     * JSON text of the current article's metadata, rebuilt by load, openReaderView and
     * openedArticle; onClose saves it to recents only while it is non-empty.
     */
    private String currentMetadata = "";
    private String shareUrl = "";
    private String initialUrl = "";
    /**
     * The metadata* fields hold values from the feed launch or init data that override page
     * metadata in openedArticle; they are emptied there, so they apply to the first opened article
     * only.
     */
    private String metadataUrl = "";
    private String metadataTitle = "";
    private String metadataImage = "";
    private String metadataDescription = "";
    private String metadataSource = "";
    private String allowedToLeaveTo = "";
    /**
     * Article URL taken from merged metadata; it is the key compared against savedUrls and
     * siteUrl.
     */
    private String articleUrl = "";
    private boolean startInReaderView = false;
    /**
     * True when the init data idx is below 5; passed to the reader page as isSelected.
     */
    private boolean isSelectedArticle;
    /**
     * Static, so the saved list is shared by every instance of this activity.
     */
    public static JSONArray savedUrls = new JSONArray();

    private long articleOpenTime;
    /**
     * articleOpened flips to true on the first openedArticle call and is used to drop materialId
     * on later calls.
     */
    private boolean articleOpened;
    
    private Timer timerReadability = new Timer();
    /**
     * Milliseconds to wait, when reader view is requested with no text, before falling back to
     * running readability on the loaded page.
     */
    private final int switchToReaderViewDelay = 1500;
    /**
     * Set when the fallback timer fires and cleared when WaitUntilReady activates the reader;
     * while set, an empty-content reader request is allowed and a readability failure reloads
     * initialUrl instead of showing a toast.
     */
    private boolean switchingToReaderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every field below is filled from the extras before super.onCreate runs.
        final Bundle extras = getIntent().getExtras();
        if (extras == null) return;

        fromFeed = extras.getBoolean("fromFeed");
        urlToOpen = extras.getString("url");
        // Missing url becomes empty; initialUrl keeps this launch value even after urlToOpen is
        // replaced by a front page or cleared in onLoaded.
        urlToOpen = urlToOpen != null ? urlToOpen : "";
        initialUrl = urlToOpen;
        // Only feed launches set metadataUrl, which then overrides the page's own url in
        // openedArticle and is exposed to the page as lingVisSdk_url by injectScripts.
        metadataUrl = fromFeed ? urlToOpen : "";

        materialId = extras.getString("materialId");
        materialId = materialId != null ? materialId : "";

        final boolean isSite = extras.getBoolean("isSite");
        siteUrl = isSite ? urlToOpen : "";
        startInReaderView = extras.getBoolean("readerView");

        lang = extras.getString("lang", "");

        type = extras.getString("type");
        isTwitter = type.equals("tweets");
        isWebsites = type.equals("websites");

        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onDestroy() {
        // Cancelling both timers stops the repeating news poller and any pending reader-view
        // fallback; the fields are then nulled.
        if (timerGNews != null) {
            timerGNews.cancel();
            timerGNews = null;
        }
        if (timerReadability != null) {
            timerReadability.cancel();
            timerReadability = null;
        }
        super.onDestroy();
    }

    @Override
    protected WebView getHost() {
        // currentHost points at webViewReader while reader view is shown and is nulled when
        // readability fails, in which case the normal web view is used.
        return currentHost != null ? currentHost : webView;
    }

    @Override
    protected boolean hasToggleModeBtn() {
        // Tweets never get the toggle button; other types get it only when Utils.isNewArticles()
        // is true.
        return !isTwitter && Utils.isNewArticles();
    }

    public String getMetadata() {
        // May be an empty string before load builds the initial metadata.
        return currentMetadata;
    }

    /**
     * Loads the exercises page, then parses the init data on the nativeToJS handler and decides,
     * on the GUI handler, between the plain page and reader view.
     */
    @Override
    protected void load() {
        articleOpenTime = System.currentTimeMillis();

        // Media type in the query is "tweet" for tweets and "web-article" otherwise, with
        // isUkrainians appended only when that flag is on.
        webViewEx.loadUrl(String.format(Locale.US, "file:///android_asset/www/exercises.html?mediaType=%s%s",
                isTwitter ? "tweet" : "web-article", Utils.isUkrainians() ? "&isUkrainians=true" : ""));
        // The TTS engine is static and created once, with the language of whichever instance first
        // reaches here.
        if (JSToNative.ttsEngine == null) {
            JSToNative.ttsEngine = new TTSEngine(lang);
        }
        // Cleared so host checks do not use the previous page until onLoaded parses the new URL.
        currPath = "";
        currHost = "";
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                String readabilityTitle = "";
                String readabilityImage = "";
                String readabilityContent = "";
                try {
                    final JSONObject initData = new JSONObject(initDataStr);
                    // Reset straight away so a later load does not reuse the same title, text or
                    // idx.
                    initDataStr = "{}";
                    readabilityTitle = initData.has("title") ? initData.getString("title") : "";
                    metadataTitle = readabilityTitle;
                    readabilityImage = initData.has("image") ? initData.getString("image") : "";
                    metadataImage = readabilityImage;
                    if (initData.has("description")) {
                        metadataDescription = initData.getString("description");
                    }
                    String source = "";
                    if (initData.has("source")) {
                        source = initData.getString("source");
                        metadataSource = source;
                    }
                    if (initData.has("text")) {
                        readabilityContent = initData.getString("text");
                    }

                    isSelectedArticle = false;
                    // Example: idx 3 marks the article as selected, idx 5 does not; a value getInt
                    // cannot read leaves it false.
                    if (initData.has("idx")) {
                        try {
                            final int idx = initData.getInt("idx");
                            isSelectedArticle = idx < 5;
                        } catch (Exception e) {
                            // ignored, the article is then not a selected one
                        }
                    }

                    // The initial metadata carries realType 9, the same number executeDeferred
                    // passes to shareChannelProgram.
                    final JSONObject initMetadata = new JSONObject();
                    initMetadata.put("url", urlToOpen);
                    initMetadata.put("title", readabilityTitle);
                    initMetadata.put("image", readabilityImage);
                    initMetadata.put("source", source);
                    initMetadata.put("realType", 9);
                    currentMetadata = initMetadata.toString();
                } catch (final JSONException e) {
                    e.printStackTrace();
                }

                // The reader page is loaded in every case, so it can already be in place when
                // reader view is opened.
                PolyApplication.getGuiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        loadReaderView();
                    }
                });

                final String finalTitle = readabilityTitle;
                final String finalImage = readabilityImage;
                final String finalText = readabilityContent;

                // Three paths: without reader view the page loads directly; with reader view but
                // no text the page loads and a fallback is scheduled; with text the reader opens
                // at once from the init data.
                if (!startInReaderView) {
                    PolyApplication.getGuiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            loadContent();
                        }
                    });
                } else {
                    if (finalText.length() == 0) {
                        PolyApplication.getGuiHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // The timer task runs off the GUI thread, so it only sets the flag
                                // and posts back; if WaitUntilReady has cleared the flag before
                                // the post runs, the switch is skipped.
                                timerReadability.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        switchingToReaderView = true;
                                        PolyApplication.getGuiHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!switchingToReaderView) return;
                                                // Empty arguments make openReaderView run
                                                // readability on the loaded page; the flag set above
                                                // lets it pass the empty-content check.
                                                openReaderView("", "", "");
                                            }
                                        });
                                    }
                                }, switchToReaderViewDelay);
                                loadContent();
                            }
                        });
                    } else {
                        PolyApplication.getGuiHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                openReaderView(finalTitle, finalImage, finalText);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Websites load a language list page, tweets load a language search, and anything else loads
     * urlToOpen, swapped for a front page and watched by a poller when it is on the
     * news.google.com host.
     */
    private void loadContent() {
        if (isWebsites) {
            nativeToJS.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Reads the saved municipality name from the main web view's localStorage; a
                    // missing key or missing name yields an empty string.
                    final String municipality = nativeToJS.eval(
                            "(JSON.parse(localStorage.getItem('municipality') || '{}').name || '')",
                            PolyApplication.mainWebView);
                    PolyApplication.getGuiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Example: lang "de", type "lessons", municipality "X" gives
                            // ".../rc/articles/de/lessons.html?isAndroid=true&municipality=X"; any
                            // other type uses "/articles".
                            webView.loadUrl("https://lingo-site.example/rc/articles/" + lang +
                                    (type.equals("lessons") ? "/lessons" : "/articles")
                                    + ".html?isAndroid=true" + (municipality.length() > 0 ? ("&municipality=" + municipality) : ""));
                        }
                    });
                }
            });
        } else if (isTwitter) {
            webView.loadUrl(String.format(Locale.US, "https://twitter.com/search?q=lang:%s", lang));
        } else {
            webView.clearHistory();
            // The news link itself is never loaded: it is replaced by the language front page and
            // a poller starts after 200 ms, repeating every 500 ms.
            if (urlToOpen.startsWith("https://news.google.com")) {
                urlToOpen = getFrontPage();
                timerGNews.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        nativeToJS.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Polling does nothing while reader view is shown.
                                if (readerMode) return;
                                // The script returns '' unless the page is on the news host and
                                // its first iframe's query-less src differs from the last one
                                // followed; otherwise it queues navigation to that iframe and
                                // returns the query-less src.
                                final String intercepted = nativeToJS.eval(String.format(Locale.US,
                                        "function(){if (window.location.hostname != 'news.google.com') return '';" +
                                        "var iframe = document.getElementsByTagName('iframe')[0]; if (!iframe || !iframe.src || iframe.src.split('?')[0] == '%s') return '';" +
                                        "setTimeout(function(){window.location.href = iframe.src; }, 0);" +
                                        "return iframe.src.split('?')[0];}()", Utils.escape(iframeIntercepted)), webView);
                                // Stored so the next tick, still seeing the same iframe, returns
                                // '' instead of navigating again.
                                if (intercepted.length() != 0) iframeIntercepted = intercepted;
                            }
                        });
                    }
                }, 200, 500);
            }
            webView.loadUrl(urlToOpen);
        }

    }

    /**
     * Maps a language code to the hl locale of the news front page, e.g. "pt" gives hl=pt-BR;
     * codes not listed pass through unchanged, and "ca" returns a fixed Catalan news address
     * instead.
     */
    private String getFrontPage() {
        String locale = lang;
        switch (lang) {
            case "de" : locale = "de-DE"; break;
            case "fr" : locale = "fr-FR"; break;
            case "en" : locale = "en-GB"; break;
            case "es" : locale = "es-ES"; break;
            case "it" : locale = "it-IT"; break;
            case "sv" : locale = "sv-SE"; break;
            case "pt" : locale = "pt-BR"; break;
            case "ca" : return "https://www.vilaweb.cat/";
            case "uk" : locale = "uk-UA"; break;
        }
        return String.format("https://news.google.com?hl=%s&isAndroid=true", locale);
    }

    @Override
    protected void ttsPause() {
        // Only the reader web view is told to pause speech.
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                // pause reader
                nativeToJS.eval("window.poly.ttsPause()", webViewReader);
            }
        });
    }

    @Override
    protected void bookmarkPressed() {
        // Ignored on the site URL, before the page has loaded outside reader view, and when no
        // article URL is known yet.
        if (onSiteUrl) return;
        if (!onLoadedCalled && !readerMode) return;
        if (articleUrl == null || articleUrl.length() == 0) return;

        if (bookmarkSelected) {
            // Removes every entry matching the article ignoring the query; walking backwards keeps
            // indices not yet visited valid after each removal.
            for (int i = savedUrls.length() - 1; i >=0; i--) {
                final String savedUrl = savedUrls.optString(i);
                if (savedUrl.length() == 0) continue;
                if (stripQuery(savedUrl).equals(stripQuery(articleUrl))) {
                    savedUrls.remove(i);
                }
            }
        } else {
            savedUrls.put(articleUrl);
        }

        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                // bookmarkSelected still holds the state from before this press here, so "true" is
                // sent when the article has just been removed from savedUrls.
                final String select = bookmarkSelected ? "true" : "false";
                nativeToJS.eval(String.format(Locale.US,
                        "window.lingVisSdk_internal.saveArticle(%s, '%s')",
                        select, Utils.escape(currentMetadata)),
                        readerMode ? webViewReader : webView);
                // Both flags are set in the main web view's localStorage after each press.
                nativeToJS.eval("localStorage.setItem('refreshSavedArticles1', '1')", PolyApplication.mainWebView);
                nativeToJS.eval("localStorage.setItem('refreshSavedArticles2', '1')", PolyApplication.mainWebView);
                PolyApplication.getGuiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Re-scans savedUrls, which flips bookmarkSelected to match the edit and
                        // rebuilds the menu.
                        updateBookmark();
                    }
                });
            }
        });
    }

    private void updateBookmark() {
        boolean prevHasBookmark = hasBookmark;
        // Bookmarks are offered only for non-tweet, non-website content outside an exercise.
        hasBookmark = !isTwitter && !inExercise() && !isWebsites;
        boolean prevOnSiteUrl = onSiteUrl;
        onSiteUrl = siteUrl != null && siteUrl.length() != 0 && stripQuery(siteUrl).equals(stripQuery(articleUrl));

        // A change of onSiteUrl always rebuilds the menu; on entering the site URL the bookmark
        // scan is skipped and bookmarkSelected keeps its value.
        if (onSiteUrl != prevOnSiteUrl) {
            invalidateOptionsMenu();
            if (onSiteUrl) return;
        }

        boolean isSelected = false;
        if (!onSiteUrl && (onLoadedCalled || readerMode) && articleUrl != null && articleUrl.length() != 0) {
            // Stops at the first saved URL equal to articleUrl ignoring the query; empty entries
            // are skipped.
            for (int i = 0; !isSelected && i < savedUrls.length(); i++) {
                final String savedUrl = savedUrls.optString(i);
                if (savedUrl.length() == 0) continue;
                if (stripQuery(savedUrl).equals(stripQuery(articleUrl))) {
                    isSelected = true;
                }
            }
        }
        // The menu is rebuilt only when availability or selection actually changed.
        if (hasBookmark != prevHasBookmark || isSelected != bookmarkSelected) {
            bookmarkSelected = isSelected;
            invalidateOptionsMenu();
        }
    }

    private String stripQuery(String url) {
        int idx = url.lastIndexOf("?");
        return idx != -1 ? url.substring(0, idx) : url;
    }

    /**
     * Splits a URL into currHost and currPath; null or malformed input empties both rather than
     * keeping the previous page's values.
     */
    private void getCurrAddress(String url) {
        if (url == null) {
            currHost = "";
            currPath = "";
            return;
        }
        try {
            final URL parsed = new URL(url);
            currHost = parsed.getHost() != null ? parsed.getHost() : "";
            currPath = parsed.getPath() != null ? parsed.getPath() : "";
        } catch (MalformedURLException e) {
            e.printStackTrace();
            currHost = "";
            currPath = "";
        }
    }

    @Override
    protected void onLoadStarted() {
        // Re-evaluates the bookmark as soon as a new page starts, so the icon does not lag behind
        // navigation.
        updateBookmark();
    }

    @Override
    protected void onLoaded(WebView view, String url) {
        // Loads in the reader or exercise views are ignored apart from marking the page as not
        // loaded.
        if (view != webView) {
            onLoadedCalled = false;
            return;
        }

        getCurrAddress(url);

        // Tweets and websites record the active media reader in the main web view's localStorage;
        // onClose removes it again for tweets.
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                String mediaReader = "";
                if (isTwitter) mediaReader = "tweets";
                if (isWebsites) mediaReader = "websites";
                if (mediaReader.length() != 0) {
                    nativeToJS.eval(String.format(Locale.US,
                            "localStorage.setItem('currMediaReader', '%s')", mediaReader),
                            PolyApplication.mainWebView);
                }
            }
        });

        // On a video host, or a tweet host when not in tweet mode, the message pane is shown and
        // nothing else is done.
        if (currHost.endsWith("youtube.com") || (currHost.endsWith("twitter.com") && !isTwitter)) {
            msgPane.setVisibility(View.VISIBLE);
            return;
        }

        if (currHost.endsWith("lingo-site.example")) {
            // the articles or lessons list page
            msgPane.setVisibility(View.GONE);

            if (materialId.length() == 0) return;
        }

        // Off the news host, a missing materialId or an empty pending urlToOpen hands the load to
        // the base class and drops the pending URL.
        if (!currHost.endsWith("news.google.com")) {
            if (materialId.length() == 0 || urlToOpen.length() == 0) {
                urlToOpen = "";
                super.onLoaded(view, url);
                return;
            }
        }

        msgPane.setVisibility(View.GONE);
        iframeIntercepted = "";
        
        // urlToOpen is emptied before posting, so a repeated onLoaded does not load it twice;
        // going through the nativeToJS handler first places the load after script work already
        // queued there.
        if (urlToOpen.length() != 0) {
            final String urlStr = urlToOpen;
            urlToOpen = "";
            nativeToJS.handler.post(new Runnable() {
                @Override
                public void run() {
                    PolyApplication.getGuiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(urlStr);
                        }
                    });
                }
            });
        }
    }

    @Override
    protected boolean injectScripts(final String url) {
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                onLoadProgress(webView, 70);
            }
        });

        final String s = String.format(Locale.US, "window.lingVisSdk_url = '%s';" +
                "%s ",
            Utils.escape(metadataUrl), Utils.internalBuild() ? " window.lingVis_internalBuild = true; " : "");

        Utils.executeScript(Utils.getServerHost() + "lingvis-sdk/article/1.4.x", s,
                webView, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        String scriptName = isTwitter ? "twitter.js" : "articles.js";
                        Utils.executeScript(String.format(Locale.US,
                                Utils.getServerHost() + "lingvis-sdk/assets/%s/1.4.x", scriptName), "",
                                webView, null);
                    }
                });
        return true;
    }

    @Override
    protected boolean onShouldOverrideUrlLoading(WebView view, final String url) {
        return false;
    }

    /**
     * Unknown URLs get the default "const|true"; lookups use the exact URL string.
     */
    public String getConstraints(String url) {
        String kept = constraintsByUrl.get(url);
        return kept != null ? kept : "const|true";
    }

    public void setConstraints(String url, String constraints) {
        constraintsByUrl.put(url, constraints);
    }

    public void constraintsChecked(boolean isValid) {
        // Records host plus path of the current page and hides the message pane on the GUI thread;
        // isValid does not change what is done.
        visitedPaths.add(currHost + currPath);
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                msgPane.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected String[] evenMoreScripts() {
        // Adds one extra script path, chosen by media type.
        return new String[] {
                prefix + (isTwitter ? "player/twitter" : "player/articles")
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        final boolean inExercise = inExercise();
        // The reader-view item shows only for non-tweet content, outside exercises and reader
        // view, off the site URL, and when Utils.isNewArticles() is false.
        menu.findItem(R.id.action_reader_view).setVisible(!isTwitter && !inExercise && !readerMode
                && !onSiteUrl && !Utils.isNewArticles());
        final boolean showBookmark = hasBookmark && !inExercise && !onSiteUrl;
        MenuItem bookmark = menu.findItem(R.id.action_bookmark);
        bookmark.setVisible(showBookmark);
        if (showBookmark) {
            // The icon shows the filled state when the article is in savedUrls.
            final int imgId = bookmarkSelected ? R.drawable.bookmark_yes : R.drawable.bookmark_no;
            bookmark.setIcon(imgId);
        }
        if (onSiteUrl || Utils.isComm()) {
            menu.findItem(R.id.action_flashcards).setVisible(false);
            menu.findItem(R.id.action_mcq).setVisible(false);
        }
        MenuItem menuWebBrowser = menu.findItem(R.id.action_menu_web_browser);
        if (Utils.isComm()) menuWebBrowser.setVisible(false);

        // Share
        MenuItem share = menu.findItem(R.id.action_share);
        // Share is hidden for websites and during exercises.
        share.setVisible(!isWebsites && !inExercise());

        return true;
    }

    @Override
    protected void executeDeferred() {
        super.executeDeferred();
        // In reader view the share URL captured by openReaderView is reused; otherwise it is asked
        // from the page, and an empty answer shows a toast instead of sharing.
        if (deferredFunc.equals("share")) {
            nativeToJS.handler.post(new Runnable() {
                @Override
                public void run() {
                String script = String.format(Locale.US, "window.lingVisSdk_internal.getArticleMetadata(true, '%s')", Utils.escape(initialUrl));
                final String shareUrl = readerMode ? ArticleBrowserActivity.this.shareUrl
                        : nativeToJS.eval(script, webView);
                if (shareUrl.length() == 0 && !readerMode) {
                    Utils.showToast(PolyApplication.currentActivity.getResources().getString(R.string.InBrowser_3), false, true);
                    return;
                }
                // For websites the material marker is appended after '&', e.g. "u?a=1" becomes
                // "u?a=1&lingvis-material=lingvissdk-no-list".
                String sharedLink = isWebsites ? (shareUrl + "&lingvis-material=lingvissdk-no-list") : shareUrl;
                shareChannelProgram(9, "", "", sharedLink);
                }
            });
        } else if (deferredFunc.equals("openFlashcards")) {
            openExercises("flashcards");
        } else if (deferredFunc.equals("openMCQ")) {
            openExercises("mcq");
        }
        // Cleared after each run so the same action is not replayed.
        deferredFunc = "";
    }

    /**
     * Runs when the page reports an opened article: it pushes materialId to all four web views,
     * merges the override fields into the metadata, sets articleUrl and then refreshes the address
     * and bookmark on the GUI thread.
     */
    public void openedArticle(final String metadata) {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                // The first article keeps materialId; any later one, or one launched with the
                // no-list marker, sends an empty id.
                if (articleOpened || materialId.equals("lingvissdk-no-list")) materialId = "";
                articleOpened = true;
                final String escapedMaterialId = Utils.escape(materialId);
                nativeToJS.eval(String.format(Locale.US,
                "window.lingVisSdk && window.lingVisSdk.core.setMaterialId('%s')", escapedMaterialId),
                    webView);
                nativeToJS.eval(String.format(Locale.US, "window.poly.materialId = '%s'", escapedMaterialId),
                        PolyApplication.mainWebView);
                nativeToJS.eval(String.format(Locale.US,
                        "window.lingVisSdk && window.lingVisSdk.core.setMaterialId('%s')",escapedMaterialId),
                    webViewEx);
                nativeToJS.eval(String.format(Locale.US,
                        "window.lingVisSdk && window.lingVisSdk.core.setMaterialId('%s')",escapedMaterialId),
                    webViewReader);

                currentMetadata = metadata;

                try {
                    final JSONObject metadataObj = new JSONObject(metadata);
                    // Example: page metadata url "X" with a feed metadataUrl "Y" becomes url "Y",
                    // and articleUrl becomes "Y".
                    if (metadataUrl.length() != 0) metadataObj.put("url", metadataUrl);
                    if (metadataTitle.length() != 0) metadataObj.put("title", metadataTitle);
                    if (metadataImage.length() != 0) metadataObj.put("image", metadataImage);
                    if (metadataDescription.length() != 0) metadataObj.put("description", metadataDescription);
                    if (metadataSource.length() != 0) metadataObj.put("source", metadataSource);
                    if (readerMode) metadataObj.put("readerView", "true");
                    currentMetadata = metadataObj.toString();
                    // If the merged metadata has no url, getString throws and articleUrl keeps its
                    // old value, while currentMetadata already holds the merged text.
                    articleUrl = metadataObj.getString("url");
                } catch (final JSONException e) {
                    e.printStackTrace();
                }

                // Emptied whether or not the merge succeeded, so overrides never reach a second
                // article.
                metadataUrl = "";
                metadataTitle = "";
                metadataImage = "";
                metadataDescription = "";
                metadataSource = "";

                PolyApplication.getGuiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        getCurrAddress(webView.getUrl());
                        updateBookmark();
                    }
                });
            }
        });
    }

    @Override
    protected void onClose() {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                // For tweets the media reader key is removed; for anything else with metadata, the
                // article is saved to recents through the home host.
                if (isTwitter) {
                    nativeToJS.eval("localStorage.removeItem('currMediaReader')", PolyApplication.mainWebView);
                }
                if (currentMetadata.length() != 0 && !isTwitter) {
                    final String s = String.format(Locale.US,
                            "window.poly.menu.saveToRecent(%s, 'articles')", currentMetadata);
                    nativeToJS.eval(s, Utils.getHomeHost());
                }
            }
        });
        super.onClose();
    }

    private void loadReaderView() {
        // The reader page's flags come from Utils and isSelectedArticle, so load must set
        // isSelectedArticle before this runs.
        webViewReader.loadUrl("file:///android_asset/www/reader-mode.html?" +
                "isAndroid=true&isComm=" + (Utils.isComm() ? "true" : "false") +
                "&isSelected=" + (!isSelectedArticle ? "false" : "true") +
                (Utils.isUkrainians() ? "&isUkrainians=true" : ""));
    }

    @Override
    protected void openReaderView(final String title, final String image, final String content) {
        // Refuses with a toast only when there is no content, no metadata and no pending fallback
        // switch.
        if (content.length() == 0 && currentMetadata.length() == 0 && !switchingToReaderView) {
            Utils.showToast(PolyApplication.currentActivity.getResources().getString(R.string.No_reader_mode), false, true);
            return;
        }

        readerMode = true;
        // The reader page is reloaded only if it was never loaded or was blanked by an earlier
        // failed attempt.
        if (webViewReader.getUrl() == null || webViewReader.getUrl().equals("about:blank")) {
            loadReaderView();
        }

        btnToggleMode.setImageResource(R.drawable.mode_browse);
        webViewReader.setVisibility(View.VISIBLE);
        DictPopupWindow.close(false);
        onLoadProgress(webView, 70);

        // With content already known, the reader is activated after 200 ms with saveHtml false and
        // initialUrl as its address.
        if (content.length() != 0) {
            PolyApplication.getGuiHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    currentHost = webViewReader;
                    nativeToJS.handler.post(new WaitUntilReady(initialUrl, title, image, content, false));
                    invalidateOptionsMenu();
                    onLoadProgress(webView, 100);
                }
            }, 200);
            return;
        }

        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                // Markup is removed from the page before readability runs, then readability.js is
                // executed and its results are read in its callback.
                nativeToJS.eval("window.lingVisSdk.core.removeMarkup()", webView);
                PolyApplication.getGuiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Utils.executeScript("https://lingo-site.example/reading/readability.js",
                                "",
                                webView, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                nativeToJS.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Readability leaves its text in
                                        // window.poly.readabilityResult; the value "-" is treated
                                        // as failure below.
                                        final String content = nativeToJS.eval("window.poly.readabilityResult || ''", webView);
                                        final String readabilityUrl = "lingVis-articles:" +
                                                        (initialUrl.length() > 0 ? initialUrl : nativeToJS.eval("window.location.href", webView));

                                        final String readabilityImage = nativeToJS.eval("window.poly.readabilityImage || ''", webView);
                                        String s = String.format(Locale.US,
                                                "window.lingVisSdk_internal.getArticleMetadata(true, '%s')",
                                                Utils.escape(initialUrl));
                                        // Captured here so executeDeferred can share while reader
                                        // view is shown without querying the hidden page.
                                        shareUrl = nativeToJS.eval(s, webView);
                                        s = String.format(Locale.US,
                                                "window.lingVisSdk_internal.getArticleMetadata(false, '%s')",
                                                Utils.escape(initialUrl));
                                        currentMetadata = nativeToJS.eval(s, webView);

                                        PolyApplication.getGuiHandler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // On failure the UI goes back to browse mode and the
                                                // reader page is blanked; a manual request shows a
                                                // toast, while the timer fallback reloads
                                                // initialUrl.
                                                if (content == null || content.equals("-")) {
                                                    readerMode = false;
                                                    btnToggleMode.setImageResource(R.drawable.mode_reading);
                                                    invalidateOptionsMenu();
                                                    currentHost = null;
                                                    webViewReader.setVisibility(View.GONE);
                                                    webViewReader.loadUrl("about:blank");
                                                    if (!switchingToReaderView) {
                                                        Utils.showToast(PolyApplication.currentActivity.getResources().getString(R.string.No_reader_mode), false, true);
                                                    } else {
                                                        webView.loadUrl(initialUrl);
                                                    }
                                                    return;
                                                }

                                                currentHost = webViewReader;
                                                String posTitle = title;
                                                // An empty title falls back to the title in the
                                                // metadata just read from the page, or stays empty
                                                // when there is none.
                                                if (posTitle.length() == 0) {
                                                    try {
                                                        final JSONObject metadata = new JSONObject(currentMetadata);
                                                        posTitle = metadata.has("title") ? metadata.getString("title") : "";
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                nativeToJS.handler.post(new WaitUntilReady(
                                                        readabilityUrl, posTitle, readabilityImage, content, true));
                                            }
                                        }, 200);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Polls the reader page every 100 ms on the nativeToJS handler until its reader entry point
     * exists, then injects the content and finishes the switch on the GUI thread.
     */
    class WaitUntilReady implements Runnable {
        private final String title;
        private final String image;
        private final String content;
        private final String url;
        /**
         * True only for content produced by readability in the page; init-data content passes
         * false.
         */
        private boolean saveHtml;

        WaitUntilReady(String url, String title, String image, String content, boolean saveHtml) {
            this.url = url;
            this.title = title;
            this.image = image;
            this.content = content;
            this.saveHtml = saveHtml;
            // The outer reader fields are updated as soon as the task is built, before the reader
            // page is ready.
            readerTitle = title;
            readerImage = image;
            readerContent = content;
        }

        @Override
        public void run() {
            String ready = nativeToJS.eval("document.body != null && window.lingVisSdk_internal && " +
                    "window.lingVisSdk_internal.activateArticleReader ? 'true' : ''", webViewReader);
            // A null or empty answer means the body or the reader entry point is not there yet, so
            // the same task is posted again.
            if (ready == null || ready.length() == 0) {
                // check again later
                nativeToJS.handler.postDelayed(this, 100);
            } else {
                // activate reader mode
                nativeToJS.eval(String.format(Locale.US,
                        "(window.lingVisSdk_url = '%s', window.lingVis_internalBuild = %s, " +
                        "document.body.children[0].innerHTML = '%s', " +
                                "window.lingVisSdk_internal.activateArticleReader('android', '%s', '%s', %s))",
                        Utils.escape(url), Utils.internalBuild() ? "true" : "false", Utils.escape(content),
                        Utils.escape(title), Utils.escape(image), !saveHtml ? "false" : "true"), webViewReader);

                PolyApplication.getGuiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing the flag here is what cancels a pending timer fallback that has
                        // not yet reached the GUI thread.
                        switchingToReaderView = false;
                        webView.setVisibility(View.GONE);
                        webViewEx.setVisibility(View.GONE);
                        invalidateOptionsMenu();
                        onLoadProgress(webViewReader, 100);
                        // The metadata current at activation is passed to openedArticle, which
                        // merges overrides and refreshes the bookmark.
                        openedArticle(currentMetadata);
                    }
                });
            }
        }
    }
}
