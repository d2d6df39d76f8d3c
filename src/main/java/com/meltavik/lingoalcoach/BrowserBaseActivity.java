/*
 * Detects when a page has finished loading in the activity's WebView and then injects a bootstrap
 * script that creates a namespaced global object and appends script and stylesheet tags to the
 * page. beforeLoading blanks the view and starts a timer that polls document.readyState, while the
 * base class may also call onLoaded directly; the shared onLoadedCalled flag stops the polling
 * once either path has reported a load. Injected tag URLs carry a marker prefix that
 * onShouldInterceptRequest serves from app assets or from a remote content host. Subclasses adjust
 * what is injected through moreScripts, moreCss, moreProperties, getCurrentArticleId and
 * injectScripts.
 */
package com.meltavik.lingoalcoach;

import android.os.CountDownTimer;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

public class BrowserBaseActivity extends HTMLBaseActivity {
	private static Pattern LTRIM = Pattern.compile("^\"+");
	private static Pattern RTRIM = Pattern.compile("\"+$");
	/**
	 * Set in beforeLoading; the poller ignores ticks for the first 500 ms after this time.
	 */
	private long loadStartTime;
	private CountDownTimer countDown;

	/**
	 * Name of the window global created by the bootstrap script; only the value "poly" gets the
	 * built-in script and stylesheet lists.
	 */
	protected String polyNamespace() {
		return "poly";
	}

	protected void beforeLoading() {
		// Blanking the view first stops the poller from reporting the previous page, because
		// about:blank results are ignored.
		webView.loadUrl("about:blank");
		onLoadedCalled = false;
		loadStartTime = System.currentTimeMillis();

		// Ticks every 100 ms for at most 10 s; if no load has been seen by then, polling simply
		// ends.
		countDown = new CountDownTimer(10000, 100) {
			public void onTick(long millisUntilFinished) {
				if (onLoadedCalled) {
					// Calling onFinish from a tick cancels the timer as soon as a load is known.
					onFinish();
					return;
				}

				if (System.currentTimeMillis() - loadStartTime < 500) return;

				webView.evaluateJavascript(
					"document.readyState=='complete'||document.readyState=='interactive'?document.location.href:''",
					new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String s) {
							// The callback runs asynchronously, so a load may have been reported
							// after the query was sent.
							if (onLoadedCalled) return;
							if (s == null) return;
							s = LTRIM.matcher(s).replaceAll("");
							s = RTRIM.matcher(s).replaceAll("");
							if (s.length() == 0 || s.equals("about:blank")) return;
							Log.d("poly", "onLoaded from document.readyState: " + s);
							onLoadedCalled = true;
							onLoaded(webView, s);
						}
					});
			}

