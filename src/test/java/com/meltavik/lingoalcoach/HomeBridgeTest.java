package com.meltavik.lingoalcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.TestStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The bridge jobs that the home page asks of Java; the test plays the page. */
@RunWith(RobolectricTestRunner.class)
public class HomeBridgeTest {
    private HomeActivity home;
    private Page page;
    private JSToNative bridge;

    @Before
    public void start() {
        HomeBaseActivity.deferredExp = "";
        HTMLBaseActivity.deferredFunc = "";
        TestStore.clear();
        JSToNative.connectionAlert = null;
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        page = new Page(home.webView).answer("localStorage.getItem('checked')", "checked");
        page.loaded(home.webView);
        page.waitFor("localStorage.getItem('checked')");
        page.settle(100);
        bridge = Page.bridge(home.webView);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    @Test
    public void roundTrip() throws Exception {
        // the page sees only the bridge's @JavascriptInterface methods
        assertTrue(JSToNative.class.getMethod("getInitialData").isAnnotationPresent(JavascriptInterface.class));
        bridge.setInitialData("50% 'off'");
        assertEquals("50% 'off'", bridge.getInitialData());
        bridge.getInitialData("1");
        assertEquals("window.cordova.callback(1, '50% \\'off\\'')", page.waitFor("window.cordova.callback(1,"));
        bridge.getInitialDataParams("callback=cbInit");
        assertEquals("cbInit('50\u0001 \\'off\\'')", page.waitFor("cbInit("));

        bridge.setJSOverride("override=" + enc("x='y'") + "&callback=cbSet");
        assertEquals("cbSet('x=\\'y\\'')", page.waitFor("cbSet("));
        bridge.getJSOverride("callback=cbGet");
        assertEquals("cbGet('x=\\'y\\'')", page.waitFor("cbGet("));

        // the page reads the expression being evaluated, then answers it
        bridge.checkReadyStates("states=loaded&callback=cbStates");
        long end = System.currentTimeMillis() + 5000;
        while (!String.valueOf(shadowOf(home.webView).getLastEvaluatedJavascript()).contains("checkReadyStates")
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
        assertEquals("window.poly.users.core.checkReadyStates('loaded')", bridge.getLastExpression());
        page.answer("checkReadyStates", "'ready'");
        assertEquals("cbStates('ready')", page.waitFor("cbStates("));
    }

    @Test
    public void filesForThePage() throws Exception {
        File dir = home.getFilesDir();
        bridge.getDocumentsDir("1");
        assertEquals("window.cordova.callback(1, '" + dir.getAbsolutePath() + "')", page.waitFor("callback(1,"));

        bridge.writeFile("2", "notes.txt", "it's here");
        page.waitFor("callback(2,");
        assertEquals("it's here", read(new File(dir, "notes.txt")));
        bridge.readFile("3", "notes.txt");
        assertEquals("window.cordova.callback(3, 'it\\'s here')", page.waitFor("callback(3,"));

        page.answer("window.poly.getSaved()", "{\"a\":1}");
        bridge.writeFile("filename=saved.json&getdata=getSaved&host=main&callback=cbWrite");
        assertEquals("cbWrite()", page.waitFor("cbWrite("));
        assertTrue(page.find("window.poly && window.poly.getSaved ? window.poly.getSaved() : ''") != null);
        bridge.readFile("filename=saved.json&callback=cbRead");
        assertEquals("cbRead({\"a\":1})", page.waitFor("cbRead("));

        bridge.renameFile("4", dir.getAbsolutePath(), "notes.txt", "renamed.txt");
        assertEquals("window.cordova.callback(4, 'true')", page.waitFor("callback(4,"));
        assertFalse(new File(dir, "notes.txt").exists());
        bridge.getFileSize("5", "renamed.txt");
        assertEquals("window.cordova.callback(5, '9')", page.waitFor("callback(5,"));

        File books = new File(dir, "books");
        assertTrue(new File(books, "b1/ch").mkdirs() && new File(books, "b2").mkdirs());
        bridge.getDirectories("6", "file://" + books.getAbsolutePath() + "/b1");
        assertEquals("window.cordova.callback(6, '" + books.getAbsolutePath() + "/b1/ch')", page.waitFor("callback(6,"));
        bridge.removeDirectory("7", "b1");
        page.waitFor("callback(7,");
        assertFalse(new File(books, "b1").exists());
        bridge.deleteFolder("folder=b2");
        assertTrue(page.until(() -> !new File(books, "b2").exists()));

        String asset = bridge.readFileFromAssetsSync("www/menu.html");
        assertTrue(asset, asset.contains("<title>menu.html</title></head><body>"));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void filesStayInsideTheFilesFolder() throws Exception {
        File dir = home.getFilesDir();
        String parent = dir.getParent();
        File outside = new File(parent, "outside.txt");
        Files.write(outside.toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        new File(dir, "keep").mkdirs();
        new File(dir, "books").mkdirs();

        // writes inside by relative, absolute and file:// paths; none through .., absolute, file:// or a name-prefix sibling
        bridge.writeFile("1", "in1.txt", "x");
        bridge.writeFile("2", dir + "/in2.txt", "x");
        bridge.writeFile("3", "file://" + dir + "/in3.txt", "x");
        bridge.writeFile("4", "../out1.txt", "x");
        bridge.writeFile("5", parent + "/out2.txt", "x");
        bridge.writeFile("6", "file://" + parent + "/out3.txt", "x");
        bridge.writeFile("7", dir + "2.txt", "x");
        page.waitFor("callback(7,");
        assertTrue(new File(dir, "in1.txt").exists() && new File(dir, "in2.txt").exists() && new File(dir, "in3.txt").exists());
        assertFalse(new File(parent, "out1.txt").exists() || new File(parent, "out2.txt").exists()
                || new File(parent, "out3.txt").exists() || new File(dir + "2.txt").exists());

        bridge.readFile("8", "../outside.txt");
        assertEquals("window.cordova.callback(8, '')", page.waitFor("callback(8,"));
        bridge.readFile("filename=" + enc(outside.getAbsolutePath()) + "&callback=cbRead");
        assertEquals("cbRead()", page.waitFor("cbRead("));
        bridge.getFileSize("9", "../outside.txt");
        assertEquals("window.cordova.callback(9, '0')", page.waitFor("callback(9,"));
        bridge.renameFile("10", dir.getAbsolutePath(), "in1.txt", "../moved.txt");
        assertEquals("window.cordova.callback(10, '')", page.waitFor("callback(10,"));
        bridge.getDirectories("11", "..");
        assertEquals("window.cordova.callback(11, '')", page.waitFor("callback(11,"));
        // folders are removed only inside books
        bridge.removeDirectory("12", "../keep");
        page.waitFor("callback(12,");
        bridge.deleteFolder("folder=..");
        page.settle(200);
        assertTrue(new File(dir, "in1.txt").exists() && new File(dir, "keep").isDirectory() && new File(dir, "books").isDirectory());
        assertEquals("secret", read(outside));
    }

    @Test
    public void localDatabase() throws Exception {
        DbPoly db = PolyApplication.dbPoly;
        bridge.saveAnalysis("book", "1", "2", "text", "A1", "U1", "T1");
        bridge.saveAnalysis("book", "1", "2", "text", "A2", "U2", "T2");
        bridge.saveAnalysis("other", "1", "2", "text", "B", "U", "T");
        bridge.getAnalysis("1", "book", "1", "2", "text");
        assertEquals("window.cordova.callback(1, '[{\"analyzed\":\"A1\",\"userData\":\"U1\",\"analyzedTokens\":\"T1\"}]')",
                page.waitFor("callback(1,"));
        bridge.deleteAnalyses("book");
        bridge.getAnalysis("2", "book", "1", "2", "text");
        assertEquals("window.cordova.callback(2, '')", page.waitFor("callback(2,"));
        assertEquals("[{\"bookName\":\"other\"}]", db.query("select bookName from analyses", null));
        bridge.clearAnalyses();
        assertEquals("", db.query("select * from analyses", null));

        bridge.saveHaveRead("article", "a1", "");
        bridge.saveHaveRead("article", "a1", "");
        bridge.saveHaveRead("post", "p1", "2024-01-02");
        bridge.getHaveRead("3", "article", "a1");
        assertEquals("window.cordova.callback(3, '[{\"id\":\"a1\",\"createdAt\":\"\"}]')", page.waitFor("callback(3,"));
        bridge.getHaveRead("4", "post", "p1");
        assertEquals("window.cordova.callback(4, '[{\"id\":\"postp1\",\"createdAt\":\"2024-01-02\"}]')", page.waitFor("callback(4,"));
        bridge.getHaveRead("kind=article&ids=a2,a1&callback=cbRead");
        assertEquals("cbRead('a1')", page.waitFor("cbRead("));

        bridge.saveParagraph("book", "1", "para");
        assertTrue(page.until(() -> db.query("select * from paragraphs", null).length() != 0));
        bridge.saveParagraph("book", "1", "para");
        bridge.getParagraph("5", "book", "1", "para");
        assertEquals("window.cordova.callback(5, '[{\"haveread\":\"true\"}]')", page.waitFor("callback(5,"));
        bridge.getParagraph("6", "book", "2", "para");
        assertEquals("window.cordova.callback(6, '')", page.waitFor("callback(6,"));
        assertEquals(1, db.queryToArray("select * from paragraphs", null).length);

        bridge.saveArticleParagraph("art", "word");
        assertTrue(page.until(() -> db.query("select * from articleParagraphs", null).length() != 0));
        bridge.getArticleParagraph("7", "art", "word");
        assertEquals("window.cordova.callback(7, '[{\"haveread\":\"true\"}]')", page.waitFor("callback(7,"));
        bridge.clearArticleParagraphs();
        bridge.getArticleParagraph("8", "art", "word");
        assertEquals("window.cordova.callback(8, '')", page.waitFor("callback(8,"));

        // the dashboard: the page's user and language, its lists and which of them were read
        File dir = home.getFilesDir();
        Files.write(new File(dir, "articles.json").toPath(), "[{\"id\":\"a1\"}]".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "tweets.json").toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        page.answer("window.poly.users.user.displayname", "Ann O'Neil").answer("getCurrentLanguage()._id", "lang1")
                .answer("getCurrentLanguage().name", "sv");
        bridge.getDashboardData("callback=cbDash");
        assertEquals("cbDash('Ann O\\'Neil', 'lang1', 'sv', [{\"id\":\"a1\"}], [], 'a1', 'p1')", page.waitFor("cbDash("));
        bridge.getDashboardData("clearHaveRead=true&callback=cbClear");
        assertEquals("cbClear('Ann O\\'Neil', 'lang1', 'sv', [{\"id\":\"a1\"}], [], '', '')", page.waitFor("cbClear("));
        bridge.getHaveRead("9", "article", "a1");
        assertEquals("window.cordova.callback(9, '')", page.waitFor("callback(9,"));
    }

    @Test
    public void haveReadIdWalk() {
        for (String id : new String[]{"a3", "a10", "a1", "b7"})
            bridge.saveHaveRead("article", id, "");
        bridge.saveHaveRead("article", "a5", "2024-01-01");
        bridge.saveHaveRead("post", "p2", "2024-01-05");
        bridge.saveHaveRead("post", "p9", "2024-03-01");
        bridge.saveHaveRead("post", "p4", "2024-01-20");

        // unsorted ids, some unread, one read but dated (not an article), one beyond the range asked
        bridge.getHaveRead("kind=article&ids=a3,a2,a5,a10,a1&callback=cb1");
        assertEquals("cb1('a1,a10,a3')", page.waitFor("cb1("));
        bridge.getHaveRead("kind=post&ids=p9,p4,p5,p2&minCreatedAt=2024-01-01&maxCreatedAt=2024-02-01&callback=cb2");
        assertEquals("cb2('p2,p4')", page.waitFor("cb2("));
        bridge.getHaveRead("kind=article&ids=x1,x2&callback=cb3");
        assertEquals("cb3('')", page.waitFor("cb3("));
        bridge.getHaveRead("kind=article&ids=b7&callback=cb4");
        assertEquals("cb4('b7')", page.waitFor("cb4("));
    }

    private AlertDialog dialog(Runnable call) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        call.run();
        assertTrue(page.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String click(AlertDialog dialog, int button, String part) {
        page.evaluated.clear();
        dialog.getButton(button).performClick();
        return page.waitFor(part);
    }

    private String toast(Runnable call) {
        Toast before = ShadowToast.getLatestToast();
        call.run();
        assertTrue(page.until(() -> ShadowToast.getLatestToast() != before));
        TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9)); // the toast ends
        return text.getText() + (text.getCurrentTextColor() == Color.RED ? " (error)" : "");
    }

    @Test
    public void dialogs() {
        AlertDialog d = dialog(() -> bridge.alertAndroid("Hello"));
        assertEquals("Hello", shadowOf(d).getMessage());
        assertEquals("window.poly.okFunc && window.poly.okFunc()", click(d, AlertDialog.BUTTON_POSITIVE, "okFunc"));
        assertEquals("Failed", shadowOf(dialog(() -> bridge.showError("Failed"))).getMessage());
        assertEquals("Bad thing", shadowOf(dialog(() -> bridge.showErrorWithParams("data=Bad%20thing"))).getMessage());

        d = dialog(() -> bridge.confirm("Sure?", "Yes", "No"));
        assertEquals("Yes", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("window.poly.cancelFunc()", click(d, AlertDialog.BUTTON_NEGATIVE, "cancelFunc"));
        d = dialog(() -> bridge.confirm("msg=Delete%3F&okText=Delete&cancelText=Keep&tag=5"));
        assertEquals("Delete?", shadowOf(d).getMessage());
        assertEquals("Keep", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("window.poly.confirmOK5 && window.poly.confirmOK5()", click(d, AlertDialog.BUTTON_POSITIVE, "confirmOK5"));
        d = dialog(() -> bridge.confirm("msg=Delete%3F&tag=6&cancelText=Keep"));
        assertEquals("window.poly.confirmCancel6()", click(d, AlertDialog.BUTTON_NEGATIVE, "confirmCancel6"));
        d = dialog(() -> bridge.alert("msg=Note"));
        assertEquals("Note", shadowOf(d).getMessage());
        assertEquals("window.poly.confirmOK0 && window.poly.confirmOK0()", click(d, AlertDialog.BUTTON_POSITIVE, "confirmOK0"));

        d = dialog(() -> bridge.unavailableFeatureMessage("Only for members: <u>subscribe</u>"));
        TextView text = (TextView) shadowOf(d).getView();
        assertEquals("Only for members: subscribe", text.getText().toString());
        UnderlineSpan[] underline = ((Spanned) text.getText()).getSpans(0, 100, UnderlineSpan.class);
        assertEquals(18, ((Spanned) text.getText()).getSpanStart(underline[0]));
        assertEquals(27, ((Spanned) text.getText()).getSpanEnd(underline[0]));
        text.performClick();
        page.waitFor("window.poly.users.core.openSubscribe()");

        assertEquals("You have opened the 5 book pages you are allowed. Try again in 2 hours.",
                shadowOf(dialog(() -> bridge.checkIt(2, "_book", 5))).getMessage());
        assertEquals("You have opened the 3 easy articles you are allowed. Try again in 1 hour.",
                shadowOf(dialog(() -> bridge.checkIt("remains=1&contentType=_easyArticle&allowed=3"))).getMessage());

        d = dialog(() -> bridge.select("list=Lists%01Words&callback=cbSelect"));
        assertEquals("Where do you want to save it?", shadowOf(d).getTitle());
        assertEquals("Words", shadowOf(d).getItems()[1]);
        shadowOf(d).clickOnItem(1);
        assertEquals("cbSelect(1)", page.waitFor("cbSelect("));

        d = dialog(() -> bridge.refreshArticlesOnError());
        assertEquals("The articles could not be loaded. Tap OK to try again.", shadowOf(d).getMessage());
        assertEquals("window.poly.refreshData()", click(d, AlertDialog.BUTTON_POSITIVE, "refreshData"));
        d = dialog(() -> bridge.refreshArticlesOnError(""));
        assertEquals("window.poly.refreshData()", click(d, AlertDialog.BUTTON_POSITIVE, "refreshData"));

        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        bridge.checkConnection("url=x");
        assertFalse(JSToNative.connectionAlert != null && JSToNative.connectionAlert.isShowing());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        d = dialog(() -> bridge.checkConnection("url=x"));
        assertEquals("LingoAl Coach needs an internet connection. Please check your connection.", shadowOf(d).getMessage());
        // the next failure, on another screen, shows its alert there
        d.dismiss();
        HTMLContentActivity other = Robolectric.buildActivity(HTMLContentActivity.class,
                new Intent(home, HTMLContentActivity.class).putExtra("url", "file:///android_asset/www/support.html")).setup().get();
        d = dialog(() -> bridge.checkConnection("url=x"));
        assertSame(other, ((ContextWrapper) d.getContext()).getBaseContext());

        // the page's own alert lets its script go on once it is closed
        boolean[] confirmed = new boolean[1];
        JsResult result = new JsResult(r -> confirmed[0] = true);
        d = dialog(() -> shadowOf(home.webView).getWebChromeClient().onJsAlert(home.webView, "file:///android_asset/www/index.html", "Saved", result));
        assertEquals("Saved", shadowOf(d).getMessage());
        d.dismiss();
        assertTrue(page.until(() -> confirmed[0]));
    }

    @Test
    public void toasts() {
        assertEquals("Saved", toast(() -> bridge.showToast("Saved", false, false)));
        assertEquals("Cancel (error)", toast(() -> bridge.showToast("msg=localize:Button_Cancel&isLong=true&isError=true")));
        page.answer("window.poly.localize('greet')", "Hi there");
        assertEquals("Hi there", toast(() -> bridge.showToast("localizeJS:greet", true, false)));
        assertEquals("Hi there", toast(() -> bridge.showToast("msg=localizeJS:greet")));
        assertEquals("This video has no subtitles. (error)", toast(() -> bridge.restartVideo()));

        // a long toast is shown again while its 8 s last, as the system's own time for it is shorter
        Toast before = ShadowToast.getLatestToast();
        bridge.showToast("Kept", true, false);
        assertTrue(page.until(() -> ShadowToast.getLatestToast() != before));
        int shown = ShadowToast.shownToastCount();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(ShadowToast.shownToastCount() > shown);
    }

    @Test
    public void lateAnswerOfAClosedScreenIsNotTheNextAnswer() {
        // the app waits for a screen's page, and the screen closes before the page answers
        ActivityController<HTMLContentActivity> other = Robolectric.buildActivity(HTMLContentActivity.class,
                new Intent(home, HTMLContentActivity.class).putExtra("url", "file:///android_asset/www/support.html")).setup();
        WebView closed = other.get().webView;
        NativeToJS nativeToJS = PolyApplication.mainNativeToJS;
        String[] got = new String[2];
        nativeToJS.handler.post(() -> got[0] = nativeToJS.eval("window.poly.first()", closed));
        assertTrue(page.until(() -> String.valueOf(shadowOf(closed).getLastEvaluatedJavascript()).contains("first()")));
        String first = shadowOf(closed).getLastEvaluatedJavascript();
        other.pause().stop().destroy();
        assertTrue(page.until(() -> "".equals(got[0])));

        // its answer comes while the app waits for the home page's answer to the next question
        nativeToJS.handler.post(() -> got[1] = nativeToJS.eval("window.poly.second()", home.webView));
        // (a Page that watches nothing runs the app without answering)
        assertTrue(new Page().until(() -> String.valueOf(shadowOf(home.webView).getLastEvaluatedJavascript()).contains("second()")));
        Page.bridge(closed).retVal("late", Integer.parseInt(first.replaceAll("(?s).*first\\(\\), (\\d+)\\).*", "$1")));
        page.answer("window.poly.second()", "own");
        assertTrue(page.until(() -> got[1] != null));
        assertEquals("own", got[1]);
    }

    private static List<String> logged(String tag) {
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            logged.add(item.msg);
        return logged;
    }

    @Test
    public void analytics() {
        bridge.logEvent("eventName=open&item=book&callback=cb");
        bridge.logEvent("poly://logEvent?eventName=watch&timed=true");
        bridge.logEvent("eventName=watch&endTimed=true&item=v1");
        bridge.logEvent("eventName=console&msg=hello");
        List<String> flurry = logged("FlurryAgent");
        assertEquals(Arrays.asList("Session started with key placeholder-api-key", "Event: open {item=book}",
                "Timed event started: watch {}"), flurry.subList(0, 3));
        assertTrue(flurry.get(3), flurry.get(3).matches("Timed event ended after \\d+ ms: watch \\{item=v1\\}"));
        assertEquals(4, flurry.size());
        assertEquals(Arrays.asList("Logging event: open {item=book}", "Logging event: watch {}"), logged("FirebaseAnalytics"));
        assertEquals("console: hello", ShadowLog.getLogsForTag("poly").stream().filter(l -> l.msg.startsWith("console"))
                .findFirst().get().msg);
    }

    /**
     * Whether Adobe's sending thread has ended. A hit that the library queues while that thread
     * ends starts no new one: it waits in the queue for the next hit, which no test sends.
     */
    private static boolean adobeSenderDone() {
        return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("ADBMobileBackgroundThread"));
    }

    @Test
    public void pageStatesReachTheAnalyticsServer() {
        assertTrue(page.until(HomeBridgeTest::adobeSenderDone));
        bridge.trackState("home", "a1", "sv");
        assertTrue(page.until(() -> TestPolyApplication.received("pageName=home", "name=a1", "category=sv")));
        assertTrue(page.until(HomeBridgeTest::adobeSenderDone));
        bridge.trackStateAdobe("state=list&contentType=words");
        assertTrue(page.until(() -> TestPolyApplication.received("pageName=list", "name=words")));
    }

    @Test
    public void perSessionEventsAreLoggedOncePerSession() {
        bridge.logEvent("eventName=first&perSession=true");
        bridge.logEvent("eventName=first&perSession=true");
        bridge.logEvent("eventName=second&perSession=true");
        bridge.logEvent("eventName=plain");
        bridge.logEvent("eventName=plain");
        bridge.logEvent("eventName=plain&perSession=true");
        bridge.logEvent("eventName=plain&perSession=true");
        bridge.logEvent("eventName=first");
        assertEquals(Arrays.asList("Logging event: first {}", "Logging event: second {}", "Logging event: plain {}",
                "Logging event: plain {}", "Logging event: plain {}", "Logging event: first {}"), logged("FirebaseAnalytics"));
    }

    private String title() {
        TextView title = home.getSupportActionBar().getCustomView().findViewWithTag("actionBarTitleView");
        return title.getText().toString();
    }

    @Test
    public void screenState() {
        bridge.showToolbar("show=false");
        assertTrue(page.until(() -> !home.getSupportActionBar().isShowing()));
        bridge.showToolbar("show=true");
        assertTrue(page.until(() -> home.getSupportActionBar().isShowing()));

        bridge.preventLock("");
        assertTrue(page.until(() -> (home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0));
        bridge.allowLock("");
        assertTrue(page.until(() -> (home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0));

        assertTrue(bridge.isInteractive());
        shadowOf((PowerManager) home.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        assertFalse(bridge.isInteractive());

        View progress = home.findViewById(R.id.progress_bar_htmlcontent);
        bridge.showLoading("");
        assertTrue(page.until(() -> progress.getVisibility() == View.VISIBLE));
        bridge.hideLoading("");
        assertTrue(page.until(() -> progress.getVisibility() == View.GONE));

        bridge.setTitle("title=My%20words");
        assertTrue(page.until(() -> home.getSupportActionBar().getCustomView() != null && title().equals("My words")));
        bridge.onShowPage("page=profile&title=Profile&notSignedIn=false");
        assertTrue(page.until(() -> home.getCurrPage().equals("profile") && title().equals("Profile")));

        // the home screen keeps its page through these
        bridge.onLeavePage("page=profile");
        bridge.historyChange("");
        bridge.goBackPostAction("");
        bridge.onPageReady();
        page.settle(100);
        assertEquals("profile", home.getCurrPage());
        assertEquals("Profile", title());
        assertFalse(home.isFinishing());
    }

    @Test
    public void accountData() {
        bridge.signin("email=" + enc("ann@example.com") + "&password=" + enc("p'w") + "&callback=cbIn");
        assertEquals("cbIn()", page.waitFor("cbIn("));
        assertTrue(page.find("window.poly.users.signin('ann@example.com', 'p\\'w', false)") != null);
        bridge.signup("email=" + enc("ann@example.com") + "&password=pw&displayName=Ann&callback=cbUp");
        assertEquals("cbUp()", page.waitFor("cbUp("));
        assertTrue(page.find("window.poly.users.signup('ann@example.com', 'pw', 'Ann')") != null);
        bridge.signOut("");
        page.waitFor("window.poly.users.signout()");
        bridge.resetPassword("email=" + enc("ann@example.com"));
        page.waitFor("window.poly.users.forgotPassword('ann@example.com')");

        page.answer("window.poly.users.user.displayname", "Ann O'Neil").answer("window.poly.users.user.email", "ann@example.com");
        bridge.getProfileData("callback=cbProfile");
        assertEquals("cbProfile('Ann O\\'Neil', 'ann@example.com')", page.waitFor("cbProfile("));
        page.answer("JSON.stringify(window.poly.users.user)", "{\"name\":\"Ann\"}");
        bridge.getUserData("callback=cbUser");
        assertEquals("cbUser('{\\\"name\\\":\\\"Ann\\\"}')", page.waitFor("cbUser("));

        page.answer("getCurrentLanguage()._id", "lang1").answer("getCurrentLanguage().name", "sv")
                .answer("getCurrentLanguage().l1", "en").answer("getCurrentLanguage().level", "3")
                .answer("JSON.stringify(window.poly.users.user.settings)", "{\"audio\":true}");
        bridge.getLanguageData("callback=cbLang");
        assertEquals("cbLang('lang1', 'sv', 'en', '3', '{\"audio\":true}')", page.waitFor("cbLang("));
        page.answer("JSON.stringify(window.poly.users.currentCategories)", "[\"news\"]").answer("getCurrentLanguage() || {}).name", "sv");
        bridge.getCategoriesData("callback=cbCats");
        assertEquals("cbCats([\"news\"], 'sv')", page.waitFor("cbCats("));
        bridge.categoriesChanged("callback=cbChanged");
        assertEquals("cbChanged()", page.waitFor("cbChanged("));
        assertTrue(page.find("window.poly.getPosts()") != null && page.find("window.poly.queryArticles()") != null);
        bridge.mapReveal("reveal=true");
        page.waitFor("window.poly.mapReveal(true)");
        bridge.signedIn("userId=u1");
        assertEquals("User id: u1", logged("FlurryAgent").get(1));
    }
}
