/*
 * Runs a player screen where a local HTML page in webView draws the subtitles and most controls,
 * and native code owns the video view, the toolbars, the seek slider and an optional Cast session.
 * onCreate reads the launch extras, chooses a page variant, and wires the native buttons and a
 * second small WebView (playpauseWebView) to window.poly functions, which it runs through
 * nativeToJS. Public methods such as updateSlider, playerPlay and exoMediaSetSrc feed playback
 * state and sources back into the native views. When a Cast session starts, the listener loads the
 * media on the receiver, sets the static startCast flag and calls recreate(). The new instance
 * copies that flag into isCast and then sends play, pause and seek through sendCastMessage. Static
 * fields such as thisActivity, the Cast objects and emVideoView are shared across instances, so
 * incoming Cast messages reach whichever player was created last.
 */
package com.meltavik.lingoalcoach;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallbacks;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerActivity extends HTMLBaseActivity implements BGHelp.BGHelpDelegate
{
	/**
	 * Static and replaced in every onCreate, so it always wraps the newest instance's video view.
	 */
	public static ExomediaView emVideoView;
	private WebView playpauseWebView;
	private ProgressBar progressBar;
	/**
	 * Taken from the "duration" extra. nextVideo fills that extra from the durationSec field of
	 * videos.json, and startCast passes this value to the receiver as the stream duration.
	 */
	private int duration = 0;
	
	private String programId = "";
	private String episodeId = "";
    private String channelId = "";
	/**
	 * Copied from startCast at the top of onCreate, so only the instance that recreate() builds
	 * after a Cast session starts runs in cast mode.
	 */
	private static boolean isCast;
	/**
	 * Set in onDestroy. It turns refreshPlayer into a no-op for any callback that arrives later.
	 */
	private boolean destroyed;
	private String videoId;
	/**
	 * Static because startCast reads them after the page reports its source as "format|url", and
	 * they must outlive the recreate() that follows.
	 */
	static private String videoFormat = "";
	static private String videoUrl = "";
	/**
	 * Stays -1 until updateSlider gets a positive duration in milliseconds. The slider release
	 * handler and the watched check in onClose do nothing while it is not positive.
	 */
	private int currDuration = -1;
	/**
	 * Last reported playback position in milliseconds, clamped to currDuration by updateSlider.
	 */
	private int currTime = 0;
	
	private ImageButton btnNext;
	private SeekBar slider;
	private TextView txtFrom;
	private TextView txtTo;
	private ScreenReceiver receiver;
	/**
	 * True while the user drags the slider. updateSlider still records the time but does not move
	 * the thumb, so the drag is not overwritten.
	 */
	private boolean sliderTouched;
	private String subtitleUrl;
	/**
	 * Mirrors the page's or receiver's play state. playerPlay and sendCastMessage set it, and
	 * onStart resets it to false.
	 */
	private boolean playing;
	/**
	 * True once anything has played since creation or the last onClose. It decides whether a pause
	 * reports a media stop and whether a Cast "finished" message is acted on.
	 */
	private boolean played;
	private String url = "";
	/**
	 * Replaced in onCreate by the "lang" extra, whose default is "" rather than this value. It is
	 * only forwarded to the Cast receiver.
	 */
	private String lang = "{}";
	private String token = "";
	
	private String title = "";
	private String normalizedTitle = "";
	private String initialData = "";
	/**
	 * Written in onStop and compared in onConfigurationChanged; -1 means the screen has not been
	 * stopped yet.
	 */
	private int lastOrientation = -1;
	private int currentOrientation = -1;
	private boolean isLandscape;
	private TextView titleView;
	private boolean fromBrowser;
	/**
	 * Set in onPause and cleared when a new source is set or when a restart is attempted. The
	 * first playback error after coming back from the background therefore restarts the player
	 * once instead of showing an error.
	 */
	private boolean restartOnException;
	/**
	 * Set when onResume wants a refresh before the page is ready, so that onLoaded performs it
	 * later.
	 */
	private boolean toBeRefreshed;
	
	boolean isYouTube;
	private boolean isPureYouTube;
	private String seriesTitle = "";
	private String episodeTitle = "";
	private static boolean isAudio;
	private static boolean isAudiobook;
	private JSONObject otherData;
	private boolean showVideoSwitches;
	private View bottomToolbar;
	private View topToolbar;
	private View actionBarFiller;
	private int bottomToolbarHeight;
	/**
	 * Filled by the playpause page through setHelpCoords. updateHelp uses them as anchors when the
	 * help bubbles point into that page.
	 */
	private String helpCoordsBubbles = "";
	private String helpCoordsStepByStep = "";
	/**
	 * Looked up in a runnable that onCreateOptionsMenu posts, so both stay null until the menu has
	 * been built once. updateHelp uses them as help anchors.
	 */
	private ActionMenuItemView btnHelp;
	private ActionMenuItemView btnSave;
	private boolean useExoMedia = true;
	
	// Chromecast
	static private CastSession castSession;
	/**
	 * The Cast objects are static so the instance created by recreate() keeps using the session,
	 * listener and channel that the previous instance set up.
	 */
	static private SessionManager sessionManager;
	static private SessionManagerListener<CastSession> sessionManagerListener;
	static private PolyCastChannel castChannel;
	private MediaRouteButton castButton;
	/**
	 * True only between startCast and the next onCreate, which clears it. onDestroy checks it so
	 * the instance being replaced keeps the listener for its successor.
	 */
	private static boolean startCast;
	private static RemoteMediaClient remoteMediaClient;
	/**
	 * The most recently created instance. Listener and channel callbacks created by an earlier
	 * instance use it to reach the live player.
	 */
	static PlayerActivity thisActivity;
	
	/**
	 * Called once from onCreate after afterCreate, when webView has been assigned.
	 */
	private void init17()
	{
		webView.getSettings().setMediaPlaybackRequiresUserGesture(false); // auto-play the audio
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Set before anything else so static Cast callbacks already point at this instance.
		thisActivity = this;
		// Consumes the one-shot flag: only the first onCreate after startCast sees true, and a
		// later fresh launch starts without cast.
		isCast = startCast;
		startCast = false;
		// The theme must be set before super.onCreate and setContentView so the inflated views use
		// it.
		setTheme(R.style.PolyPlayerLandscapeTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		webView = findViewById(R.id.webViewPlayer);
		bottomToolbar = findViewById(R.id.toolbar_bottom_player);
		topToolbar = findViewById(R.id.toolbar_top_player);
		actionBarFiller = findViewById(R.id.action_bar_filler_player);
		
		// The launch intent must carry extras: getExtras() returns null otherwise and the next
		// line throws.
		Bundle extras = getIntent().getExtras();
		fromBrowser = extras.getBoolean("fromBrowser", true);
		subtitleUrl = extras.getString("subtitleUrl", "");
		url = extras.getString("url", "");
		lang = extras.getString("lang", "");
		token = extras.getString("token", "");
		// YouTube mode depends only on whether the subtitle URL contains the YouTube host. Utils
		// decides whether the pure variant applies.
		isYouTube = subtitleUrl.contains("//www.youtube.com");
		isPureYouTube = isYouTube && Utils.isPureYouTube();
		if (isPureYouTube) { // PureYouTube app
			topToolbar.setVisibility(View.GONE);
		}
		String[] s = subtitleUrl.contains("?v=") ? subtitleUrl.split("\\?v=") : subtitleUrl.split("/");
		videoId = s.length > 0 ? s[s.length - 1] : "";
		String langlevel = extras.getString("langlevel", "1");
		String otherDataString = extras.getString("otherData", "{}");
		duration = extras.getInt("duration", 0);
		programId = extras.getString("programId", "");
		episodeId = extras.getString("episodeId", "");
		title = extras.getString("title", "");
		seriesTitle = extras.getString("seriesTitle", "");
		episodeTitle = extras.getString("episodeTitle", "");
		isAudio = extras.getBoolean("isAudio", false);
		isAudiobook = extras.getBoolean("isAudiobook", false);
		// An audiobook is always handled as audio too, which forces portrait and hides Cast.
		if (isAudiobook) isAudio = true;
		showVideoSwitches = extras.getBoolean("showVideoSwitches", false);
		// Converts the toolbar's fixed pixel height to dp for the page's &bottom= parameter.
		// MATCH_PARENT, WRAP_CONTENT or 0 give 0.
		int height = bottomToolbar.getLayoutParams().height;
		bottomToolbarHeight = height <= 0 ? 0 : Utils.pxToDp(height);

		// The Cast listener is only set up in a non-cast, non-audio instance. The cast instance
		// keeps using the static sessionManager that its predecessor registered.
		if (Utils.isCastEnabled() && !isAudio && !isCast) {
			try {
				sessionManager = CastContext.getSharedInstance(this).getSessionManager();
				setupCastListener();
			} catch (Exception e) {
				sessionManager = null;
				sessionManagerListener = null;
			}
		} 
		
		useExoMedia = Utils.isPlayer() && !Utils.isSwiss();
		
		// Starts as an empty object so a parse failure still leaves otherData non-null for the
		// many has() checks that follow.
		otherData = new JSONObject();
		try {
			otherData = new JSONObject(otherDataString);
			if (programId.length() == 0 && otherData.has("programId")) {
				programId = otherData.getString("programId");
			}
    		// channelId has no extra of its own, so otherData is its only source.
    		if (channelId.length() == 0 && otherData.has("channelId")) {
    			channelId = otherData.getString("channelId");
    		}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	
		// ---------- START EXOMEDIA ------------
		emVideoView = new ExomediaView(findViewById(R.id.video_view_player));
		playpauseWebView = findViewById(R.id.playpauseWebView);

		currentOrientation = getResources().getConfiguration().orientation;
		isLandscape = currentOrientation == Configuration.ORIENTATION_LANDSCAPE;
		playpauseWebView.setBackgroundColor(Color.TRANSPARENT);
		
		// YouTube pages and players without ExoMedia play inside the HTML page, so the native
		// video view and the play/pause overlay are hidden for good.
		if (isYouTube || !useExoMedia) {
			if (emVideoView.getView() != null) {
				emVideoView.getView().setVisibility(View.GONE);
			}
			playpauseWebView.setVisibility(View.GONE);
		} else {
			// The overlay starts hidden. selectLayout and playerPlay show it in portrait while the
			// video is paused.
			playpauseWebView.setVisibility(View.GONE);
			playpauseWebView.getSettings().setSafeBrowsingEnabled(true);
			playpauseWebView.getSettings().setJavaScriptEnabled(true);
	        playpauseWebView.getSettings().setDomStorageEnabled(true);
	        playpauseWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
	        // Methods exposed as "native" are called on the WebView's JavaScript thread, so every
	        // one that touches the UI posts its work to the GUI handler or to nativeToJS's
	        // handler.
	        playpauseWebView.addJavascriptInterface(new Object() 
	        {
	            @JavascriptInterface
	            public void onTogglePlay() {
	            	PolyApplication.getGuiHandler().post(new Runnable() {
	            		@Override
	            		public void run() {
	   						togglePlay();
	            		}
	            	});
	            }
	            
	            
	            @JavascriptInterface
	            public void onOpenSettings() {
	            	PolyApplication.getGuiHandler().post(new Runnable() {
	            		@Override
	            		public void run() {
	   						openSettings(isYouTube, false);
	            		}
	            	});
	            }
	                
	            @JavascriptInterface
	            public void onToggleStepByStep() {
	            	PolyApplication.getGuiHandler().post(new Runnable() {
	            		@Override
	            		public void run() {
	    					toggleStepByStep();
	            		}
	            	});
	            }
	            
	            @JavascriptInterface
	            public void onToggleAutoBubbles() {
	            	PolyApplication.getGuiHandler().post(new Runnable() {
	            		@Override
	            		public void run() {
	    					toggleAutoBubbles();
	            		}
	            	});
	            }
	            
	            // Forwards the request to the main page's window.poly.onPlayNext. direction is
	            // passed through unchanged.
	            @JavascriptInterface
	            public void onPlayNext(final int direction) {
	            	nativeToJS.handler.post(new Runnable() {
						@Override
						public void run() {
		    		        nativeToJS.eval(String.format(Locale.US, "window.poly.onPlayNext(%d)", direction), webView);
						}
					});

	            }

	            @JavascriptInterface
	            public void onTest() {
	            	nativeToJS.handler.post(new Runnable() {
						@Override
						public void run() {
		    		        nativeToJS.eval("window.poly.test(false)", webView);
						}
					});
	            }
	            
	            // Runs on the JavaScript thread and writes the fields directly. Anchors other than
	            // "settings" and "toggle-mode" are ignored.
	            @JavascriptInterface
	            public void setHelpCoords(String anchor, String coords) {
	            	if (anchor.equals("settings")) {
	            		helpCoordsBubbles = coords;
	            	} else if (anchor.equals("toggle-mode")) {
	            		helpCoordsStepByStep = coords;
	            	}
	            }
	        }, "native");
	        // Tapping the native video toggles play just like the play button.
	        if (emVideoView.getView() != null) {
	        	emVideoView.getView().setOnClickListener(new View.OnClickListener() {
	        		@Override
	        		public void onClick(View arg0) {
	        			togglePlay();
	        		}
	        	});
	        }
		}
		// Returning true means the error was absorbed by a restart. Returning false after the
		// toast lets the player's default error handling go on.
		emVideoView.setOnErrorListener(new ExomediaView.PolyErrorListener() {
			@Override
			public boolean onError(Exception e) 
			{
				if (restartOnException) {
					try {
						// Cleared before the attempt, so a second error in the same cycle shows
						// the message instead of restarting again. If the restart throws,
						// execution falls through to the message.
						restartOnException = false;
						long pos = emVideoView.getCurrentPosition();
						emVideoView.restart();
						emVideoView.seekTo(pos);
						// Pauses the page and marks the native state paused at currTime, so
						// playback resumes only when the user asks.
						pausePlayer();
						playerPlay(false, -1);
						return true;
					} catch (Exception e2) {
					}
				}
				// The geo-block text replaces the generic message only when otherData flags it and
				// the app is Sprakkraft or Finn. Other apps always get the generic text.
				boolean geoBlockedSweden = false;
				try {
					if (otherData.has("geoBlockedSweden") && otherData.getBoolean("geoBlockedSweden")) {
						geoBlockedSweden = true;
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				String msg = getResources().getString(R.string.Message_video_unavailable);
				if (geoBlockedSweden) {
					if (Utils.isSprakkraft()) {
						msg = getResources().getString(R.string.Message_geo_blocked_Sweden);
					} else if (Utils.isFinn()) {
						msg = getResources().getString(R.string.Message_geo_blocked_Finland);
					}
				}
				Utils.showToast(msg, true, true);
				return false;
			}
		});
		
		// Next
        ImageButton btnNextVideo = findViewById(R.id.player_next_video_button);
        btnNextVideo.setOnClickListener(new View.OnClickListener() {
        	@Override
    		public void onClick(View arg0) {
        		// Nothing happens while blocked(3000) returns true.
        		if (blocked(3000)) return;
        		goToNext();
        	}
        });
	    
        // Previous
        ImageButton btnPrevVideo = findViewById(R.id.player_prev_video_button);
        btnPrevVideo.setOnClickListener(new View.OnClickListener() {
        	@Override
    		public void onClick(View arg0) {
        		if (blocked(3000)) return;
        		goToPrev();
        	}
        });
        
        // The previous and next buttons are only shown when the launch asked for them. Intents
        // built by nextVideo always set showVideoSwitches.
        if (showVideoSwitches) {
	        btnNextVideo.setVisibility(View.VISIBLE);
	        btnPrevVideo.setVisibility(View.VISIBLE);
        }
        
        // Top back
        ImageButton btnBack = findViewById(R.id.player_top_back_button);
        btnBack.setOnClickListener(new View.OnClickListener() {
        	@Override
    		public void onClick(View arg0) {
        		if (blocked(2000)) return;
        		onBackPressed();
        	}
        });
        
        // Top Settings
        ImageButton btnSettings = findViewById(R.id.player_top_settings_button);
        btnSettings.setOnClickListener(new View.OnClickListener() {
        	@Override
    		public void onClick(View arg0) {
        		if (blocked(2000)) return;
				openSettings(isYouTube, false);
        	}
        });
        
        // Top Help
        ImageButton btnTopHelp = findViewById(R.id.player_top_help_button);
        btnTopHelp.setOnClickListener(new View.OnClickListener() {
        	@Override
    		public void onClick(View arg0) {
        		helpPressed();
        	}
        });

        // Top Share
        ImageButton btnTopShare = findViewById(R.id.player_top_share_button);
        btnTopShare.setOnClickListener(new View.OnClickListener() {
        	@Override
    		public void onClick(View arg0) {
        		sharePressed();
        	}
        });

        // Chromecast
        castButton = findViewById(R.id.media_route_menu_item);
        
        // ---------- END EXOMEDIA ------------
		
        super.afterCreate();
        listenToWebView(webView);
        
        init17();
        
		// After a recreate the saved value is pushed back into jsToNative. A fresh start takes it
		// from jsToNative. onResume writes it back again each time.
		if (savedInstanceState != null) {
			initialData = savedInstanceState.getString("initialData");
			jsToNative.setInitialData(initialData);
		} else {
			initialData = jsToNative.getInitialData();
		}
		
		progressBar = findViewById(R.id.progress_bar_player);
		
		// Picks the page variant: pure YouTube "-pure-yt", YouTube "-yt", Swiss "-srg", otherwise
		// plain player.html.
		String type = isPureYouTube ? "-pure-yt" : isYouTube ? "-yt" : (Utils.isSwiss() ? "-srg" : "");
		
		// For example, a landscape non-cast video with videoId "xyz" and langlevel "1" loads
		// player.html?...&v=xyz&langlevel=1&landscape=true&castSender=false&audio=false&audiobook=false...&bottom=N.
		// landscape is always false in cast mode.
		webView.loadUrl(String.format(Locale.US, "file:///android_asset/www/player%s.html?isNewDesign=true&appName=%s&v=%s&langlevel=%s&landscape=%s&castSender=%s&audio=%s&audiobook=%s%s%s%s&bottom=%d", type, Utils.appShortName(), videoId, langlevel, isLandscape && !isCast ? "true" : "false", isCast ? "true" : "false", isAudio ? "true" : "false", isAudiobook ? "true" : "false", (Utils.isSwiss() ? "&isSwiss=true" : ""), (Utils.isFinn() ? "&isFinn=true" : ""), Utils.internalBuild() ? "&internalBuild=true" : "", bottomToolbarHeight));
		
		playpauseWebView.loadUrl("file:///android_asset/www/player-playpause.html");

		// --------- START CUSTOM CONTROLS ---------
		
		// Play / Pause Button
        btnNext = findViewById(R.id.player_next_button);
        btnNext.setOnClickListener(new View.OnClickListener() {
        	@Override
    		public void onClick(View arg0) {
        		togglePlay();
        	}
        });
		
	    // Slider
	    slider = findViewById(R.id.player_seeker);
	    // The slider's range is milliseconds because updateSlider sets max to the duration. A
	    // release is ignored until a duration is known, and then seeks either on the receiver or
	    // in the page.
	    slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) { }
	
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				sliderTouched = true;
			}
	
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				sliderTouched = false;
				if (currDuration <= 0) return;
				final int time = slider.getProgress();
				if (isCast) {
					// In cast mode a seek also counts as play: sendCastMessage sets playing to
					// true for "seek".
					sendCastMessage("seek", time);
				} else {
	            	nativeToJS.handler.post(new Runnable() {
						@Override
						public void run() {
		    		        nativeToJS.eval(String.format(Locale.US, "window.poly.playerSetTime(%d, true)", time), webView);
						}
					});
				}
			}
	    });
	    
	    // Bottom Settings / cogwheel
        ImageButton btnBottomSettings = findViewById(R.id.player_settings_button);
        btnBottomSettings.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View arg0) {
        		openSettings(isYouTube, false);
        	}
        });
        // The bottom settings button is only made visible for audio and pure YouTube.
        if (isAudio || isPureYouTube) {
        	btnBottomSettings.setVisibility(View.VISIBLE);
        }
	    
	    // From / To
	    txtFrom = findViewById(R.id.player_from);
	    txtTo = findViewById(R.id.player_to);
        
        // --------- END CUSTOM CONTROLS ---------

        // --------- START WATCHDOG ---------
	    
	    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        receiver = new ScreenReceiver();
        registerReceiver(receiver, filter);
	    
	    // --------- END WATCHDOG ----------
        
        currTime = 0;
        played = false;
        
        // Cast and audio players are locked to portrait.
        if (isCast || isAudio) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        // The first layout does not notify the page. Only configuration changes send
        // orientationChanged.
        selectLayout(currentOrientation, false);
        
        // Strips either of the two prefix literals, so an episodeId of a prefix plus "123" gives a
        // mediaId of "123".
        if (Utils.isFinn()) {
        	try {
        		otherData.put("mediaId", episodeId.replace("YLE-fi-", "").replace("YLE-sv-", ""));
        		otherData.put("mediaName", title);
        	} catch (Exception e) {}
        }
        // normalizedTitle is reused by the media play, stop, close and playhead calls in
        // playerPlay, onClose and updateSlider.
        normalizedTitle = Adobe.openVideo(otherData, duration);
        HashMap<String, Object> contextData = Adobe.getLastStateMap();
        if (Utils.isFinn()) {
            contextData.put("yle_id", episodeId);
            contextData.put("duration", duration);
            Adobe.trackAction("openVideo", contextData);
        } else if (Utils.isPlayer() && Utils.isSprakkraft()) {
            contextData.put("svt_avsnitt", episodeId);
            contextData.put("svt_langd", duration);
            contextData.put("svt_vstart", "manuell");
            contextData.put("event5", "event5");
        	Adobe.trackAction("sprakplay.svt.se.openvideo", contextData);
            
            nativeToJS.handler.post(new Runnable() {
				@Override
				public void run() {
			        // This start event is evaluated in the application's main WebView, not in this
			        // player's page.
			        nativeToJS.eval(String.format("window.poly.helixTrackVideoStart('%s')", Utils.escape(episodeId)), PolyApplication.mainWebView);
				}
			});
        }

        // Pure YouTube gets no slider or time labels, and updateSlider returns early for it as
        // well.
        if (isPureYouTube) {
		    slider.setVisibility(View.GONE);
		    txtFrom.setVisibility(View.GONE);
		    txtTo.setVisibility(View.GONE);
        }
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("initialData", initialData);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Once the screen has been stopped, coming back in a different orientation rebuilds the
		// activity. For example, stopped in portrait and now landscape means recreate(). Otherwise
		// the layout is redone in place and the page is told.
		if (lastOrientation != -1 && newConfig.orientation != lastOrientation) {
			recreate();
		} else {
			selectLayout(newConfig.orientation, true);
		}
	}
	
	/**
	 * Lays out the video, page and toolbars for the given orientation and refreshes the buttons.
	 * In landscape the page covers the full-screen video; in portrait it sits below a 16:9 video,
	 * or fills the space above the bottom toolbar when there is no native video.
	 */
	private void selectLayout(int orientation, boolean fromOnConfigChanged)
	{
		currentOrientation = orientation;
		isLandscape = currentOrientation == Configuration.ORIENTATION_LANDSCAPE;
		webView.setBackgroundColor(Color.TRANSPARENT);
		// Any open dictionary popup is closed on every relayout.
		DictPopupWindow.close(true, true, true);
		// The menu is rebuilt because onCreateOptionsMenu inflates a different menu in landscape.
		invalidateOptionsMenu();
		String color;
		String statusBarColor;
		ActionBar actionBar = getSupportActionBar();
		// color tints the bottom toolbar in portrait. statusBarColor is only applied further down
		// for Dark or Comm builds.
		if (Utils.isFinn()) {
			color = "#1f57a1";
			statusBarColor = color;
		} else if (Utils.isDark()) {
			color = "#000000";
			statusBarColor = color;
		} else if (Utils.isPlayer()) {
			color = "#c3eebb";
			statusBarColor = color;
		} else {
			statusBarColor = Utils.isComm() ? "#192150" : "#4b87f5";
			color = "#c3e4ff";
		}
		if (isLandscape) {
			bottomToolbar.setBackgroundColor(Color.TRANSPARENT);
			if (isYouTube) {
				if (emVideoView.getView() != null) {
					emVideoView.getView().setVisibility(View.GONE);
				}
			} else {
				if (emVideoView.getView() != null) {
					ViewGroup.LayoutParams lp = emVideoView.getView().getLayoutParams();
					lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
					lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
					emVideoView.getView().setLayoutParams(lp);
				}
			}
			playpauseWebView.setVisibility(View.GONE);
			actionBarFiller.setVisibility(View.GONE);
			// Rules left over from a portrait layout are removed first, so the page spans the
			// whole parent over the video.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
			params.removeRule(RelativeLayout.BELOW);
			params.removeRule(RelativeLayout.ABOVE);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			webView.setLayoutParams(params);
			// The portrait title view is detached, and the next portrait layout creates a new one.
			if (titleView != null && titleView.getParent() != null) {
				((ViewGroup)titleView.getParent()).removeView(titleView);
			}
			titleView = null;
		} else {
			// A 16:9 box as wide as the usable screen: a width of 1080 px gives a height of
			// 1080*9/16 = 607 px after integer division.
			if (!isCast && !isAudio) {
				Point size = Utils.getAppUsableScreenSize();
				if (emVideoView.getView() != null) {
					ViewGroup.LayoutParams lp = emVideoView.getView().getLayoutParams();
					lp.height = size.x * 9/16;
					lp.width = size.x;
					emVideoView.getView().setLayoutParams(lp);
				}
				playpauseWebView.setVisibility(useExoMedia ? View.VISIBLE : View.GONE);
			}
			actionBarFiller.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
			params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// Without a native video the page is aligned to the top and the video view hidden.
			// These rule changes only happen when the video view exists.
			if (isCast || isYouTube || isAudio || !useExoMedia) { 
				if (emVideoView.getView() != null) {
					params.removeRule(RelativeLayout.BELOW);
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					emVideoView.getView().setVisibility(View.GONE);
				}
				playpauseWebView.setVisibility(View.GONE);
			} else {
				// With a native video the page starts just below it.
				params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
				params.addRule(RelativeLayout.BELOW, R.id.video_view_player);
			}
			params.addRule(RelativeLayout.ABOVE, R.id.toolbar_bottom_player);
			webView.setLayoutParams(params);
			bottomToolbar.setBackgroundColor(Color.parseColor(color));
			titleView = Utils.addTitleView(this, title);
		}
		
		if (Utils.isDark() || Utils.isComm()) {
			getWindow().setStatusBarColor(Color.parseColor(statusBarColor));
			if (titleView != null) {
				titleView.setTextColor(Color.WHITE);
			}
		}
		updateButtons();

		// Only relayouts caused by a configuration change report the new orientation to the page.
		if (fromOnConfigChanged) {
	    	nativeToJS.handler.post(new Runnable() {
				@Override
				public void run() {
			        nativeToJS.eval(String.format("window.poly.orientationChanged('%s')", isLandscape ? "landscape" : "portrait"), webView);
				}
			});
		}
	}
	
	/**
	 * Sends play or pause to the receiver in cast mode, otherwise to the page. Starting playback
	 * first closes any dictionary popup.
	 */
	private void togglePlay()
	{
		if (!playing) DictPopupWindow.close(true, true, false);
		
		if (isCast) {
			if (!playing) {
				sendCastMessage("play");	
			} else {
				sendCastMessage("pause");	
			}
		} else {
			// playing is read when the runnable runs on nativeToJS's handler, not when it is
			// posted. playerNext is the call used to start playback.
			nativeToJS.handler.post(new Runnable() {
				@Override
				public void run() {
					if (!playing) {
			    		nativeToJS.eval("window.poly.playerNext()", webView);
					} else {
			    		nativeToJS.eval("window.poly.playerPause()", webView);
					}
				}
			});
		}
	}
	
	public void pausePlayer()
	{
		// Does nothing before the page reports ready (isReady).
		if (!isReady) return;
		nativeToJS.handler.post(new Runnable() {
			@Override
			public void run() {
				nativeToJS.eval("window.poly.playerPause()", webView);
			}
		});
	}
	
	private void toggleStepByStep()
	{
    	nativeToJS.handler.post(new Runnable() {
			@Override
			public void run() {
				nativeToJS.eval("window.poly.toggleStepByStep()", webView);
				// Refreshes the overlay's labels after the page has switched the mode.
				updateStepByStep();
			}
		});
	}
	
	private void toggleAutoBubbles()
	{
    	nativeToJS.handler.post(new Runnable() {
			@Override
			public void run() {
				nativeToJS.eval("window.poly.toggleAutoBubbles()", webView);
				updateStepByStep();
			}
		});
	}

	
	/**
	 * Skipped in landscape, where the overlay is hidden. The call is posted to the GUI handler
	 * because the toggles invoke it from nativeToJS's handler.
	 */
	private void updateStepByStep()
	{
		if (isLandscape) return;
    	PolyApplication.getGuiHandler().post(new Runnable() {
    		@Override
    		public void run() {
				playpauseWebView.evaluateJavascript("window.poly.updateStepByStep()", null);
    		}
    	});
	}
	
	@Override
    protected void onDestroy()
    {
    	// Set first so refreshPlayer ignores any callbacks still queued.
    	destroyed = true;
    	if (receiver != null) {
    		unregisterReceiver(receiver);
    	}
		// The cast instance tells the receiver to stop and clears all static Cast state. The outer
		// try means an exception stops the cleanup at that point.
		if (isCast) {
			isCast = false;
	        try {
				sendCastMessage("stop");
				sessionManager.removeSessionManagerListener(sessionManagerListener,
						CastSession.class);
	            castSession.removeMessageReceivedCallbacks(
	                    castChannel.getNamespace());
				castSession = null;
				castChannel = null;
				// A failure while stopping the remote client does not keep the remaining fields
				// from being cleared.
				try {
					remoteMediaClient.stop();
				} catch (Exception e) {
				}
				remoteMediaClient = null;
				sessionManagerListener = null;
				sessionManager = null;
			} catch (Exception e) {
			}
		} else if (!startCast) {
			if (sessionManager != null) {
				try {
					sessionManager.removeSessionManagerListener(sessionManagerListener,
							CastSession.class);
					sessionManagerListener = null;
					sessionManager = null;
				} catch (Exception e) {
				}
			}
		}
    	Utils.destroyWebView(playpauseWebView);
    	super.onDestroy();
    	// Cleared after super.onDestroy. sendCastMessage, setCastPlaying and the onPause runnable
    	// check for null before using it.
    	webView = null;
		
    }
    
	@Override
	protected void onStart()
	{
        super.onStart();
        // The page is assumed paused whenever the screen becomes visible again, so the buttons
        // show Play.
        playing = false;
    	updateButtons();
	}
	
    @Override
    protected void onPause()
    {
		// Arms the one-time restart in the error listener for the first error after returning.
		restartOnException = true;
        super.onPause();
        if (playing && receiver.wasScreenOn) {
	    	nativeToJS.handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						// The posted pause may run after onDestroy has cleared webView.
						if (webView == null) return;
				        nativeToJS.eval("window.poly.playerPause()", webView);
					} catch (Exception e) {}
				}
	    	});
        }
    }
    
    
    @Override
    protected void onStop()
    {
		// Recorded so onConfigurationChanged can tell whether the orientation changed while the
		// screen was stopped.
		lastOrientation = currentOrientation;
        super.onStop();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        toBeRefreshed = false;
        // Leaves the screen at once when the app asked to go back to the dashboard.
        if (PolyApplication.returnToDashboard) {
        	finish();
        	return;
        }
    	// fromBrowser is true until onLoaded first runs, so a resume during the first load does
    	// not refresh. Later resumes refresh the page, or defer the refresh to onLoaded when the
    	// page is not ready.
    	if (!fromBrowser) {
    		// While the dictionary popup is open or opening, the player's position is moved by 1
    		// ms and the page is left alone.
    		if (DictPopupWindow.isOpen() || DictPopupWindow.willOpen) {
    			try {
    				// Nudge the playback position instead of refreshing the player
    				emVideoView.seekTo(emVideoView.getCurrentPosition() + 1);
    			} catch (Exception e) {}
    		} else {
    			if (isReady) {
    				refreshPlayer();
    			} else {
    				toBeRefreshed = true;
    			}
    		}
    	}
    	jsToNative.setInitialData(initialData);
    	
        try {
            if (Utils.isFinn()) {
            	Adobe.trackState(String.format("program:%s", episodeId), "", "");
            } else {
            	String normalizedProgramTitle = "";
            	String normalizedEpisodeTitle = "";
            	String tags = "";
            	// Missing keys in otherData leave empty strings in the tracked state name.
            	if (otherData.has("normalizedProgramTitle")) {
            		normalizedProgramTitle = otherData.getString("normalizedProgramTitle");
            	}
            	if (otherData.has("normalizedEpisodeTitle")) {
            		normalizedEpisodeTitle = otherData.getString("normalizedEpisodeTitle");
            	}
            	if (otherData.has("tags")) {
            		tags = otherData.getString("tags");
            	}
            	Adobe.trackState(String.format("svtplay.se:program:%s:%s", normalizedProgramTitle, normalizedEpisodeTitle), "videoepisod:avsnitt", tags);
            }
        } catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    @Override
    protected void onLoadProgress(WebView view, int newProgress) {
    	// Progress of 100 hides the bar.
    	if (newProgress >= 100) {
    		progressBar.setVisibility(View.GONE);
    	} else {
    		if (progressBar.getVisibility() == View.GONE) {
    			progressBar.setVisibility(View.VISIBLE);
    		}
    		// In cast mode the bar stops at 90, for example 95 shows as 90. The bar is then hidden
    		// by onPageReady or by the receiver's "playing" message.
    		int p = isCast && newProgress > 90 ? 90 : newProgress;
    		progressBar.setProgress(p);
    	}
    }

	@Override
	protected void onLoaded(WebView view, String url) {
		super.onLoaded(view, url);
		// The first load only clears fromBrowser. Later loads carry out a refresh that onResume
		// deferred.
		if (fromBrowser) {
			fromBrowser = false;
		} else {
        	if (toBeRefreshed) {
    			refreshPlayer();
        	}
		}
	}
	
	private void refreshPlayer()
	{
    	if (destroyed) return;
    	// The refresh is skipped while the dictionary popup is open or about to open.
    	if (DictPopupWindow.isOpen() || DictPopupWindow.willOpen) return;
    	nativeToJS.handler.post(new Runnable() {
			@Override
			public void run() {
    			nativeToJS.eval("window.poly.refresh()", webView);
			}
		});

    }

	@Override
	protected void onPageReady() {
		progressBar.setVisibility(View.GONE);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The white menu is used in landscape, where the action bar is hidden by updateButtons.
        getMenuInflater().inflate(isLandscape ? R.menu.menu_player_white : R.menu.menu_player, menu);
        MenuItem item = menu.findItem(R.id.action_share_player);
        item.setVisible(Utils.isShareEnabled() && Utils.isPlayer());
        menu.findItem(R.id.action_settings_player).setVisible(Utils.isPlayer());
        item = menu.findItem(R.id.action_feedback_player);
        // Feedback shows only in Player builds that are not Poc and for which showFeedbackButton()
        // is true.
        if (!showFeedbackButton() || Utils.isPoc() || !Utils.isPlayer()) {
        	item.setVisible(false);
        }
        item = menu.findItem(R.id.action_help_player);
        // Help is hidden when a screen reader is on, and also for Poc and audio.
        item.setVisible(!Utils.isScreenReaderEnabled());
        if (Utils.isPoc() || isAudio) {
        	item.setVisible(false);
        }
        item = menu.findItem(R.id.action_menu);
        if (item != null) {
        	if (isAudiobook) {
    			item.setVisible(false);
        	}
        }
    	
        item = menu.findItem(R.id.media_route_menu_item);
        // Posted, so the lookups run after this method returns and the menu items have views.
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
        		btnHelp = findViewById(R.id.action_help_player);
        		btnSave = findViewById(R.id.action_save_player);
            }
        });
        
        // The cast instance hides the Cast item. Otherwise it shows only when Cast is enabled, the
        // session manager was obtained and the content is not audio.
        if (isCast) {
        	item.setVisible(false);
        } else if (Utils.isCastEnabled() && sessionManager != null && !isAudio) {
        	CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        	Drawable drawable = getMediaRouteButtonDrawable(this);
        	
        	// The tint is light grey for Dark, white in landscape and dark green otherwise.
        	int color;
        	if (Utils.isDark()) {
        		color = Color.parseColor("#D1D1D1");
        	} else if (isLandscape) {
        		color = Color.WHITE;
        	} else {
        		color = Color.parseColor("#005000");
        	}
        	DrawableCompat.setTint(drawable, color);
        	MediaRouteButton mr = (MediaRouteButton) MenuItemCompat.getActionView(item);
        	mr.setRemoteIndicatorDrawable(drawable);
        	// Also hooks the landscape button to the same router.
        	CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), castButton);
        } else {
        	item.setVisible(false);
        }
        return true;
    }
    
    /**
     * Reads the "external route enabled" icon from the MediaRouter theme's button style, then
     * recycles the attribute array.
     */
    private static Drawable getMediaRouteButtonDrawable(Context context) {
	        TypedArray a;

	        // Baseline attributes
	        a = new ContextThemeWrapper(context, R.style.Theme_MediaRouter)
	                .obtainStyledAttributes(null, androidx.mediarouter.R.styleable.MediaRouteButton,
	                        R.attr.mediaRouteButtonStyle, 0);
	        Drawable buttonDrawable = a.getDrawable(androidx.mediarouter.R.styleable.MediaRouteButton_externalRouteEnabledDrawable);
	        a.recycle();
	        
	        return buttonDrawable;
    }
	    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Each case returns true, so the menu event counts as handled even when blocked()
        // suppresses it.
        switch (item.getItemId()) {
            case android.R.id.home:
        		if (blocked(2000)) return true;
            	onBackPressed();
            	return true;
            case R.id.action_feedback_player:
            	if (blocked(1000)) return true;
            	if (!showFeedbackButton()) return true;
            	sendFeedback(true);
				return true;
            case R.id.action_settings_player:
            	if (blocked(1000)) return true;
        		openSettings(isYouTube, false);
				return true;
            case R.id.action_help_player:
            	// With a screen reader on, the menu is only rebuilt, which hides the help item.
            	if (Utils.isScreenReaderEnabled()) {
            		invalidateOptionsMenu();
            		return true;
            	}
            	helpPressed();
                return true;
            case R.id.action_share_player:
            	sharePressed();
                return true;
            case R.id.action_menu:
            	if (blocked(1000)) return true;
            	// Opens the page's menu for the video context.
            	nativeToJS.handler.post(new Runnable() {
            		@Override
            		public void run() {
		        		nativeToJS.eval("window.poly.openMenu('video', '', 'PlayerActivity')", webView);
					}
				});
            	return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Pauses the page first, then on the GUI thread pauses the receiver, rebuilds the help list
     * and shows the first entry.
     */
    private void helpPressed()
    {
    	nativeToJS.handler.post(new Runnable() {
			@Override
			public void run() {
		        nativeToJS.eval("window.poly.playerPause()", webView);
		        PolyApplication.getGuiHandler().post(new Runnable() {
		            @Override
					public void run() {
						if (isCast) sendCastMessage("pause");
		        		updateHelp();
		        		BGHelp.showFirstHelp();
		            }
		        });
			}
		});
    }
    
    private void sharePressed()
    {
    	nativeToJS.handler.post(new Runnable() {
			@Override
			public void run() {
                // Pauses only when playing, so a paused video is not paused again.
                if (playing) nativeToJS.eval("window.poly.playerPause()", webView);
			}
		});
        // Player builds share by program and episode ids, other builds by title.
        if (Utils.isPlayer()) {
            doShare(1, "", programId, episodeId);
        } else {
        	share(2, title, "", "");
        }
    }
    	
	/**
	 * Static, so the query flags come from the static isAudio of the newest instance. Example for
	 * YouTube audio: settings-player.html?isAndroid=true&type=yt&audio=true.
	 */
	public static void openSettings(boolean isYouTube, boolean fromBottom)
	{
    	Intent settingsIntent = new Intent(PolyApplication.currentActivity, HTMLContentActivity.class);
    	settingsIntent.putExtra("url", "file:///android_asset/www/settings-player.html?isAndroid=true" + (isYouTube ? "&type=yt" : "") + (isAudio ? "&audio=true" : "") + (Utils.isSwiss() ? "&isSwiss=true" : ""));
    	PolyApplication.currentActivity.startActivity(settingsIntent);
	}
	
    @Override
    public void onBackPressed()
    {
    	// super is not called, so leaving goes through onClose only.
    	onClose();
    	HomeBaseActivity.returnedFromOther = true;
    }


	@Override
	protected void onLeave() {
		// An audiobook always just finishes. YouTube with a pending leaveTo jumps to the
		// neighbouring video. Everything else uses the base behaviour.
		if (isAudiobook) {
			finish();
		} else if (isYouTube && leaveTo != 0) {
        	PolyApplication.getGuiHandler().post(new Runnable() {
				@Override
				public void run() {
	                DictPopupWindow.close(false, true, true);
	                BGHelp.close();
		            nextVideo(leaveTo, true);
				}
			});
		} else {
			super.onLeave();
		}
	}
	
	/**
	 * Offset of the pending video switch: -1 after goToNext, 1 after goToPrev, and 0 when none is
	 * pending. nextVideo resets it on every path.
	 */
	private int leaveTo = 0;
	
	private boolean nextVideo(int dir, boolean doit)
	{
		Intent videoIntent = null;
		String json = JSToNative.readFileInt("videos.json");
		try {
		    JSONArray videos = new JSONArray(json);
		    for (int i = 0; i < videos.length(); i++) {
			    JSONObject video = videos.getJSONObject(i);
			    String articleId = video.getString("articleId");
			    if (("article://" + articleId).equals(url)) {
			    	// Out of range shows a toast. A non-positive dir shows last_video: with 5
			    	// entries and the current one at index 0, dir -1 gives -1 and "last video".
			    	// dir 1 at index 4 gives "first video".
			    	if (i+dir >= videos.length() || i+dir < 0) {
			    		leaveTo = 0;
			    		if (i+dir <= i) {
				    		Utils.showToast(getString(R.string.last_video), false, false);
			    		} else {
				    		Utils.showToast(getString(R.string.first_video), false, false);
			    		}
			    		return false;
			    	} else {
			    		if (!doit) return true;
 			    		// The neighbour is chosen with leaveTo, not dir. The callers set leaveTo
 			    		// to the same value before the real move.
 			    		video = videos.getJSONObject(i+leaveTo);
 					    articleId = "article://" + video.getString("articleId");
 					    String videoSubtitleUrl = video.getString("urlVideo");
 					    String videoTitle = video.getString("episodeTitle");
 					    int durationSec = video.getInt("durationSec");
 					    videoIntent = new Intent(PolyApplication.currentActivity.getApplicationContext(), PlayerActivity.class);
 					    videoIntent.putExtra("url", articleId);
 					    videoIntent.putExtra("subtitleUrl", videoSubtitleUrl);
 					    videoIntent.putExtra("title", videoTitle);
 					    videoIntent.putExtra("duration", durationSec);
 					    videoIntent.putExtra("showVideoSwitches", true);
                        // The next screen starts from the article id followed by two empty fields.
                        jsToNative.setInitialData(articleId + "||");
 					    break;
			    	}
			    }
		    }
		    leaveTo = 0;
		    if (videoIntent == null) return false;
            // The old screen finishes before the new one starts, and both transitions are
            // disabled, so the switch looks like a content change.
            finish();
            overridePendingTransition(0, 0);
		    startActivity(videoIntent);
            overridePendingTransition(0, 0);
		    return true;
		} catch (JSONException e) {
		    e.printStackTrace();
		    leaveTo = 0;
		    return false;
		}
	}
	
	@Override
	protected void onClose()
	{
    	// Tells the page the screen is closing, then ends the media session: a stop is reported
    	// only while playing.
    	nativeToJS.handler.post(new Runnable() {
			@Override
			public void run() {
		        nativeToJS.eval("window.poly.page.onClose('')", webView);
			}
		});
		if (playing) {
			Adobe.mediaStop(normalizedTitle, currTime);
		}
		Adobe.mediaClose(normalizedTitle);
		// Marks the video watched at 90 %: for a duration of 600000 ms, at 540000 ms or later.
		// Before any slider update currDuration is −1, and nothing is marked; a pure YouTube
		// video, which gets no slider updates, is marked on close.
		if (Utils.isSprakkraft() && (isPureYouTube || currDuration > 0) && currTime >= currDuration * 9 / 10) {
			if (!Utils.isPlayer()) {
				HomeActivity.deferredExp = "window.poly.setVideoWatched && window.poly.setVideoWatched()";
			} else {
		    	nativeToJS.handler.post(new Runnable() {
					@Override
					public void run() {
				        nativeToJS.eval(String.format("window.poly.helixTrackVideoCompletion('%s')", Utils.escape(episodeId)), PolyApplication.mainWebView);
					}
				});
			}
		}
		// Reset so a later close or Cast "finished" message does not count earlier playback.
		played = false;
		
	}
	
	/**
	 * Called with times in milliseconds. For time 65000 and duration 600000 the labels read
	 * "01:05" and "08:55" (535000 ms remaining). Minutes are not wrapped, so 125 minutes prints
	 * "125:00".
	 */
	public void updateSlider(int time, int duration)
	{
		if (isPureYouTube) return;
		// A time past the end is clamped, so the remaining time never goes negative.
		if (time >= duration) {
			time = duration;
		}
		// Negative times and durations of zero or less are ignored entirely, so currDuration keeps
		// its last good value.
		if (time < 0 || duration <= 0) return;
		currDuration = duration;
		currTime = time;
		if (sliderTouched) return;
		int remaining = duration - time;
		int timeMinutes = time / 1000 / 60;
		int timeSeconds = time / 1000 % 60;
		int remainingMinutes = remaining / 1000 / 60;
		int remainingSeconds = remaining / 1000 % 60;
		slider.setMax(duration);
		slider.setProgress(time);
		txtFrom.setText(String.format(Locale.US, "%02d:%02d", timeMinutes, timeSeconds));
		txtTo.setText(String.format(Locale.US, "%02d:%02d", remainingMinutes, remainingSeconds));
		// The playhead is reported in whole seconds.
		Adobe.mediaUpdatePlayhead(currTime / 1000);
	}
	

	/**
	 * secs is in seconds, and -1 means "use currTime". For example secs 12 reports 12000 ms.
	 */
	public void playerPlay(boolean play, int secs)
	{
		playing = play;
		if (play) played = true;
        updateButtons();
        // When paused in portrait with a native, non-cast, non-audio video, the play/pause overlay
        // comes back (if ExoMedia is used) and refreshes its labels.
        if (!playing && !isYouTube && !isLandscape && !isCast && !isAudio) {
        	updateStepByStep();
        	playpauseWebView.setVisibility(useExoMedia ? View.VISIBLE : View.GONE);
        }
        int ms = secs == -1 ? currTime : secs * 1000;
		if (play) {
			Adobe.mediaPlay(normalizedTitle, ms);
		} else if (played) {
			Adobe.mediaStop(normalizedTitle, currTime);
		}
	}
	
	/**
	 * Forwards play or pause to the receiver; it does nothing outside cast mode.
	 */
	public void playerPlayCast(boolean play)
	{
		if (isCast) {
			sendCastMessage(play ? "play" : "pause");
		}
	}
	
	/**
	 * Applies the layout's chrome and the play state to the bars, the Cast button, the play button
	 * and the slider colours. It is called after every layout and play-state change.
	 */
	private void updateButtons()
	{
		final int whiteColor = Color.WHITE;
		View decorView = getWindow().getDecorView();
	    ActionBar actionBar = getSupportActionBar();
		
		// Landscape hides the status bar and the action bar and shows the white landscape Cast
		// button.
		if (isLandscape) {
			int uiFlags = View.SYSTEM_UI_FLAG_FULLSCREEN;
			decorView.setSystemUiVisibility(uiFlags);		
			if (actionBar != null) {
				actionBar.hide();
			}

			castButton.setVisibility(View.VISIBLE);
			Drawable drawable = getMediaRouteButtonDrawable(this);
			DrawableCompat.setTint(drawable, whiteColor);
        	castButton.setRemoteIndicatorDrawable(drawable);
		} else {
			int uiFlags = 0;
			decorView.setSystemUiVisibility(uiFlags);
            if (actionBar != null) {
                actionBar.show();
            }
			
			castButton.setVisibility(View.GONE);
		}
		
		if (btnNext != null) {
    		btnNext.setContentDescription(getResources().getString(playing ? R.string.Button_Player_Pause : R.string.Button_Player_Play));
    		if (isLandscape) {
    			btnNext.setImageResource(playing ? R.drawable.player_pause_player_white : R.drawable.player_play_player_white);
    		} else if (Utils.isPlayer()) {
    			btnNext.setImageResource(playing ? R.drawable.player_pause_player : R.drawable.player_play_player);					
    		} else {
    			btnNext.setImageResource(playing ? R.drawable.v2_pause : R.drawable.v2_play);
    			
    		}
		}
		Drawable upArrow = null;
		
		// Falls back to the app's own arrow if the AppCompat arrow cannot be loaded.
		try {
			upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
		}
		catch (Exception e) {
			upArrow = ContextCompat.getDrawable(this, R.drawable.back_arrow_thin);
		}

		if (!isLandscape) {
			if (actionBar != null) {
				actionBar.show();
				String color = "";
				if (Utils.isDark()) 
				{
					color = "#D1D1D1";
				} else if (Utils.isPlayer()) 
				{
					color = "#005000";					
				}
				// Only Dark and Player builds tint the up arrow. Other builds keep the action
				// bar's default indicator.
				if (color.length() != 0) {
					upArrow.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
					actionBar.setHomeAsUpIndicator(upArrow);
				}
			}
			// Portrait always shows the bottom toolbar fully, reset from any slide state that
			// landscape left, and hides the top one.
			bottomToolbar.setVisibility(View.VISIBLE);
			bottomToolbar.setTranslationY(0);
			bottomToolbar.setAlpha(1);
			topToolbar.setVisibility(View.GONE);
			if (!isPureYouTube) {
				Rect bounds = slider.getProgressDrawable().getBounds();
				slider.getProgressDrawable().setColorFilter(Color.parseColor("#11907F"), PorterDuff.Mode.SRC_ATOP);
				slider.getProgressDrawable().setBounds(bounds);
				if (Utils.isDark()) {
					slider.getProgressDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP);
				}
				int color = Utils.isDark() ? whiteColor : Color.BLACK;
				txtFrom.setTextColor(color);
				txtTo.setTextColor(color);
			}
		} else {
			// In landscape both toolbars slide with the play state, except for pure YouTube, which
			// hides them.
			if (isPureYouTube) {
				bottomToolbar.setVisibility(View.GONE);
				topToolbar.setVisibility(View.GONE);
			} else if (playing) {
				Utils.slideView(topToolbar, true, false);
				Utils.slideView(bottomToolbar, false, false);
			} else {
				Utils.slideView(topToolbar, true, true);
				Utils.slideView(bottomToolbar, false, true);
			}
			Rect bounds = slider.getProgressDrawable().getBounds();
			slider.getProgressDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP);
			slider.getProgressDrawable().setBounds(bounds);
			txtFrom.setTextColor(whiteColor);
			txtTo.setTextColor(whiteColor);
		}
		// Reads as ((playing or YouTube) and portrait) or pure YouTube: the overlay is hidden in
		// those cases and otherwise left as it is.
		if ((playing || isYouTube) && !isLandscape || isPureYouTube) {
			playpauseWebView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Remembers whether the last screen broadcast was on or off. It starts true, so onPause pauses
	 * as normal before any broadcast arrives.
	 */
	class ScreenReceiver extends BroadcastReceiver {

	    public boolean wasScreenOn = true;

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
	            wasScreenOn = false;
	        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
	            wasScreenOn = true;
	        }
	    }
	}
	
	public void exoMediaSetSrc(String url)
	{
		emVideoView.setVideoURI(Uri.parse(url));
		// A fresh source cancels any pending one-time restart, so errors on it show the message.
		restartOnException = false;
	}
	
	/**
	 * Rebuilds the help list from the current mode. showHelpFor refers to entries by position (6
	 * for the reading-mode anchor, 7 for the dictionary entry), so adding or reordering entries
	 * shifts those targets.
	 */
	private void updateHelp()
	{
		boolean dictOpen = DictPopupWindow.isOpen();
		View wordLabel = DictPopupWindow.getWordLabel();
		
		// In portrait with native video, two entries point into the playpause page at the
		// coordinates it reported. Otherwise they use webView anchor names.
		boolean playpause = useExoMedia && !isYouTube && !isLandscape;

		BGHelp.initWithInfos(new BGHelp.Info[] {
				new BGHelp.Info(webView, !isCast && !isAudio, getResources().getString(R.string.Help_Player_1), "player-test-fab"),
				new BGHelp.Info(webView, !isLandscape && !isCast && !isYouTube, getResources().getString(R.string.Help_Player_2), "player-video"),
				new BGHelp.Info(playpause ? playpauseWebView : webView, !isLandscape && !isCast && !isYouTube, getResources().getString(R.string.Help_Player_4), playpause ? helpCoordsBubbles : "settings"),
				new BGHelp.Info(playpause ? playpauseWebView : webView, !isLandscape && !isCast && !isYouTube, getResources().getString(R.string.Help_Player_5), playpause ? helpCoordsStepByStep : "toggle-mode"),

				new BGHelp.Info(webView, isLandscape && !isYouTube || isCast, getResources().getString(R.string.Help_Player_4), isCast ? "bubbles-mode" : "settings"),
				new BGHelp.Info(webView, isLandscape && !isYouTube || isCast, getResources().getString(R.string.Help_Player_5), isCast ? "stepbystep-mode" : "toggle-mode"),
                new BGHelp.Info(webView, true, getResources().getString(R.string.Help_Reader_1), "reading-knowledge-mode"),
                new BGHelp.Info(!dictOpen ? btnHelp : wordLabel, dictOpen, getResources().getString(R.string.Help_Reader_0), ""),
				new BGHelp.Info(btnSave, !Utils.isPlayer() && !isYouTube, getResources().getString(R.string.Help_Reader_9), ""),
		}, "");
	}

	@Override
	public boolean showHelpFor(int help, String source, int maxIndex) {
		// No help is shown in cast mode.
		if (isCast) return false;
		updateHelp();
		// The dictionary source opens entry 7 and the subtitle step opens entry 6, both with 4 as
		// the maximum index.
		if (source.equals("dict")) {
			showHelpAt(7, "dict", 4);
			return true;
		}
		if (source.equals("player-subtitle-step")) {
			showHelpAt(6, "player-subtitle-step", 4);
			return true;
		}
		return false;
	}

	private void showHelpAt(final int i, final String source, final int maxIndex)
	{
		// Posted so the help is shown on the GUI thread.
		PolyApplication.getGuiHandler().post(new Runnable() {
			@Override
			public void run() {
				BGHelp.showHelpAt(i, source, maxIndex);
			}
		});
	}

	/**
	 * Registers a listener that, once a session starts, waits for the page's video source and
	 * loads it on the receiver. An ending or ended session finishes the live player.
	 */
	private void setupCastListener() {
		sessionManagerListener =
				new SessionManagerListener<CastSession>() {

					@Override
					public void onSessionEnded(CastSession session, int error) {
						// The listener belongs to the instance that recreate() replaced when casting
						// started; the live player is thisActivity.
						thisActivity.finish();
					}

					@Override
					public void onSessionResumed(CastSession session, boolean wasSuspended) {
					}

					@Override
					public void onSessionResumeFailed(CastSession session, int error) {
					}

					@Override
					public void onSessionStarted(CastSession session, String sessionId) {
						Log.i("poly", "onSessionStarted");
						onApplicationConnected(session);
					}

					@Override
					public void onSessionStartFailed(CastSession session, int error) {
					}

					@Override
					public void onSessionStarting(CastSession session) {
					}

					@Override
					public void onSessionEnding(CastSession session) {
						// Finishing on "ending" as well closes the player as soon as the session
						// starts shutting down.
						thisActivity.finish();
					}

					@Override
					public void onSessionResuming(CastSession session, String sessionId) {
					}

					@Override
					public void onSessionSuspended(CastSession session, int reason) {
					}

					// Stores the session in the static field and polls the page, first after 100
					// ms.
					private void onApplicationConnected(CastSession castSession) {
						PlayerActivity.castSession = castSession;
						tryCount = 0;
						nativeToJS.handler.postDelayed(waitForPlayerSource, 100);
					}

					// Counts empty polls. After 20 retries 300 ms apart, the last poll runs about
					// 6100 ms after connecting and then gives up silently.
					private int tryCount = 0;
					private Runnable waitForPlayerSource = new Runnable() {
						@Override
						public void run()
						{
							String playerSource = nativeToJS.eval("window.poly.playerSourceUrl || ''", webView);
							if (playerSource == null || playerSource.length() == 0) {
								if (++tryCount > 20) return;
								nativeToJS.handler.postDelayed(waitForPlayerSource, 300);							
								return;								
							}
							videoFormat = playerSource.split("\\|")[0];
							videoUrl = playerSource.split("\\|")[1];
							if (videoFormat.length() == 0 || videoUrl.length() == 0) return;
							final String serverUrl = nativeToJS.eval("localStorage.getItem('newServerUrl')", webView);
							// Start time for this article url, read from the page so the receiver
							// can resume there.
							final String startTime = nativeToJS.eval(String.format("window.poly.playerGetStartTime('%s')", PlayerActivity.this.url), webView);
							final String settings = nativeToJS.eval("window.poly.playerGetSettings()", webView);
							// Starting the cast touches UI and recreates the activity, so it is
							// posted to the GUI handler.
							PolyApplication.getGuiHandler().post(new Runnable() {
								@Override
								public void run()
								{
									try {
										startCast(serverUrl, startTime, settings);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
					};

					// Loads the media on the receiver with autoplay from 0 and passes the server
					// URL, article url, start time, language, token and settings as custom data.
					// It then registers the message channel and rebuilds the screen in cast mode.
					private void startCast(String serverUrl, String startTime, String settings)
					{
						Log.i("poly", "startCast");
						JSONObject customData = new JSONObject();
						try {
							customData.put("serverUrl", serverUrl);
							// This is the article url of the activity, not the video URL.
							customData.put("url", url);
							customData.put("startTime", startTime);
							customData.put("lang", lang);
							customData.put("token", token);
							customData.put("settings", settings);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						MediaMetadata mediaMetadata =
								new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
						mediaMetadata.putString(MediaMetadata.KEY_TITLE, seriesTitle);
						mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, episodeTitle);


						Log.i("poly", "videoUrl: " + videoUrl);
						final MediaInfo mediaInfo =
								new MediaInfo.Builder(videoUrl)
										.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
										.setContentType(videoFormat.equals("dash") ? "application/dash+xml" : "application/x-mpegURL")
										.setMetadata(mediaMetadata)
										.setStreamDuration(duration)
										.setCustomData(customData)
										.build();

						remoteMediaClient = castSession.getRemoteMediaClient();
						remoteMediaClient
								.load(mediaInfo, true, 0)
								.setResultCallback(new ResultCallback());
						// Set before recreate() so the new instance starts in cast mode and this
						// one keeps the listener in onDestroy.
						startCast = true;
						try {
							castChannel = new PolyCastChannel();
							castSession.setMessageReceivedCallbacks(castChannel.getNamespace(), castChannel);
							// recreate() only runs once the channel is registered. An IOException
							// skips it and is logged.
							recreate();

						} catch (IOException e) {
							Log.e("poly", "Exception while creating channel",
									e);
						}

					}

				};
		sessionManager.addSessionManagerListener(sessionManagerListener, CastSession.class);
	}
	
	/**
	 * Logs the outcome of the media load without acting on it.
	 */
	private class ResultCallback
	extends ResultCallbacks<RemoteMediaClient.MediaChannelResult> {
		ResultCallback() {
		}

		@Override
		public void onSuccess(RemoteMediaClient.MediaChannelResult mediaChannelResult) {
			Log.i("poly", "load success status: " + mediaChannelResult.getStatus().toString());
		}

		@Override
		public void onFailure(Status status) {
			Log.i("poly", "load failure status: " + status.toString());
		}
	}

	/**
	 * Handles receiver messages on the custom namespace. Its outer instance may be a replaced
	 * activity, so every action goes through thisActivity.
	 */
	class PolyCastChannel implements Cast.MessageReceivedCallback
	{

		public PolyCastChannel() {
		}

		
		public String getNamespace() {
			// Custom Cast channels must use the same namespace string on sender and receiver.
			return "urn:x-cast:com.meltavik.cast.message";
		}


		@Override
		public void onMessageReceived(CastDevice castDevice, String namespace, String message)
		{
			Log.i("poly", "Cast message from receiver: " + message);
			try {
				// Keys are tested in the order index, pause, playing, finished, and the first
				// match wins. A message without any of them is ignored.
				JSONObject o = new JSONObject(message);
				if (o.has("index")) {
					int index = o.getInt("index");
					int ms = 0;
					// duration here is the current time in milliseconds that the receiver
					// reported, and it defaults to 0.
					if (o.has("duration")) {
						ms = o.getInt("duration");
					}
					final int currentTime = ms;
					nativeToJS.handler.post(new Runnable() {
						@Override
						public void run() {
							String cmd = String.format(Locale.US, "window.poly.playerSetIndex(%d, %d)", index, currentTime);
							nativeToJS.eval(cmd, thisActivity.webView);
						}
					});
				} else if (o.has("pause")) {
					PolyApplication.getGuiHandler().post(new Runnable() {
						@Override
						public void run() {
							thisActivity.playerPlay(false, -1);
							thisActivity.setCastPlaying(false);
						}
					});
				} else if (o.has("playing")) {
					PolyApplication.getGuiHandler().post(new Runnable() {
						@Override
						public void run() {
							thisActivity.playerPlay(true, -1);
							// The receiver playing is the signal that hides the progress bar,
							// which onLoadProgress held at 90 in cast mode.
							thisActivity.progressBar.setVisibility(View.GONE);
							thisActivity.setCastPlaying(true);
						}
					});
				} else if (o.has("finished")) {
					PolyApplication.getGuiHandler().post(new Runnable() {
						@Override
						public void run() {
							// Ignores a finish report if nothing has played in the live player.
							if (!thisActivity.played) return;
				            thisActivity.playerPlay(false, thisActivity.currDuration);
							thisActivity.finish();
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Mirrors the cast play state into the page. The runnable checks webView because it can run
	 * after onDestroy.
	 */
	private void setCastPlaying(final boolean playing)
	{
		nativeToJS.handler.post(new Runnable() {
			@Override
			public void run()
			{
				if (webView == null) return;
				nativeToJS.eval(String.format("window.poly.setCastPlaying(%s)", playing ? "true" : "false"), webView);			
			}
		});
	}
            
	private void sendCastMessage(String msg)
	{
		sendCastMessage(msg, -1);
	}
	/**
	 * Sends {"msg":msg} plus "time" when it is not -1, for example {"msg":"seek","time":120000}.
	 * Nothing is sent without a channel or after destroy.
	 */
	private void sendCastMessage(String msg, int time)
	{
		if (webView == null) return;
		if (castChannel != null) {
			try {
				JSONObject o = new JSONObject();
				o.put("msg", msg);
				if (time != -1) {
					o.put("time", time);
				}
				Log.i("poly", "Sending cast message" + msg);
				castSession.sendMessage(castChannel.getNamespace(), o.toString());
			} catch (Exception e) {
				Log.e("poly", "Exception while sending message", e);
			}
			// "play" and "seek" mark the player as playing and "pause" as paused, even if the send
			// failed. Other messages such as "stop" leave the state alone.
			boolean play = msg.equals("play") || msg.equals("seek");
			boolean pause = msg.equals("pause");
			if (play || pause) {
				playing = play;
	            updateButtons();
	            setCastPlaying(play);

			}
		}
	}
	
	/**
	 * The mode switches only reach the receiver in cast mode.
	 */
	public void setStepByStep(boolean isOn)
	{
		if (!isCast) return;

		sendCastMessage(isOn ? "stepByStepOn" : "stepByStepOff");
	}
	
	public void setAutoBubbles(boolean isOn)
	{
		if (!isCast) return;

		sendCastMessage(isOn ? "autoBubblesOn" : "autoBubblesOff");
	}
	
	public void playerSeek(int time)
	{
		if (!isCast) return;

		sendCastMessage("seek", time);
	}
	
	@Override
	protected boolean onOpenDict()
	{
		// In cast mode the receiver pauses while the dictionary is open and onCloseDict resumes
		// it. Outside cast both return false without acting.
		if (!isCast) return false;
		PolyApplication.getGuiHandler().post(new Runnable() {
			@Override
			public void run() {
				sendCastMessage("pause");
			}
        });
		return true;
	}
	
	@Override
	protected boolean onCloseDict()
	{
		if (!isCast) return false;
		PolyApplication.getGuiHandler().post(new Runnable() {
			@Override
			public void run() {
				sendCastMessage("play");
			}
        });
		return true;
	}
	
	
	@Override
	protected void executeDeferred()
	{
		// Each deferred action clears deferredFunc before running, so it is not repeated. Share
		// and save are handled here only in non-Player builds, and anything left goes to the base
		// class.
		if (deferredFunc.equals("openPlayerSettings")) {
			deferredFunc = "";
			PlayerActivity.openSettings(isYouTube, false);
		}
		if (!Utils.isPlayer()) {
	        if (deferredFunc.equals("share")) {
	        	deferredFunc = "";
	        	if (isYouTube) {
	        		shareChannelProgram(7, programId, episodeId, channelId);
	        	} else {
	        		share(2, title, "", "");
	        	}
	        }
	        if (deferredFunc.equals("save")) {
	        	deferredFunc = "";
	        	saveArticle(2);
	        }
		}
        super.executeDeferred();
	}

	@Override
	public boolean hasDemo()
	{
		return false;
	}

	@Override
	public void startDemo()
	{
	}
	
	/**
	 * First checks that the neighbour exists, so at the end only a toast appears and the screen
	 * stays. Otherwise it sets leaveTo and closes, and onLeave then moves to the video at index
	 * -1.
	 */
	public void goToNext()
	{
		if (!nextVideo(-1, false)) return;
		leaveTo = -1;
		onClose();
	}

	public void goToPrev()
	{
		// Same as goToNext but towards index +1.
		if (!nextVideo(1, false)) return;
		leaveTo = 1;
		onClose();
	}
	
	@Override
	protected boolean onShouldOverrideUrlLoading(WebView view, final String urlStr)
	{
	    // In YouTube mode, links to youtube.com ask before opening outside the app. Returning true
	    // stops the WebView from loading them itself, while other URLs load normally.
	    if (isYouTube && urlStr.contains("youtube.com")) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String msg = getResources().getString(R.string.Open_In_YouTube);
			builder.setMessage(msg).setIcon(android.R.drawable.ic_dialog_alert);
			builder.setPositiveButton(getResources().getString(R.string.Button_OK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
						startActivity(i);
					}
				}
		    ).setNegativeButton(getResources().getString(R.string.Button_Cancel),
		    	new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {}
		        }
		    );
			builder.show();
			return true;
	    }
	    return false;

	}
}
