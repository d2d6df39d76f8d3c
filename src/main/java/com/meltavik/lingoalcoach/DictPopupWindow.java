/*
 * Shows one floating dictionary popup for a tapped word. Its content is a WebView loaded from a
 * bundled HTML page, and all state lives in static fields, so only one popup instance is tracked
 * at a time. showMsg copies the word data into those fields, builds the PopupWindow and WebView
 * when none is open, and calls updateMsg. On the nativeToJS handler thread, updateMsg asks the
 * main page's JavaScript for difficulty, word-list and language data, then posts the popup URL to
 * the GUI thread. Actions come from the page's "native" JavaScript interface or from handleClick
 * hit-testing on the title row, and most are reposted to the GUI handler. switchTo,
 * wordListPressed and wordListAdd write changes back to the page, and closeInt dismisses the
 * window, destroys the WebView and resets state.
 */
package com.meltavik.lingoalcoach;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.PopupWindow;

import java.util.HashMap;
import java.util.Locale;

public class DictPopupWindow {
    /**
     * Mode string from the last showMsg. "modal" turns on clipping for new windows and is what
     * isDictPopupModal reports to the page. A different mode on the next showMsg closes the open
     * popup so the window is rebuilt.
     */
    public static String dictPopupMode = "";
    /**
     * Null means no popup is open. Almost every action method checks this first and returns early,
     * and closeInt sets it back to null even if the window was not showing.
     */
    static PopupWindow popup;
    static DictPopupView popupView;
    static NativeToJS nativeToJS;

    /**
     * Snapshot of the arguments of the last showMsg. The runnables posted later by updateMsg,
     * switchTo and the word-list code read these fields rather than the arguments, so they see the
     * most recent word.
     */
    static String srcMsg;
    static String srcWord;
    static String srcWordForm;
    static String srcPos;
    static String srcGotPos;
    static int srcWordIndex;
    static int srcGrade;
    static int srcTopPos;
    static String srcFirstLemma;
    static String srcFirstSplitLemma;
    /**
     * -1 means the caller gave no knowledge level, so updateMsg derives known from the page's
     * difficulty. Any other value overrides that lookup and also selects a different write path in
     * switchTo.
     */
    static int initialKnowledge;
    /**
     * Current knowledge level, normally 0, 1 or 2. switchAction cycles it and switchTo writes it
     * to the page.
     */
    static int known;
    /**
     * Never null after showMsg, which replaces null with "". An empty value together with
     * initialKnowledge -1 makes updateMsg fetch the difficulty.
     */
    static String initialDifficulty;

    /**
     * Saved popup positions in pixels, kept separately per orientation. -1 means unset, and
     * showMsg fills defaults only for that sentinel, so positions written by savePosition survive
     * later calls.
     */
    static int leftLandscape = -1;
    static int topLandscape = -1;
    static int leftPortrait = -1;
    static int topPortrait = -1;
    /**
     * Within this class it is only ever reset to false, in closeInt.
     */
    public static boolean willOpen;

    /**
     * False until the first show computes a top position. clearPosition and closing with
     * clearPosition set it back so the next show recomputes the top.
     */
    private static boolean positionSet;
    static boolean isLandscape;
    /**
     * Title-row geometry in pixels, written by the page through setTitleDims and read by
     * handleClick and isTop. updateMsg zeroes these on each refresh until the page reports new
     * values.
     */
    private static int titleHeight;
    private static int titleWidth;
    private static int pagerLeft;
    private static int pagerWidth;
    /**
     * When false, wordListPressed does nothing, so the star zone of the title row has no effect.
     */
    private static boolean hasStar = true;
    private static WebView webPopupView;
    /**
     * False makes updateMsg load the full popup page with a query string. True makes it push new
     * data into the already loaded page through dictPopupSetData. closeInt resets it along with
     * the WebView.
     */
    private static boolean webPopupViewInitialized;
    /**
     * Filled by updateMsg from the main page. When showMsg reads it for German noun
     * capitalization, it still holds the language from the previous refresh.
     */
    static String lang = "";
    static String langL1 = "";
    /**
     * Time in milliseconds of the last wrong-TTS-language toast, used to show that toast at most
     * once every 15 seconds.
     */
    static long lastToastTime;

    static boolean clozeMode;
    static String grammarData;
    static String srcDefinitions;

