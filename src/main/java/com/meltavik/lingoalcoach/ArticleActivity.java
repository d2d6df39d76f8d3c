/*
 * Runs one reader screen for an article, a tweet, a demo tour or a word-test excerpt. The page is
 * a bundled HTML page in the main WebView, and tweets can also get a second preview WebView.
 * onCreate turns the intent extras into mode flags, and those flags decide which buttons show,
 * which page functions are called and how leaving works. Page calls go through nativeToJS.eval on
 * nativeToJS.handler, and view changes are posted back to the GUI handler. Leaving is split across
 * methods: goToNext and onBackPressed set canLeave and leaveToNext, and onLeave acts on them.
 */
package com.meltavik.lingoalcoach;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.view.menu.ActionMenuItemView;

import java.util.Locale;

/**
 * Also serves as the BGHelp delegate. Its help steps are rebuilt by updateHelp each time they are
 * needed, so they point at the current views.
 */
public class ArticleActivity extends ReaderActivity  implements BGHelp.BGHelpDelegate {
    private static final int MIN_ARTICLES_OPEN_BEFORE_AD = 1;
    private static final int MIN_TWEETS_OPEN_BEFORE_AD = 3;
    private static final int MIN_ARTICLES_OPEN_BEFORE_BACKFILL_AD = 5;
    private static final int MIN_TWEETS_OPEN_BEFORE_BACKFILL_AD = 10;

    private ProgressBar progressBar;
    private PolyWebView webViewPreview;

    private ActionMenuItemView btnShare;
    private ActionMenuItemView btnSave;
    private ActionMenuItemView btnHelp;

    private ImageButton btnLike;
    private ImageButton btnDislike;

    private String filename;
    private String title;

    /**
     * Static, so it is shared by every instance. It is only written when showTweetPreview gets a
     * non-empty post id.
     */
    private static String lastPostId = "";

    private boolean isFeed;
    private boolean isTweet;
    private boolean isExcerpt;
    private boolean isHbo;
    private boolean isDemo;
    private boolean notInList;
    private boolean hasDemo;
    /**
     * Both flags are written inside runnables posted by goToNext and onBackPressed, and onLeave
     * reads them. Until that posted work runs, canLeave keeps its previous value.
     */
    private boolean canLeave;
    private boolean leaveToNext;

