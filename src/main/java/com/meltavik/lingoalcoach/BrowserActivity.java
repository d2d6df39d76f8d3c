/*
 * Shows an article's web page in an in-app WebView, while a second, shared WebView (mainWebView)
 * runs the app's scripts through nativeToJS. Navigation starts in browseToArticle: the script side
 * decodes the URL on nativeToJS.handler, then the GUI handler loads it and resets the not-found
 * state. articleFound and articleNotFound report whether the article was detected, and
 * updateControls turns those flags into the message pane and retry button. Leaving in article mode
 * is two-step: back, next or menu set leaveToNext or leaveToMenu and ask the script to
 * checkBeforeLeave, and onLeave reads those flags to open the menu or the following article from
 * articles.json or feed.json.
 */
package com.meltavik.lingoalcoach;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowserActivity extends BrowserBaseActivity {
    /**
     * Shared script host from PolyApplication; browserMode, checkBeforeLeave, likes and selections
     * are evaluated here, while webView only shows the page.
     */
    PolyWebView mainWebView;

    EditText urlEdit;
    View msgPane;
    Button btnTry, btnCancel;
    ActionMenuItemView btnText;
    TextView txtMsg, txtOpen;

    private String filename = "", url = "", title = "";
    /**
     * Static hand-off of an article to open; onStart consumes and clears these when nextUrl is
     * non-empty.
     */
    public static String nextUrl = "", nextFilename = "";
    /**
     * leaveToNext and leaveToMenu record which leave action is pending while the script runs
     * checkBeforeLeave; onLeave reads and clears them.
     */
    private boolean articleNotFound, homeArticleNotFound, afterArticleFound, firstLoad, isFeed, repostEnabled, inProgress, leaveToNext, leaveToMenu;
    /**
     * Retries used after a home not-found report; capped at 3 by the retry button, and reset to 0
     * by browseToArticle.
     */
    private int attemptNum;
    private ImageButton nextBtn;
    ProgressBar progressBar;
    /**
     * Page URL and URL-box text saved in onPause so onResume can restore them.
     */
    String currUrl = "", currUrlStr = "";


    /**
     * firstLoad starts true so that the first article-mode onLoaded enables reposting.
     */
    public BrowserActivity() {
        super();
        afterArticleFound = false;
        firstLoad = true;
        inProgress = false;
        leaveToNext = false;
        leaveToMenu = false;


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_browser);

        webView = findViewById(R.id.webViewBrowser);
        mainWebView = PolyApplication.mainWebView;

        urlEdit = findViewById(R.id.urlText);
        urlEdit.setVisibility(View.GONE);
        msgPane = findViewById(R.id.browser_msg_pane);
        btnTry = findViewById(R.id.browser_try_again);
        btnCancel = findViewById(R.id.browser_cancel);
        txtMsg = findViewById(R.id.browser_message);
        super.afterCreate();

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        listenToWebView(webView);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);

        Bundle extras = getIntent().getExtras();
        // Without extras no article is loaded and the remaining listeners, including next, retry
        // and cancel, are never set.
        if (extras == null) {
            return;
        }

        filename = extras.getString("filename");
        title = extras.getString("title");
        final String urlEncoded = extras.getString("url");
        isFeed = extras.getBoolean("isFeed");
        // History is cleared because this is the first page of a new article.
        browseToArticle(filename, urlEncoded, true);

        nextBtn = findViewById(R.id.browser_next_button);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goToNext(false);
            }
        });

        btnTry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // For an ordinary not-found, retry reloads the page; browseToArticle also resets
                // attemptNum and the flags.
                if (!homeArticleNotFound) {
                    browseToArticle(filename, url, true);
                    return;
                }
                // Post-increment compares the old value, so clicks at 0, 1 and 2 proceed and the
                // fourth returns. After the third retry attemptNum is 3, so a new home not-found
                // hides the button and shows InBrowser_1.
                if (attemptNum++ >= 3) return; // at most 3 attempts
                articleNotFound = homeArticleNotFound = false;
                updateControls();

                // A home not-found is retried by asking the page script to analyze again, without
                // reloading.
                nativeToJS.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        nativeToJS.eval("window.poly.getAndAnalyze()", webView);
                    }
                });
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Picks one of two toolbar colors according to Utils.isComm().
        findViewById(R.id.toolbar_bottom_browser).setBackgroundColor(Color.parseColor(Utils.isComm() ? "#192150" : "#4b87f5"));

        // open the original page in an external browser
        txtOpen = findViewById(R.id.browser_open);
        txtOpen.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the decoded url field, which browseToArticle sets asynchronously, so a tap
                // just after navigating can open the previous URL.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                PolyApplication.currentActivity.startActivity(browserIntent);
            }
        });


        progressBar = findViewById(R.id.progress_bar_browser);

        // The URL box is hidden in onCreate, but its send action still routes special commands
        // before any navigation.
        urlEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    url = urlEdit.getText().toString();
                    if (getCurrentFocus() != null) {
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                    // The exact text "bang!" throws a RuntimeException from this listener.
                    if (url.equals("bang!")) throw new RuntimeException("crash");

                    boolean showMap = url.equals("Mischief managed");
                    boolean showRealMap = url.equals("I solemnly swear that I am up to no good");

                    // These two phrases are compared untrimmed, call mapReveal with true or false
                    // on the home host, and do not navigate.
                    if (showMap || showRealMap) {
                        nativeToJS.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String evalStr = showRealMap ? "window.poly.mapReveal(true)" : "window.poly.mapReveal(false)";
                                nativeToJS.eval(evalStr, Utils.getHomeHost());
                            }
                        });
                        return true;
                    }

                    // These phrases are compared after trimming and select mapReveal2(true) or
                    // mapReveal2(false).
                    boolean log = url.trim().equals("feedback: log");
                    boolean noLog = url.trim().equals("feedback: no log");
                    if (log || noLog) {
                        nativeToJS.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String evalStr = log ? "window.poly.mapReveal2(true)" : "window.poly.mapReveal2(false)";
                                nativeToJS.eval(evalStr, Utils.getHomeHost());
                            }
                        });
                        return true;
                    }

                    // Any other text is loaded as a URL with history kept; filename stays the
                    // current article's.
                    browseToArticle(filename, url, false);
                    return true;
                }
                return false;
            }
        });

        // Posted to nativeToJS.handler because logEventBrowser evaluates script and uses its
        // return value.
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                logEventBrowser(false);
            }
        });
    }

    /**
     * Asks the home script for the event URL of "Open_browser" and appends "&timed=true", plus
     * "&endTimed=true" when endTimed. onCreate sends the start (false) and onPause the end (true).
     */
    private void logEventBrowser(boolean endTimed) {
        final String key = "Open_browser";
        String js = "window.poly.users.core.getUserEventUrl('" + key + "')";
        String url = nativeToJS.eval(js, Utils.getHomeHost()) + "&timed=true";
        if (endTimed)
            url += "&endTimed=true";

        JSToNative.logEventForUrl(url);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Script callbacks go to the shared host while this activity is in front; onResume sets it
        // again.
        PolyApplication.currentHost = mainWebView;

        if (nextUrl.length() != 0) {
            String pendingFilename = nextFilename;
            String pendingUrl = nextUrl;
            // Cleared before browsing, so a later onStart does not open the same article again.
            nextFilename = nextUrl = "";
            browseToArticle(pendingFilename, pendingUrl, true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved before webView.onPause so onResume can reload the same page.
        currUrl = webView.getUrl();
        currUrlStr = urlEdit.getText().toString();
        webView.onPause();
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                // Any exception from logging or the eval is caught and ignored, so pausing
                // continues.
                try {
                    logEventBrowser(true);
                    nativeToJS.eval("window.poly.browserMode = false", mainWebView);
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        PolyApplication.currentHost = mainWebView;

        // Re-enables the text button, which openArticle blocked while ArticleActivity was open.
        inProgress = false;
        webView.onResume();
        urlEdit.setText(currUrlStr);
        String u = webView.getUrl();
        // Reloads the saved URL only if the view's current URL differs from the last one reported
        // by onLoaded; a null URL skips the reload.
        if (u != null && !u.equals(lastUrl)) {
            webView.loadUrl(currUrl);
        }
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                nativeToJS.eval("window.poly.browserMode = true", mainWebView);
                // The word list is restored only in article mode.
                if (Utils.isArticleInBrowser()) {
                    nativeToJS.eval("window.poly.wordListRestore()", mainWebView);
                }
            }
        });
    }

    @Override
    protected void onClick(final WebView view, final float xCoord, final float yCoord) {
        // Only taps on the page view outside article mode start a context selection here.
        if (Utils.isArticleInBrowser() || view != webView) return;

        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                // Locale.US makes the coordinates use a decimal point, so 12.5 is not written as
                // "12,5", which would split into extra JS arguments.
                String s = String.format(Locale.US, "window.meltavikPoly.select(%f, %f, %d, %d, true)",
                        xCoord, yCoord, webView.getWidth(), webView.getHeight());
                String selection = nativeToJS.eval(s, webView);
                // The selection result is inserted unquoted, so it must already be a valid JS
                // expression.
                s = String.format("window.poly.onSelection(%s)", selection);
                nativeToJS.eval(s, mainWebView);
            }
        });
    }

    String lastUrl = "";

    @Override
    protected void onLoaded(final WebView view, String urlStr) {
        // Recorded before posting so onResume can compare against it, and the runnable uses this
        // value rather than urlStr.
        lastUrl = urlStr;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Utils.isArticleInBrowser()) {
                    // Only the first load of the activity enables reposting; articleFound and
                    // articleNotFound disable it again.
                    if (firstLoad) {
                        repostEnabled = true;
                    }
                    // The base onLoaded runs only in article mode; afterArticleFound is cleared
                    // afterwards so moreProperties stops reporting it.
                    BrowserActivity.super.onLoaded(view, lastUrl);
                    firstLoad = false;
                    afterArticleFound = false;
                } else {
                    // Outside article mode the selection script is split on "=====" markers and
                    // each non-empty chunk is evaluated on its own in the page.
                    String s = Utils.readAsset(getAssets(), "www/js/reader/context-selection-split.js");
                    String[] arr = s.split("=====");
                    for (String str : arr) {
                        str = str.trim();
                        if (str.length() == 0) continue;
                        webView.evaluateJavascript(str, null);
                    }
                }
                if (urlEdit != null) urlEdit.setText(lastUrl);
            }
        });
    }


    @Override
    protected String getCurrentArticleId() {
        return filename;
    }

    @Override
    protected String[] moreScripts() {
        return new String[]{"**injection**/www/js/articles/inbrowser"};
    }

    @Override
    protected String moreProperties() {
        // Returns a fragment with a leading comma, or an empty string when no article has been
        // found since the last article-mode load.
        return afterArticleFound ? ", afterArticleFound: true" : "";
    }

    /* Interface Methods---------------------------------------------------------------------------------------------- */

    public void getCurrentArticle(String callback) {
        // Runs the named page callback with filename and url joined by "|" as one single-quoted
        // string.
        String url = String.format("javascript:%s('%s|%s')", callback, filename, this.url);
        webView.loadUrl(url);
    }

    public void articleFound() {
        // Clears every not-found flag, hides the pane and disables reposting; afterArticleFound
        // stays set until the next article-mode onLoaded.
        articleNotFound = homeArticleNotFound = repostEnabled = false;
        updateControls();
        afterArticleFound = true;
        // Resets the base-class flag onLoadedCalled.
        onLoadedCalled = false;
    }

    public void articleNotFound(boolean isHome) {
        articleNotFound = true;
        repostEnabled = false;
        // A home report also sets homeArticleNotFound, which switches the pane to retry by
        // re-analysis and enables markIfNotFound.
        if (isHome) homeArticleNotFound = true;
        updateControls();
    }

    private void updateControls() {
        msgPane.setVisibility(articleNotFound ? View.VISIBLE : View.GONE);
        // Retry is hidden only when a home not-found has used all 3 attempts.
        btnTry.setVisibility(!homeArticleNotFound || attemptNum < 3 ? View.VISIBLE : View.GONE);
        if (homeArticleNotFound) {
            txtMsg.setText(getResources().getString(attemptNum < 3 ? R.string.InBrowser_0 : R.string.InBrowser_1));
            btnTry.setText(getResources().getString(R.string.InBrowser_2));
        } else if (articleNotFound) {
            txtMsg.setText(getResources().getString(R.string.InBrowser_3));
            btnTry.setText(getResources().getString(R.string.InBrowser_5));
        }
    }

    private void markIfNotFound() {
        // Acts only after a home not-found report; ordinary not-found leaves the like state alone.
        if (!homeArticleNotFound) return;

        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                // JSONObject.quote turns filename into a quoted JS string literal; the script sets
                // the article's like to -1 and flags the dashboard for refresh.
                nativeToJS.eval(String.format("function(){window.poly.setLike('article', -1, %s, true); localStorage.setItem('refreshDashboard', '1');}()", JSONObject.quote(filename)), mainWebView);
            }
        });
    }


    @Override
    protected void onLoadProgress(WebView view, int progress) {
        // Progress from any view other than the page is ignored.
        if (view != webView) return;
        // The bar is shown again when a new load reports less than 100 and hidden once it reaches
        // 100.
        if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
            progressBar.setVisibility(ProgressBar.VISIBLE);
        }
        progressBar.setProgress(progress);

        if (progress == 100) {
            progressBar.setVisibility(ProgressBar.GONE);
        }
    }

    @Override
    protected void onSwipe(WebView view, boolean towardLeft, long moveTime) {
        if (view != webView) return;
        // Only swipes lasting at most 700 with an article filename move on; the direction is
        // inverted before it is passed on.
        if (moveTime <= 700 && filename.length() != 0) {
            goToNext(!towardLeft);
        }
    }

    /* Menu ---------------------------------------------------------------------------------------------- */

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_browser, menu);
        // In article mode the menu is inflated with no text-button pulse or help.
        if (Utils.isArticleInBrowser()) {
            return true;
        }
        final BrowserActivity ctxt = this;
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                menu.findItem(R.id.action_text).setIcon(R.drawable.v2_text_mode_button);
                // Finds the action-view of the menu item so that the pulse animation and help can
                // target it.
                btnText = findViewById(R.id.action_text);
                Animation animation = AnimationUtils.loadAnimation(ctxt, R.anim.pulse);
                btnText.startAnimation(animation);
                updateHelp();
                BGHelp.showHelp(0, 10000,"browser", 0);
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.action_help_browser) {
            updateHelp();
            BGHelp.showFirstHelp();
            return true;
        } else if (i == R.id.action_menu) {
            // When blocked(1000) returns true, the tap is consumed with no action.
            if (blocked(1000)) {
                return true;
            }
            // In article mode the menu opens only after the script's leave check; leaveToMenu is
            // set on the handler thread just before the eval so that onLeave finds it.
            if (Utils.isArticleInBrowser()) {
                DictPopupWindow.close(false, true, true);
                BGHelp.close();
                markIfNotFound();
                nativeToJS.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        leaveToMenu = true;
                        nativeToJS.eval("window.poly.checkBeforeLeave()", mainWebView);
                    }
                });
                return true;
            }
            PolyApplication.openMenu("browser", "&currPage=BrowserActivity", "");
            return true;
        } else if (i == R.id.action_text) {
            // In article mode the text button reloads the page; otherwise it opens ArticleActivity
            // once, and inProgress blocks repeats until onResume.
            if (Utils.isArticleInBrowser()) {
                browseToArticle(filename, url, true);
            } else if (!inProgress) {
                inProgress = true;
                openArticle();
            } else {
                return super.onOptionsItemSelected(item);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /* Leave ---------------------------------------------------------------------------------------------- */

    @Override
    public void onBackPressed() {
        // Set before either branch, so the home screen learns it was returned to from another
        // screen.
        HomeBaseActivity.returnedFromOther = true;
        if (Utils.isArticleInBrowser()) {
            markIfNotFound();
            nativeToJS.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Cleared so onLeave, with no pending flag, falls through to the base leave.
                    leaveToNext = false;
                    nativeToJS.eval("window.poly.checkBeforeLeave()", mainWebView);
                }
            });
            return;
        }
        super.onBackPressed();
    }

    private void goToNext(boolean isLeft) {
        // Article mode defers to the script's leave check with leaveToNext set; otherwise the text
        // view of the current article opens directly.
        if (Utils.isArticleInBrowser()) {
            DictPopupWindow.close(false, true, true);
            BGHelp.close();
            markIfNotFound();
            nativeToJS.handler.post(new Runnable() {
                @Override
                public void run() {
                    leaveToNext = true;
                    nativeToJS.eval("window.poly.checkBeforeLeave()", mainWebView);
                }
            });
            return;
        }
        openArticle();
    }

    @Override
    protected void onLeave() {
        // Without article mode or a pending leave flag, the base leave runs unchanged.
        if (!Utils.isArticleInBrowser() || (!leaveToNext && !leaveToMenu)) {
            super.onLeave();
            return;
        }
        // Cleared before either branch so a later leave does not repeat this one.
        leaveToNext = false;
        if (leaveToMenu) {
            leaveToMenu = false;
            PolyApplication.openMenu("browser", "&currPage=BrowserActivity", "");
            return;
        }

        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                DictPopupWindow.close(false, true, true);
                BGHelp.close();

                // The next article is looked up in the list the current one came from.
                String articlesFile = isFeed ? "feed.json" : "articles.json";
                String data = JSToNative.readFileInt(articlesFile);
                try {
                    // These locals shadow the fields; title, however, is the field itself, and
                    // browseToArticle later sets the filename field.
                    String filename = "";
                    String url = "";
                    if (!isFeed) {
                        JSONArray ja = new JSONArray(data);
                        JSONObject jo0 = ja.getJSONObject(0);
                        JSONArray articles = jo0.getJSONArray("articles");
                        // Stops one short of the end so i + 1 stays in range; for articles [a, b,
                        // c], current b yields c, while current c or an absent one leaves filename
                        // empty.
                        for (int i = 0; i < articles.length() - 1; i++) {
                            JSONObject o = articles.getJSONObject(i);
                            if (o.getString("filename").equals(BrowserActivity.this.filename)) {
                                o = articles.getJSONObject(i + 1);
                                url = o.getString("url");
                                filename = o.getString("filename");
                                title = o.getString("title");
                                if (title == null) title = "";
                                break;
                            }
                        }
                    } else {
                        JSONObject feedObj = new JSONObject(data);
                        JSONArray feedArr = feedObj.getJSONArray("feed");
                        boolean found = false;
                        for (int i = 0; i < feedArr.length(); i++) {
                            final JSONObject obj = feedArr.getJSONObject(i);
                            // Only entries of type 1 count; the first type-1 entry after the
                            // current one is chosen, and if the current one is absent nothing is
                            // chosen.
                            if (obj.getInt("type") != 1) continue;
                            String fn = obj.getString("filename");
                            if (fn.equals(BrowserActivity.this.filename)) {
                                found = true;
                                continue;

                            }
                            if (found) {
                                url = obj.getString("url");
                                title = obj.getString("title");
                                if (title == null) title = "";
                                filename = fn;
                                break;
                            }
                        }
                    }


                    // A following article opens with history cleared; otherwise a localized "last
                    // article" toast is shown.
                    if (filename.length() != 0) {
                        browseToArticle(filename, url, true);
                        return;
                    }

                    BrowserActivity.this.nativeToJS.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            nativeToJS.eval("window.poly.native.showToast(window.poly.localize(\"message-last-article\"), false, false)", mainWebView);
                        }
                    });

                } catch (JSONException e) {
                    // Parse failures are only printed; the page stays as it is.
                    e.printStackTrace();
                }

            }
        });

    }


    /* Other ---------------------------------------------------------------------------------------------- */

    public void openArticle() {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                // Reads the script's like object as JSON on the handler thread, then starts
                // ArticleActivity on the GUI handler with it and the current filename and isFeed.
                final String likeStr = nativeToJS.eval("JSON.stringify(window.poly.like || {})", mainWebView);
                PolyApplication.getGuiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getApplicationContext(), ArticleActivity.class);
                        intent.putExtra("filename", filename);
                        intent.putExtra("isTweet", false);
                        intent.putExtra("isFeed", isFeed);
                        intent.putExtra("like", likeStr);
                        startActivity(intent);
                    }
                });
            }
        });
    }

    public void browseToArticle(final String filename, final String urlEncoded, final boolean clearHist) {
        // filename updates at once, while url updates only after decoding on the handler thread,
        // so until then url still holds the previous address.
        this.filename = filename;
        DictPopupWindow.close(false, true, true);
        BGHelp.close();
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                // A "posted" filename means the URL is used exactly as given, with no decoding or
                // scheme added.
                if (filename.equals("posted")) {
                    url = urlEncoded;
                } else {
                    // Backslashes are escaped before quotes so the JS string literal round-trips;
                    // a'b becomes a\'b and a\b becomes a\\b.
                    String encoded = urlEncoded.replace("\\", "\\\\").replace("'", "\\'");
                    String js = "decodeURIComponent('" + encoded + "')";
                    url = nativeToJS.eval(js, mainWebView);
                    if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://" + url;
                }


                PolyApplication.getGuiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Loading runs on the GUI handler and resets the not-found state and the
                        // retry count for the new page.
                        beforeLoading();
                        if (clearHist) setClearHistory();
                        webView.loadUrl(url);
                        urlEdit.setText(url);
                        articleNotFound = homeArticleNotFound = false;
                        attemptNum = 0;
                        updateControls();
                    }
                });
            }
        });
    }


    /* Help--------------------------------------------------------------------------------------- */

    private void updateHelp() {
        // Outside article mode the help has one entry, on the text button.
        if (!Utils.isArticleInBrowser()) {
            BGHelp.Info[] arr = new BGHelp.Info[]{
                    new BGHelp.Info(btnText, true, getResources().getString(R.string.Help_Browser_0), "")
            };
            BGHelp.initWithInfos(arr, "");
        } else {
            boolean dictVisible = DictPopupWindow.isOpen();
            View view = DictPopupWindow.getWordLabel();
            btnText = findViewById(R.id.action_text);
            // The first entry targets the dictionary word label when the popup is open, else the
            // retry button; the last is shown only for an ordinary not-found.
            BGHelp.Info[] arr = new BGHelp.Info[]{
                    new BGHelp.Info(dictVisible ? view : btnTry, dictVisible, getResources().getString(R.string.Help_Reader_0), ""),
                    new BGHelp.Info(webView, true, getResources().getString(R.string.Help_Reader_1), "reading-knowledge-mode"),
                    new BGHelp.Info(btnText, true, getResources().getString(R.string.Help_Browser_2), ""),
                    new BGHelp.Info(nextBtn, true, getResources().getString(R.string.Help_Browser_1), ""),
                    new BGHelp.Info(msgPane, articleNotFound && !homeArticleNotFound, getResources().getString(R.string.Help_Browser_3), "")
            };
            BGHelp.initWithInfos(arr, "");
        }
    }

    @Override
    protected void executeDeferred() {
        super.executeDeferred();
        // Each deferred action is cleared before it runs so it does not repeat; both share and
        // save use the current article.
        if (deferredFunc.equals("share")) {
            deferredFunc = "";
            share(1, title, "", "");
        }
        if (deferredFunc.equals("save")) {
            deferredFunc = "";
            saveArticle(1);
        }
    }

    @Override
    public boolean testCondition(String str) {
        // Only "postArticleFromText" is gated, by repostEnabled; any other condition returns true.
        if (str.equals("postArticleFromText")) {
            return repostEnabled;
        }
        return true;
    }


}
