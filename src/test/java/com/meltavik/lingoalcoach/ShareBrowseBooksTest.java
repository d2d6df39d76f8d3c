/*
 * Tests sharing from the pages, the home screen's browse panes, the bookmark, upgrade and language
 * updates, and importing books. A local HttpServer serves fixed bytes per path and records each
 * requested path. This lets the tests check downloads of badge images and book archives without
 * the network. page.follow builds the screen that a bridge call started, and menuThen goes through
 * MenuActivity and back. resetStatics clears billing, books, language, toast, FileProvider and
 * share-type statics before and after every test, because they outlive a single activity.
 */
package com.meltavik.lingoalcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.android.billingclient.api.TestStore;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Issue 5: sharing, the home screen's browse panes, and books. */
@RunWith(RobolectricTestRunner.class)
public class ShareBrowseBooksTest {
    /**
     * A small PNG image served as the badge image; the test only checks that the shared file it
     * becomes is not empty.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    private ActivityController<HomeActivity> homeController;
    private HomeActivity home;
    private Page page;
    private HttpServer server;
    /**
     * The server's handler adds to this list on its own thread while the test thread reads it, so
     * the list is copy-on-write.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @Before
    @After
    public void resetStatics() {
        HomeBaseActivity.deferredExp = "";
        HTMLBaseActivity.deferredFunc = "";
        TestStore.clear();
        Billing.isChecked = false;
        Books.selectedList = null;
        Utils.language = "";
        ReflectionHelpers.setStaticField(Utils.class, "toast", null);
        // FileProvider keeps the files folder of an earlier test's app
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The share type, title and channel are static, so they are put back to their starting
        // values for every test.
        ReflectionHelpers.setStaticField(HTMLBaseActivity.class, "stType", 1);
        ReflectionHelpers.setStaticField(HTMLBaseActivity.class, "stTitle", "");
        ReflectionHelpers.setStaticField(HTMLBaseActivity.class, "stChannelId", "");
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    /** A server on this machine that answers each path with the given bytes. */
    private String serve(Map<String, byte[]> files) throws IOException {
        // Port 0 lets the system pick a free port, and the returned base address uses the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getPath() returns the decoded path, so a request for "%20" arrives with a space;
            // that is why the map keys contain spaces.
            requests.add(exchange.getRequestURI().getPath());
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // Unknown paths get a 404 with length -1, which sends no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null)
                    out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void startHome() {
        homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        home = homeController.get();
        page = new Page(home.webView).answer("localStorage.getItem('checked')", "checked");
        page.loaded(home.webView);
        // Waits until the home screen has evaluated its startup script containing this text, so
        // the page counts as loaded.
        page.waitFor("-webkit-user-select");
    }

    /**
     * Unwraps the chooser and checks that it wraps a send intent.
     */
    private static Intent shared(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void sharingFromThePages() throws IOException {
        startHome();
        JSToNative bridge = Page.bridge(home.webView);
        page.answer("window.poly.getShareUrl(1, '')", "https://share.example/a1");
        bridge.doShare("");
        Intent send = shared(page.started(home));
        assertEquals("text/plain", send.getType());
        assertEquals("https://share.example/a1", send.getStringExtra(Intent.EXTRA_TEXT));

        bridge.sendShare("url=" + Uri.encode("https://share.example/b2"));
        assertEquals("https://share.example/b2", shared(page.started(home)).getStringExtra(Intent.EXTRA_TEXT));
        // An empty url starts nothing; the settle gives any late start time to appear before the
        // null check.
        bridge.sendShare("url=");
        page.settle(200);
        assertNull(shadowOf(home).getNextStartedActivity());

        // the page's share parameters, on the pages that have them
        page.answer("window.poly.getShareParams()", "{id:5}");
        // The page's share parameters are asked only on the book page: the call made while on
        // vocab never reaches its callback.
        bridge.onShowPage("page=vocab&title=Words");
        assertTrue(page.until(() -> home.getCurrPage().equals("vocab")));
        bridge.getShareParams("callback=gotParamsVocab");
        bridge.onShowPage("page=book&title=Book");
        assertTrue(page.until(() -> home.getCurrPage().equals("book")));
        bridge.getShareParams("callback=gotParams");
        page.waitFor("gotParams({id:5})");
        assertNull(page.find("gotParamsVocab"));

        // a post reported by the page
        bridge.openArticleByUrl("ref=r1&type=2&poster=p1&date=2024-01-02");
        // A post reported by the page is added with true as the last argument, and a "Posted."
        // toast confirms it.
        page.waitFor("window.poly.addPosted('r1', '2', 'p1', '2024-01-02', true)");
        assertEquals("Posted.", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());

        // the badge page shares the badge's image, loaded from its address
        String base = serve(Map.of("/badge 7.png", PNG));
        // Android creates the manifest's providers when the app starts; Robolectric leaves it to the test
        Robolectric.setupContentProvider(PicassoProvider.class, "com.meltavik.lingoalcoach.com.squareup.picasso");
        bridge.openBadge("streak-7");
        HTMLContentActivity badge = page.follow(home, homeController, HTMLContentActivity.class).get();
        // The text is built as title, " · ", description, a blank line, then the extended
        // description. The image address is encoded with %20, which the server sees as a space.
        Page.bridge(badge.webView).doBadgeShare("title=Streak&description=" + Uri.encode("7 days")
                + "&extendedDescription=" + Uri.encode("https://lingoal.com/b") + "&image=" + Uri.encode(base + "/badge%207.png"));
        assertTrue(page.until(() -> requests.contains("/badge 7.png")));
        System.gc(); // the image may arrive after a garbage collection
        send = shared(page.started(badge));
        assertEquals("image/*", send.getType());
        assertEquals("Streak · 7 days\n\nhttps://lingoal.com/b", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is saved under the files folder with a share_image_ name and shared through
        // the app's FileProvider as a content URI.
        assertTrue(image.toString().startsWith("content://com.meltavik.lingoalcoach.provider/files/share_image_"));
        assertTrue(new File(badge.getFilesDir(), image.getLastPathSegment()).length() > 0);
    }

    @Test
    public void articleShareAndSaveAskSignIn() {
        startHome();
        // noBrowser=true opens the article in ArticleActivity rather than the article browser.
        Page.bridge(home.webView).showArticle("noBrowser=true&filename=a1&url=" + Uri.encode("https://news.example/a1") + "&title=A1");
        ActivityController<ArticleActivity> articleC = page.follow(home, homeController, ArticleActivity.class);
        ArticleActivity article = articleC.get();
        Page.bridge(article.webView).showArticleTitle("Big news", false, false);
        // The title the page reports is kept in savedTitle and is later used as the share subject
        // and in the share URL query.
        assertTrue(page.until(() -> "Big news".equals(article.savedTitle)));

        // Sharing an article needs a signed-in user; the share URL is asked for by type 1 and the
        // saved title.
        page.answer("isSignedIn()", "true").answer("window.poly.getShareUrl(1, 'Big news')", "https://share.example/big");
        menuThen(articleC, JSToNative::shareArticle);
        Intent send = shared(page.started(article));
        assertEquals("Big news", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://share.example/big", send.getStringExtra(Intent.EXTRA_TEXT));

        // An empty sign-in answer makes saving ask the user to sign in first.
        page.answer("isSignedIn()", "");
        menuThen(articleC, JSToNative::saveArticle);
        assertTrue(page.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please sign in to share or save. Sign in now?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(HomeActivity.class.getName(), page.started(article).getComponent().getClassName());
        // Confirming goes home and leaves an expression that makes the home page start signing up.
        assertEquals("window.poly.deferredSignUp = true", HomeBaseActivity.deferredExp);

        // a website in the article browser is shared with its channel data
        page.answer("getCurrentLanguage()", "de").answer("getArticleMetadata(true, 'https://site.example/a')", "&url=site");
        Page.bridge(home.webView).openArticleBrowser("type=websites&direct=1&url=" + Uri.encode("https://site.example/a"));
        ActivityController<ArticleBrowserActivity> browserC = page.follow(article, articleC, ArticleBrowserActivity.class);
        menuThen(browserC, JSToNative::shareArticle);
        assertEquals("lang=de&type=web-article&url=site&lingvis-material=lingvissdk-no-list",
                shared(page.started(browserC.get())).getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Opens the menu over the screen, makes the given menu call, and brings the screen back. */
    private void menuThen(ActivityController<? extends HTMLBaseActivity> screen, java.util.function.Consumer<JSToNative> call) {
        Page.bridge(screen.get().webView).openMenu("kind=topic&params=&iconToShow=topic");
        ActivityController<MenuActivity> menuC = page.follow(screen.get(), screen, MenuActivity.class);
        call.accept(Page.bridge(menuC.get().webView));
        assertTrue(page.until(menuC.get()::isFinishing));
        menuC.pause().stop().destroy();
        screen.restart().resume();
    }

    @Test
    public void homeBrowsePanesBookmarkUpgradeLanguage() {
        startHome();
        JSToNative bridge = Page.bridge(home.webView);
        WebView books = home.findViewById(R.id.browseBooksWebView);
        // Fractional sizes are accepted: a header height of 50.4 gives the same top margin as 50.
        bridge.showBrowse("type=books&lang=en&headerHeight=50.4&footerHeight=60");
        assertTrue(page.until(() -> books.getVisibility() == View.VISIBLE));
        assertTrue(shadowOf(books).getLastLoadedUrl().contains("feedbooks.com/search?") && shadowOf(books).getLastLoadedUrl().contains("&lang=en&"));
        assertMargins(books, 50, 60);
        // Only the header offset moves the pane: the top margin becomes 80 while the bottom stays
        // at 60 despite footerOffset=10.
        bridge.offsetBrowse("type=books&headerOffset=80&footerOffset=10");
        assertTrue(page.until(() -> ((FrameLayout.LayoutParams) books.getLayoutParams()).topMargin == Utils.dpToPx(80)));
        assertMargins(books, 80, 60);
        // Refreshing for Polish loads a different book site in the same pane.
        bridge.refreshDashboard("lang=pl");
        assertTrue(page.until(() -> "https://wolnelektury.pl".equals(shadowOf(books).getLastLoadedUrl())));
        bridge.hideBrowse("type=books");
        assertTrue(page.until(() -> books.getVisibility() == View.GONE));
        // Hiding a pane also evaluates a pause call in it.
        assertEquals("window.lingVisSdk_ext_yt_pause()", shadowOf(books).getLastEvaluatedJavascript());
        WebView yt = home.findViewById(R.id.browseYTWebView);
        bridge.showBrowse("type=yt&lang=en&headerHeight=10&footerHeight=0");
        assertTrue(page.until(() -> yt.getVisibility() == View.VISIBLE));
        assertEquals("https://www.youtube.com", shadowOf(yt).getLastLoadedUrl());
        bridge.hideBrowse("type=yt");
        assertTrue(page.until(() -> yt.getVisibility() == View.GONE));

        // the language, given or asked from the page
        bridge.updateLanguage("lang=de");
        // A given language is set at once; with none given, it is asked from the page and set
        // later, hence the wait that follows.
        assertEquals("de", Utils.language);
        page.answer("(window.poly.users.getCurrentLanguage()||{}).name", "fr");
        bridge.updateLanguage("");
        assertTrue(page.until(() -> Utils.language.equals("fr")));

        // the bookmark shows on its page, filled when bookmarked, and tells the page when tapped
        bridge.onShowPage("page=vocab&title=Words");
        // The bookmark shows only while the page it names is the current one; a bookmark for
        // profile while on vocab hides it.
        bridge.displayBookmark("onBookmark=1&page=vocab");
        assertTrue(page.until(() -> Page.optionsMenu(home).findItem(R.id.action_bookmark).isVisible()));
        assertEquals(R.drawable.bookmark_yes, shadowOf(Page.optionsMenu(home).findItem(R.id.action_bookmark).getIcon()).getCreatedFromResId());
        // Tapping the bookmark only tells the page; the icon changes when the page sends
        // displayBookmark again.
        home.onOptionsItemSelected(Page.optionsMenu(home).findItem(R.id.action_bookmark));
        page.waitFor("window.poly.bookmarkPressed && window.poly.bookmarkPressed()");
        bridge.displayBookmark("onBookmark=&page=vocab");
        assertTrue(page.until(() -> shadowOf(Page.optionsMenu(home).findItem(R.id.action_bookmark).getIcon()).getCreatedFromResId() == R.drawable.bookmark_no));
        bridge.displayBookmark("onBookmark=1&page=profile");
        assertTrue(page.until(() -> !Page.optionsMenu(home).findItem(R.id.action_bookmark).isVisible()));

        // UPGRADE while unpaid and offered by the page; it opens the offer
        page.answer("showUpgrade()", "true");
        page.settle(1000); // one tap a second
        // UPGRADE appears only while the page offers it and billing has not been checked; once
        // Billing.isChecked is true, the same update removes it.
        bridge.updateUpgrade("");
        assertTrue(page.until(() -> upgradeView(home) != null));
        upgradeView(home).performClick();
        page.waitFor("window.poly.users.core.openSubscribe()");
        Billing.isChecked = true;
        bridge.updateUpgrade("");
        assertTrue(page.until(() -> upgradeView(home) == null));
    }

    @Test
    public void booksImportedAndOffered() throws IOException {
        startHome();
        String base = serve(Map.of("/books/My Book.epub", book("Chapter one"), "/books/Pane.epub", book("Pane"),
                "/books/Page.epub", book("Page"), "/books/Broken.epub", "not a zip".getBytes()));
        JSToNative bridge = Page.bridge(home.webView);
        String dir = home.getFilesDir().getAbsolutePath() + "/books/";

        // a download, offered as selected when the browse pane listed it; none from a server that
        // can't be reached, nor a broken archive
        int closed;
        // Binding and then closing a socket yields a port nothing listens on, so the download from
        // it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        bridge.addBook("url=" + Uri.encode("http://127.0.0.1:" + closed + "/books/Cut.epub"));
        bridge.addBook("url=" + Uri.encode(base + "/books/Broken.epub"));
        // The selected list is matched by book name, so My_Book is offered with true as the fourth
        // argument and its source address as the fifth.
        Books.selectedList = new String[]{"https://www.feedbooks.com/book/My_Book.epub"};
        String url = base + "/books/My%20Book.epub";
        bridge.addBook("url=" + Uri.encode(url));
        // The space in the file name becomes an underscore in the folder and book name.
        assertEquals("window.poly.canAddBook('file://" + dir + "My_Book/', false, 'My_Book', true, '" + url + "')",
                page.waitFor("'My_Book'"));
        // Neither the unreachable download nor the archive that isn't a zip leads to a canAddBook
        // call.
        assertNull(page.find("'Cut'"));
        assertNull(page.find("'Broken'"));
        assertEquals("Chapter one", read(dir + "My_Book/OEBPS/ch1.xhtml"));

        // a local file
        File local = new File(home.getCacheDir(), "Local Book.zip");
        Files.write(local.toPath(), book("Local"));
        bridge.addBook("url=" + Uri.encode("file://" + local.getPath()));
        // A local file is offered with false and an empty source address, since it was neither
        // selected nor downloaded.
        assertEquals("window.poly.canAddBook('file://" + dir + "Local_Book/', false, 'Local_Book', false, '')",
                page.waitFor("'Local_Book'"));
        assertEquals("Local", read(dir + "Local_Book/OEBPS/ch1.xhtml"));

        bridge.showBook("folderName=My_Book");
        // Showing an imported book offers its folder with true as the second argument.
        page.waitFor("window.poly.canAddBook('file://" + dir + "My_Book/', true)");

        // .epub links in the books pane and in a content page
        bridge.showBrowse("type=books&lang=en");
        WebView pane = home.findViewById(R.id.browseBooksWebView);
        assertTrue(page.until(() -> pane.getVisibility() == View.VISIBLE));
        // The pane's client takes over .epub links, even with a query string, and starts the
        // download; other links such as mailto are left to the WebView.
        assertTrue(shadowOf(pane).getWebViewClient().shouldOverrideUrlLoading(pane, request(base + "/books/Pane.epub?dl=1")));
        assertFalse(shadowOf(pane).getWebViewClient().shouldOverrideUrlLoading(pane, request("mailto:books@example.com")));
        page.waitFor("'Pane'");
        assertEquals("Pane", read(dir + "Pane/OEBPS/ch1.xhtml"));
        bridge.openUrl("url=" + Uri.encode("https://lingoal.com/books"));
        HTMLContentActivity content = page.follow(home, homeController, HTMLContentActivity.class).get();
        // The content page's client handles .epub links the same way, through the String form of
        // shouldOverrideUrlLoading.
        assertTrue(shadowOf(content.webView).getWebViewClient().shouldOverrideUrlLoading(content.webView, base + "/books/Page.epub"));
        page.waitFor("'Page'");
        assertEquals("Page", read(dir + "Page/OEBPS/ch1.xhtml"));
    }

    /**
     * Builds a minimal EPUB archive: a mimetype entry first, then one chapter whose text the tests
     * read back after import.
     */
    private static byte[] book(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("mimetype"));
            zip.write("application/epub+zip".getBytes());
            zip.putNextEntry(new ZipEntry("OEBPS/ch1.xhtml"));
            zip.write(text.getBytes());
        }
        return bytes.toByteArray();
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    /**
     * A main-frame GET request with a user gesture, built for calling the pane's
     * shouldOverrideUrlLoading directly.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Margins are compared in pixels, using the same dp conversion the screen uses.
     */
    private static void assertMargins(WebView view, int top, int bottom) {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(Utils.dpToPx(top), p.topMargin);
        assertEquals(Utils.dpToPx(bottom), p.bottomMargin);
    }

    /**
     * Returns null when the action bar has no custom view or that view holds no view tagged
     * actionBarUpgrade.
     */
    private static View upgradeView(HomeActivity activity) {
        View custom = activity.getSupportActionBar().getCustomView();
        return custom == null ? null : custom.findViewWithTag("actionBarUpgrade");
    }
}
