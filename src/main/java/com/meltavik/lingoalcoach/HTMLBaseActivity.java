/*
 * Base activity that hosts the app's HTML interface in one WebView or an array of WebViews, and
 * connects them to the shared native-to-JavaScript bridge. Subclasses assign webView or webViews
 * and then call afterCreate, which configures each view and installs the Client and ChromeClient
 * callbacks. A finished page load goes from Client.onPageFinished to onLoaded, then to
 * WaitUntilReady polling on the bridge handler, then to onShow and onReturn on the GUI handler.
 * Sharing, saving and sign-in checks read page state with nativeToJS.eval on the bridge handler
 * and post their dialogs and intents back to the GUI handler. Static fields carry share
 * parameters, dictionary results and deferred commands between calls and activities.
 */
package com.meltavik.lingoalcoach;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Locale;

/**
 * Subclasses customise behaviour by overriding the empty hooks below (onTouchDown, onClick,
 * onSwipe, onLoaded, onShouldOverrideUrlLoading, and others), while this class handles lifecycle
 * bookkeeping and the JavaScript bridge.
 */
public class HTMLBaseActivity extends BGActivity {
    /**
     * When this array is non-null, afterCreate and onDestroy act on every view in it; otherwise
     * they act only on webView.
     */
    protected PolyWebView[] webViews;
    /**
     * Main view: readiness polling, onShow, onReturn, deferred commands and
     * PolyApplication.currentHost all use this view.
     */
    protected PolyWebView webView;
    private Client webViewClient;
    private TextView titleView;
    /**
     * Set by onTestMode; true while the page is in flashcard mode, during which the custom title
     * is removed.
     */
    protected boolean inFlashcards;
    /**
     * Last non-empty title passed to setTitle, restored by onTestMode when flashcard mode ends.
     */
    protected String savedTitle;
    protected NativeToJS nativeToJS;

    /**
     * Set by WaitUntilReady once the page script reports it is ready; until then onReturn does
     * nothing.
     */
    protected boolean isReady = false;
    /**
     * True from onPause or onStop until onResume, so a readiness result that arrives while the
     * activity is in the background skips its UI work.
     */
    protected boolean isPaused = false;
    /**
     * Stops onShow from evaluating the page's onShow hook more than once; onPause clears it so the
     * hook can fire again after the activity returns.
     */
    protected boolean onShowCalled = false;
    /**
     * Cleared at each page start so that onLoaded runs only once per load, even if onPageFinished
     * fires several times.
     */
    protected boolean onLoadedCalled = false;
    /**
     * Bridge object created by prepareHost for the main webView only; see wireWebView.
     */
    protected JSToNative jsToNative;

    private ScaleGestureDetector scaleDetector;

    /**
     * Compared directly with differences of MotionEvent coordinates, so it uses the same units as
     * those coordinates. Movement beyond it on either axis turns a tap into a move.
     */
    private final int   MOVE_THRESHOLD_DP = 5;  // Touch point is considered stationary if movement is less than this amount
    /**
     * Minimum horizontal travel between down and up, in MotionEvent coordinate units, for onSwipe
     * to fire.
     */
    private final int   MIN_SWIPE_DISTANCE = 75;  // Directional move is considered a swipe action if longer than this distance

    /**
     * Static so the values survive a switch between activities. onReturn sets fromWebDict to
     * whether an original word is pending, forwards the word to the page, then clears the three
     * strings.
     */
    public static boolean fromWebDict;
    public static String fromWebDictOrig = "", fromWebDictTransl = "", fromWebDictSrcPos = "";
    /**
     * Counts readiness polls for the current load; onLoaded resets it and WaitUntilReady gives up
     * after 20.
     */
    private int tryCount = 0;
    /**
     * One-shot command run by executeDeferred on onStart and onResume; known values are
     * "openSupport", "openArticles", "openArticleBrowser" and "openWebsites". It is cleared before
     * the command runs, so each request runs once.
     */
    static public String deferredFunc = "";
    /**
     * Shared by all instances and multiplied by every pinch step in onScale. For example, 1.0
     * followed by steps of 1.1 and 1.2 gives 1.32.
     */
    public static float scaleFactor = 1.0f;

    /**
     * The st* fields are static because performShare and sendShare are static and read them later
     * on the bridge handler thread; doShare and shareChannelProgram write them.
     */
    private static String stChannelId = "";
    private static String stProgramId = "";
    private static String stEpisodeId = "";
    private static int stType = 1;
    private static String stTitle = "";
    private Target badgeTarget; // Picasso holds its target weakly

