/*
 * Manages one browsing WebView inside the activity, for either book browsing or video browsing,
 * depending on its Type. show binds the view by id the first time, installs the page client and a
 * JavaScript bridge, and loads a start page for the language. hide pauses the view, refresh
 * reloads it and offset changes its margins. After each page loads, language globals are injected,
 * followed by an extension script chosen by type and language. The bridge lets page script pass
 * subtitles to the activity's main WebView or show a toast. Book links ending in ".epub" are
 * handed to Books.importBook.
 */
package com.meltavik.lingoalcoach;

import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.Locale;

public class BrowseHost
{
	/**
	 * show compares against this to notice a language change.
	 */
	private String lang = "";
	private WebView webView;
	private Type type;
	private int id;
	/**
	 * Header and footer heights in dp; offset never uses less than these.
	 */
	private int headerHeight;
	private int footerHeight;
	private HTMLBaseActivity activity;
	/**
	 * Set before each start-page load so that the next finished page clears the history, which
	 * makes the start page the first entry.
	 */
	private boolean startHistory;

	public BrowseHost(Type type, int id, HTMLBaseActivity activity)
	{
		this.type = type;
		this.id = id;
		this.activity = activity;
	}

	static Type getType(String s)
	{
		// Any other string falls back to BOOKS.
		switch (s)
		{
			case "yt": return Type.YT;
			case "books": return Type.BOOKS;
			default: return Type.BOOKS;
		}
	}

	public enum Type
	{
		BOOKS,
		YT;
	}

	public WebView getWebView()
	{
		return webView;
	}

	public void show(String lang, int headerHeight, int footerHeight)
	{
		show(lang, headerHeight, footerHeight, false);
	}

	public void show(final String lang, final int headerHeight, final int footerHeight, boolean recur)
	{
		// If the language changes while a view exists, it loads a blank page and runs show again
		// after 500 ms with recur set. That rebinds the view and reloads it, and stores the
		// heights in the later call.
		if (webView != null && !lang.equals(this.lang))
		{
			this.lang = lang;
			webView.loadUrl("about:blank");
			PolyApplication.getGuiHandler().postDelayed(new Runnable() { public void run() {
				show(lang, headerHeight, footerHeight, true);
			}}, 500);

			return;
		}
		else
		{
			this.lang = lang;
			this.headerHeight = headerHeight;
			this.footerHeight = footerHeight;
		}

		// recur forces the full setup again, replacing the client and the bridge object.
		boolean firstCreate = webView == null || recur;

		if (firstCreate)
		{
			webView = activity.findViewById(id);

			webView.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req)
				{
					final Uri uri = req.getUrl();

					// Query and fragment are dropped. An http(s) link therefore reaches
					// importBook's download branch, where the null intent URI is not read.
					if (type == Type.BOOKS && uri.getPath() != null && uri.getPath().endsWith(".epub"))
					{
						Books.importBook(uri.getScheme() + "://" + uri.getAuthority() + uri.getPath(), null);
						// Returning true keeps the WebView from navigating to the file.
						return true;
					}

					return false;
				}

				@Override
				public void onPageFinished(WebView view, String url)
				{
					if (startHistory)
					{
						startHistory = false;
						webView.clearHistory();
					}

					// The globals are set first. The callback runs after they are evaluated, so
					// the extension script sees them.
					webView.evaluateJavascript(String.format("lingVisSdk_lang='%s'; lingVisSdk_isAndroid=true; ", lang), new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String s)
						{
							if (scriptUrl().length() != 0)
							{
								Utils.executeScript(scriptUrl(), "", webView, null);

								// Asked for only while selectedList is still null, so at most once
								// after it has been filled.
								if (isFeedbooks() && Books.selectedList == null)
								{
									PolyApplication.getGuiHandler().postDelayed(new Runnable() { public void run() {
										webView.evaluateJavascript("window.lingVis_getFirstBooks()", new ValueCallback<String>() {
											@Override
											public void onReceiveValue(String s2)
											{
												Books.selectedList = s2 == null ? new String[0] : s2.split(",");
											}
										});
									}}, 1000);
								}
							}
						}
					});

