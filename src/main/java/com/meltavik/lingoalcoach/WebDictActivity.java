/*
 * Shows one or two web views, side by side in landscape or stacked in portrait, each loading an
 * online dictionary page for a source word, and hands a typed translation back through the
 * inherited fromWebDict fields. Each slot keeps a URL template (urls) and the id of the page's
 * query field (sourceTextIds); both are saved to default SharedPreferences, along with the split
 * position for each orientation. selectLayout inflates the layout and queues restoreSettings,
 * which opens each slot through openDict. openDict loads either the bundled setup page or the
 * dictionary URL. onLoaded then either injects browserScript with the query, or polls the page
 * until the user has typed 'languageplay' into one of its fields. Settings and polling run on
 * nativeToJS.handler, while view changes are posted to the GUI handler.
 */
package com.meltavik.lingoalcoach;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

public class WebDictActivity extends HTMLBaseActivity {

    /**
     * Word being looked up; cut at the first backslash in onCreate and URL-encoded into each
     * dictionary URL.
     */
    String srcWord;
    /**
     * Passed back unchanged as fromWebDictSrcPos when the translation is saved.
     */
    String srcPos;
    /**
     * Static, so openWebDict can set both languages before the activity exists; they are sent to
     * the setup page as query parameters.
     */
    static String l1 = "";
    static String l2 = "";

    /**
     * Per-slot URL template, where "<word>" is replaced by the encoded srcWord; an empty entry
     * means the slot is not set up and shows the setup page.
     */
    String[] urls = { "", "" };
    /**
     * Per-slot id of the page element that holds the query field; when empty, onLoaded injects
     * nothing.
     */
    String[] sourceTextIds = { "", "" };
    /**
     * 1 on small screens and 2 otherwise; it limits which slots are opened, shown and resized.
     */
    int viewCount;

    boolean editMode = false;
    /**
     * True between onStart and onStop; onLoaded and the polling chains do nothing while it is
     * false.
     */
    boolean isOpen = false;

    Runnable saveSettings;
    Runnable restoreSettings;
    /**
     * Each slot's newest polling chain; an older chain of the slot ends at its next run.
     */
    Runnable[] lookForSourceId = new Runnable[2];

    EditText translEdit;
    LinearLayout webViewContainer0;
    LinearLayout webViewContainer1;
    View separatorLayoutWebDict;
    View rootLayout;
    LinearLayout editLayout0;
    LinearLayout editLayout1;
    EditText urlEdit0;
    EditText urlEdit1;
    ImageButton prevBtn0;
    ImageButton prevBtn1;
    Button saveBtn;

    ActionMenuItemView btnEdit;

    /**
     * Read from the assets in onCreate and appended to every query injection in onLoaded.
     */
    String browserScript = "";

