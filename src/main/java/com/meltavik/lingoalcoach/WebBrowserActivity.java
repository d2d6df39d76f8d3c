/*
 * An activity that stacks three web views (the page, a vocabulary exercise page and a reader view)
 * and shows one of them at a time as the user browses, reads or takes a test. Whether the exercise
 * view is visible is the state that other methods read to choose menu items, where lookups go
 * through PolyApplication.currentHost, and what back does. Script calls are posted to
 * nativeToJS.handler, and view changes are posted back to the GUI handler, so most transitions
 * pass between the two in a set order. Subclasses fill the empty hooks for reader view, bookmark,
 * speech pause, extra scripts and the toggle button.
 */
package com.meltavik.lingoalcoach;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;

public class WebBrowserActivity extends BrowserBaseActivity {
	private Timer timer;

    protected ProgressBar progressBar;
    protected ImageButton btnToggleMode;
    protected WebView currentHost;
    protected View msgPane;

    protected PolyWebView webViewEx, webViewReader;

	private Button btnBack;

	protected boolean readerMode;
	protected String title = "";
	protected String readerContent = "", readerTitle = "", readerImage = "";
	protected String urlToOpen = "";
    /**
     * Prepended by moreScripts to each script name it returns.
     */
    protected String prefix = "**injectionWeb**/rc/yt/js/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_browser);


		webView = findViewById(R.id.webViewWebBrowser);
		webViewEx = findViewById(R.id.webViewExercises);
		webViewReader = findViewById(R.id.webViewReader);
		webViews = new PolyWebView[] {webView, webViewEx, webViewReader};

        progressBar = findViewById(R.id.progress_bar_webbrowser);
		msgPane = findViewById(R.id.webBrowser_msg_pane);

