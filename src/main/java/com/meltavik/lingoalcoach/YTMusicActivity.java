/*
 * Runs YouTube Music inside the shared web browser screen and adds language-learning scripts to
 * its pages. load loads the exercises page into webViewEx, then picks a start address from the
 * "playlistId" extra. injectScripts loads two SDK scripts from the server in sequence, and
 * executeDeferred runs the share and exercise actions requested through the inherited
 * deferredFunc. URL overriding skips the channel switcher that follows soon after sign-in.
 */
package com.meltavik.lingoalcoach;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public class YTMusicActivity extends WebBrowserActivity {

    /**
     * Time of the last sign-in page load, in milliseconds; it is compared against the 5-second
     * window below.
     */
    private long signinTime;

    @Override
    protected void load() {
        webViewEx.loadUrl("file:///android_asset/www/exercises.html?mediaType=yt-music");
        title = "YouTube Music";
        Bundle b = getIntent().getExtras();
        String playlistId = b.getString("playlistId", "");
        if (playlistId.startsWith("shared:")) {
            String url = playlistId.substring(7);
            webView.loadUrl(url);
            return;
        }
        if (!playlistId.startsWith("https://")) {
            if (playlistId.length() != 0) {
                playlistId = "https://music.youtube.com/playlist?list=" + playlistId;
            }
            else {
                playlistId = "https://music.youtube.com";
            }
        }
        webView.loadUrl(playlistId);
    }

    @Override
    protected boolean injectScripts(String url) {
        // The second script is requested only from the first one's callback, so it runs after the
        // SDK script.
        String script = Utils.getServerHost() + "lingvis-sdk/yt-music/1.4.x";
        String prefix = Utils.internalBuild() ? "window.lingVis_internalBuild = true; " : "";
        Utils.executeScript(script, prefix, webView, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                String script = Utils.getServerHost() + "lingvis-sdk/assets/yt-music.js/1.4.x";
                Utils.executeScript(script, "", webView,null);
            }
        });
        return true;
    }

    @Override
    protected String[] evenMoreScripts() {
        return new String[] { prefix + "player/yt-music" };
    }

    @Override
    protected void executeDeferred() {
        super.executeDeferred();

        // Metadata is read on nativeToJS.handler, and sharing is skipped when the result is null
        // or empty.
        if (deferredFunc.equals("share")) {
            nativeToJS.handler.post(new Runnable() {
                @Override
                public void run() {
                    String musicInfo = nativeToJS.eval("window.lingVisSdk_internal.getArticleMetadata()", webView);
                    if (musicInfo != null && musicInfo.length() != 0)
                        shareChannelProgram(8, "", "", musicInfo);
                }
            });
        } else if (deferredFunc.equals("openFlashcards")) {
            openExercises("flashcards");
        } else if (deferredFunc.equals("openMCQ")) {
            openExercises("mcq");
        }

        // Cleared after dispatch, so each deferred request runs once.
        deferredFunc = "";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuItem webBrowserBtn = menu.findItem(R.id.action_menu_web_browser);
        MenuItem shareBtn = menu.findItem(R.id.action_share);

        if (Utils.isComm())
            webBrowserBtn.setVisible(false);

        shareBtn.setVisible(!inExercise());

        return true;
    }

    @Override
    protected boolean onShouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // Joins the host and path of the requested address, so query strings do not affect the
        // suffix checks below.
        String hostAndPath = uri.getHost() + uri.getPath();
        if (hostAndPath.endsWith(".youtube.com/signin")) {
            signinTime = System.currentTimeMillis();
        }
        else if (hostAndPath.endsWith(".youtube.com/channel_switcher")) {
            if (System.currentTimeMillis() - signinTime < 5000) { // Skip the channel switcher shown right after signing in
                webView.loadUrl("https://music.youtube.com");
                return true;
            }
        }
        return false;
    }

    @Override
    protected void ttsPause() {
        // Pauses the page's first video element, if there is one, from nativeToJS.handler.
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                nativeToJS.eval("document.querySelector('video') && document.querySelector('video').pause()", webView);
            }
        });
    }
}