    /**
     * Copies every argument into the src fields and fills default positions for the current
     * orientation. It then either refreshes the open popup through updateMsg or builds a new
     * window and WebView and shows them once the anchor has been laid out. A null word returns
     * before any state changes.
     */
    public static void showMsg(String msg, String word, String wordForm, String pos, String gotPos, int wordIndex, int grade, int topPos, int initialKnowledgeIn, String grammarDataIn, String defs, String difficultyIn, String lemmaList, String dictPopupModeIn) {
        if (word == null) {
            return;
        }

        nativeToJS = PolyApplication.mainNativeToJS;
        initialKnowledge = initialKnowledgeIn;
        if (difficultyIn == null) {
            difficultyIn = "";
        }
        initialDifficulty = difficultyIn;
        known = initialKnowledgeIn;

        srcMsg = msg;
        srcWord = word;
        srcFirstLemma = word;
        // lemmaList holds "|"-separated lemmas, and only the first one is kept, trimmed. For
        // example, " go | went" gives "go". With no list, the word itself is the first lemma.
        if (lemmaList != null && lemmaList.length() != 0) {
            srcFirstLemma = lemmaList.split("\\|")[0].trim();
        }
        // The split lemma is used for difficulty lookups and setDifficulty calls, while
        // srcFirstLemma is the key for word-list calls.
        srcFirstSplitLemma = Utils.getSplitLemma(srcFirstLemma);

        srcWordForm = wordForm;
        srcPos = pos;
        srcGotPos = gotPos;
        srcWordIndex = wordIndex;
        srcGrade = grade;
        srcTopPos = topPos;

        if (gotPos == null) {
            srcGotPos = "";
        }
        if (grammarDataIn == null) {
            grammarDataIn = "{\"paths\":[]}";
        }
        grammarData = grammarDataIn;
        srcDefinitions = defs;
        // A German noun (gotPos "NN") written all in lower case gets its first letter capitalized,
        // so "haus" becomes "Haus". A word with any capital letter is left as it is.
        if (lang.equals("de") && srcWord.length() != 0 && srcGotPos.equals("NN")) {
            if (srcWord.toLowerCase().equals(srcWord)) {
                srcWord = srcWord.substring(0, 1).toUpperCase() + srcWord.substring(1);
            }
        }

        isLandscape = PolyApplication.currentActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Default positions are 10dp from the left in both orientations, with top 0 in landscape
        // and 100dp in portrait. The -1 checks keep any position saved earlier.
        if (isLandscape) {
            if (leftLandscape == -1) {
                leftLandscape = Utils.dpToPx(10);
            }
            if (topLandscape == -1) {
                topLandscape = 0;
            }
        } else {
            if (leftPortrait == -1) {
                leftPortrait = Utils.dpToPx(10);
            }
            if (topPortrait == -1) {
                topPortrait = Utils.dpToPx(100);
            }
        }

        // Closing with doClear false, noEvent true and clearPosition false keeps the selection,
        // sends no close events and keeps the position. popup becomes null, so a new window with
        // the new clipping setting is built below.
        if (!dictPopupModeIn.equals(dictPopupMode)) {
            closeInt(false, true, false);
        }
        dictPopupMode = dictPopupModeIn;

        // With a window already open, only the content is refreshed. The window, its position and
        // its clipping stay as they are.
        if (popup != null) {
            updateMsg();
            return;
        }

        popupView = new DictPopupView(PolyApplication.currentActivity);
        final View anchor = PolyApplication.currentActivity.getHost();
        // Returns with popup still null, so the next showMsg starts the window setup again. The
        // src fields have already been updated.
        if (anchor == null) {
            return;
        }

        // Clipping depends on the same condition, modal mode or an active screen reader, that
        // isDictPopupModal reports to the page.
        final boolean clippingEnabled = dictPopupMode.equals("modal") || Utils.isScreenReaderEnabled();
        PolyPopupWindow window = new PolyPopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                clippingEnabled);
        popup = window;
        popupView.setPopup(window);

        // closeInt sets webPopupView to null, so each window built after a close finds and
        // configures the WebView of its own new view here.
        if (webPopupView == null) {
            webPopupView = popupView.findViewById(R.id.dictPopupWebView);
            webPopupView.setBackgroundColor(Color.TRANSPARENT);
            webPopupView.getSettings().setJavaScriptEnabled(true);
            webPopupView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            webPopupView.getSettings().setDomStorageEnabled(true);
            webPopupView.getSettings().setSafeBrowsingEnabled(true);

            // WebView calls methods of a JavaScript interface on a background thread. For that
            // reason the action methods below post their work to the GUI handler instead of
            // touching views directly.
            webPopupView.addJavascriptInterface(new Object() {
               @JavascriptInterface
                public void switchTo(final int known) {
                    PolyApplication.getGuiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            DictPopupWindow.switchTo(known);
                        }
                    });
                }