			public void onFinish() {
				// onFinish can run twice, once from a tick and once when the timer expires, so the
				// null check makes the second call a no-op.
				if (countDown == null) return;
				countDown.cancel();
				countDown = null;
			}
		};

		countDown.start();
	}

	@Override
	protected String nativeInterfaceName() {
		return "polyLingVisNative";
	}

	@Override
	protected void onLoaded(final WebView view, String url) {
		Log.d("poly", "BrowserBaseActivity.onLoaded");
		try {
			URL _url = new URL(url);
			String host = _url.getHost();
			// Pages on the content host return before any flags change, so polling continues; a
			// malformed URL skips this check and carries on.
			if (host.endsWith("lingo-content.example")) return;
		} catch (MalformedURLException e) {
		}

		// A load reported for a different WebView clears the flag so polling keeps waiting for
		// this view.
		if (view != webView) {
			onLoadedCalled = false;
			return;
		}

		onLoadedCalled = true;
		isReady = true;
		// A blank page still marks the view ready but injects nothing.
		if (url.equals("about:blank")) url = "";

		if (url.length() == 0) return;

		// A subclass that returns true takes over injection completely.
		if (injectScripts(url)) return;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String[] firstScripts
					= polyNamespace().equals("poly") ? new String[]
					{ "**injection**/www/js/libs/jquery-1.9.0.min"
					, "**injection**/www/js/libs/diff-match-patch"
					, "**injection**/www/js/articles/content-script-start"
					, "**injection**/www/js/users/const"
					, "**injection**/www/js/users/core"
					, "**injection**/www/js/users/localize"
					, "**injection**/www/js/users/users-new"
					, "**injection**/www/js/users/points"
					, "**injection**/www/js/reader/bridge"
					, "**injection**/www/js/reader/labels"
					, "**injection**/www/js/reader/cloze"
					, "**injection**/www/js/reader/nlp"
					, "**injection**/www/js/reader/quiz"
					, "**injection**/www/grammar/grammar"
					, "**injection**/www/js/articles/content-script-end"
					}
					: new String[] {};
				String[] extraScripts = moreScripts();
				// Base scripts come first and extras after them; because each tag sets
				// async=false, the scripts run in this insertion order.
				String[] scripts = Arrays.copyOf(firstScripts, firstScripts.length + extraScripts.length);
				System.arraycopy(extraScripts, 0, scripts, firstScripts.length, extraScripts.length);
				// moreProperties is appended directly after currentArticleId, so it must begin
				// with a comma, for example ", level: 3".
				String script = "javascript:(function() { var script; "
					// To detect whether a WebView is running inside this Android
					// app or not.
					+ "window." + polyNamespace() + "_isAndroid = true; "
					+ "window.lingVis_internalBuild = " + (Utils.internalBuild() ? "true" : "false") + "; "
					+ "window." + polyNamespace() + " = { "
					+ "isAndroid: true, "
					+ "appName: '" + Utils.appShortName() + "', "
					+ "currentArticleId: '" + getCurrentArticleId() + "'"
					+ moreProperties()
					+ "};";

				// Each path gets ".js" appended, and its marker prefix routes the request to
				// onShouldInterceptRequest.
				for (String s : scripts)
					script += "var script=document.createElement('script'); "
						+ " script.setAttribute('type','text/javascript'); "
						+ " script.async = false; "
						+ " script.setAttribute('src', '" + s + ".js'); "
						+ "document.body.appendChild(script); ";


				String[] firstCss
					= polyNamespace().equals("poly") ? new String[]
					{ "**injection**/www/css/article-knowledge"
					}
					: new String[] {};
				String[] extraCss = moreCss();
				String[] css = Arrays.copyOf(firstCss, firstCss.length + extraCss.length);
				System.arraycopy(extraCss, 0, css, firstCss.length, extraCss.length);

				for (String s : css)
					script += "var stylesheet=document.createElement('link'); "
						+ " stylesheet.rel = 'stylesheet'; "
						+ " stylesheet.type = 'text/css'; "
						+ " stylesheet.media = 'screen'; "
						+ " stylesheet.href = '" + s + ".css'; "
						+ "document.getElementsByTagName('head')[0].appendChild(stylesheet); ";

				script += "})();";
				view.evaluateJavascript(script, null);
			}
		});
	}

	protected String getCurrentArticleId() {
		return "";
	}

	protected String[] moreScripts() {
		return new String[]{};
	}

	protected String[] moreCss() {
		return new String[]{};
	}

	protected String moreProperties() {
		return "";
	}

	@Override
	public WebResourceResponse onShouldInterceptRequest(WebView view, String url) {
		try {
			if (url.contains("**injectionWeb**/")) {
				String path = url.substring(url.indexOf("**injectionWeb**/") + 17);
				return new WebResourceResponse(
					url.contains(".css") ? "text/css" : "application/javascript",
					"utf-8",
					new URL("https://lingo-content.example/" + path).openStream()
				);
			} else if (url.contains("**injection**/")) {
				String path = url.substring(url.indexOf("**injection**/") + 14);
				return new WebResourceResponse(
					url.contains(".css") ? "text/css" : "application/javascript",
					"utf-8",
					getAssets().open(path)
				);
			}
		} catch (Exception e) {
			// On any failure the method returns null, which lets the WebView load the URL itself.
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onReturn() {
		// Calls the page's onShow only after a page has been injected, and only if the page
		// defines it.
		if (!isReady) return;
		webView.evaluateJavascript(String.format("window.%s && window.%s.onShow && window.%s.onShow()", polyNamespace(), polyNamespace(), polyNamespace()), null);
	}

	public void refreshHighlight(String lemma, String difficulty, String inWordList) {
		// lemma is escaped and quoted, while difficulty and inWordList are inserted as raw JavaScript
		// expressions.
		nativeToJS.eval(String.format(Locale.US, "%srefreshHighlight('%s', %s, %s)", corePrefix(), Utils.escape(lemma), difficulty, inWordList), webView);
	}

	protected boolean injectScripts(String url) {
		return false;
	}
}