    /**
     * Sets the static languages first and passes the word and its position as extras, so a started
     * instance sees all four values.
     */
    public static void openWebDict(String word, String sourcePos, String l2, String l1) {
        WebDictActivity.l1 = l1;
        WebDictActivity.l2 = l2;
        Intent i = new Intent(PolyApplication.currentActivity.getApplicationContext(), WebDictActivity.class);
        i.putExtra("srcWord", word);
        i.putExtra("srcPos", sourcePos);
        PolyApplication.currentActivity.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On small screens only slot 0 is opened and shown; both slots are restored.
        viewCount = Utils.isSmallScreen() ? 1 : 2;

        // Stores the size of container 0 (its height in portrait, its width in landscape) under a
        // key for that orientation, plus both slots' URL and field id, all as strings; apply
        // writes asynchronously.
        saveSettings = new Runnable() {
            @Override
            public void run() {
                String orientationStr;
                int position;
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    position = webViewContainer0.getHeight();
                    orientationStr = "portrait";
                } else {
                    position = webViewContainer0.getWidth();
                    orientationStr = "landscape";
                }
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PolyApplication.getAppContext());
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(String.format("webDict-pos-%s", orientationStr), Integer.toString(position));
                for (int i = 0; i < 2; i++) {
                    editor.putString(String.format(Locale.US, "webDict-url-%d", i), urls[i]);
                    editor.putString(String.format(Locale.US, "webDict-sourceTextId-%d", i), sourceTextIds[i]);
                }
                editor.apply();
            }
        };

        // Loads the split for the current orientation; a missing, unparseable or zero value falls
        // back to half the root size, for example 600 for a root 1200 px tall. It then reloads
        // both slots' settings.
        restoreSettings = new Runnable() {
            @Override
            public void run() {
                int position;
                String orientationStr = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape";
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PolyApplication.getAppContext());
                String posStr = pref.getString(String.format("webDict-pos-%s", orientationStr), "");
                int savedPosition = 0;
                try {
                    savedPosition = Integer.parseInt(posStr);
                } catch (NumberFormatException e) {
                }
                if (savedPosition == 0) {
                    position = getDefaultPosition();
                } else {
                    position = savedPosition;
                }
                for (int i = 0; i < 2; i++) {
                    String key = String.format(Locale.US, "webDict-url-%d", i);
                    urls[i] = pref.getString(key, "");
                    key = String.format(Locale.US, "webDict-sourceTextId-%d", i);
                    sourceTextIds[i] = pref.getString(key, "");
                }
                final int finalPos = position;
                // The split and the page loads touch views, so they are posted to the GUI handler
                // from the nativeToJS.handler thread.
                PolyApplication.getGuiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        setPosition(finalPos);
                        for (int i = 0; i < viewCount; i++) {
                            openDict(i, urls[i], sourceTextIds[i]);
                        }
                    }
                });
            }
        };

        Bundle b = getIntent().getExtras();
        if (b == null)
            return;

        srcWord = b.getString("srcWord");
        if (srcWord == null)
            srcWord = "";
        // Keeps only the text before the first backslash, turning a "+\" pair into a plain
        // backslash first; for example "walk+\went" becomes "walk\went" and then "walk". An empty
        // word splits to one empty part, so index 0 exists.
        srcWord = srcWord.replace("+\\", "\\");
        srcWord = srcWord.split("\\\\")[0];

        srcPos = b.getString("srcPos");

        if (browserScript.length() == 0) {
            browserScript = Utils.readAsset(this.getAssets(), "www/js/reader/web-dict.js");
        }

        selectLayout(getResources().getConfiguration().orientation);

        String title = getResources().getString(R.string.Title_WebDictionaries);
        Utils.addTitleView(this, title);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // With a single view, the second pane and the draggable separator are hidden.
        if (viewCount == 1) {
            webViewContainer1.setVisibility(View.GONE);
            separatorLayoutWebDict.setVisibility(View.GONE);
        }

        if (Utils.isSmallScreen()) {
            translEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            urlEdit0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            urlEdit1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        }

        saveBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        isOpen = true;

        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                updateHelp();
                BGHelp.showHelpAt(0, "web-dict", 3);
            }
        });

        // Cleared on each start; the save button and onClose fill them again when the screen is
        // left.
        fromWebDictOrig = "";
        fromWebDictTransl = "";
        fromWebDictSrcPos = "";
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Removes any queued polling step; a step that is already running stops at its next check
        // because isOpen becomes false.
        for (Runnable look : lookForSourceId) {
            if (look != null)
                nativeToJS.handler.removeCallbacks(look);
        }

        isOpen = false;
    }

    /**
     * Inflates the layout for the orientation; any other orientation value keeps the current
     * content view. Every view field is then bound again, so it runs on each configuration change
     * as well.
     */
    private void selectLayout(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_web_dict_landscape);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_web_dict_portrait);
        }

        // webViews is assigned before super.afterCreate is called.
        webViews = new PolyWebView[2];
        webViews[0] = findViewById(R.id.webViewWebDict0);
        webViews[1] = findViewById(R.id.webViewWebDict1);

        webViewContainer0 = findViewById(R.id.webViewLayoutWebDict0);
        webViewContainer1 = findViewById(R.id.webViewLayoutWebDict1);

        editLayout0 = findViewById(R.id.editLayoutWebDict0);
        editLayout1 = findViewById(R.id.editLayoutWebDict1);

        urlEdit0 = findViewById(R.id.urlEditWebDict0);
        urlEdit1 = findViewById(R.id.urlEditWebDict1);

        prevBtn0 = findViewById(R.id.prevBtnWebDict0);
        prevBtn1 = findViewById(R.id.prevBtnWebDict1);

        saveBtn = findViewById(R.id.saveWebDict);

        super.afterCreate();

        translEdit = findViewById(R.id.translationWebDict);

        rootLayout = findViewById(R.id.layoutWebDict);

        separatorLayoutWebDict = findViewById(R.id.separatorLayoutWebDict);
        // On ACTION_DOWN it records the touch point and returns true, so the view receives the
        // rest of the gesture. Each ACTION_MOVE resizes container 0 by the drag offset.
        separatorLayoutWebDict.setOnTouchListener(new View.OnTouchListener() {
            float x;
            float y;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                case MotionEvent.ACTION_DOWN:
                    x = event.getX();
                    y = event.getY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        setPosition(Math.round(webViewContainer0.getHeight() + event.getY() - y));
                    } else {
                        setPosition(Math.round(webViewContainer0.getWidth() + event.getX() - x));
                    }
                    // Debounces saving: each move cancels the pending save and schedules a new
                    // one, so settings are written only after one second without movement.
                    nativeToJS.handler.removeCallbacks(saveSettings);
                    nativeToJS.handler.postDelayed(saveSettings, 1000);
                }
                return false;
            }
        });

        wireEditUrl(urlEdit0, 0);
        wireEditUrl(urlEdit1, 1);

        wirePrevButton(prevBtn0, 0);
        wirePrevButton(prevBtn1, 1);

        wireSaveButton();

        // Defers the restore past the current GUI message, then runs it on nativeToJS.handler,
        // where saveSettings also runs.
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                nativeToJS.handler.post(restoreSettings);
            }
        });
    }

    private void wireEditUrl(final EditText e, final int dictNum) {
        e.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                    return;
                String url = e.getText().toString().trim();
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }
                webViews[dictNum].loadUrl(url);
            }
        });
    }

    /**
     * Steps back in the slot's history only when there is one; otherwise a tap does nothing.
     */
    private void wirePrevButton(ImageButton b, final int dictNum) {
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webViews[dictNum].canGoBack()) {
                    webViews[dictNum].goBack();
                }
            }
        });
    }

    /**
     * The listener is attached only when blocked(1000) is false.
     */
    private void wireSaveButton() {
        if (blocked(1000))
            return;
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the word, the trimmed translation and the position for the caller, and
                // logs the close as saved before finishing.
                fromWebDictOrig = srcWord;
                fromWebDictTransl = translEdit.getText().toString().trim();
                fromWebDictSrcPos = srcPos;
                onClose(true);
                finish();
            }
        });
    }

    /**
     * Does nothing with one view. It clamps the split to 100 dp from either edge; for example,
     * with 2 px per dp and a root of 1200, 50 becomes 200 and 1100 becomes 1000. The separator is
     * then placed 10 dp before the split.
     */
    private void setPosition(int position) {
        if (viewCount == 1)
            return;

        int orientation = getResources().getConfiguration().orientation;
        int dim = orientation == Configuration.ORIENTATION_PORTRAIT ? rootLayout.getHeight() : rootLayout.getWidth();
        float dp = Utils.dpToPx(1);
        float separatorOffset = Utils.dpToPx(10);

        int border = Math.round(dp * 100);
        if (position < border)
            position = border;
        // When the root is smaller than twice the border, this upper clamp runs last and wins.
        if (position > dim - border)
            position = dim - border;

        LinearLayout.LayoutParams params;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, position);
            separatorLayoutWebDict.setY(position - separatorOffset);
        } else {
            params = new LinearLayout.LayoutParams(position, LinearLayout.LayoutParams.MATCH_PARENT);
            separatorLayoutWebDict.setX(position - separatorOffset);
        }
        webViewContainer0.setLayoutParams(params);
    }

    private int getDefaultPosition() {
        int orientation = getResources().getConfiguration().orientation;
        int dim = orientation == Configuration.ORIENTATION_PORTRAIT ? rootLayout.getHeight() : rootLayout.getWidth();
        // Half the root size; this is 0 before the root has been laid out.
        return dim / 2;
    }

    /**
     * Clears the slot only in memory, because the preferences change only when saveSettings runs.
     * It shows the address bar and loads the bundled setup page with both languages.
     */
    private void openWebViewForEdit(int webViewId) {
        urls[webViewId] = "";
        sourceTextIds[webViewId] = "";
        if (webViewId == 0)
            editLayout0.setVisibility(View.VISIBLE);
        else
            editLayout1.setVisibility(View.VISIBLE);
        webViews[webViewId].loadUrl(String.format("file:///android_asset/www/web-dict-setup.html?l1=%s&l2=%s", l1, l2));
    }

    @Override
    protected boolean onShouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("poly://")) {
            try {
                url = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            String[] args = url.split("\\|");
            if (args.length < 3) {
                return true;
            }

            if (args[1].equals("openWebDict")) {
                // Any view other than webViews[0] counts as slot 1.
                int dictNum = view == webViews[0] ? 0 : 1;
                urls[dictNum] = args[2];
                sourceTextIds[dictNum] = args.length > 3 ? args[3] : "";
                openDict(dictNum, urls[dictNum], sourceTextIds[dictNum]);
                nativeToJS.handler.post(saveSettings);
                return true;
            }
        }
        return false;
    }

    /**
     * An empty URL shows the setup page. Otherwise it hides the address bar and replaces each
     * "<word>" with the UTF-8 form-encoded word, so "good day" becomes "good+day"; any failure is
     * printed and ignored.
     */
    private void openDict(int dictNum, String url, String sourceTextId) {
        if (url == null || url.length() == 0) {
            openWebViewForEdit(dictNum);
            return;
        }
        try {
            if (dictNum == 0) {
                editLayout0.setVisibility(View.GONE);
            } else {
                editLayout1.setVisibility(View.GONE);
            }
            String url1 = url.replace("<word>", URLEncoder.encode(srcWord, "UTF-8"));
            webViews[dictNum].loadUrl(url1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onLoaded(final WebView webViewCurr, String url) {
        if (!isOpen)
            return;
        int dictNum = webViewCurr == webViews[0] ? 0 : 1;
        if (url.startsWith("file://"))
            return;
        if (urls[dictNum].length() != 0) {
            // Single quotes are removed because both values go inside single-quoted JavaScript
            // literals below.
            final String word = srcWord.replace("'", "");
            final String sourceTextId = sourceTextIds[dictNum].replace("'", "").trim();
            if (sourceTextId.length() == 0) {
                return;
            }
            // Sets the query text and field id as globals, runs browserScript, then calls
            // setQueryText with true only for slot 0.
            final String script = String.format("window.poly_queryText='%s';window.poly_queryId='%s';%s;window.poly.setQueryText(%s)", Utils.escape(word), Utils.escape(sourceTextId), browserScript,
                    dictNum == 0 ? "true" : "false");
            PolyApplication.getGuiHandler().post(new Runnable() {
                @Override
                public void run() {
                    webViewCurr.evaluateJavascript(script, null);
                }
            });
        } else {
            if (dictNum == 0) {
                // Shows the loaded address in the slot's address bar so it can be edited.
                urlEdit0.setText(webViewCurr.getUrl());
            } else {
                urlEdit1.setText(webViewCurr.getUrl());
            }
            final String urlStr = url;
            final int dictNumFin = dictNum;
            // Polls the page for the id of the field the user filled with 'languageplay'
            lookForSourceId[dictNum] = new Runnable() {
                @Override
                public void run() {
                    if (!isOpen || lookForSourceId[dictNumFin] != this)
                        return;
                    // Runs on nativeToJS.handler. Input elements are checked before textareas; the
                    // id comes from the nearest ancestor that has one, and '?' is returned when
                    // another field shares that id.
                    String id = nativeToJS.eval("(function () {" +
                        "  function nearestId(x) {" +
                        "    for (var y = x; y != null; y = y.parentElement) {" +
                        "      if (y.id) return y.id;" +
                        "    }" +
                        "    return '';" +
                        "  }" +
                        "  function lookIn(arr) {" +
                        "    if (!arr) return '';" +
                        "    for (var i = 0; i < arr.length; i++) {" +
                        "      var elem = arr[i];" +
                        "      if (elem.value.toLowerCase() == 'languageplay') {" +
                        "        var id = nearestId(elem);" +
                        "        for (var j = 0; j < arr.length; j++) {" +
                        "          if (j != i && nearestId(arr[j]) == id) return '?';" +
                        "        }" +
                        "        return id;" +
                        "      }" +
                        "    }" +
                        "    return '';" +
                        "  }" +
                        "  var elems = document.getElementsByTagName('input')," +
                        "      id = lookIn(elems);" +
                        "  if (id) return id;" +
                        "  elems = document.getElementsByTagName('textarea');" +
                        "  return lookIn(elems);" +
                        "})()", webViewCurr);
                    if (id.length() != 0) {
                        // '?' means the id is ambiguous, and quotes would break the injected
                        // literals; either case shows an error and ends this chain.
                        if (id.equals("?") || urlStr.contains("'") || id.contains("'")) {
                            Utils.simpleAlert(getResources().getString(R.string.WebDictSetup_Error_CantUse));
                            return;
                        }
                        // The captured address of the load that started this chain becomes the
                        // slot's URL.
                        urls[dictNumFin] = urlStr;
                        sourceTextIds[dictNumFin] = id;
                        nativeToJS.handler.post(saveSettings);
                        // This runs on nativeToJS.handler, so the view changes are posted to the
                        // GUI handler.
                        PolyApplication.getGuiHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                openDict(dictNumFin, urls[dictNumFin], sourceTextIds[dictNumFin]);
                                Utils.simpleAlert(getResources().getString(R.string.WebDictSetup_Success));
                            }
                        });
                    } else {
                        // Nothing found yet, so it checks again in 500 ms.
                        nativeToJS.handler.postDelayed(this, 500);
                    }
                }
            };
            nativeToJS.handler.post(lookForSourceId[dictNum]);
        }
    }

    /**
     * Rebinds the views for the new orientation; through selectLayout this re-runs
     * restoreSettings, which reloads the pages and the split saved for that orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        selectLayout(newConfig.orientation);
    }

    @Override
    public void onBackPressed() {
        // Logs the close as not saved before the normal back handling.
        onClose(false);
        super.onBackPressed();
    }

    /**
     * Reports how many slots are set up: "none" when both URLs are empty, "one" when only one is,
     * and "both" otherwise. A cancel also sets DictPopupWindow.willOpen, and every close sets the
     * original word and the return flag.
     */
    private void onClose(boolean saved) {
        boolean unset0 = urls[0].length() == 0;
        boolean unset1 = urls[1].length() == 0;
        String setup = (unset0 || unset1) ? ((unset0 && unset1) ? "none" : "one") : "both";
        JSToNative.logEventWithParams("CloseWebDictionary", new String[] { "setUp", "saved" }, new String[] { setup, saved ? "yes" : "no" });
        if (!saved) {
            DictPopupWindow.willOpen = true;
        }
        fromWebDictOrig = srcWord;
        HomeBaseActivity.returnedFromOther = true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_web_dict, menu);
        // Deferred so that the edit item's action view can be found by id; btnEdit stays null
        // until this runs.
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                btnEdit = findViewById(R.id.action_editWebDict);
                MenuItem editBtn = menu.findItem(R.id.action_editWebDict);
                if (Utils.isDark() || Utils.isFinn()) {
                    SpannableString s = new SpannableString(editBtn.getTitle().toString());
                    s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), 0);
                    editBtn.setTitle(s);
                }
                if (Utils.isPlayer()) {
                    editBtn.setIcon(R.drawable.edit_button_player);
                    MenuItem helpBtn = menu.findItem(R.id.action_help_webDict);
                    helpBtn.setIcon(R.drawable.help_player);
                }
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            return true;
        case R.id.action_editWebDict:
            // Leaving edit mode reloads the saved settings, so slots that were cleared but not set
            // up again get their previous dictionaries back. Entering edit mode opens the setup
            // page in every visible slot.
            if (editMode) {
                editMode = false;
                btnEdit.setIcon(ContextCompat.getDrawable(this, Utils.isPlayer() ? R.drawable.edit_button_player : R.drawable.v2_edit_button));
                nativeToJS.handler.post(restoreSettings);
            } else {
                editMode = true;
                btnEdit.setIcon(null);
                openWebViewForEdit(0);
                if (viewCount == 2)
                    openWebViewForEdit(1);
            }
            return true;
        case R.id.action_help_webDict:
            updateHelp();
            BGHelp.showFirstHelp();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Registers one help entry, anchored to the translation field.
     */
    private void updateHelp() {
        BGHelp.Info[] infos = {
            new BGHelp.Info(translEdit, true, getResources().getString(R.string.Help_WebDict_0), ""),
        };
        BGHelp.initWithInfos(infos, "");
    }
}