		                        super.onPageFinished(view, url);
				}
		        });

	        	webView.getSettings().setJavaScriptEnabled(true);
	        	webView.getSettings().setDomStorageEnabled(true);
	        	webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
	    		webView.getSettings().setSafeBrowsingEnabled(true);
		        CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
			webView.addJavascriptInterface(new Object()
		        {
		                @JavascriptInterface
		                @SuppressWarnings("unused")
				public void gotsubtitles(final String uuid, final String subtitles)
				{
		                        PolyApplication.getGuiHandler().post(new Runnable() { public void run() {
		                        	final String script = String.format(Locale.US,
		                                	"window.poly.ytBrowsePage.openVideoPlayer('yt', '%s', '%s')",
							Utils.escape(uuid), Utils.escape(subtitles));

		                        	// The subtitles go to the activity's main WebView, and then
		                        	// the page script is told to open its player.
		                        	activity.webView.evaluateJavascript(script, null);
						webView.evaluateJavascript("window.lingVisSdk_ext_yt_open_player()", null);
					}});
		                }

				@JavascriptInterface
				@SuppressWarnings("unused")
				public void showToastSelectSubs()
				{
					// The toast is skipped when the activity is paused or this panel is not shown.
					if (!activity.isPaused && webView.getVisibility() == View.VISIBLE)
					{
					PolyApplication.mainNativeToJS.handler.post(new Runnable() {public void run() {
						final String script = String.format(Locale.US,
							"window.poly.localize('turn-on-subtitles').replace(/{l2}/g, " +
							"window.poly.localize((window.poly.users.const.languageInfo('%s') || {}).name || ''))", lang);

						// The localized text is worked out on the mainNativeToJS handler thread,
						// and only the toast goes back to the GUI thread.
						final String message = PolyApplication.mainNativeToJS.eval(script, PolyApplication.mainWebView);

						PolyApplication.getGuiHandler().post(new Runnable() {public void run() {
							JSToNative.showToast(message, true, false, -1);
					        }});
					}});
					}
				}

			}, "polyLingVisNative");

			// The start page loads only on first setup or on a language-change rerun; later calls
			// keep the current page.
			load(lang);
		}

                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)webView.getLayoutParams();
                // Heights are in dp and are converted to pixels for the margins.
                p.setMargins(0, Utils.dpToPx(headerHeight), 0, Utils.dpToPx(footerHeight));
                webView.setLayoutParams(p);

		boolean wasHidden = webView.getVisibility() != View.VISIBLE;
		webView.setVisibility(View.VISIBLE);

		// Resume runs only when the view goes from hidden to visible. The script resume is skipped
		// on a fresh setup because nothing was paused.
		if (wasHidden)
		{
			if (!firstCreate)
				webView.evaluateJavascript("window.lingVisSdk_ext_yt_resume()", null);

			webView.onResume();
		}
	}

	private boolean isLangIn(String[] langs)
	{
		// Tests whether the current language contains any of the codes, so "en-GB" matches "en".
		return Arrays.stream(langs).parallel().anyMatch(lang::contains);
	}

	private String scriptUrl()
	{
		// Order matters: the isFeedbooks check comes first, YT gets its script for any language,
		// and an empty result means no script is injected.
		if (isFeedbooks())
			return "https://reader-ext.example/reading/ext-feedbooks.js";
		else if (type == Type.BOOKS && lang.equals("pl"))
			return "https://reader-ext.example/reading/ext-books-pl.js";
		else if (type == Type.YT)
			return "https://reader-ext.example/reading/ext-yt.js";

		return "";
	}

	private boolean isFeedbooks()
	{
		return type == Type.BOOKS && isLangIn(new String[]{"en", "fr", "es", "it", "de"});
	}

	public void offset(int header, int footer)
	{
		if (webView == null) return;

		FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)webView.getLayoutParams();
		// Takes the larger value for each margin: a stored header of 56 and a requested 40 gives
		// 56.
		p.setMargins(0, Utils.dpToPx(Math.max(headerHeight, header)), 0, Utils.dpToPx(Math.max(footerHeight, footer)));
		webView.setLayoutParams(p);
	}

        private void load(String lang)
        {
        	if (webView == null) return;

        	this.lang = lang;

        	String url = "";

        	// Languages outside these cases leave the URL empty.
        	if (type == Type.BOOKS) switch (lang)
        	{
        		case "en": case "de": case "fr": case "es": case "it":
        			url = String.format(Locale.US, "https://www.feedbooks.com/search?advanced_search=true&age=all&book_format=epub&lang=%s&protection=without_drm&sort=top", lang);
        			break;
        		case "pl":
        			url = "https://wolnelektury.pl";
        			break;
        		case "uk":
        			url = "https://chitaka.com.ua/bezkoshtovni-knigi";
        			break;
			default:
				break;
        	}
        	else if (type == Type.YT)
		{
			url = "https://www.youtube.com";
		}

		// Set before loadUrl so the finish of this load clears the history.
		startHistory = true;
        	webView.loadUrl(url);
        }

	public void hide()
	{
		if (webView == null) return;

		boolean wasVisible = webView.getVisibility() == View.VISIBLE;
		webView.setVisibility(View.GONE);

		// Pauses only on a change from visible, so hiding twice does not pause twice.
		if (wasVisible)
		{
			webView.onPause();
			webView.evaluateJavascript("window.lingVisSdk_ext_yt_pause()", null);
		}
        }

        public void refresh(String lang)
        {
        	// Does nothing before the first show; after that it reloads the start page for the
        	// given language.
        	if (webView == null) return;

        	load(lang);
        }
}