    private static String savedInitialData = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_article);
        // The views are assigned here, before super.afterCreate() is called.
        webView = findViewById(R.id.webViewArticle);
        webViewPreview = findViewById(R.id.webViewPreview);
        webViewPreview.getSettings().setJavaScriptEnabled(true);
        webViewPreview.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webViewPreview.getSettings().setDomStorageEnabled(true);
        btnSpeak = findViewById(R.id.article_speech_play);
        btnStop = findViewById(R.id.article_speech_stop);

        super.afterCreate();     // WebViews needed

        listenToWebView(webView);
        listenToWebView(webViewPreview);

        // Without extras the WebViews are set up but no page is loaded, and filename stays null.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle == null) {
            return;
        }
        filename = bundle.getString("filename");
        // The filenames "demo" and "excerpt" pick a mode. Any other value is passed to the page as
        // the article's file name.
        isDemo = filename.equals("demo");
        isExcerpt = filename.equals("excerpt");
        isTweet = bundle.getBoolean("isTweet");
        isFeed = bundle.getBoolean("isFeed");
        isHbo = bundle.getBoolean("isHbo");
        notInList = bundle.getBoolean("notInList");
        String like = bundle.getString("like");
        if (!isExcerpt) {
            // Fields are joined with "^|^". For a tweet with like "1" this gives
            // "twitterMode^|^1". For an article with no "like" extra, Java string joining gives
            // "^|^null". Feed tweets add userData as a third field, and excerpts send no initial
            // data at all.
            String data = (isTweet ? "twitterMode" : "") + "^|^" + like;
            if (isFeed && isTweet)
                data += "^|^" + bundle.getString("userData", "");
            jsToNative.setInitialData(data);
        }

        findViewById(R.id.toolbar_bottom_article).setVisibility(isExcerpt || isHbo ? View.GONE : View.VISIBLE);
        btnNext = findViewById(R.id.article_next_button);
        btnNext.setVisibility(isExcerpt ? View.GONE : View.VISIBLE);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNext(false);
            }
        });
        btnSpeak.setVisibility(isExcerpt ? View.GONE : View.VISIBLE);

        progressBar = findViewById(R.id.progress_bar_article);

        btnLike = findViewById(R.id.article_like_button);
        btnDislike = findViewById(R.id.article_dislike_button);
        btnLike.setVisibility(isExcerpt ? View.GONE : View.VISIBLE);
        btnDislike.setVisibility(isExcerpt ? View.GONE : View.VISIBLE);
        btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the vote to the page, then redraws the title in the liked state. That
                // redraw also disables both vote buttons.
                setLike(1);
                showArticleTitle(title, true, false);
            }
        });
        btnDislike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLike(-1);
                showArticleTitle(title, false, true);
            }
        });

        // Each optional flag becomes an empty string when false, so only true flags are appended,
        // in this fixed order. Example: filename "abc" with only isHbo set ends in
        // "&filename=abc&isHboEnabled=true".
        String pageUrl = String.format(
                "file:///android_asset/www/index-article.html?isNewDesign=true&appName=%s&filename=%s%s%s%s%s",
                Utils.appShortName(), filename, isHbo ? "&isHboEnabled=true" : "",
                Utils.isSwiss() ? "&isSwiss=true" : "",
                Utils.isFinn() ? "&isFinn=true" : "",
                Utils.internalBuild() ? "&internalBuild=true" : ""
        );
        webView.loadUrl(pageUrl);

        if (Utils.isPlayer() || isExcerpt) {
            Utils.addTitleView(this, getResources().getString(R.string.Title_WordTest));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both icons start out unfilled on each start. showArticleTitle sets the real vote state
        // later.
        setLightGrey(btnLike, false);
        setLightGrey(btnDislike, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Screens resumed while the application-wide flag is set close themselves, unwinding back
        // toward the dashboard.
        if (PolyApplication.returnToDashboard) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The preview WebView is destroyed before the superclass teardown runs.
        Utils.destroyWebView(webViewPreview);
        super.onDestroy();
    }

    /**
     * Does nothing for articles. Visibility is applied even when postId is empty, and onTestMode
     * relies on that to show or hide the preview without loading anything. When shown, the preview
     * takes layout weight 1, and weight 0 when hidden.
     */
    public void showTweetPreview(final boolean on, final String postId, boolean onlyIfHidden, boolean alwaysShow) {
        if (!isTweet)
            return;
        webViewPreview.setVisibility(on ? View.VISIBLE : View.GONE);
        if (postId == null || postId.length() == 0)
            return;
        lastPostId = postId;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, on ? 1 : 0);
        webViewPreview.setLayoutParams(params);
        if (!on)
            return;

        // From here on, setLike and nextArticle refer to the previewed post rather than the opened
        // file.
        filename = postId;
        String url = String.format("https://reader.example/tweet.html?id=%s", postId);

        webViewPreview.loadUrl(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_article, menu);
        MenuItem helpItem = menu.findItem(R.id.action_help_article);
        MenuItem btnMenu = menu.findItem(R.id.action_menu);
        // Help is hidden for excerpts and in flashcards. The page menu is hidden for player
        // builds, excerpts and flashcards.
        if (isExcerpt || inFlashcards) {
            helpItem.setVisible(false);
        }
        if (Utils.isPlayer() || isExcerpt) {
            btnMenu.setVisible(false);
            if (!inFlashcards) {
                Utils.addTitleView(this, getResources().getString(R.string.Title_WordTest));
            }
        }
        if (inFlashcards) {
            btnMenu.setVisible(false);
        }
        // Look up the help button view once the menu has been laid out
        PolyApplication.getGuiHandler().post(new Runnable() {
            public void run() {
                // Remains null until this posted runnable runs. updateHelp uses it to anchor the
                // first demo step.
                btnHelp = findViewById(R.id.action_help_article);
            }
        });
        return true;
    }

    @Override
    protected boolean showFeedbackButton() {
        // The feedback button never shows in hbo mode, whatever the superclass decides.
        return !isHbo && super.showFeedbackButton();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // In demo and excerpt modes, Home follows the back path with its leave check.
                // Otherwise the superclass handles Home.
                if (isDemo || isExcerpt) {
                    onBackPressed();
                    return true;
                }
                break;

            case R.id.action_menu:
                // When blocked(1000) returns true, the tap is consumed without opening the menu.
                if (blocked(1000))
                    return true;
                nativeToJS.handler.post(new Runnable() {
                    public void run() {
                        String menu = isTweet ? "tweet" : "article";
                        String options = isDemo ? "isDemo=true" : "";
                        // Example: a tweet in demo mode evaluates window.poly.openMenu('tweet',
                        // 'isDemo=true', 'ArticleActivity').
                        nativeToJS.eval(
                                String.format("window.poly.openMenu('%s', '%s', 'ArticleActivity')",
                                menu, options), webView);
                    }
                });
                return true;

            case R.id.action_help_article:
                // Steps are rebuilt first so they point at the current dictionary state and views.
                updateHelp();
                BGHelp.showFirstHelp();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    private void goToNext(final boolean fromDialog) {
        // Screens opened outside a list have no next item, so both the Next button and swipes do
        // nothing.
        if (notInList)
            return;
        nativeToJS.handler.post(new Runnable() {
            public void run() {
                // Test that answers handled
                canLeave = checkBeforeLeave(isExcerpt) || fromDialog;
                // Set even when leaving is refused, so a later Yes/No answer still leads forward.
                leaveToNext = true;
                if (!canLeave)
                    messageBeforeLeave();
            }
        });
    }

    private boolean checkBeforeLeave(boolean final_) {
        String finalString = final_ ? "true" : "false";
        // Only the exact string "true" counts as passing. For excerpts the method always returns
        // false, so there only a dialog answer can allow leaving.
        String result = nativeToJS.eval(String.format("window.poly.checkBeforeLeave(%s)", finalString), webView);
        return !isExcerpt && result.equals("true");
    }

    private void messageBeforeLeave() {
        PolyApplication.getGuiHandler().post(new Runnable() {
            public void run() {
                final String message = getResources().getString(R.string.Message_No_Checked_Checkboxes);
                final String buttonYes = getResources().getString(R.string.Button_Yes);
                final String buttonNo = getResources().getString(R.string.Button_No);
                // Yes leaves the user on the page with nothing changed. No calls goToNext(true),
                // which sets canLeave whatever the page check says.
                AlertDialog.Builder builder = new AlertDialog.Builder(PolyApplication.currentActivity)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert);
                builder.setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // If not, just do nothing
                    }
                })
                .setNegativeButton(buttonNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        goToNext(true);
                    }
                });
                builder.show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The superclass back handling is not called here. The dictionary popup is closed, the
        // page gets its final check with the result ignored, and leaving backward is always
        // allowed.
        onClose();
        nativeToJS.handler.post(new Runnable() {
            public void run() {
                checkBeforeLeave(true);
                canLeave = true;
                leaveToNext = false;
            }
        });
    }

    @Override
    protected void onLeave() {
        // Returns early while canLeave is false: before the posted check has run, or after the
        // page check failed and the dialog kept the user on the page.
        if (!canLeave) {
            return;
        }
        if (leaveToNext) {
            nativeToJS.handler.post(new Runnable() {
                public void run() {
                    // Moving forward happens inside the page. Tweets call nextPost and articles
                    // call nextArticle with the escaped filename. The analytics event is then
                    // logged on the GUI handler.
                    final String finishedCode = isTweet ?
                            "window.poly.nextPost(false)" :
                            String.format("window.poly.nextArticle('%s', false)", jsStringContent(filename));
                    final String eventName = isTweet ? "NextTweet" : "NextArticle";
                    nativeToJS.eval(finishedCode, webView);
                    PolyApplication.getGuiHandler().post(new Runnable() {
                        public void run() {
                            JSToNative.logEventWithParams(eventName, new String[]{"direction"}, new String[]{"next"});
                            if (!isTweet) {
                                nativeToJS.handler.post(new Runnable() {
                                    public void run() {
                                        // Articles also log a timed browser-open event. Its URL is
                                        // built by evaluating against the home host instead of the
                                        // article WebView, and the work hops back and forth
                                        // between the two handlers.
                                        String url = nativeToJS.eval("window.poly.users.core.getUserEventUrl('Open_browser') + '&timed=true'", Utils.getHomeHost());
                                        PolyApplication.getGuiHandler().post(new Runnable() {
                                            public void run() {
                                                JSToNative.logEventForUrl(url);
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    });
                }
            });
        } else {
            PolyApplication.getGuiHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Leaving backward closes excerpt screens directly. Other modes hand over to
                    // ReaderActivity's leave handling.
                    if (isExcerpt) {
                        finish();
                    } else {
                        ArticleActivity.super.onLeave();
                    }
                }
            });
        }
    }

    @Override
    protected void onClose() {
        // Called from onBackPressed before the leave check is queued.
        DictPopupWindow.close(false, true, true);
        HomeBaseActivity.returnedFromOther = true;
    }

    @Override
    protected void onSwipe(WebView view, boolean towardLeft, long duration) {
        // Only quick swipes toward the left (400 ms or less) advance, and never in flashcards.
        if (duration <= 400 && towardLeft && !inFlashcards) {
            goToNext(false);
        }
    }

    @Override
    protected void onLoadProgress(WebView view, int newProgress) {
        // Progress below 100 is capped at 95, so 98 shows as 95, and the bar only disappears once
        // loading is complete. showArticleTitle also hides the bar.
        if (newProgress >= 100) {
            progressBar.setVisibility(ProgressBar.GONE);
        } else {
            if (progressBar.getVisibility() == ProgressBar.GONE) {
                progressBar.setVisibility(ProgressBar.VISIBLE);
            }
            progressBar.setProgress(newProgress > 95 ? 95 : newProgress);
        }
    }

    private String getLikeIconName(boolean dislike, boolean is_blue) {
        // Gives one of four drawable names: "v2_like", "v2_like_filled", "v2_dislike" or
        // "v2_dislike_filled".
        String icon_name = (dislike ? "v2_dislike" : "v2_like");
        icon_name += (is_blue ? "_filled" : "");
        return icon_name;
    }

    private void setToucanEyeBlue(ImageButton btn, boolean dislike) {
        String icon_name = getLikeIconName(dislike, true);
        // The drawable is looked up by name at runtime. If no drawable has that name,
        // getIdentifier returns 0.
        int id = getResources().getIdentifier(icon_name, "drawable", getPackageName());
        btn.setImageResource(id);
    }

    private void setLightGrey(ImageButton btn, boolean dislike) {
        String icon_name = getLikeIconName(dislike, false);
        int id = getResources().getIdentifier(icon_name, "drawable", getPackageName());
        btn.setImageResource(id);
    }

    public void showArticleTitle(String title, boolean isLiked, boolean isDisliked) {
        this.title = title;
        // The title is stored both in this class and in the inherited savedTitle. Excerpts keep
        // their own title view text.
        savedTitle = title;
        if (titleView != null && !isExcerpt) {
            titleView.setText(title);
        }

        // There are three icon states: liked, disliked, or both unfilled. Once either vote is
        // shown, both buttons are disabled, so a vote can be given only once until the state is
        // reset.
        if (isLiked) {
            setToucanEyeBlue(btnLike, false);
            setLightGrey(btnDislike, true);
        }
        else if (isDisliked) {
            setLightGrey(btnLike, false);
            setToucanEyeBlue(btnDislike, true);
        }
        else {
            setLightGrey(btnLike, false);
            setLightGrey(btnDislike, true);
        }
        btnLike.setEnabled(!isLiked && !isDisliked);
        btnDislike.setEnabled(!isLiked && !isDisliked);
        // hasDemo stays at its old value until this runs. Example: a tweet with current language
        // "French" evaluates !!window.poly.tour.tweet['French'].
        nativeToJS.handler.post(new Runnable() {
            public void run() {
                String code = "(window.poly.users.getCurrentLanguage()||{}).name";
                String targetLanguageName = nativeToJS.eval(code, webView);

                code = String.format("!!window.poly.tour.%s['%s']", isTweet ? "tweet" : "article", targetLanguageName);
                hasDemo = nativeToJS.eval(code, webView).equals("true");
            }
        });

        progressBar.setVisibility(ProgressBar.GONE);
    }

    private void setLike(final int like) {
        nativeToJS.handler.post(new Runnable() {
            public void run() {
                String kind = isTweet ? "post" : "article";
                // Locale.US keeps %d in ASCII digits. Example: disliking article "abc" gives
                // window.poly.setLike('article', -1, 'abc').
                String code = String.format(Locale.US, "window.poly.setLike('%s', %d, '%s')", kind, like, jsStringContent(filename));
                nativeToJS.eval(code, webView);
            }
        });
    }

    private static String jsStringContent(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == '\'' || c == '"') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '\u2028' || c == '\u2029' || c == '<' || c == '>') {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    protected void updateButtonsInt() {
        super.updateButtonsInt();
        // Runs after the superclass update, so excerpts keep Next and Speak hidden whatever the
        // superclass sets.
        if (isExcerpt) {
            btnNext.setVisibility(View.GONE);
        }
        if (isExcerpt) {
            btnSpeak.setVisibility(View.GONE);
        }
    }

    private void updateHelp() {
        // Which view anchors the first dictionary step depends on whether the popup is open: the
        // word label when it is, the Like button when it is not. The demo list has ten steps, and
        // showHelpFor refers to entries 5 (dictionary) and 9 (cloze panel) by position. Reordering
        // the list would break those indexes.
        boolean isDictOpen = DictPopupWindow.isOpen();
        View dictItem = DictPopupWindow.getWordLabel();
        if (isDemo) {
            BGHelp.initWithInfos(new BGHelp.Info[]{
                    new BGHelp.Info(btnHelp, true, getResources().getString(R.string.Help_Tour_1), ""),
                    new BGHelp.Info(webView, true, getResources().getString(R.string.Help_Tour_2), "reading-green-word"),
                    new BGHelp.Info(webView, true, getResources().getString(R.string.Help_Tour_3), "reading-red-word"),
                    new BGHelp.Info(webView, true, String.format(getResources().getString(R.string.Help_Tour_4), Utils.appShortName()), "reading-yellow-word"),
                    new BGHelp.Info(webView, true, getResources().getString(R.string.Help_Tour_5), "reading-yellow-word"),
                    new BGHelp.Info(!isDictOpen ? btnLike : dictItem, isDictOpen, getResources().getString(R.string.Help_Tour_6), ""),
                    new BGHelp.Info(webView, true, String.format(getResources().getString(R.string.Help_Tour_7), Utils.appShortName()), "reading-underlined"),
                    new BGHelp.Info(btnLike, true, getResources().getString(R.string.Help_Tour_11), ""),
                    new BGHelp.Info(webView, true, getResources().getString(isTweet ? R.string.Help_Tour_8 : R.string.Help_Tour_9), "reading-check-box"),
                    new BGHelp.Info(webView, true, getResources().getString(R.string.Help_Tour_10), "reading-cloze-panel")
            }, "");
        } else {
            BGHelp.initWithInfos(new BGHelp.Info[]{
                    new BGHelp.Info(!isDictOpen ? btnLike : dictItem, isDictOpen, getResources().getString(R.string.Help_Reader_0), ""),
                    new BGHelp.Info(webView, true, getResources().getString(R.string.Help_Reader_1), "reading-knowledge-mode"),
                    new BGHelp.Info(webView, true, getResources().getString(R.string.Help_Reader_4), "reading-check-box"),
                    new BGHelp.Info(btnShare, !isExcerpt && !isTweet, getResources().getString(R.string.Help_Reader_6), ""),
                    new BGHelp.Info(btnSave, !isExcerpt && !isTweet, getResources().getString(R.string.Help_Reader_7), ""),
                    new BGHelp.Info(btnSpeak, true, getResources().getString(R.string.Help_Reader_5), "")
            }, "");
        }
    }

    // BGHelpDelegate:

    @Override
    public boolean showHelpFor(int step, String target, int index) {
        // In demo mode, step 0 opens the first step, and step -1 jumps to the dictionary or
        // cloze-panel entry depending on target. Excerpts show nothing. Other modes pass the step
        // straight on, except step -1 with target "dict", which opens step 0 at index 3. That case
        // alone returns true.
        updateHelp();
        if (isDemo) {
            if (step == 0) {
                BGHelp.showHelpAt(0, "", 0);
            } else if (step == -1) {
                if (target.equals("dict")) {
                    BGHelp.showHelpAt(5, "dict", 0);
                } else if (target.equals("reading-cloze-panel")) {
                    BGHelp.showHelpAt(9, "reading-cloze-panel", 0);
                }
            }
            return false;
        }
        if (isExcerpt) {
            return false;
        }
        if (step != -1) {
            BGHelp.showHelpAt(step, target, index);
            return false;
        }
        if (target.equals("dict")) {
            BGHelp.showHelpAt(0, "dict", 3);
            return true;
        }
        return false;
    }

    @Override
    public boolean hasDemo() {
        return hasDemo;
    }

    @Override
    public void startDemo() {
        // Opens a fresh screen with filename "demo" and the same tweet flag. No other extras are
        // passed, so hbo, feed and notInList are all false there.
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                updateHelp();
                BGHelp.close();

                Intent intent = new Intent(getApplicationContext(), ArticleActivity.class);
                intent.putExtra("filename", "demo");
                intent.putExtra("isTweet", isTweet);
                startActivity(intent);
            }
        });
    }

    public boolean isDemo() {
        return isDemo;
    }

    public void openPlayerSettings() {
        // The settings page is started from PolyApplication.currentActivity after a hop through
        // nativeToJS's handler.
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(PolyApplication.currentActivity, HTMLContentActivity.class);
                intent.putExtra("url", "file:///android_asset/www/settings-player.html");
                PolyApplication.currentActivity.startActivity(intent);
            }
        });
    }

    @Override
    protected void executeDeferred() {
        // Each name is cleared before its action runs, so a deferred action runs once. Any name
        // not matched here stays in deferredFunc.
        super.executeDeferred();
        if (deferredFunc.equals("openPlayerSettings")) {
            deferredFunc = "";
            openPlayerSettings();
        }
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
    public void onTestMode(boolean start, String testType) {
        super.onTestMode(start, testType);
        // The preview is hidden while a test runs and shown again when it ends. For "cloze" and
        // "undefined" tests the bottom toolbar is left as it is. For other test types it is hidden
        // during the test and restored afterwards, except in excerpt and hbo modes.
        showTweetPreview(!start, "", true, false);
        if (testType.equals("cloze") || testType.equals("undefined")) {
            // Do nothing
        } else {
            findViewById(R.id.toolbar_bottom_article).setVisibility(start || isExcerpt || isHbo ? View.GONE : View.VISIBLE);
        }
    }
}