        btnBack = findViewById(R.id.webBrowser_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goBack();
			}
		});

		btnToggleMode = findViewById(R.id.fab_toggle_mode);
		// The button shows only when a subclass returns true from hasToggleModeBtn.
		btnToggleMode.setVisibility(hasToggleModeBtn() ? View.VISIBLE : View.GONE);
		btnToggleMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DictPopupWindow.close(false);
				if (readerMode) {
					closeReaderView();

					// When leaving reader mode, a page view that has never loaded a URL gets
					// urlToOpen; otherwise the page already there has its article setup run again.
					if (webView.getUrl() == null) {
						webView.loadUrl(urlToOpen);
					} else {
						nativeToJS.handler.post(new Runnable() {@Override public void run() {
							nativeToJS.eval("window.lingVisSdk.core.articlesInit()", webView);
						}});
					}

				} else {
					openReaderView(readerTitle, readerImage, readerContent);
				}
			}
		});

        // Runs after all views and buttons are found, and before load starts the exercise page.
        super.afterCreate();
		load();
	}

	@Override
	protected void onStop() {
		// Pending changes in the main web view are flushed before the activity stops; the call is
		// posted so it runs on the script handler.
		nativeToJS.handler.post(new Runnable() { @Override public void run() {
            nativeToJS.eval("window.poly.flushChanges()", PolyApplication.mainWebView);
		}});

		super.onStop();
	}

	protected void load() {
        // By default only the exercise page is preloaded; subclasses can override this to also
        // load content.
        webViewEx.loadUrl("file:///android_asset/www/exercises.html");
	}

	protected boolean hasToggleModeBtn() { return false; }

	protected void openReaderView(String title, String image, String body) {
	}

	protected void bookmarkPressed() {
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_menu_web_browser:
                PolyApplication.openMenu("web", "", "");
                return true;
            case R.id.action_flashcards:
                openExercises("flashcards");
                return true;
            case R.id.action_mcq:
                openExercises("mcq");
                return true;
            case R.id.action_bookmark:
                bookmarkPressed();
                return true;
			case R.id.action_reader_view:
				openReaderView(readerTitle, readerImage, readerContent);
				return true;
			case R.id.action_share:
            // When blocked(1000) reports true, the tap is consumed and nothing is shared.
            if (blocked(1000)) {
                return true;
            }
				ttsPause();
				nativeToJS.handler.post(new Runnable() { @Override public void run() {
					nativeToJS.eval("window.poly.onMediaShare()", Utils.getHomeHost());
				}});
				return true;

        }
        return super.onOptionsItemSelected(item);
    }

	protected void closeReaderView() {
		webView.setVisibility(View.VISIBLE);
		webViewEx.setVisibility(View.GONE);
		webViewReader.setVisibility(View.GONE);
		// Loading a blank page drops the reader content so that none of it stays behind the hidden
		// view.
		webViewReader.loadUrl("about:blank");

		btnToggleMode.setImageResource(R.drawable.mode_reading);
		readerMode = false;
		currentHost = null;
	}

	/**
	 * The reader page is asked to go back first, and its result is ignored. Then, on the GUI
	 * thread, a hidden exercise view goes straight to goBackPostAction. A visible one is asked to
	 * go back, and only a result other than "done" or "wait" falls through: for example, an empty
	 * result closes the exercise.
	 */
	private void goBack() {
		DictPopupWindow.close(false, true, true);

		nativeToJS.handler.post(new Runnable() { @Override public void run() {
			if (readerMode) {
				nativeToJS.eval("window.poly.goBack()", webViewReader);
			}
		PolyApplication.getGuiHandler().post(new Runnable() { @Override public void run() {
			if (webViewEx.getVisibility() == View.GONE) {
				goBackPostAction();
			} else {
				nativeToJS.handler.post(new Runnable() {@Override public void run() {
					String res = nativeToJS.eval("window.poly.goBack()", webViewEx);
					if (!res.equals("done") && !res.equals("wait"))
						PolyApplication.getGuiHandler().post(new Runnable() { @Override public void run() {
							goBackPostAction();
						}});
				}});
			}
		}});}});
	}

	@Override
	protected void goBackPostAction() {
		// The cases are checked in order: leave the exercise, then leave reader mode over a loaded
		// page, then close, and only then step back in the page history.
		if (inExercise()) {
			webViewEx.setVisibility(View.GONE);
			if (readerMode) {
				webView.setVisibility(View.GONE);
				webViewReader.setVisibility(View.VISIBLE);
			} else {
				webView.setVisibility(View.VISIBLE);
				webViewReader.setVisibility(View.GONE);
				webViewReader.loadUrl("about:blank");
			}
			if (hasToggleModeBtn())
				btnToggleMode.setVisibility(View.VISIBLE);
			// Lookups and highlights go to the main web view again, as onResume has it outside
			// exercises.
			PolyApplication.currentHost = PolyApplication.mainWebView;

			nativeToJS.handler.post(new Runnable() { @Override public void run() {
				nativeToJS.eval("window.poly.flushChanges()", PolyApplication.mainWebView);
			}});
			invalidateOptionsMenu();

		} else if (readerMode && webView.getUrl() != null) {
			closeReaderView();
			nativeToJS.handler.post(new Runnable() {@Override public void run() {
				nativeToJS.eval("window.lingVisSdk.core.articlesInit()", webView);
			}});

		} else if (readerMode || !webView.canGoBack()) {
			onClose();
			onLeave();
		} else {
			webView.goBack();
		}
	}

	@Override
	protected void onLeave() {
		// The page is told it is being left only during plain browsing; reader mode and exercises
		// use the base behaviour.
		if (readerMode || inExercise()) {
			super.onLeave();
			return;
		}
		nativeToJS.handler.post(new Runnable() { @Override public void run() {
			nativeToJS.eval("window.poly.sendBeforeLeave()", PolyApplication.mainWebView);
		}});
	}

	protected boolean inExercise() {
		return webViewEx.getVisibility() == View.VISIBLE;
    }

    public void openExercises(final String mode) {
		DictPopupWindow.close(false);
		// Words are read from whichever view is showing the text.
		final WebView host = readerMode ? webViewReader : webView;

		nativeToJS.handler.post(new Runnable() { @Override public void run() {
			final String data = nativeToJS.eval("JSON.stringify(lingVisSdk.core.getWordsInContext())", host);
			// An empty result or an empty JSON array shows a toast, and the views stay as they
			// are.
			if (data.length() == 0 || data.equals("[]")) {
				Utils.showToast("There aren't enough words to learn (yellow) to start a test", true, false, false, -1, true);
				return;
			}
    		PolyApplication.getGuiHandler().post(new Runnable() { @Override public void run() {
				webView.setVisibility(View.GONE);
				webViewReader.setVisibility(View.GONE);
				webViewEx.setVisibility(View.VISIBLE);

				btnToggleMode.setVisibility(View.GONE);
				// Lookups go to the exercise view while it is shown, and goBackPostAction or
				// onResume set them back.
				PolyApplication.currentHost = webViewEx;

    			invalidateOptionsMenu();

				nativeToJS.handler.post(new Runnable() {@Override public void run() {

					// The word data is inserted as a raw JSON literal, and only the mode is
					// quoted.
					String queryString = String.format(Locale.US, "window.poly.openExercise(%s, '%s')", data, mode);
					nativeToJS.eval(queryString, webViewEx);
					// The && guard calls onOpenExercise only if the page defines it.
					nativeToJS.eval("lingVisSdk.core.onOpenExercise && lingVisSdk.core.onOpenExercise()", host);
				}});}});
		}});

    }

	public void hideModeToggle(boolean hide) {
		// The hide request cannot show a button that the subclass disables or that an exercise has
		// hidden.
		boolean show = hasToggleModeBtn() && !inExercise() && !hide;
		btnToggleMode.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
		boolean inExercise = inExercise();

        inflater.inflate(R.menu.menu_web_browser, menu);
		// The title is blank in exercises and reader mode, so invalidateOptionsMenu after a switch
		// also refreshes the title.
		setTitle((inExercise || readerMode) ? "" : title);

		menu.findItem(R.id.action_menu_web_browser).setVisible(!inExercise);
		menu.findItem(R.id.action_flashcards).setVisible(!inExercise);
		menu.findItem(R.id.action_mcq).setVisible(!inExercise);

        return true;
    }

	@Override
	protected void onStart() {
		super.onStart();
		PolyApplication.currentHost = PolyApplication.mainWebView;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onStart points lookups at the main view, and this overrides that when the activity
		// resumes inside an exercise.
		PolyApplication.currentHost = inExercise() ? webViewEx : PolyApplication.mainWebView;
		nativeToJS.handler.post(new Runnable() { @Override public void run() {
			nativeToJS.eval("window.poly.wordListRestore()", PolyApplication.mainWebView);
		}});
	}

    @Override
    protected void onDestroy() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
        super.onDestroy();
    }

	@Override
	protected void onClose() {
		DictPopupWindow.close(false, true, true);
		HomeBaseActivity.returnedFromOther = true;
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	@Override
	protected String polyNamespace() {
		return "lingVisSdk";
	}

	@Override
	public String corePrefix() {
		return "window.lingVisSdk.core.";
	}

	@Override
	protected String[] moreScripts() {
		// For example, if evenMoreScripts returns two names a and b, the result has length 3:
		// prefix plus "poly-core", then a, then b.
		String [] result = {prefix + "poly-core"};
		String [] more = evenMoreScripts();
		result = Arrays.copyOf(result, more.length + 1);
		System.arraycopy(more, 0, result, 1, more.length);
		return result;
	}

	protected String[] evenMoreScripts() {
		return new String[] {};
	}

	@Override
	protected void onLoadProgress(WebView wv, int progress) {
		// Only the page and reader views drive the bar, and only while visible, so exercise
		// loading never shows progress.
		if (wv != webView && wv != webViewReader) return;
		if (wv.getVisibility() != View.VISIBLE) return;

        // The bar appears on any value below 100 and is hidden again at exactly 100.
        if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
            progressBar.setVisibility(ProgressBar.VISIBLE);
        }

        progressBar.setProgress(progress);
        if (progress == 100) {
            progressBar.setVisibility(ProgressBar.GONE);
        }
	}

	@Override
	public void refreshHighlight(String lemma, String difficulty, String inWordList) {

		// The page view is always refreshed, and the reader view only while reader mode is on.
		refreshHighlight(lemma, difficulty, inWordList, webView);
		if (readerMode)
			refreshHighlight(lemma, difficulty, inWordList, webViewReader);
	}


	public void refreshHighlight(String lemma, String difficulty, String inWordList, WebView host) {
		// Only lemma is escaped; difficulty and inWordList are inserted as raw JavaScript expressions.
		nativeToJS.eval(String.format(Locale.US, "%srefreshHighlight('%s', %s, %s)",
				corePrefix(), Utils.escape(lemma), difficulty, inWordList), host);
	}

	/**
	 * Hook with no default action, called before sharing starts.
	 */
	protected void ttsPause() {
	}
}