                @JavascriptInterface
                public void close() {
                    PolyApplication.getGuiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            DictPopupWindow.close(true, false, false);
                        }
                    });
                }

                @JavascriptInterface
                public void speak() {
                    PolyApplication.getGuiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            DictPopupWindow.audioPressed();
                        }
                    });
                }

                @JavascriptInterface
                public void wordList() {
                    PolyApplication.getGuiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            DictPopupWindow.wordListPressed();
                        }
                    });
                }

                @JavascriptInterface
                public void switchKnowledge() {
                    PolyApplication.getGuiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            DictPopupWindow.switchAction();
                        }
                    });
                }

                @JavascriptInterface
                public boolean isDictPopupModal() {
                    return dictPopupMode.equals("modal") || Utils.isScreenReaderEnabled();
                }

                @JavascriptInterface
                public void setTitleDims(int titleHeightDp, int titleWidthDp, int pagerLeftDp, int pagerWidthDp, boolean hasStarIn) {
                    titleHeight = Utils.dpToPx(titleHeightDp);
                    titleWidth = Utils.dpToPx(titleWidthDp);
                    pagerLeft = Utils.dpToPx(pagerLeftDp);
                    pagerWidth = Utils.dpToPx(pagerWidthDp);
                    hasStar = hasStarIn;
                }

                @JavascriptInterface
                public void morePressed() {
                    PolyApplication.getGuiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            DictPopupWindow.webDictPressed();
                        }
                    });
                }

                @JavascriptInterface
                public void grammarOpenBook(final String openPath) {
                    PolyApplication.getGuiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // The Player variant of the activity is chosen by Utils.isPlayer. The
                            // page path is passed both as an extra and as a "path" query parameter
                            // appended to the asset URL.
                            Intent intent = new Intent(PolyApplication.currentActivity, Utils.isPlayer() ? PlayGrammarActivity.class : GrammarActivity.class);
                            String url = "file:///android_asset/www/ionic2/www/index.html" + "?" + "start=grammar";
                            intent.putExtra("startPage", "grammar");
                            intent.putExtra("openPath", openPath);
                            url += String.format("&path=%s", openPath);
                            intent.putExtra("url", url);
                            PolyApplication.currentActivity.startActivity(intent);
                        }
                    });
                }

                @JavascriptInterface
                public void openDictInfo(final String origLemma, final String dictPos, final int dictGrade, final String wordForm) {
                    PolyApplication.getGuiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(PolyApplication.currentActivity, Utils.isPlayer() ? PlayDictInfoActivity.class : DictInfoActivity.class);
                            intent.putExtra("startPage", "dict-info");
                            // The lemma extra is built from srcFirstLemma with a "word:" prefix,
                            // so the first lemma "go" becomes "word:go".
                            String lemma = "word:" + srcFirstLemma;
                            intent.putExtra("lemma", lemma);
                            intent.putExtra("pos", dictPos);
                            intent.putExtra("grade", dictGrade);
                            intent.putExtra("wordForm", wordForm);
                            PolyApplication.currentActivity.startActivity(intent);
                        }
                    });
                }

                @JavascriptInterface
                public void rotateDictPopup(final String dir, final int right) {
                    // Runs on the nativeToJS handler and forwards the call to the main WebView.
                    // Boolean.parseBoolean turns any dir other than "true" (in any case) into
                    // false.
                    nativeToJS.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            nativeToJS.eval(String.format(Locale.US,"window.poly.rotateDictPopup(%s, %d)", Boolean.parseBoolean(dir) ? "true" : "false", right), PolyApplication.currentActivity.webView);
                        }
                    });
                }

                @JavascriptInterface
                public void openReaderView() {
                    PolyApplication.getGuiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Only acts in browser mode, and only when the current activity is a
                            // BrowserActivity.
                            if (!Utils.isInBrowser(true)) {
                                return;
                            }
                            if (PolyApplication.currentActivity instanceof BrowserActivity) {
                                BrowserActivity browserActivity = (BrowserActivity) PolyApplication.currentActivity;
                                browserActivity.openArticle();
                            }
                        }
                    });
                }
            }, "native");
        }

        // Queues the content load before the window is shown. The load itself is posted, so it
        // does not depend on the window already being visible.
        updateMsg();

        // Posting to the anchor delays the show until the anchor's message queue runs. The popup
        // may have been closed in between, which the null check covers.
        anchor.post(new Runnable() {
            public void run() {
                if (popup == null) {
                    return; // already closed
                }

                int leftTemp = leftPortrait;
                int topTemp = topPortrait;
                if (isLandscape) {
                    leftTemp = leftLandscape;
                    topTemp = topLandscape;
                }

                Point point = Utils.getAppUsableScreenSize();
                // On the first show the top is 0 in landscape, 170dp in YTMusicActivity, and
                // otherwise the usable screen height minus the WebView's layout height. For
                // example, 2000 minus 800 gives 1200. The value is stored in the orientation's top
                // field for later shows.
                if (!positionSet) {
                    positionSet = true;
                    int newTopTemp;
                    if (isLandscape) {
                        newTopTemp = 0;
                    } else {
                        if (PolyApplication.currentActivity instanceof YTMusicActivity) {
                            newTopTemp = Utils.dpToPx(170);
                        } else {
                            newTopTemp = point.y - webPopupView.getLayoutParams().height;
                        }
                    }
                    topTemp = newTopTemp;
                    if (isLandscape) {
                        topLandscape = newTopTemp;
                    } else {
                        topPortrait = newTopTemp;
                    }
                }

                popup.showAtLocation(anchor, Gravity.NO_GRAVITY, leftTemp, topTemp);
                // Width is capped at 340dp. At density 3 that cap is 1020px, so a 1080px-wide
                // screen gets 1020 while a 720px screen gets 720. Height is set to MATCH_PARENT.
                int maxWidth = Utils.dpToPx(340);
                int width = Math.min(point.x, maxWidth);
                popup.update(width, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        });
    }

    /**
     * Only the top is recomputed on the next show. Left positions stay as saved.
     */
    static void clearPosition() {
        positionSet = false;
    }

    /**
     * Runs on the nativeToJS handler because eval returns the page's values synchronously. WebView
     * work is then posted back to the GUI handler.
     */
    static void updateMsg() {
        nativeToJS.handler.post(new Runnable() {
            public void run() {
                String difficulty = initialDifficulty;
                // The difficulty is fetched from the page only when the caller gave neither a
                // difficulty nor a knowledge level. The modern core uses corePrefix on getHost,
                // while the older path calls window.poly on currentHost.
                if (difficulty.length() == 0 && initialKnowledge == -1) {
                    if (Utils.isModernCore()) {
                        difficulty = nativeToJS.eval(String.format(Locale.US, "'' + %sgetDifficulty('%s', '%s')",
                                        PolyApplication.currentActivity.corePrefix(),
                                        Utils.escape(srcFirstSplitLemma.toLowerCase()), Utils.escape(srcPos)),
                                PolyApplication.currentActivity.getHost());
                    } else {
                        difficulty = nativeToJS.eval(String.format("'' + window.poly.getDifficulty('%s', '%s')",
                                        Utils.escape(srcFirstSplitLemma.toLowerCase()), Utils.escape(srcPos)),
                                PolyApplication.currentHost);
                    }
                }
                // Difficulty maps to knowledge as follows: "hidden", "5" and "-1" give 0; "0"
                // gives 2; everything else gives 1. That includes "" and non-numbers, which stay
                // at -2, so "3" and "abc" both give learning.
                if (initialKnowledge != -1) {
                    known = initialKnowledge;
                } else {
                    if (difficulty.equals("hidden")) {
                        known = 0;
                    } else {
                        int diffVal = -2;
                        if (difficulty.length() != 0) {
                            try {
                                diffVal = Integer.parseInt(difficulty);
                            } catch (Exception e) {
                                // not a number, treated as learning
                            }
                        }
                        switch (diffVal) {
                            case 5:
                                known = 0;
                                break;
                            case 0:
                                known = 2;
                                break;
                            case -1:
                                known = 0;
                                break;
                            default:
                                known = 1;
                                break;
                        }
                    }
                }

                // "ignore" is sent while the word-list page is current. Otherwise wordListInfo
                // decides between 'true' and 'false' for the first lemma and POS.
                String inWordList = "ignore";
                if (!PolyApplication.currentActivity.getCurrPage().equals("word-list")) {
                    inWordList = nativeToJS.eval(String.format("window.poly.wordListInfo('%s', '%s') == null ? 'false' : 'true'",
                            Utils.escape(srcFirstLemma.toLowerCase()), Utils.escape(srcPos)), PolyApplication.currentHost);
                }
                lang = nativeToJS.eval("window.poly.getCurrentLanguage().name", PolyApplication.currentHost);
                langL1 = nativeToJS.eval("window.poly.getCurrentLanguage().l1", PolyApplication.currentHost);

                // The dict help is tried until showHelpFor reports success, and in demo mode every
                // time. The activity type is checked again on the GUI thread because the current
                // activity may have changed by then.
                if (!PolyApplication.alreadyOpenedDict || PolyApplication.mainNativeToJS.isDemo()) {
                    if (PolyApplication.currentActivity instanceof BGHelp.BGHelpDelegate) {
                        PolyApplication.getGuiHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (!(PolyApplication.currentActivity instanceof BGHelp.BGHelpDelegate)) {
                                    return;
                                }
                                if (((BGHelp.BGHelpDelegate) PolyApplication.currentActivity).showHelpFor(-1, "dict", 0)) {
                                    PolyApplication.alreadyOpenedDict = true;
                                }
                            }
                        });
                    }
                }

                // If the activity's onOpenDict returns false, the page's onOpenDict hook is called
                // with false, and only if that hook exists.
                if (!PolyApplication.currentActivity.onOpenDict()) {
                    if (Utils.isModernCore()) {
                        String prefix = PolyApplication.currentActivity.corePrefix();
                        nativeToJS.eval(String.format("%sonOpenDict && %sonOpenDict(false)", prefix, prefix), PolyApplication.currentActivity.getHost());
                    } else {
                        nativeToJS.eval("window.poly.onOpenDict && window.poly.onOpenDict(false)", PolyApplication.currentHost);
                    }
                }

                // The popup may have been closed while the evals above ran.
                if (webPopupView == null) {
                    return; // already closed
                }

                // A knowledge level given by the caller replaces the difficulty sent to the page,
                // reversing the mapping above: 2 gives "0", 1 gives "3", and anything else gives
                // "5".
                if (initialKnowledge != -1) {
                    switch (initialKnowledge) {
                        case 2:
                            difficulty = "0";
                            break;
                        case 1:
                            difficulty = "3";
                            break;
                        default:
                            difficulty = "5";
                            break;
                    }
                }
                // Zeroed so handleClick does not use the old title zones before the reloaded page
                // calls setTitleDims again.
                titleHeight = 0;
                titleWidth = 0;
                pagerLeft = 0;
                pagerWidth = 0;

                // Nine localized labels are joined by "|" in a fixed order and sent as one strings
                // parameter. Inserting a label shifts the position of every label after it.
                String strings = PolyApplication.currentActivity.getResources().getString(R.string.Link_More);
                strings += "|" + PolyApplication.currentActivity.getResources().getString(R.string.Legend_known);
                strings += "|" + PolyApplication.currentActivity.getResources().getString(R.string.Legend_learning);
                strings += "|" + PolyApplication.currentActivity.getResources().getString(R.string.Legend_unknown);
                strings += "|" + PolyApplication.currentActivity.getResources().getString(R.string.Link_Report);
                strings += "|" + PolyApplication.currentActivity.getResources().getString(R.string.Show_reader_view);
                strings += "|" + PolyApplication.currentActivity.getResources().getString(R.string.Change_Knowledge);
                strings += "|" + PolyApplication.currentActivity.getResources().getString(R.string.Add_to_word_list);
                strings += "|" + PolyApplication.currentActivity.getResources().getString(R.string.Close_dictionary_popup);

                String url;
                // "hidden" is sent to the popup as an empty difficulty.
                if (difficulty.equals("hidden")) {
                    difficulty = "";
                }
                // The first load has the main page build the query string with encodeURIComponent
                // and appends the result to dict-popup.html. Later loads pass the same values
                // positionally to dictPopupSetData, with x and y fixed at 0, so the argument order
                // must match.
                if (!webPopupViewInitialized) {
                    String paramsScript = String.format(Locale.US, "'&isAndroid=true&lemma=' + encodeURIComponent('%s') + '&token=' + encodeURIComponent('%s') + '&pos=%s&msg=' + encodeURIComponent('%s') + '&wasAnalyzed=true&knowledge=%d&wordIndex=%d&x=0&y=0&gotPos=%s&grade=%d&grammarData=' + encodeURIComponent('%s') + '&difficulty=%s&definitions=' + encodeURIComponent('%s') + '&strings=' + encodeURIComponent('%s') + '&inWordList=%s&firstLemma=' + encodeURIComponent('%s') + '&isInBrowser=%s'",
                            Utils.escape(srcWord), Utils.escape(srcWordForm), Utils.escape(srcPos), Utils.escape(srcMsg), initialKnowledge, srcWordIndex, Utils.escape(srcGotPos), srcGrade, Utils.escape(grammarData), Utils.escape(difficulty), Utils.escape(srcDefinitions), Utils.escape(strings), inWordList, Utils.escape(srcFirstLemma), Utils.isInBrowser(true) ? "true" : "");
                    String msgParams = nativeToJS.eval(paramsScript, PolyApplication.currentHost);
                    url = "file:///android_asset/www/dict-popup.html" + "?" + msgParams;
                    webPopupViewInitialized = true;
                } else {
                    url = String.format(Locale.US, "javascript:window.poly.isInBrowser = %s; window.poly.dictPopupSetData(true, '%s', '%s', '%s',  '%s', true, %d, %d, '%s', 0, 0, %d, '%s', '%s', '%s', '%s', '%s', '%s')",
                            Utils.isInBrowser(true) ? "true" : "false",
                            Utils.escape(srcWord), Utils.escape(srcWordForm), Utils.escape(srcPos), Utils.escape(srcMsg), initialKnowledge, srcWordIndex, Utils.escape(srcGotPos), srcGrade, Utils.escape(grammarData), Utils.escape(difficulty), Utils.escape(srcDefinitions), Utils.escape(strings), inWordList, Utils.escape(srcFirstLemma));
                }

                final String finalUrl = url;
                // loadUrl runs on the GUI thread because the WebView belongs to that thread.
                PolyApplication.getGuiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (webPopupView == null) {
                            return; // already closed
                        }
                        webPopupView.loadUrl(finalUrl);
                    }
                });

                // Sends an analytics action. known values 1 and 2 select their own label pair, and
                // any other value keeps the defaults. The Utils.isFinn flavor uses a different
                // state key and action name from the other flavor.
                HashMap<String, Object> stateMap = Adobe.getLastStateMap();
                String lookup = "unknown";
                String knowledge = "okant";
                switch (known) {
                    case 1:
                        knowledge = "lar";
                        lookup = "learn";
                        break;
                    case 2:
                        knowledge = "kant";
                        lookup = "known";
                        break;
                }
                if (Utils.isFinn()) {
                    stateMap.put("knowledge", lookup);
                    Adobe.trackAction("dictPopupLookup", stateMap);
                } else {
                    String adobeKnowledgeString = String.format("klick:ordbok:sla-upp:%s", knowledge);
                    stateMap.put("svt_onepi", adobeKnowledgeString);
                    Adobe.trackAction("sprakplay.svt.se.click", stateMap);
                }
            }
        });
    }

    /**
     * Knowledge maps to the difficulty sent to the page as follows: 2 gives 0, 0 gives 5, and
     * anything else gives 3. For example, switchAction moving from 1 to 2 sends difficulty 0. A
     * closed popup makes this do nothing.
     */
    public static void switchTo(final int knownIn) {
        if (popup == null) {
            return;
        }

        known = knownIn;
        final int difficulty;
        if (knownIn == 2) {
            difficulty = 0;
        } else if (knownIn == 0) {
            difficulty = 5;
        } else {
            difficulty = 3;
        }

        nativeToJS.handler.post(new Runnable() {
            public void run() {
                String lemma = Utils.escape(srcFirstSplitLemma.toLowerCase());
                String lemmaPos = String.format("%s|%s", lemma, Utils.escape(srcPos));
                // When the caller supplied a knowledge level, the change goes through
                // setDifficulty and setKnowledgeCallback on the activity's webView. Otherwise it
                // goes through the core-specific path below.
                if (initialKnowledge != -1) {
                    nativeToJS.eval(String.format(Locale.US, "window.poly.setDifficulty('%s', '%d', true, null, %d)", lemmaPos, difficulty, srcGrade), PolyApplication.currentActivity.webView);
                    nativeToJS.eval(String.format(Locale.US, "window.poly.setKnowledgeCallback && window.poly.setKnowledgeCallback(%d)", known), PolyApplication.currentActivity.webView);
                } else {
                    if (Utils.isModernCore()) {
                        nativeToJS.eval(String.format(Locale.US, "%ssetDifficulty('%s', '', %d)", PolyApplication.currentActivity.corePrefix(), lemma, difficulty), PolyApplication.currentActivity.getHost());
                        nativeToJS.eval(String.format(Locale.US, "window.poly.setKnow(%d, %d, '%s', true)", known, srcGrade, lemmaPos), PolyApplication.currentHost);
                        // In the modern core, learning adds the word to the list and the other
                        // states delete it, under the first lemma that the list stores.
                        if (known == 1) {
                            wordListAdd(lemma, false);
                        } else {
                            nativeToJS.eval(String.format("window.poly.wordListDelete('%s', '%s', true)", Utils.escape(srcFirstLemma.toLowerCase()), Utils.escape(srcPos)), PolyApplication.currentHost);
                        }
                    } else {
                        nativeToJS.eval(String.format(Locale.US, "window.poly.setKnow(%d, %d, '%s', %s)", known, srcGrade, lemmaPos, Utils.isInBrowser(true) ? "true" : "false"), PolyApplication.currentHost);
                    }
                }

                // In browser mode, a change to learning also adds the word with highlighting
                // through wordListAdd.
                if (known == 1 && Utils.isInBrowser(false)) {
                    wordListAdd(lemma, true);
                }

                // The popup page is told the difficulty value, not the knowledge level.
                PolyApplication.getGuiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (webPopupView == null) {
                            return; // already closed
                        }
                        webPopupView.loadUrl(String.format(Locale.US, "javascript:window.poly.switchTo(%d)", difficulty));
                    }
                });
            }
        });
    }

    /**
     * Ignored unless a popup is open and the word matches srcWord ignoring case and the POS
     * matches exactly, so updates for other words leave the star state alone.
     */
    public static void setInWordList(final String v, String word, String pos) {
        if (popup == null) {
            return;
        }
        if (!word.equalsIgnoreCase(srcWord)) {
            return;
        }
        if (!pos.equals(srcPos)) {
            return;
        }
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                setInWordListInt(v);
            }
        });
    }

    private static void setInWordListInt(String v) {
        if (webPopupView != null) {
            webPopupView.loadUrl(String.format(Locale.US, "javascript:window.poly.setInWordList('%s')", Utils.escape(v)));
        }
    }

    /**
     * A grade of -1 blocks knowledge changes. Otherwise known cycles 0, 1, 2 and back to 0, so 2
     * becomes 3 and wraps to 0.
     */
    static void switchAction() {
        if (popup == null) {
            return;
        }
        if (srcGrade == -1) {
            return;
        }

        known += 1;
        if (known > 2) {
            known = 0;
        }

        switchTo(known);
        JSToNative.logEventWithParams("KnowledgeStatusChanged", new String[]{}, new String[]{});
    }

    /**
     * The one-argument form goes through the two-argument closeInt, which always clears the
     * position. The three-argument form lets the caller keep it.
     */
    static void close(boolean doClear) {
        closeInt(doClear, false);
    }
    static void close(boolean doClear, boolean noEvent, boolean clearPosition) {
        closeInt(doClear, noEvent, clearPosition);
    }

    private static void closeInt(final boolean doClear, final boolean noEvent) {
        closeInt(doClear, noEvent, true);
    }
    /**
     * Sends the word list to the page only if the window was showing and events are allowed.
     * PolyPopupWindow.closeIt is true only for the duration of this dismiss call.
     */
    private static void closeInt(final boolean doClear, final boolean noEvent, boolean clearPositionIn) {
        boolean wasShowing = false;
        if (popup != null && popup.isShowing()) {
            wasShowing = true;
            if (!noEvent) {
                nativeToJS.handler.post(new Runnable() {
                    public void run() {
                        nativeToJS.eval("window.poly.wordListSend()", PolyApplication.currentHost);
                    }
                });
            }
            PolyPopupWindow.closeIt = true;
            popup.dismiss();
            PolyPopupWindow.closeIt = false;
        }
        // popup is cleared even if the window was not showing, so a later showMsg builds a new
        // one.
        popup = null;

        if (clearPositionIn) {
            clearPosition();
        }
        BGHelp.clear();
        willOpen = false;

        // Clearing the selection and the onCloseDict hooks run on the nativeToJS handler. The
        // close hooks fire only when a showing popup was dismissed and events were allowed.
        if (nativeToJS != null && doClear) {
            final boolean wasDismissed = wasShowing;
            nativeToJS.handler.post(new Runnable() {
                public void run() {
                    String prefix = PolyApplication.currentActivity.corePrefix();
                    if (Utils.isModernCore()) {
                        nativeToJS.eval(String.format("%sclearSelection && %sclearSelection()", prefix, prefix), PolyApplication.currentActivity.getHost());
                    } else {
                        nativeToJS.eval("window.poly.clearSelection()", PolyApplication.currentHost);
                    }
                    if (wasDismissed && !noEvent) {
                        if (!PolyApplication.currentActivity.onCloseDict()) {
                            if (Utils.isModernCore()) {
                                nativeToJS.eval(String.format("%sonCloseDict && %sonCloseDict(false)", prefix, prefix), PolyApplication.currentActivity.getHost());
                            } else {
                                nativeToJS.eval("window.poly.onCloseDict && window.poly.onCloseDict(false)", PolyApplication.currentHost);
                            }
                        }
                    }
                }
            });
        }

        // The WebView is destroyed on every close, and the initialized flag is reset so the next
        // show loads the full popup page again.
        if (webPopupView != null) {
            Utils.destroyWebView(webPopupView);
            webPopupView = null;
        }
        webPopupViewInitialized = false;
    }

    public static boolean isOpen() {
        return (popup != null && popup.isShowing());
    }

    /**
     * closeInt does not clear popupView, so after a close this returns the last view.
     */
    public static View getWordLabel() {
        return popupView;
    }

    /**
     * Latin ("la") looks up the word form when one is present, and every other language looks up
     * the first lemma. Both languages are read through window.poly.users.core.
     */
    static void webDictPressed() {
        JSToNative.logEventWithParams("WebDictPressed", new String[]{}, new String[]{});

        nativeToJS.handler.post(new Runnable() {
            public void run() {
                nativeToJS.eval("window.poly.disableBackfillAd('web-dict')", PolyApplication.currentHost);
                final String l2 = nativeToJS.eval("window.poly.users.core.getCurrentLanguage().name", PolyApplication.currentHost);
                final String l1 = nativeToJS.eval("window.poly.users.core.getCurrentLanguage().l1", PolyApplication.currentHost);

                PolyApplication.getGuiHandler().post(new Runnable() {
                    public void run() {
                        String word = srcFirstLemma;
                        if (l2.equals("la") && srcWordForm.length() != 0) {
                            word = srcWordForm;
                        }

                        WebDictActivity.openWebDict(word, srcPos, l2, l1);
                    }
                });
            }
        });
    }


    /**
     * Rotates the popup page forward by one, the same call the page's rotateDictPopup forwards
     * with its own arguments.
     */
    static void pagerPressed() {
        nativeToJS.handler.post(new Runnable() {
            public void run() {
                nativeToJS.eval("window.poly.rotateDictPopup(false, 1)", PolyApplication.currentHost);
            }
        });
    }

    /**
     * Toggles the first lemma in the word list. It does nothing without a star or when the page
     * reports the list as immutable. Adding also switches knowledge to learning if it is not
     * already learning.
     */
    static void wordListPressed() {
        if (!hasStar) {
            return;
        }
        nativeToJS.handler.post(new Runnable() {
            public void run() {
                String immutable = nativeToJS.eval("window.poly.wordListImmutable ? 'true' : ''", PolyApplication.currentHost);
                if (immutable.equals("true")) {
                    return;
                }

                String lemma = Utils.escape(srcFirstLemma.toLowerCase());
                String isInWordList = nativeToJS.eval(String.format("window.poly.wordListInfo('%s', '%s') == null ? 'false' : 'true'", lemma, Utils.escape(srcPos)), PolyApplication.currentHost);

                boolean isBrowser = Utils.isInBrowser(false);
                if (isInWordList.equals("true")) {
                    nativeToJS.eval(String.format("window.poly.wordListDelete('%s', '%s', true)", lemma, Utils.escape(srcPos)), PolyApplication.currentHost);
                    if (isBrowser) {
                        nativeToJS.eval(String.format("window.poly.wordListAddDeleteHighlight(false, '%s')", lemma), PolyApplication.currentActivity.webView);
                    }
                    PolyApplication.getGuiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            setInWordListInt("false");
                        }
                    });
                } else {
                    wordListAdd(lemma, isBrowser);
                    PolyApplication.getGuiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (DictPopupWindow.known != 1) {
                                DictPopupWindow.switchTo(1);
                            }
                            setInWordListInt("true");
                        }
                    });
                }
            }
        });
    }

    /**
     * Must run on the nativeToJS handler because it evaluates page JavaScript synchronously.
     * browserFirstAdd comes from isInBrowser(true), while highlighting depends on the isBrowser
     * argument.
     */
    static void wordListAdd(String lemma, boolean isBrowser) {
        boolean browserFirstAdd = Utils.isInBrowser(true);
        String selectedBlockText = "";
        if (isBrowser) {
            nativeToJS.eval(String.format("window.poly.wordListAddDeleteHighlight(true, '%s')", lemma), PolyApplication.currentActivity.webView);
            selectedBlockText = nativeToJS.eval("window.poly.getSelectedBlockText()", PolyApplication.currentActivity.webView);
        }

        if (Utils.isModernCore()) {
            String prefix = PolyApplication.currentActivity.corePrefix();
            // Difficulty and selected text are fetched in one eval and joined by "|". The split is
            // at the first "|" only, so "3|a|b" gives difficulty "3" and text "a|b". The
            // difficulty is passed as a quoted string, so "hidden" or "" reach the page as text.
            String diffAndSelTextReal = nativeToJS.eval(String.format(Locale.US, "%sgetDifficulty('%s', '%s') + '|' + %sgetSelectedBlockText()", prefix, Utils.escape(srcFirstSplitLemma.toLowerCase()), Utils.escape(srcPos), prefix), PolyApplication.currentActivity.getHost());
            int ind = diffAndSelTextReal.indexOf("|");
            // With no "|" in the result, the word is not added.
            if (ind < 0) {
                return;
            }
            String difficulty = diffAndSelTextReal.substring(0, ind);
            String text = diffAndSelTextReal.substring(ind + 1);

            nativeToJS.eval(String.format(Locale.US, "window.poly.wordListAdd('%s', '%s', %d, '%s', null, true, null, true, false, '%s')", Utils.escape(srcFirstLemma.toLowerCase()), Utils.escape(srcPos), srcGrade, Utils.escape(difficulty), Utils.escape(text)), PolyApplication.currentHost);
        } else {
            // The older core path computes the difficulty inside the page expression, and only
            // this path passes browserFirstAdd and the block text read for highlighting.
            nativeToJS.eval(String.format(Locale.US, "window.poly.wordListAdd('%s', '%s', %d, window.poly.getDifficulty('%s', '%s'), null, true, null, true, %s, '%s')", Utils.escape(srcFirstLemma.toLowerCase()), Utils.escape(srcPos), srcGrade, Utils.escape(srcFirstSplitLemma.toLowerCase()), Utils.escape(srcPos), browserFirstAdd ? "true" : "false", Utils.escape(selectedBlockText)), PolyApplication.currentHost);
        }
    }

    /**
     * Speaks only when PolyApplication.ttsReady is set.
     */
    static void audioPressed() {
        if (!PolyApplication.ttsReady) {
            return;
        }

        speak();
    }

    /**
     * Sets the rate to 0.75 and picks the engine locale from lang. An unsupported language returns
     * before speaking, but after initTTS and the rate change.
     */
    static void speak() {
        PolyApplication.initTTS();

        final TextToSpeech tts = PolyApplication.tts;

        tts.setSpeechRate(.75F);
        final String iso3;
        switch (lang) {
            case "ca":
                tts.setLanguage(new Locale("ca"));
                iso3 = "cat";
                break;
            case "de":
                tts.setLanguage(new Locale("de"));
                iso3 = "deu";
                break;
            case "en":
                tts.setLanguage(Locale.US);
                iso3 = "eng";
                break;
            case "es":
                tts.setLanguage(new Locale("es"));
                iso3 = "spa";
                break;
            case "fi":
                tts.setLanguage(new Locale("fi"));
                iso3 = "fin";
                break;
            case "fr":
                tts.setLanguage(new Locale("fr"));
                iso3 = "fra";
                break;
            case "it":
                tts.setLanguage(new Locale("it"));
                iso3 = "ita";
                break;
            case "pl":
                tts.setLanguage(new Locale("pl"));
                iso3 = "pol";
                break;
            case "sv":
                tts.setLanguage(new Locale("sv", "SE"));
                iso3 = "swe";
                break;
            case "uk":
                tts.setLanguage(new Locale("uk"));
                iso3 = "ukr";
                break;
            default:
                return;
        }

        // One second later, the engine's ISO3 language is compared with the expected code. On a
        // mismatch or a null locale, the TTS is reset, and a toast is shown if none appeared in
        // the last 15 seconds.
        nativeToJS.handler.postDelayed(new Runnable() {
            public void run() {
                Locale engineLocale = tts.getLanguage();
                if (engineLocale == null || !engineLocale.getISO3Language().equals(iso3)) {
                    long now = System.currentTimeMillis();
                    if (now > lastToastTime + 15*1000) {
                        lastToastTime = now;
                        String msg = PolyApplication.currentActivity.getResources().getString(R.string.Message_Wrong_TTS_language);
                        Utils.showToast(msg, true, true);
                    }
                    PolyApplication.resetTTS();
                }
            }
        }, 1000);

        // The word form is spoken first, then the headword from the first lemma is queued after
        // it. For example, form "went" with lemma "go" speaks "went" and then the headword. An
        // empty or null form speaks only the headword.
        String word = srcWordForm;
        String word2 = Utils.getHeadword(srcFirstLemma);
        if (word == null || word.length() == 0) {
            word = word2;
            word2 = null;
        }

        tts.speak(word, TextToSpeech.QUEUE_FLUSH, null);
        if (word2 != null) {
            tts.speak(word2, TextToSpeech.QUEUE_ADD, null);
        }

        JSToNative.logEventWithParams("AudioPressed", new String[]{}, new String[]{});
    }

    /**
     * Only y is compared with titleHeight, and x is ignored. While titleHeight is 0 after a
     * refresh, this is false for any y of 0 or more.
     */
    public static boolean isTop(int y, int x) {
        if (y < titleHeight) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes only the fields of the current orientation, so positions in portrait and landscape
     * are kept apart.
     */
    public static void savePosition(int x, int y) {
        if (isLandscape) {
            leftLandscape = x;
            topLandscape = y;
        } else {
            leftPortrait = x;
            topPortrait = y;
        }
    }

    /**
     * Non-Chromebook coordinates are converted from screen to view-relative. A screen reader
     * disables this handling. Any touch in the title row is consumed and true is returned.
     */
    public static boolean handleClick(int x, int y) {
        if (Utils.isScreenReaderEnabled()) {
            return false;
        }
        if (!Utils.isChromebook()) {
            int[] location = new int[2];
            popupView.getLocationOnScreen(location);
            x -= location[0];
            y -= location[1];
        }
        
        if (y >= 0 && y < titleHeight) {
            int width = popupView.getWidth();

            // The pager zone, widened by 6dp on each side, is checked first. For example, width
            // 900 and titleWidth 600 give midLeft 150 and midRight 450. Then x from 451 to 600
            // toggles the word list, 601 to 750 plays audio, and 751 to 899 closes. x at 450 or
            // less changes knowledge.
            int left = width - titleWidth;
            int midLeft = left / 2;
            int midRight = titleWidth - midLeft;

            int zoneSize = Utils.dpToPx(6);
            if ((pagerWidth > zoneSize) && (x >= pagerLeft - zoneSize && x <= pagerLeft + pagerWidth + zoneSize)) {
                pagerPressed();
            } else if ((x > midRight) && (x < width)) {
                x -= midRight;
                if (x <= midLeft) {
                    wordListPressed();
                } else if (x <= midLeft*2) {
                    audioPressed();
                } else {
                    close(true, false, false);
                }
            } else {
                switchAction();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only hides the view, so popup stays non-null and reappear can show it again without
     * rebuilding.
     */
    public static void disappear() {
        if (popup == null) {
            return;
        }
        popupView.setVisibility(View.GONE);
    }

    public static void reappear() {
        if (popup == null) {
            return;
        }
        popupView.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the flag; nothing else in this class changes it.
     */
    public static void onClozeMode(final boolean mode) {
        DictPopupWindow.clozeMode = mode;
    }
}
