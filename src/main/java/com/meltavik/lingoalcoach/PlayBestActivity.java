/*
 * Hosts the web-based player GUI in a web view and mirrors its navigation in native chrome.
 * onCreate builds the start URL from build flags and intent extras, loads it, and wires
 * bottom-toolbar buttons that ask the page, through nativeToJS.eval, to open home, categories or
 * search. The page reports navigation through onShowPage and onLeavePage, which set currPage and
 * the flags (onHomePage, inWizard, hasHelp) that drive the action bar, options menu, bottom
 * toolbar and help overlay. Deep links from intent data or a notification extra wait in intentUrl
 * until player-home appears, then go to window.poly.showProgram. JavaScript runs on
 * nativeToJS.handler, and view changes are posted back to the GUI handler.
 */
package com.meltavik.lingoalcoach;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.menu.ActionMenuItemView;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class PlayBestActivity extends HTMLContentActivity implements BGHelp.BGHelpDelegate {
	private TextView titleView;
	/**
	 * Static and reassigned in both onCreate and onResume, so it points at the web view of the
	 * instance created or resumed most recently.
	 */
	public static PolyWebView homeWebView;
  private View bottomToolbar;
	private boolean hasHelp;
	private boolean onHomePage = true;
  /**
   * Set when all-programs is shown and cleared when it is left. Together with searchActive it
   * picks the filled search icon.
   */
  private boolean onSearchPage = true;
	private boolean inWizard;
	private boolean fromNotification;
  /**
   * Highlight state of the bottom buttons. updateButtons ANDs the home and categories flags with
   * onHomePage, so they show as filled only on the home page.
   */
  private boolean homeActive = true;
  private boolean categoriesActive = false;
  private boolean searchActive = false;
  private ImageButton homeBtn;
  private ImageButton categoriesBtn;
  private ImageButton searchBtn;
  private ImageButton feedbackBtn;
  private ImageButton historyBtn;
	/**
	 * Decoded deep link that has not been handled yet. An empty string means there is none, and
	 * onShowPage consumes it when player-home is shown.
	 */
	private String intentUrl = "";

	/**
	 * Name of the page last reported by onShowPage. Back handling, menus, help and branding all
	 * compare it with fixed page names.
	 */
	private String currPage = "player-home";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    homeWebView = webView;
		
		final String lang = Utils.getLocalizedLang();

		webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

		Intent intent = getIntent();
		// Runs before the data URI is read. When an intent has both a urlFromNotification extra
		// and data, the data overwrites intentUrl, while fromNotification stays set.
		processIntent(intent);

    Uri data = intent.getData();
    if (data != null) {
      intentUrl = Uri.decode(data.toString());
    }

		Bundle extras = getIntent().getExtras();
		
		// A missing or empty startPage extra falls back to coach-home.
		String startPage = "";
		if (extras != null) {
			startPage = extras.getString("startPage", "");
		}
		if (startPage.length() == 0) {
			startPage = "coach-home";
		}

		final String guiUrl = Utils.isDebugAutoreload() ?
			"http://10.0.2.2:4200/" :
			"file:///android_asset/www/ionic2/www/index.html";
    
		// The last two %s receive "&hbo=true" and "&internalBuild=true" with their own leading
		// ampersand, so a flag that is off adds nothing. Only the Sprakkraft flag sits directly
		// after the question mark.
		url = String.format("%s?%s&isNewDesign=true&guiLang=%s&start=%s&appName=%s%s%s",
			guiUrl,
			Utils.isSprakkraft() ? "isSprakkraft=true" : "",
			lang,
			startPage,
			Utils.appShortName(),
      Utils.isHboEnabled() ? "&hbo=true" : "",
			Utils.internalBuild() ? "&internalBuild=true" : ""
    );
    // Subclasses can override getMoreUrlParams to append further query parameters before the page
    // loads.
    url += getMoreUrlParams(extras);
		webView.loadUrl(url);
		
		if (Utils.isSprakkraft()) {
			googleApiHost = new GoogleApiHost(this);
		}

    historyBtn = findViewById(R.id.player_best_history_button);
    historyBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // While blocked(1000L) returns true the click is dropped, and the same guard protects the
        // menu actions below.
        if (blocked(1000L)) {
          return;
        }
        // The history screen is launched from PolyApplication.currentActivity rather than this
        // instance.
        final Activity a = PolyApplication.currentActivity;
        Intent intent = new Intent(a, PlayHistoryActivity.class);
        intent.putExtra("url", String.format("file:///android_asset/www/ionic2/www/index.html?start=%s", "history"));
        a.startActivity(intent);
      }
    });

    bottomToolbar = findViewById(R.id.toolbar_bottom_player_best);

    feedbackBtn = findViewById(R.id.player_best_feedback_button);
    feedbackBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (blocked(1000L)) {
          return;
        }
        sendFeedback(false);
      }
    });

    homeBtn = findViewById(R.id.player_best_home);
    homeBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        webView.requestFocus();
        nativeToJS.handler.post(new Runnable() {
          @Override
          public void run() {
            // The guard expression makes the call a no-op when window.poly or openHome is not yet
            // defined on the page.
            nativeToJS.eval("window.poly && window.poly.openHome && window.poly.openHome()", webView);

            // The flags change on the nativeToJS handler after the eval. updateButtons is then
            // posted to the GUI handler because it changes views.
            homeActive = true;
            categoriesActive = false;
            searchActive = false;
            
            PolyApplication.getGuiHandler().post(new Runnable() {
              @Override
              public void run() {
                updateButtons();
              }
            });
          }
        });
      }
    });

    categoriesBtn = findViewById(R.id.player_best_categories);
    categoriesBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        nativeToJS.handler.post(new Runnable() {
          @Override
          public void run() {
            nativeToJS.eval("window.poly && window.poly.openCategories && window.poly.openCategories()", webView);
  
            homeActive = false;
            categoriesActive = true;
            searchActive = false;
            
            PolyApplication.getGuiHandler().post(new Runnable() {
              @Override
              public void run() {
                updateButtons();
              }
            });
          }
        });
      }
    });
      
    searchBtn = findViewById(R.id.player_best_search);
    searchBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        nativeToJS.handler.post(new Runnable() {
          @Override
          public void run() {
            nativeToJS.eval("window.poly && window.poly.openSearch && window.poly.openSearch()", webView);
            
            // Only searchActive is set, and the home and categories flags keep their values. The
            // search icon fills only while onSearchPage is also true.
            searchActive = true;
        
            PolyApplication.getGuiHandler().post(new Runnable() {
              @Override
              public void run() {
                updateButtons();
              }
            });
          }
        });
      }
    });
	}

	/**
	 * Returns "&isSwiss=true", "&isFinn=true", both joined, or an empty string. The extras
	 * argument is not read here.
	 */
	protected String getMoreUrlParams(final Bundle extras) {
		return
			(Utils.isSwiss() ? "&isSwiss=true" : "")
			+
			(Utils.isFinn() ? "&isFinn=true" : "");
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		
		// Handles a reused activity the same way onCreate does but does not reload the page. A new
		// link is acted on the next time player-home is shown.
		processIntent(intent);

		Uri data = intent.getData();
		if (data != null) {
			intentUrl = Uri.decode(data.toString());
		}
	}

  private void processIntent(final Intent intent) {
    Bundle extras = intent.getExtras();
    if (extras != null) {
      for (String key : extras.keySet()) {
        // Logs every extra, whatever its type, through String.valueOf.
        final String val = String.valueOf(extras.get(key));
        Log.d("poly", "processIntent: key: " + key + " value: " + val);
      }

      // The notification URL becomes the pending deep link. fromNotification is cleared only when
      // onShowPage takes the link.
      if (extras.containsKey("urlFromNotification")) {
        String notification = extras.getString("urlFromNotification");
        intentUrl = Uri.decode(notification);
        Log.d("poly.notification", "urlFromNotification: " + intentUrl);
        fromNotification = true;
      }
    }
  }

	@Override
	protected void onResume() {
    // Set before super.onResume so homeWebView already points here while the base class resumes.
    homeWebView = webView;
    
		super.onResume();
		PolyApplication.returnToDashboard = false;
		// onShow is only attempted once the page reports ready, and onShow also guards itself with
		// onShowCalled.
		if (isReady) {
			onShow();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_player_best, menu);

		// Visibility is applied in a later GUI-handler task, so it reads hasHelp, onHomePage,
		// inWizard and currPage as they stand when that task runs.
		PolyApplication.getGuiHandler().post(new Runnable() {
			@Override
			public void run() {
				menu.findItem(R.id.action_help_player_best).setVisible(hasHelp);

				// Profile, activity and settings actions are offered only on the home page.
				menu.findItem(R.id.action_menu_player_best).setVisible(onHomePage);
				menu.findItem(R.id.action_activity_player_best).setVisible(onHomePage);
				menu.findItem(R.id.action_settings_player_best).setVisible(onHomePage);

				if (inWizard) {
					MenuItem nextItem = menu.findItem(R.id.action_next_player_best);

					if (Utils.isDark() || Utils.isFinn()) {
					  final SpannableString span = new SpannableString(nextItem.getTitle().toString());
					  span.setSpan(new ForegroundColorSpan(Color.WHITE), 0, span.length(), 0);
					  nextItem.setTitle(span);
					}

					// A wizard page whose name ends in "-no-next-wizard", such as
					// "settings-no-next-wizard", is still a wizard page but hides Next.
					nextItem.setVisible(!currPage.endsWith("-no-next-wizard"));
				}

        // set focus
        boolean first = true;
        // findViewById returns null for any item that has no view in the action bar. The first
        // non-null item takes focus and every non-null item becomes focusable.
        final ActionMenuItemView[] items = new ActionMenuItemView[]{
          findViewById(R.id.action_menu_player_best),
          findViewById(R.id.action_activity_player_best),
          findViewById(R.id.action_help_player_best),
          findViewById(R.id.action_settings_player_best)};
        for (int i = 0; i < items.length; i++) {
          final ActionMenuItemView item = items[i];
          if (item != null) {
            item.setFocusable(true);
            if (first) {
              items[i].requestFocus();
              first = false;
            }
          }
        }
			}
		});

		updateActionBar();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch(item.getItemId()) {
		case R.id.action_menu_player_best:
		{
			if (blocked(1000L)) {
				return true;
			}
		
			nativeToJS.handler.post(new Runnable() {
				@Override
				public void run() {
					nativeToJS.eval("window.poly && window.poly.openProfile && window.poly.openProfile()", webView);
				}
			});
			return true;
		}
		case R.id.action_activity_player_best:
		{
			if (blocked(1000L)) {
				return true;
			}
		
			nativeToJS.handler.post(new Runnable() {
				@Override
				public void run() {
					nativeToJS.eval("window.poly && window.poly.openActivity && window.poly.openActivity()", webView);
				}
			});
			return true;
		}
		case R.id.action_help_player_best:
		{
			// Help is turned off while a screen reader is on, and invalidating the menu hides the
			// item.
			if (Utils.isScreenReaderEnabled()) {
				hasHelp = false;
				invalidateOptionsMenu();
			} else {
				// The help infos are rebuilt first, so the overlay describes the current page and
				// current button visibility.
				updateHelp();
				BGHelp.showFirstHelp();
			}
			return true;
		}
		case R.id.action_next_player_best:
		{
			if (blocked(1000L)) {
				return true;
			}
		
			nativeToJS.handler.post(new Runnable() {
				@Override
				public void run() {
					// inWizard is checked again when the task runs, because the page may have left
					// the wizard after the tap.
					if (!inWizard) {
						return;
					}

					// next
					nativeToJS.eval("window.poly.nextView()", webView);
				}
			});
			return true;
		}
		case R.id.action_settings_player_best:
		{
			if (blocked(1000L)) {
				return true;
			}
		
			nativeToJS.handler.post(new Runnable() {
				@Override
				public void run() {
					nativeToJS.eval("window.poly && window.poly.openSettings && window.poly.openSettings()", webView);
				}
			});
			return true;
		}
		default:
		  return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// intro closes the activity, wizard entry pages and player-home send the task to the
		// background, and other pages pop a view in JavaScript. When popView returns "close" on
		// grammar or dict-info, the activity finishes on the GUI thread.
		if (currPage.equals("intro")) {
			finish();
			return;
		}
		if (currPage.equals("intro-wizard") ||
				currPage.equals("settings-languages-wizard") ||
				currPage.equals("player-home") /*initial*/) {
		  moveTaskToBack(true);
			return;
		}

		if (!onHomePage) {
			nativeToJS.handler.post(new Runnable() {
				@Override
				public void run() {
					final String res = nativeToJS.eval("window.poly.popView()", webView);
					if (res.equals("close") && (currPage.equals("grammar") || currPage.equals("dict-info"))) {
						PolyApplication.getGuiHandler().post(new Runnable() {
              @Override
							public void run() {
								finish();
							}
						});
					}
				}
			});
			return;
		}
	}

  /**
   * Lets the localStorage reset in onShow run only on the first show of this instance.
   */
  boolean firstShow = true;

	@Override
	protected void onShow() {
		// Returns at once while onShowCalled is set, so repeated resumes do not send the culture
		// data again.
		if (onShowCalled) {
			return;
		}
		onShowCalled = true;
    
		nativeToJS.handler.post(new Runnable() {
			@Override
			public void run() {
        final Activity a = PolyApplication.currentActivity;
				// Skips the work if another activity has become current before this task runs.
				if (a != PlayBestActivity.this) {
					return;
				}
				
				// setCultureData
				final Locale locale = Locale.getDefault();
				final DecimalFormatSymbols syms = new DecimalFormatSymbols(locale);
				final String decimalSeparator = Character.toString(syms.getDecimalSeparator());
				final String groupingSeparator = Character.toString(syms.getGroupingSeparator());
				final String dateLanguage = Utils.getLocalizedLang();
				final String platformName = Utils.getDeviceName();
				final String appName = Utils.appShortName();
				final String appVersion = Utils.getAppVersion(a);
				final String osVersion = Build.VERSION.RELEASE;
				final String countryCode = "";
				final String disabledEpisodes = "";
				
				final String textDir = Utils.isTextRTL() ? "rtl" : "ltr";
				final String fontClass = Utils.getFontClass();
				
				// Eleven values are placed in single-quoted JS arguments in the order
				// setCultureData expects. countryCode and disabledEpisodes are always empty, and
				// textDir is "rtl" or "ltr".
				nativeToJS.eval(String.format("window.poly.users.setCultureData('%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s')",
					decimalSeparator,
					groupingSeparator,
					dateLanguage,
					platformName,
					appName,
					appVersion,
					osVersion,
					countryCode,
					disabledEpisodes,
					textDir,
					fontClass),
				webView);
				
				// onShow follows setCultureData
				nativeToJS.eval("window.poly && window.poly.onShow && window.poly.onShow()", webView);

        if (firstShow) {
          firstShow = false;

          // On the first show only, stores the string '{}' under the localStorage key
          // 'sessionStorage'.
          nativeToJS.eval("localStorage.setItem('sessionStorage', '{}')", webView);
        }
			}
		});
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Facebook.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onShowPage(final String name, final boolean inDashboard,
		final String pageTitle, final String h1, final String h2, final String h3, final String badgeName)
	{
		// onHomePage holds only while player-home is the current page.
		onHomePage = false;
		currPage = name;

		if (currPage.equals("player-home")) {
      onHomePage = true;
      if (intentUrl != null && intentUrl.length() != 0) {
        Log.d("poly", "intentUrl: " + intentUrl);
        
        try {
          // Any exception while parsing or posting is swallowed, so a bad link is dropped without
          // a message.
          final Uri uri = Uri.parse(intentUrl);

          // Cleared before posting, so the deep link is acted on only once even if player-home is
          // shown again. Its notification source is taken along and cleared with it.
          intentUrl = "";
          final boolean notified = fromNotification;
          fromNotification = false;

          nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
              // program comes from "program", else "seriesId". episode comes from "episode", else
              // "programId", else "". For the query "?seriesId=12&programId=34" the result is
              // program "12" and episode "34". A missing program stays null and reaches JavaScript
              // as the text "null".
              String program = uri.getQueryParameter("program");
              if (program == null) {
                program = uri.getQueryParameter("seriesId");
              }
              String episode = uri.getQueryParameter("episode");
              if (episode == null) {
                episode = uri.getQueryParameter("programId");
              }
              if (episode == null) {
                episode = "";
              }
              Log.d("poly", "program: " + program + " episode: " + episode);

              String source = "";
              if (notified) {
                Log.d("poly.notification", "showProgram: " + program + ' ' + episode);
                source = "notification";
              }

              // The expected language is "fi", or "sv" when the link host contains the checked
              // marker. If it differs from the user's current language, a toast is shown and the
              // program is not opened.
              if (Utils.isFinn()) {
                String lang = "fi";
                if (uri.getHost() != null && uri.getHost().contains("sprakskolan.")) {
                  lang = "sv";
                }
                final String currentLang = nativeToJS.eval("(window.poly.users.getCurrentLanguage()||{}).name", webView);
                if (!lang.equals(currentLang)) {
                  final String msg = getResources().getString(lang.equals("sv") ?
                    R.string.Program_in_Swedish :
                    R.string.Program_in_Finnish);
                  Utils.showToast(msg, true, true);
                  return;
                }
              }
              
              // Each argument is escaped by jsStringContent because it is placed inside a
              // single-quoted JS string.
              nativeToJS.eval(String.format("window.poly.showProgram('%s', '%s', '%s', true)",
                jsStringContent(program), jsStringContent(episode), jsStringContent(source)), webView);
            }
          });
        } catch (Exception ignore) {
        }
      }
		}
		else if (currPage.equals("all-programs")) {
      onSearchPage = true;
		}

		// set correct title
		if (pageTitle.length() == 0) {
			if (titleView != null) {
				final ViewGroup parent = (ViewGroup)titleView.getParent();
				if (parent != null) {
					parent.removeView(titleView);
				}

				titleView = null;
			}
		} else {
			titleView = Utils.addTitleView(this, pageTitle);
		}

		// With a screen reader on, help is always off. Otherwise it is offered on home, vocab,
		// profile and grammar.
		hasHelp = Utils.isScreenReaderEnabled() ? false :
			onHomePage ||
			currPage.equals("vocab") ||
			currPage.equals("profile") ||
			currPage.equals("grammar")
		;
		
		inWizard = currPage.endsWith("-wizard");

		// These three run after every flag above is set, because each of them reads the flags.
		updateActionBar();
    updateButtons();
		invalidateOptionsMenu();
		
		// Closes any help overlay left from the previous page.
		BGHelp.close();

		// reset brand icon considering the current show
		if (Utils.isSwiss() || Utils.isFinn()) {
			// Utils.language is cleared during wizards and otherwise read from the page, and only
			// then is setBrand run on the GUI thread.
			nativeToJS.handler.post(new Runnable() {
				@Override
				public void run() {
					if (inWizard) {
						Utils.language = "";
					} else {
						Utils.language = nativeToJS.eval("(window.poly.users.getCurrentLanguage()||{}).name", webView);
					}
					PolyApplication.getGuiHandler().post(new Runnable() {
						@Override
						public void run() {
							setBrand();
						}
					});
				}
			});
		}
	}

	@Override
	protected void onLeavePage(final String name) {
    // Leaving all-programs clears onSearchPage so the search icon goes back to its outline form.
    if (name.equals("all-programs")) {
      onSearchPage = false;
      updateButtons();
    }
    
    nativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        // flushChanges is evaluated in PolyApplication.mainWebView, not in this activity's
        // webView.
        nativeToJS.eval("window.poly.flushChanges()", PolyApplication.mainWebView);
      }
    });
	}

	@Override
	public boolean showHelpFor(final int pageId, final String elementId, final int delay) {
		// Always returns false, so page-driven help requests are never handled here.
		return false;
	}

	@Override
	public String getCurrPage() {
		return currPage;
	}

	@Override
	public String corePrefix() {
		// Pages listed by Utils.getSdkPages route core calls to window.lingVisSdk.core, and every
		// other page uses the inherited prefix.
		return Utils.getSdkPages().contains(currPage) ?
			"window.lingVisSdk.core." :
			super.corePrefix();
	}
	
	protected void updateActionBar() {
		PolyApplication.getGuiHandler().post(new Runnable() {
			@Override
			public void run() {
				final ActionBar actionBar = getSupportActionBar();
				if (actionBar == null) {
					return;
				}
        
				// At root level the up button is hidden. With Finn, intro-wizard also counts as
				// root level.
				boolean atRootLevel = (onHomePage || currPage.equals("settings-languages-wizard"));

				// Finn starts with intro, so treat it as root level
				if (Utils.isFinn() && currPage.equals("intro-wizard")) {
					atRootLevel = true;
				}

				// The title shows only in the Sprakkraft build, where the home icon is also hidden
				// on the home page.
				actionBar.setDisplayShowTitleEnabled(Utils.isSprakkraft());
				actionBar.setDisplayShowHomeEnabled(!Utils.isSprakkraft() || !onHomePage);
				
				if (Utils.isSprakkraft()) {
					actionBar.setDisplayShowCustomEnabled(false);
				}

				actionBar.setHomeButtonEnabled(!atRootLevel);
				actionBar.setDisplayHomeAsUpEnabled(!atRootLevel);
				
				actionBar.setIcon(null); // set default icon for this view
				
				setBrand();
			}
		});
	}

  private static String jsStringContent(final String value) {
    final String s = String.valueOf(value);
    final StringBuilder sb = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      final char c = s.charAt(i);
      switch (c) {
        case '\\': sb.append("\\\\"); break;
        case '\'': sb.append("\\'"); break;
        case '"': sb.append("\\\""); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '<': sb.append("\\u003c"); break;
        case '>': sb.append("\\u003e"); break;
        case '\u2028': sb.append("\\u2028"); break;
        case '\u2029': sb.append("\\u2029"); break;
        default:
          if (c < 0x20) {
            sb.append(String.format("\\u%04x", (int) c));
          } else {
            sb.append(c);
          }
      }
    }
    return sb.toString();
  }

  private void updateButtons() {
    // Drawables are looked up by name at runtime. Each button shows its filled variant only when
    // its page flag and its active flag are both true.
    final String homeImage = (onHomePage && homeActive) ? "home_filled_player" : "home_player";
    final int homeId = getResources().getIdentifier(homeImage, "drawable", getPackageName());
    homeBtn.setImageResource(homeId);
    
    final String categoriesImage = (onHomePage && categoriesActive) ? "categories_filled_player" : "categories_player";
    final int categoriesId = getResources().getIdentifier(categoriesImage, "drawable", getPackageName());
    categoriesBtn.setImageResource(categoriesId);
    // Categories appear only in Sprakkraft builds, and feedback appears in Sprakkraft or Finn
    // builds.
    categoriesBtn.setVisibility(Utils.isSprakkraft() ? View.VISIBLE : View.GONE);
    feedbackBtn.setVisibility((Utils.isSprakkraft() || Utils.isFinn()) ? View.VISIBLE : View.GONE);
    
    final String searchImage = (onSearchPage && searchActive) ? "search_filled_player" : "search_player";
    final int searchId = getResources().getIdentifier(searchImage, "drawable", getPackageName());
    searchBtn.setImageResource(searchId);

    // The bottom toolbar shows only on home, program, all-programs and category.
    bottomToolbar.setVisibility((onHomePage || currPage.equals("program") || currPage.equals("all-programs") || currPage.equals("category")) ? View.VISIBLE : View.GONE);
  }

	private void updateHelp() {
		final ActionMenuItemView actionHelp = findViewById(R.id.action_help_player_best),
			actionMenu = findViewById(R.id.action_menu_player_best),
			actionSettings = findViewById(R.id.action_settings_player_best);

		// Each Info pairs a target with a flag that says whether it applies now. Native buttons
		// are targets on their own, and web-page elements are targeted through webView plus an
		// element id. The feedback and categories entries depend on the visibility that
		// updateButtons last set. Settings is also checked for null, since its menu view may be
		// absent.
		BGHelp.initWithInfos(new BGHelp.Info[] {
			new BGHelp.Info(actionMenu, onHomePage, getResources().getString(R.string.Help_PlayBrowser_1), ""),
			
			new BGHelp.Info(actionHelp, hasHelp, getResources().getString(R.string.Help_HTMLWizard_0), ""),

			new BGHelp.Info(actionSettings, (actionSettings != null) && onHomePage, getResources().getString(R.string.Help_Settings), ""),
			new BGHelp.Info(historyBtn, onHomePage, getResources().getString(R.string.Help_PlayBrowser_5), ""),
			new BGHelp.Info(feedbackBtn, onHomePage && (feedbackBtn.getVisibility() == View.VISIBLE), getResources().getString(R.string.Help_Support), ""),
			new BGHelp.Info(categoriesBtn, onHomePage && (categoriesBtn.getVisibility() == View.VISIBLE), getResources().getString(R.string.Help_Categories), ""),

			new BGHelp.Info(webView, currPage.equals("profile"), getResources().getString(R.string.Help_HTMLWizard_2), "dashboard-points"),

			new BGHelp.Info(webView, currPage.equals("profile"), getResources().getString(R.string.Help_LRC2_Profile_Level), "profile-level"),

			new BGHelp.Info(webView, currPage.equals("vocab"), getResources().getString(R.string.Help_LRC2_Vocab), "vocab-level"),

			new BGHelp.Info(webView, currPage.equals("grammar"), getResources().getString(R.string.Help_Grammar_1), "grammar-checkbox")
		},
		"dashboard");
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_player_best;
	}

	@Override
	public boolean hasDemo() {
		return false;
	}

	@Override
	public void startDemo() {
	}

	@Override
	protected void setBrand() {
		// Without an action bar, branding is skipped entirely.
		final ActionBar actionBar = this.getSupportActionBar();
		if (actionBar == null) {
			return;
		}
		// still on home page or in the Best Of view?
		if (onHomePage || currPage.equals("all-programs") || currPage.equals("program") || currPage.equals("category")) {
			super.setBrand();
		}
		// default
	  else {
  		actionBar.setDisplayUseLogoEnabled(false);
	  }
	}
}