    protected String nativeInterfaceName() {
        return "native";
    }

    /**
     * currentActivity is set before super.onCreate so that anything run during the superclass
     * setup already sees this activity as current. The bridge is the application-wide instance,
     * shared with other activities.
     */
    protected void onCreate(Bundle savedInstanceState) {
        PolyApplication.currentActivity = this;
        super.onCreate(savedInstanceState);
        nativeToJS = PolyApplication.mainNativeToJS;
    }

    /**
     * Precondition: webView or webViews must already be assigned. For an array, each view is wired
     * and registered with the bridge as a host; for a single view, wireWebView performs the
     * registration.
     */
    protected void afterCreate () {
        init19();
        if (webViews != null) {
            for (PolyWebView webView : webViews) {
                wireWebView(webView);
                nativeToJS.prepareHost(webView, this);
            }
        } else {
            wireWebView(webView);
        }

        // Hides the bar's own title and icon but keeps the up arrow; titles are shown through a
        // custom view added by setTitle.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setIcon(null);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
        }
    }

    /**
     * JavaScript, DOM storage and file access are enabled, while universal access from file URLs
     * is turned off. Text zoom is pinned at 100 so page layout ignores the system font scale. Each
     * call replaces webViewClient with a new Client, so setClearHistory reaches only the view that
     * was wired last.
     */
    protected void wireWebView (WebView webView) {
        init19();
        init21(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setTextZoom(100);

        // Appends " <formal name>/<version>" to the default user agent string, formatted with
        // Locale.US so the separators do not depend on the device locale.
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + String.format(Locale.US, " %s/%s", Utils.appFormalName(), Utils.getAppVersion(this)));
        webView.setWebChromeClient(new ChromeClient());
        webViewClient = new Client();
        webView.setWebViewClient(webViewClient);
        // Only the main view gets a JSToNative, and only once, even if this method runs again.
        if (jsToNative == null && webView == this.webView)
            jsToNative = nativeToJS.prepareHost(webView, this);
        webView.getSettings().setSafeBrowsingEnabled(true);
    }

    private static void init19 ()
    {
    }

    /**
     * Third-party cookies are accepted per WebView, as CookieManager requires on current Android
     * versions.
     */
    private static void init21(WebView webView) {
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    /**
     * JavaScript namespace prefix under which the page exposes its functions; the eval strings in
     * this class call into the same window.poly object.
     */
    public String corePrefix()
    {
        return "window.poly.";
    }

    /**
     * Arms a one-time flag: the next onPageFinished on the current Client clears that view's back
     * history, then disarms it.
     */
    public void setClearHistory() {
        webViewClient.setClearHistory();
    }

    /**
     * Makes this activity and its main view current, so the static share helpers evaluate against
     * the page on screen. Deferred commands then run.
     */
    protected void onStart() {
        super.onStart();
        PolyApplication.currentActivity = this;
        PolyApplication.currentHost = webView;
        executeDeferred();
    }

    /**
     * On Android the next activity starts before this one stops, so currentHost is handed back to
     * the main WebView only if no other activity has already claimed it.
     */
    protected void onStop() {
        isPaused = true;
        super.onStop();
        if (PolyApplication.currentHost == webView)
            PolyApplication.currentHost = PolyApplication.mainWebView;
    }

    protected boolean showFeedbackButton() {
        return Utils.useApptentive();
    }

    /**
     * onReturn runs before executeDeferred, so pending dictionary results reach the page before
     * any deferred navigation.
     */
    protected void onResume() {
        isPaused = false;
        super.onResume();
        PolyApplication.currentActivity = this;
        PolyApplication.currentHost = webView;

        onReturn();
        executeDeferred();
    }

    /**
     * Clearing onShowCalled lets the next onShow call evaluate the page's onShow hook again.
     */
    protected void onPause () {
        isPaused = true;
        super.onPause();
        onShowCalled = false;
    }

    /**
     * Closes the dictionary popup unless this is one of the two dictionary-related activities.
     * Each view is removed from the bridge before it is destroyed, so the bridge never evaluates
     * into a destroyed view.
     */
    protected void onDestroy() {
        if (!(this instanceof WebDictActivity) && !(this instanceof GrammarActivity))
            DictPopupWindow.close(false);

        if (webViews != null) {
            for (PolyWebView webView : webViews) {
                nativeToJS.removeHost(webView);
                Utils.destroyWebView(webView);
            }

        } else {
            nativeToJS.removeHost(webView);
            Utils.destroyWebView(webView);
        }

        super.onDestroy();
    }

    protected void onLeave() {
        onLeaveBase();
    }

    protected void onLeavePage(String currPage) {

    }

    /**
     * In the player build, leaving finishes this activity. Otherwise CLEAR_TOP with SINGLE_TOP
     * finishes the activities above an existing HomeActivity and delivers the intent to that
     * instance instead of creating a new one.
     */
    protected void onLeaveBase() {
        if (Utils.isPlayer())
            finish();

        else {
            Intent intent = new Intent(PolyApplication.currentActivity.getApplicationContext(), HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PolyApplication.currentActivity.startActivity(intent);
        }
    }

    public String getCurrPage () { return ""; }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like the back button; the item is then still passed to super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();  // go back
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onClose() {

    }

    protected WebView getHost() {
        return webView;
    }

    /**
     * Installs pinch and touch handling on the given view. The single scaleDetector field is
     * replaced on each call, so views wired earlier feed the detector created last. The listener
     * returns false except when onTouchDown consumes a down event, so the WebView still scrolls
     * and handles taps.
     */
    protected void listenToWebView(final PolyWebView webView) {
        final HTMLBaseActivity that = this;

        ScaleGestureDetector.SimpleOnScaleGestureListener scaleStListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale (ScaleGestureDetector detector) {
                that.onScale(webView, detector.getScaleFactor());
                return true;
            }
        };

        scaleDetector = new ScaleGestureDetector(this, scaleStListener);

        webView.setPolyOnTouchListener(new View.OnTouchListener()  {
            // Gesture state kept per listener, so each view tracks its own down point, movement
            // and timing.
            boolean moved = false;
            boolean canceled = false;
            // Touch point is limited to moving not too far while down (to detect click)
            float x;
            float y;
            float dx;
            float dy;
            float absDx;
            float absDy;
            long startTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pass event to scale detector
                scaleDetector.onTouchEvent(event);
                // getAction is not masked, so secondary-pointer actions carry index bits and match
                // none of these cases; only the first finger drives click and swipe detection.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startTime = System.currentTimeMillis();
                        moved = false;
                        canceled = false;
                        x = event.getX();
                        y = event.getY();
                        // A subclass that returns true from onTouchDown consumes the whole down
                        // event before the WebView sees it.
                        if (onTouchDown(webView, event.getX(), event.getY()))
                            return true;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        canceled = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        dx = event.getX() - x;
                        dy = event.getY() - y;
                        absDx = Math.abs(dx);
                        absDy = Math.abs(dy);
                        // Example: a down at (100, 200) followed by a move to (104, 207) gives
                        // absDy = 7, which is above 5, so moved becomes true and no click fires on
                        // release.
                        if (absDx > MOVE_THRESHOLD_DP || absDy > MOVE_THRESHOLD_DP)
                            moved = true;
                        break;
                    // Click and swipe are checked independently at release; a swipe always exceeds
                    // the move threshold, so the two never fire together.
                    case MotionEvent.ACTION_UP:
                        if (!moved && !canceled) {
                            onClick(webView, event.getX(), event.getY());
                        }
                        dx = event.getX() - x;
                        dy = event.getY() - y;
                        absDx = Math.abs(dx);
                        absDy = Math.abs(dy);
                        long elapsedTime = System.currentTimeMillis() - startTime;
                        // The gesture counts as horizontal when |dy| <= |dx|. Example: dx = -80
                        // and dy = 30 give a swipe toward the left; dx = +80 gives one toward the
                        // right; dx = 60 gives no swipe.
                        if (!canceled && absDy <= absDx) {
                            if (dx > MIN_SWIPE_DISTANCE) {
                                onSwipe(webView, false, elapsedTime);
                            } else if (dx < -MIN_SWIPE_DISTANCE) {
                                onSwipe(webView, true, elapsedTime);
                            }
                        }
                }
                return false;
            }
        });
    }

    /**
     * Default handler; subclasses that override it and skip super stop the static scaleFactor from
     * accumulating.
     */
    protected void onScale(WebView webView, float scale) {
        scaleFactor *= scale;
    }

    protected boolean onTouchDown(WebView webView, float x, float y) {
        return false;
    }

    protected void onClick(WebView webView, float x, float y) {
    }

    protected void onSwipe(WebView webView, boolean towardLeft, long time) {
    }

    /**
     * Routes WebView load events to this activity's hooks and carries the one-time history-clear
     * flag.
     */
    class Client extends WebViewClient {
        private boolean toClearHistory = false;

        public void setClearHistory () {
            toClearHistory = true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap bitmap) {
            onLoadedCalled = false;
            onLoadStarted();
        }

        /**
         * History is cleared before the guards so that a pending clear still applies when onLoaded
         * is suppressed. onLoaded is then skipped while the bridge reports an internal change,
         * after it has already run for this load, or when the view belongs to neither webView nor
         * webViews.
         */
        public void onPageFinished(WebView view, String url) {
            if (toClearHistory) {
                toClearHistory = false;
                view.clearHistory();
            }
            if (nativeToJS.internalChange)
                return;
            else if (onLoadedCalled)
                return;
            else if (view != webView && (webViews == null || !Arrays.asList(webViews).contains(view)))
                return;
            else
                onLoadedCalled = true;

            onLoaded(view, url);
        }

        /**
         * Returning false lets the WebView load the URL itself; a subclass returning true takes
         * over navigation.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (onShouldOverrideUrlLoading(view, url))
                return true;
            else {
                return false;
            }
        }

        /**
         * A null result from the hook falls back to the WebView's default network loading.
         */
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse response = onShouldInterceptRequest(view, url);
            if (response != null) return response;
            else return super.shouldInterceptRequest(view, url);
        }
    }

    protected boolean onShouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    public WebResourceResponse onShouldInterceptRequest(WebView view, String url) {
        return null;
    }

    protected void onLoadStarted() {

    }

    public boolean testCondition (String param)
    {
        return true;
    }

    protected void onLoadProgress(WebView view, int percentProgress) {

    }

    /**
     * Polling starts on the bridge handler because nativeToJS.eval is used from that handler
     * throughout this class; tryCount restarts so each load gets a full set of attempts.
     */
    protected void onLoaded(WebView view, String url) {
        if (webView == null)
            return;
        tryCount = 0;
        WaitUntilReady waitUntilReady = new WaitUntilReady(getClass().getName());
        nativeToJS.handler.post(waitUntilReady);
    }

    /**
     * The JavaScript checks that window.poly and onShow exist, so calling this before the page
     * script defines them does no harm.
     */
    protected void onShow() {
        if (!onShowCalled) {
            webView.evaluateJavascript("window.poly && window.poly.onShow && window.poly.onShow()", null);
            onShowCalled = true;
        }
    }

    protected void onPageReady() {
        // Override in children
    }

    /**
     * Polls the page until its script has loaded users. The eval yields '' while not ready,
     * 'checked' when localStorage holds 'checked', and 'true' otherwise. It retries every 100 ms,
     * up to 20 times (about two seconds), and after that stops silently, leaving isReady false.
     */
    class WaitUntilReady implements Runnable {
        private String className;

        WaitUntilReady (String className) {
            this.className = className;
        }

        public void run () {
            final String ready = nativeToJS.eval("document.body && window.poly && window.poly.users ? (localStorage.getItem('checked') ? 'checked' : 'true') : ''", webView);
            if (ready == null || ready.length() == 0) {
                if (++tryCount > 20)
                    return;
                nativeToJS.handler.postDelayed(this, 100);
            } else {
                isReady = true;
                // UI work moves to the GUI handler; isPaused is checked there, at run time, rather
                // than when the result arrived.
                PolyApplication.getGuiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isPaused)
                            return;
                        onShow();
                        // Turns off text selection in the page body; the trailing undefined keeps
                        // the eval result empty.
                        webView.evaluateJavascript("document.body.style['-webkit-user-select']='none';undefined", null);
                        onReturn();
                        // The purchase query is made once per process, because
                        // Billing.purchaseQueried is static. It runs only in the Utils.isComm()
                        // build, and only when the page reported 'true' rather than 'checked'.
                        if (Utils.isComm() && !ready.equals("checked") && !Billing.purchaseQueried) {
                            Billing.purchaseQueried = true;
                            if (JSToNative.billing == null)
                                JSToNative.billing = new Billing(PolyApplication.currentActivity.getApplicationContext());
                            JSToNative.billing.queryPurchase();
                        }
                    }
                });
            }
        }
    };

    protected void onHistoryChange() {

    }

    protected void goBackPostAction () {

    }

    protected void onShowPage(final String page, boolean notSignedIn, final String title, final String vocabLevel,
                              final String listType, final String listId, final String upgradeHelp) {
    }

    class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            onLoadProgress(view, newProgress);
        }

        /**
         * Returning true tells the WebView the alert is handled. The page's alert call stays
         * blocked until the dialog is dismissed, which confirms the JsResult.
         */
        public boolean onJsAlert(WebView view, String url, String message,
                                 final JsResult result) {
            AlertDialog.Builder b = new AlertDialog.Builder(PolyApplication.currentActivity);
            b.setMessage(message);
            b.setCancelable(true);
            b.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    result.confirm();
                }
            });
            b.create().show();
            return true;
        }

        /**
         * The URL comes from the hit-test result for the element last touched, not from resultMsg.
         * Returning false means no new WebView window is created; the URL is opened with
         * ACTION_VIEW only if the user confirms. A null or unparsable URL, or one without a host,
         * is ignored.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {

            String url;
            WebView.HitTestResult hitTestResult = view.getHitTestResult();
            url = hitTestResult.getExtra();
            final Uri uri;
            String host;
            // Try to parse url, if it fails, do nothing
            try {
                uri = Uri.parse(url);
                host = uri.getHost();
            }
            catch (Exception e) {
                return false;
            }
            if (host == null)
                return false;
            // Links to a video-hosting domain get their own prompt text; all other hosts share a
            // generic "open externally" message.
            String message = getResources().getString(host.contains("youtube.com") ? R.string.Open_In_YouTube : R.string.Open_External);
            AlertDialog.Builder builder = new AlertDialog.Builder(HTMLBaseActivity.this)
                    .setMessage(message)
                    .setIcon(android.R.drawable.ic_dialog_alert);
            builder.setPositiveButton(getResources().getString(R.string.Button_OK),  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.Button_Cancel) , new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
            return false;
        }
    }

    /**
     * Whether debug mode is on is read from two localStorage keys on the main WebView, on the
     * bridge handler. If neither key is set and Utils.isHboEnabled() is true, nothing happens.
     * Without debug mode the support form opens; with it, this process's log is mailed as an
     * attachment.
     */
    protected void sendFeedback(final boolean debugMode) {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                boolean dbgMode = nativeToJS.eval("localStorage.getItem('additional-settings-werfrtg') || localStorage.getItem('additional-settings-werfrtg2') ? 'true' : 'false'", PolyApplication.mainWebView).equals("true");
                if (!dbgMode && Utils.isHboEnabled())
                    return;
                PolyApplication.getGuiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!dbgMode) {
                            openSupportForm();
                            return;
                        }

                        try {
                            int pid = android.os.Process.myPid();
                            // -d dumps the existing log and exits instead of streaming, and --pid
                            // limits the output to this app's process.
                            String command = String.format(Locale.US, "logcat -d --pid=%d", pid);
                            Process process = Runtime.getRuntime().exec(command);
                            BufferedReader bufferedReader = new BufferedReader(
                                    new InputStreamReader(process.getInputStream()));

                            String line;

                            File lf = new File(getFilesDir(), "polylog.txt");
                            // The previous polylog.txt is overwritten, and each line read is
                            // written back with its newline restored.
                            try (FileOutputStream lfStream = new FileOutputStream(lf)) {
                                while ((line = bufferedReader.readLine()) != null) {
                                    lfStream.write((line + "\n").getBytes());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                bufferedReader.close();
                                process.destroy();
                            }

                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.setType("message/rfc822");
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"logs@support.example"});
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Log from Android");
                            emailIntent.putExtra(Intent.EXTRA_TEXT, "log attached");

                            // The authority must match the FileProvider declared in the manifest
                            // as "<package>.provider"; the same authority is used in
                            // getLocalBitmapUri.
                            emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                                    getApplicationContext(), getApplicationContext().getPackageName() + ".provider", lf));
                            startActivity(Intent.createChooser(emailIntent, "Send log"));
                        } catch (IOException e) {
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens the bundled support page from the app assets in PlayHelpActivity.
     */
    protected void openSupportForm () {
        Intent intent = new Intent(PolyApplication.currentActivity, PlayHelpActivity.class);
        intent.putExtra("url", String.format("file:///android_asset/www/support.html"));
        PolyApplication.currentActivity.startActivity(intent);
    }

    /**
     * Sharing is gated by sign-in: doShare runs on the GUI handler only after
     * enforceSignInForSharing confirms that the user is signed in.
     */
    protected void share (final int type, final String title, final String programId, final String episodeId) {
        enforceSignInForSharing(new Runnable() {
            @Override
            public void run() {
                doShare(type, title, programId, episodeId);
            }
        });
    }

    /**
     * Sets the channel before sharing and calls doShare directly, without the sign-in check that
     * share uses.
     */
    protected void shareChannelProgram (int type, String programId, String episodeId, String channelId) {
        stChannelId = channelId;
        doShare(type, "", programId, episodeId);
    }

    /**
     * Parameters are stored in static fields for performShare. In the player build the page's
     * getInfoAndShare is called on the bridge handler instead of building the URL here.
     */
    protected void doShare (int type, String title, String programId, String episodeId) {
        stType = type;
        stTitle = title;
        stProgramId = programId;
        stEpisodeId = episodeId;
        if (Utils.isPlayer())
            nativeToJS.handler.post(new Runnable() {
                @Override
                public void run() {
                    nativeToJS.eval("window.poly.getInfoAndShare()", webView);
                }
            });
        else
            performShare("");
    }

    /**
     * Wraps the intent in a system chooser and starts it from whichever activity is current; the
     * title argument is not passed to the chooser.
     */
    public static void startChooserIntent(String title, Intent intent) {
        Intent share = Intent.createChooser(intent, null);
        PolyApplication.currentActivity.startActivity(share);
    }

    /**
     * Runs on the main bridge handler because it evaluates JavaScript against the current host.
     * The URL format depends on the build and on stType. For example, type 7 with lang "sv",
     * channel "c1", program "p2" and episode "e3" gives
     * "lang=sv&type=yt&channel=c1&program=p2&episode=e3". Other types ask the page's getShareUrl
     * for the URL.
     */
    public static void performShare(final String title) {
        PolyApplication.mainNativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                final String lang = PolyApplication.mainNativeToJS.eval("window.poly.users.getCurrentLanguage().name", PolyApplication.currentHost);
                String tmpUrl = "";
                if (Utils.isFinn()) {
                    tmpUrl = String.format("https://%s/share?programId=%s&seriesId=%s#/program/tv/%s",
                            lang.equals("sv") ? "sv.coach.example" : "fi.coach.example", stEpisodeId, stProgramId, stEpisodeId);
                }
                else if (Utils.isPlayer()) {
                    tmpUrl = String.format("https://player.example/node/api/articles/getArticleInfoPage/?type=svt&program=%s&episode=%s", stProgramId, stEpisodeId);
                } else {
                    if (stType == 9)     // Web article
                        tmpUrl = String.format("lang=%s&type=web-article%s", lang, stChannelId);
                    else if (stType == 8)
                        tmpUrl = String.format("lang=%s&type=yt-music%s", lang, stChannelId);
                    else if (stType == 7)
                        tmpUrl = String.format("lang=%s&type=yt&channel=%s&program=%s&episode=%s", lang, stChannelId, stProgramId, stEpisodeId);
                    else
                        tmpUrl = PolyApplication.mainNativeToJS.eval(String.format(java.util.Locale.US, "window.poly.getShareUrl(%d, '%s')", stType, Utils.escape(stTitle)), PolyApplication.currentHost);
                }
                sendShare(title, tmpUrl);
            }
        });
    }

    /**
     * The user's display name is fetched before the empty-URL check; an empty URL ends the share
     * with no UI. The chooser is started on the GUI handler.
     */
    public static void sendShare(final String title, final String url) {
        PolyApplication.mainNativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                final String fullName = PolyApplication.mainNativeToJS.eval("window.poly.users.user.displayname || ''", PolyApplication.currentHost);
                if (url.length() == 0)
                    return;
                PolyApplication.getGuiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        startChooserIntent(title, createShareIntent(url, stType, stTitle, fullName));
                    }
                });
            }
        });
    }

    /**
     * The image is shared once Picasso delivers the bitmap: it is saved to a local PNG and sent
     * with a heading, subtitle and link text. If loading fails, nothing is shared. Each call
     * replaces badgeTarget.
     */
    public void performBadgeShare (final String title, final String heading, final String subtitle, final String tmpUrl, final String imageUrl) {
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                badgeTarget = new Target() {
                    @Override
                    public void onBitmapLoaded (Bitmap bitmap, Picasso.LoadedFrom from) {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("image/*");
                        share.putExtra(Intent.EXTRA_SUBJECT, heading);
                        share.putExtra(Intent.EXTRA_TEXT, heading + " · " + subtitle + "\n\n" + tmpUrl);
                        share.putExtra(Intent.EXTRA_STREAM, getLocalBitmapUri(bitmap));
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startChooserIntent(title, share);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {}

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {}
                };
                Picasso.get().load(imageUrl).into(badgeTarget);
            }
        });
    }

    /**
     * A timestamped file name keeps one share from overwriting another's image. PNG is lossless,
     * so the quality value of 90 has no effect. Returns null if writing fails.
     */
    public Uri getLocalBitmapUri (Bitmap bmp) {
        Uri bmpUri;
        try {
            File file =  new File(getFilesDir(), "share_image_" + System.currentTimeMillis() + ".png");
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
            bmpUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file);
        } catch (IOException e) {
            e.printStackTrace();
            bmpUri = null;
        }
        return bmpUri;
    }

    /**
     * The player build sends only the URL, and the standard build sends the subject and the URL.
     * Otherwise a bilingual message is built that says video when type is 2 and article for any
     * other type, and url is appended to a fixed link's query string, matching the
     * "lang=...&type=..." strings built in performShare.
     */
    private static Intent createShareIntent(String url, int type, String title, String userName) {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");

        if (Utils.isPlayer()) {
            share.putExtra(Intent.EXTRA_TEXT, url);
        }
        else if (Utils.isShareStandard()) {
            // Add data to the intent, the receiving app will decide what to do with it.
            share.putExtra(Intent.EXTRA_SUBJECT, title);
            share.putExtra(Intent.EXTRA_TEXT, url);
        } else {
            share.putExtra(Intent.EXTRA_SUBJECT, "För din delade Läslistan / For your Shared list: " + title);
            share.putExtra(Intent.EXTRA_TEXT, userName + " vill dela " +
                    (type == 2 ? "en video" : "en artikel") + " med dig / " + userName + " wants to share " +
                    (type == 2 ? "a video" : "an article") + " with you: \"" + title + "\".\n\n" +
                    "Lägg till den till din delade Läslista i Läscoachappen via denna länk / Add it to your Shared" +
                    " list in the Reading Coach app using this link:" + "\n\n" +
                    "http://files.example/node/api/files/getPublicFile/?asString=1&filePath=reading%2Fshare.html&" + url);
        }
        return share;
    }

    /**
     * Saving is gated by sign-in in the same way as share.
     */
    protected void saveArticle (final int type) {
        enforceSignInForSharing(new Runnable() {
            @Override
            public void run() {
                doSaveArticle(type);
            }
        });
    }

    /**
     * After confirmation, on the bridge handler: type 1 first calls the page's saveArticle.
     * HomeActivity.deferredExp is then set for the home page to evaluate. For example, article id
     * "a42" with type 2 gives addPosted('a42', '2', ...). Finally the existing HomeActivity is
     * brought to the front.
     */
    private void doSaveArticle (final int type) {
        String message = type == 2 ? getResources().getString(R.string.confirm_save_video)
                : getResources().getString(R.string.confirm_save_article);
        AlertDialog.Builder builder = new AlertDialog.Builder(PolyApplication.currentActivity).setMessage(message);
        builder.setPositiveButton(getResources().getString(R.string.Button_OK),  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {

                nativeToJS.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (type == 1)
                            nativeToJS.eval("window.poly.saveArticle()", PolyApplication.currentHost);
                        HomeActivity.deferredExp = String.format(Locale.US, "window.poly.addPosted('%s', '%d', window.poly.users.user.id, (new Date()).toISOString(), true)",
                                nativeToJS.eval("window.poly.currentArticleId || ''", PolyApplication.currentHost), type);
                        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                });
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.Button_Cancel) , new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * The sign-in state is read on the bridge handler. A signed-in user gets cb posted to the GUI
     * handler; otherwise a prompt offers to return home with window.poly.deferredSignUp set for
     * the home page, and cb is dropped.
     */
    protected void enforceSignInForSharing (final Runnable cb) {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                String signedIn = nativeToJS.eval("window.poly.isSignedIn() ? 'true' : ''", PolyApplication.currentHost);
                if (signedIn.equals("true")) {
                    PolyApplication.getGuiHandler().post(cb);
                } else {
                    PolyApplication.getGuiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            String message = getResources().getString(R.string.message_login_for_sharing);
                            AlertDialog.Builder builder = new AlertDialog.Builder(HTMLBaseActivity.this).setMessage(message);
                            builder.setPositiveButton(getResources().getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    HomeActivity.deferredExp = "window.poly.deferredSignUp = true";
                                    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    startActivity(intent);
                                }
                            });
                            builder.setNegativeButton(getResources().getString(R.string.Button_Cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.show();
                        }
                    });
                }
            }
        });
    }

    protected void onReturn() {
        if (!isReady)
            return;
                // The statics are copied into locals because they are cleared below,
                // synchronously, before the posted runnable runs.
                fromWebDict = fromWebDictOrig.length() != 0;
                if (fromWebDictOrig.length() != 0) {
                    final String orig = fromWebDictOrig, transl = fromWebDictTransl, srcPos = fromWebDictSrcPos;
                    nativeToJS.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Apostrophes become '^' before escaping, so the values cannot end the
                            // single-quoted JavaScript literals. The word is saved only when a
                            // translation exists, but dictShow('') is called in either case.
                            if (transl.length() != 0) {
                                String str = String.format("window.poly.saveWebDictWord('%s', '%s', '%s')",
                                        Utils.escape(orig.replace('\'', '^')),
                                        Utils.escape(transl.replace('\'', '^')),
                                        srcPos);
                                nativeToJS.eval(str, webView);
                            }
                            nativeToJS.eval("window.poly.native.dictShow('')", webView);
                        }
                    });
                }
                fromWebDictOrig = fromWebDictTransl = fromWebDictSrcPos = "";
    }

    /**
     * Each branch clears deferredFunc before acting, so a command runs only once even though both
     * onStart and onResume call this. Any other value is left in place.
     */
    protected void executeDeferred () {
        if (deferredFunc.equals("openSupport")) {
            deferredFunc = "";
            sendFeedback(true);
            return;
        }
        if (deferredFunc.equals("openArticles")) {
            deferredFunc = "";
            nativeToJS.handler.post(new Runnable() {
                @Override
                public void run() {
                    nativeToJS.eval("window.poly.menu.openArticles()", webView);
                }
            });
            return;
        }
        // The current language is read on the bridge handler, with a fallback to {} when no
        // language is set, and passed to ArticleBrowserActivity together with the list type.
        if (deferredFunc.equals("openArticleBrowser") || deferredFunc.equals("openWebsites")) {
            final boolean isWebsites = deferredFunc.equals("openWebsites");
            deferredFunc = "";
            nativeToJS.handler.post(new Runnable() {
                public void run() {
                    final String lang = nativeToJS.eval("(window.poly.users.getCurrentLanguage()||{}).name", webView);
                    PolyApplication.getGuiHandler().post(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(PolyApplication.currentActivity, ArticleBrowserActivity.class);
                            intent.putExtra("lang", lang);
                            intent.putExtra("type", isWebsites ? "websites" : "articles");
                            PolyApplication.currentActivity.startActivity(intent);
                        }
                    });
                }
            });
        }
    }

    /**
     * A null or empty title removes the custom title view. Any other title adds a view through
     * Utils.addTitleView and is remembered for restoring after flashcard mode.
     */
    public void setTitle (String title) {
        if (title == null || title.length() == 0) {
            removeTitle();
            return;
        }
        titleView = Utils.addTitleView(this, title);
        savedTitle = title;
    }

    /**
     * Detaches the title view from its parent, if it has one, and forgets it, so a repeated call
     * does nothing.
     */
    private void removeTitle() {
        if (titleView != null) {
            ViewGroup parent = (ViewGroup) titleView.getParent();
            if (parent != null)
                parent.removeView(titleView);
            titleView = null;
        }
    }

    /**
     * The "cloze" and "undefined" pages only clear inFlashcards, without touching the title or
     * menu. Other pages toggle flashcard mode, remove or restore the title, and rebuild the
     * options menu.
     */
    public void onTestMode (boolean enableFlashcards, String pageName) {
        if (pageName.equals("cloze") || pageName.equals("undefined")) {
            inFlashcards = false;
            return;
        }

        inFlashcards = enableFlashcards;
        if (enableFlashcards)
            removeTitle();
        else
            setTitle(savedTitle);

        invalidateOptionsMenu();
    }

    public void updateLanguage (String langName) {
        Utils.language = langName;
    }

    /**
     * Runs on the bridge handler. Pages whose name ends in "-wizard" set the language to "". cb
     * also runs on the bridge handler, not on the GUI thread.
     */
    public void updateLanguage (final Runnable cb) {
        nativeToJS.handler.post(new Runnable() {
            public void run() {
                boolean wizLang = getCurrPage().endsWith("-wizard");
                updateLanguage(wizLang ? "" :
                        nativeToJS.eval("(window.poly.users.getCurrentLanguage()||{}).name", webView));

                cb.run();
            }
        });
    }

    public void updateLanguage () {
        updateLanguage(new Runnable() {
            @Override
            public void run() { }
        });
    }

    /**
     * Does nothing when there is no action bar; hiding it also sets the fullscreen flag, which
     * hides the status bar.
     */
    public void showToolbar(boolean show) {
        final View decorView = getWindow().getDecorView();
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar == null)
            return;
        if (!show) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            actionBar.hide();
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            actionBar.show();
        }
    }

    /**
     * Default dictionary hooks return false; subclasses override them to handle opening or closing
     * the dictionary.
     */
    protected boolean onOpenDict () {
        return false;
    }

    protected boolean onCloseDict () {
        return false;
    }
}
