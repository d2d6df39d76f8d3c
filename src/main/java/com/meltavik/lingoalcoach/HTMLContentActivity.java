/*
 * Shows a web page in a WebView, taking its URL from the intent extra "url" and adding query flags
 * for the active brand. A progress bar follows page loading, and link clicks are routed by an
 * ordered chain of checks. These either keep a link in the WebView, open it in an external viewer
 * with or without a confirmation dialog, or import a book. setBrand sets the action bar logo from
 * the brand and language, and subclasses can supply another layout through getLayoutId.
 */
package com.meltavik.lingoalcoach;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;

public class HTMLContentActivity extends HTMLBaseActivity {

    private ProgressBar progressBar;
    protected String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // getLayoutId is overridable, and the layout must contain the WebView and progress bar ids
        // looked up below.
        setContentView(getLayoutId());

        webView = findViewById(R.id.webViewContent);

        super.afterCreate();

        progressBar = findViewById(R.id.progress_bar_htmlcontent);

        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);

        listenToWebView(webView);

        Bundle bundle = getIntent().getExtras();
        // Without extras the method returns early, so no page loads and neither the background
        // colour nor the logo is set.
        if (bundle == null)
            return;

        url = bundle.getString("url");
        if (url != null) {
            // Example: "a.html" becomes "a.html?isSwiss=true" and "a.html?x=1" becomes
            // "a.html?x=1&isSwiss=true"; if both flags apply, the second sees the "?" added by the
            // first and uses "&".
            if (Utils.isSwiss())
                url = url + (url.contains("?") ? "&" : "?") + "isSwiss=true";
            if (Utils.isFinn())
                url = url + (!url.contains("?") ? "?" : "&") + "isFinn=true";
            webView.loadUrl(url);
        }
        findViewById(R.id.htmlContentLayout)
                .setBackgroundColor(Color.parseColor(Utils.isFinn() ? "#18447E" :
                        Utils.isDark() ? "#000000" : "#dbf2d6"));

        setBrand();
    }

    /**
     * A static one-shot action run on the next resume of any instance of this class or its
     * subclasses, then cleared.
     */
    public static Runnable runOnResume;

    @Override
    protected void onResume() {
        super.onResume();
        if (runOnResume == null)
            return;
        runOnResume.run();
        runOnResume = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the home or up button is handled here, and it behaves like back.
        if (id != android.R.id.home)
            return super.onOptionsItemSelected(item);

        onBackPressed();
        return true;
    }

    @Override
    protected void onLoadProgress(WebView view, int newProgress) {
        // At 100 the bar hides; below that it reappears if hidden and is capped at 95, so 98 shows
        // as 95 until loading completes.
        if (newProgress >= 100) {
            progressBar.setVisibility(ProgressBar.GONE);
            return;
        }
        if (newProgress < 100 && progressBar.getVisibility() == ProgressBar.GONE)
            progressBar.setVisibility(ProgressBar.VISIBLE);
        progressBar.setProgress(newProgress > 95 ? 95 : newProgress);
    }

    @Override
    protected boolean onShouldOverrideUrlLoading(WebView view, String url) {

        if (url.endsWith("ignore-dont-open"))
            return true;

        // A link to the page already shown loads inside the WebView.
        if (url.compareToIgnoreCase(webView.getUrl()) == 0) // starts loading currently viewed page
            return false;

        if (url.contains("/api/email/"))
            return false;

        if (url.endsWith("-lingVis-gotobrowser")) {
            // Everything before the first marker is opened externally, so
            // "page-lingVis-gotobrowser" opens "page".
            String realUrl = url.split("-lingVis-gotobrowser")[0];
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(realUrl)));
            return true;
        }

        // One trailing slash is removed before parsing and before every suffix and prefix test
        // below.
        if (url.endsWith("/"))
            url = url.substring(0, url.length() - 1);

        Uri uri = Uri.parse(url);

        String scheme = uri.getScheme() == null ? "" : uri.getScheme();
        String host = uri.getHost() == null ? "" : uri.getHost();
        String path = uri.getPath() == null ? "" : uri.getPath();

        // "-polybookdownloadany" does not end with "-polybookdownload", so at most one of these
        // flags is true.
        final boolean isBookDownload = url.toLowerCase().endsWith("-polybookdownload");
        final boolean isBookDownloadAny = url.toLowerCase().endsWith("-polybookdownloadany");

        if ( isBookDownload || isBookDownloadAny ) {

            String text;
            String appName = Utils.appDisplayName();
            if (isBookDownload)
                text =  String.format(getResources().getString(R.string.Dashboard_DownloadBooks), appName, appName);
            else
                text =  String.format(getResources().getString(R.string.Dashboard_DownloadBooksAny), appName, appName);

            final String downloadUrl = url;
            new AlertDialog.Builder(this)
                    .setMessage(text)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(getResources().getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Cuts the marker's length off the original-case URL; the lowercase
                            // copy was used only for the test, and both have the same length.
                            String importUrl = downloadUrl.substring(0, downloadUrl.length() -
                                    (isBookDownload ? "-polybookdownload" : "-polybookdownloadany").length());
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(importUrl));
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.Button_Cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
            return true;
        }

        // The import address is rebuilt from scheme, authority and path, so any query or fragment
        // is dropped.
        if (path.endsWith(".epub")) {
            final String realUrl = scheme + "://" + uri.getAuthority() + path;
            Books.importBook(realUrl, null);
            return true;
        }

        // These prefixes stay inside the WebView; they are tested before the external-site list
        // below, which covers the same host more broadly.
        if (url.startsWith("https://sprakkraft.org/www") || url.startsWith("https://sprakkraft.org/app"))
            return false;

        // Only the Uri used for opening is stripped; the prefix tests below still see the original
        // URL with its marker.
        if (url.endsWith("-gotobrowser"))
            uri = Uri.parse(url.split("-gotobrowser")[0]);

        // Links to these sites open externally without asking.
        if (url.startsWith("https://sprakkraft.org/") ||
                url.startsWith("https://lingoal.com/") ||
                url.startsWith("https://meltavik.com/") ||
                url.startsWith("https://yle.fi/")) {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }

        // Any other link asks first, with a separate message when the host contains youtube.com.
        int resname = host.contains("youtube.com") ? R.string.Open_In_YouTube : R.string.Open_External;
        String strOpenExternal = getResources().getString(resname);

        final Uri finalUri = uri;
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(strOpenExternal)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getResources().getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, finalUri);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.Button_Cancel),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
        return true;
    }

    /**
     * Does nothing without an action bar; otherwise a logo shows only for the two brands, picked
     * by language.
     */
    protected void setBrand() {
        ActionBar aBar = getSupportActionBar();
        if (aBar == null)
            return;
        if (Utils.isSwiss()) {
            int icon = 0;
            switch (Utils.language) {
                case "roh":
                    icon = R.drawable.swiss_roh;
                    break;
                case "de":
                    icon = R.drawable.swiss_de;
                    break;
                case "fr":
                    icon = R.drawable.swiss_fr;
                    break;
                case "it":
                    icon = R.drawable.swiss_it;
                    break;
                default:
                    // Languages not listed fall back to the default logo.
                    icon = R.drawable.logo;
                    break;
            }
            aBar.setLogo(icon);
            aBar.setDisplayUseLogoEnabled(true);
        } else if (Utils.isFinn()) {
            int icon = 0;
            if (Utils.language.equals("sv"))
                icon = R.drawable.logo_sv;
            else
                icon = R.drawable.logo;
            aBar.setLogo(icon);
            aBar.setDisplayUseLogoEnabled(true);
        } else
            aBar.setDisplayUseLogoEnabled(false);
    }

    protected int getLayoutId() {
        return R.layout.activity_htmlcontent;
    }
}
