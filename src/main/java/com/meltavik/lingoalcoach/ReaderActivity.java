/*
 * Reads the page's text aloud, sentence by sentence or, in dictation mode, token by token, keeping
 * the reader buttons in step with that state. Nearly every step asks the page script for its state
 * through nativeToJS.eval on nativeToJS.handler. Button and view changes are posted to the GUI
 * handler. speechMode, dictationMode and paused are shared by the click handlers, the page-facing
 * methods and the engine's onDone callback. initTTS must attach the shared engine before anything
 * is spoken, and onStop detaches it again. In audiobook mode the speak button opens PlayerActivity
 * instead of speaking.
 */
package com.meltavik.lingoalcoach;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;

public class ReaderActivity extends HTMLBaseActivity {
	protected String lang = "en";
	protected String iso3Lang = "eng";
	protected String title = "";
	protected boolean audiobookPlaying;
	protected boolean isAudiobook;  // do not change this flag on this level !!!
	protected ImageButton btnPrev;
	protected ImageButton btnNext;
	protected ImageButton btnSpeak;
	protected ImageButton btnStop;
	protected MenuItem btnSettings;
	protected TextView titleView;

	/**
	 * True while a reading session is running; only resetSpeechInt with a non-empty argument ends
	 * it.
	 */
	private boolean speechMode;
	/**
	 * Read from the page on every speak-button click; when true, each utterance is a single token
	 * instead of a whole sentence.
	 */
	private boolean dictationMode;
	private boolean paused;
	/**
	 * Set when the page pauses dictation. The next play click then re-prepares the sentence
	 * through the page instead of speaking the next token.
	 */
	private boolean pausedBySelection;
	/**
	 * Local reference to PolyApplication.tts, taken only once the shared engine is ready. While it
	 * is null the progress listener is not attached, so initTTS treats null as "attach again".
	 */
	private TextToSpeech tts;
	/**
	 * Time of the last error toast, so showTTSError shows at most one toast per 15 seconds.
	 */
	private long lastToastTime;

	/**
	 * Detaches the listener from the shared engine, so its callbacks cannot drive a stopped
	 * activity. Clearing tts makes the next initTTS reattach it.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (PolyApplication.tts != null)
			PolyApplication.tts.setOnUtteranceProgressListener(null);
		if (tts != null)
			tts.stop();
		tts = null;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onStop dropped the listener, so a running session needs it back before onDone can keep
		// the reading going.
		if (speechMode) {
			initTTS();
		}

		if (isReady)
			nativeToJS.handler.post(new Runnable() {
				public void run() {
					try {
						nativeToJS.eval("window.poly.reloadIfNeeded()",
								webView);
					} catch (Exception e) {
						// unused
					}
				}
			});
	}


    /**
     * Uses savedTitle when title is null or empty. In flashcards, the earlier title view is
     * removed from its parent instead.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {

    	if (!inFlashcards) {
		    String shownTitle = title != null && title.length() != 0 ? title : savedTitle;
		    titleView = Utils.addTitleView(this, shownTitle);
		} else {
			if (titleView != null) {
				ViewGroup vg = (ViewGroup)titleView.getParent();
				if (vg != null) vg.removeView(titleView);
			}
		}

		return true;
    }

	/**
	 * Icon choice: outside speech mode it is the speaker, while paused it is play, otherwise pause
	 * in dictation or stop for sentences. Touches views, so it must run on the GUI thread;
	 * updateButtons posts it there. Only btnPrev may be null.
	 */
	protected void updateButtonsInt() {
		if (btnPrev != null)
			btnPrev.setVisibility(speechMode ? View.GONE : View.VISIBLE);
		btnNext.setVisibility(speechMode ? View.INVISIBLE : View.VISIBLE);
		btnStop.setVisibility(speechMode && dictationMode ? View.VISIBLE : View.INVISIBLE);
		btnSpeak.setImageResource((speechMode
				?
				(paused ?
					R.drawable.v2_play
					:
					(dictationMode ? R.drawable.v2_pause : R.drawable.v2_stop)
				)
				:
				R.drawable.v2_speaker
				)
		);

		// Popups are closed only once speech runs again; while paused they stay open.
		if (!paused) {
			DictPopupWindow.close(false, true, false);
			BGHelp.close();
		}
	}

	private void updateButtons() {
		PolyApplication.getGuiHandler().post(new Runnable() {
			public void run() {
				updateButtonsInt();
			}
		});
	}

	/**
	 * In dictation the given sentence is ignored and the next token is fetched from the page
	 * instead.
	 */
	public void speakSentence(final String sentence) {
		PolyApplication.getGuiHandler().post(new Runnable() {
			public void run() {
				if (!initTTS())	{ // smth is wrong
					return;
				}

				paused = false;
				updateButtonsInt();

				if (dictationMode) {
					speakNextToken();
				} else {
					speakUtterance(sentence);
				}
			}
		});
	}

	public void resetSpeech(final String arg, final Runnable callback) {
		PolyApplication.getGuiHandler().post(new Runnable() {
			public void run() {
				resetSpeechInt(arg, callback);
			}
		});
	}

	/**
	 * Any argument other than "pause" resumes dictation. Outside dictation, every call ends the
	 * session unless speech is already paused.
	 */
	public void pauseSpeech(final String arg) {
		boolean doPause = arg.equals("pause");
		if (dictationMode) {
			if (!doPause) {
				nativeToJS.handler.post(new Runnable() {
					public void run() {
						nativeToJS.eval("window.poly.speakSentencePrepare(null, true, true)", webView);
						paused = false;
						updateButtons();
					}
				});
			} else {
				PolyApplication.getGuiHandler().post(new Runnable() {
					public void run() {
						paused = true;
						pausedBySelection = true;
						updateButtonsInt();
					}
				});
			}
		} else {
			if (paused)
				return;

			resetSpeech("exitSpeech", null);
		}
	}

	/**
	 * Enters speech mode already paused, so onDone will not chain until speaking resumes.
	 */
	public void speakNextBlock() {
		nativeToJS.handler.post(new Runnable() {
			public void run() {
				speechMode = true;
				paused = true;
				nativeToJS.eval("window.poly.speakNextBlock()", webView);
				updateButtons();
			}
		});
	}

	/**
	 * A non-empty arg such as "exitSpeech" ends the session and clears every mode. An empty arg
	 * only pauses. The engine is stopped at once, before the page reset is posted.
	 */
	public void resetSpeechInt(final String arg, final Runnable callback) {
		if (tts != null)
			tts.stop();

		nativeToJS.handler.post(new Runnable() {
			public void run() {
				nativeToJS.eval(String.format("window.poly.speakReset('%s')", arg), webView);

				if (arg.length() != 0) {
					speechMode = false;
					dictationMode = false;
					paused = false;
				} else {
					paused = true;
				}
				updateButtons();
				if (callback != null)
					callback.run();
			}
		});
	}

	private void speakSentenceInt() {
		nativeToJS.eval("window.poly.speakSentence()", webView);
	}

	@Override
	protected void afterCreate() {
		super.afterCreate();

		// get current language
		nativeToJS.handler.post(new Runnable() {
			public void run() {
				lang = nativeToJS.eval("window.poly.getCurrentLanguage().name", PolyApplication.mainWebView);
			}
		});

		// Four cases: audiobook opens the player; idle starts a session; speaking toggles pause in
		// dictation or exits otherwise; in speech mode but not speaking, the current sentence is
		// spoken.
		btnSpeak.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isAudiobook) {
					nativeToJS.handler.post(new Runnable() {
						public void run() {
							final String audioUrl = nativeToJS.eval("window.poly.getArticleUrl()", webView);
							// An empty URL means the chapter has no audio.
							if (audioUrl.length() == 0) {
								Utils.showToast(getResources().getString(R.string.Message_NoAudioInChapter), true, false);
							} else {
								final String playerUrl = "article://" + audioUrl;

								// show player over this activity
								PolyApplication.getGuiHandler().post(new Runnable() {
									public void run() {
										jsToNative.setInitialData(playerUrl + "||");
										Intent intent = new Intent(PolyApplication.currentActivity.getApplicationContext(),
												PlayerActivity.class);
										intent.putExtra("url", playerUrl);
										intent.putExtra("isAudio", true);
										intent.putExtra("isAudiobook", true);
										PolyApplication.currentActivity.startActivity(intent);

										// Set only after the start call, on the GUI thread.
										audiobookPlaying = true;
									}
								});
							}
						}
					});

				} else {
					nativeToJS.handler.post(new Runnable() {
						public void run() {
							dictationMode = nativeToJS.eval("window.poly.getDictationMode()", webView).equals("true");

							if (!speechMode) {
								if (!initTTS())	{
									// smth is wrong
									return;
								}

								if (tts != null) {
									final String sentence = nativeToJS.eval("window.poly.speakSentencePrepare(null, true)", webView);
									// The page answers the string "true" only when a sentence was
									// prepared; otherwise the mode stays off, but the buttons are
									// still refreshed.
									if (sentence.equals("true")) {
										speechMode = true;
										paused = false;
									}
									updateButtons();
								}
							} else if (nativeToJS.eval("window.poly.getSpeaking()", webView).equals("true")) {
								if (dictationMode) {
									if (paused) {
										paused = false;
										// After a pause by selection the sentence is re-prepared
										// rather than continuing with the next token.
										if (pausedBySelection) {
											nativeToJS.eval("window.poly.speakSentencePrepare(null, true, true)", webView);
											updateButtons();
										} else
											PolyApplication.getGuiHandler().post(new Runnable() {
												public void run() {
													updateButtonsInt();
													speakNextToken();
												}
											});
									} else {
										// Stopping the engine mid-token; pausedBySelection is
										// cleared so play continues with the next token.
										if (tts != null)
											tts.stop();
										paused = true;
										pausedBySelection = false;
										updateButtons();
									}
								} else {
									resetSpeech("exitSpeech", null);
								}
							} else {
								speakSentenceInt();
								paused = false;
								updateButtons();
							}
						}
					});
				}
			}
		});

		btnStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nativeToJS.handler.post(new Runnable() {
					@Override
					public void run() {
						if (!speechMode)
							return;
						resetSpeech("exitSpeech", null);
					}
				});
			}
		});
	}

	/**
	 * Returns false while the shared engine is missing or not ready. The first successful call
	 * attaches the listener and prepares the first sentence. Every successful call re-applies the
	 * language.
	 */
	private boolean initTTS() {
		Log.d("poly", "initTTS");

		PolyApplication.initTTS();

		if (tts == null) {	// not initialized yet
			if (PolyApplication.tts == null || !PolyApplication.ttsReady)
				return false;
			tts = PolyApplication.tts;

			tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				@Override
				public void onStart(String utteranceId) {
				}

				@Override
				public void onDone(String utteranceId) {
					// Chains the reading: after each utterance it asks the page whether it is
					// still speaking, then moves to the next token or sentence.
					if (paused || !speechMode)
						return;

					nativeToJS.handler.post(new Runnable() {
						public void run() {
							if (!nativeToJS.eval("window.poly.getSpeaking()", webView).equals("true"))
								return;

							if (dictationMode)
								speakNextTokenInt();
							else
								speakNextSentenceInt();
						}
					});
				}

				@Override
				public void onError(String utteranceId) {
					showTTSError();
				}

				@Override
				public void onStop(String utteranceId, boolean interrupted) {
				}

				@Override
				public void onError(String utteranceId, int errorCode) {
					showTTSError();
				}
			});

			// Prepares the first sentence as soon as the listener is attached, using the same
			// "true" check as the speak button.
			nativeToJS.handler.post(new Runnable() {
				@Override
				public void run() {
					final String sentence = nativeToJS.eval("window.poly.speakSentencePrepare(null, true)", webView);
					if (sentence.equals("true")) {
						speechMode = true;
						paused = false;
					}
					updateButtons();
				}
			});
		}

		setTTSLanguage();
		return true;
	}

	/**
	 * An unlisted code such as "pl" leaves both the engine language and iso3Lang unchanged.
	 * speakUtterance later compares iso3Lang with the engine's language.
	 */
	private void setTTSLanguage() {
		if (tts == null)
			return;

		switch (lang) {
			case "en": // English
				iso3Lang = "eng";
				tts.setLanguage(Locale.US);
				break;
			case "fr": // Français
				iso3Lang = "fra";
				tts.setLanguage(new Locale("fr"));
				break;
			case "de": // Deutsch
				iso3Lang = "deu";
				tts.setLanguage(new Locale("de"));
				break;
			case "es": // Español
				iso3Lang = "spa";
				tts.setLanguage(new Locale("es"));
				break;
			case "it": // Italiano
				iso3Lang = "ita";
				tts.setLanguage(new Locale("it"));
				break;
			case "fi": // Suomi
				iso3Lang = "fin";
				tts.setLanguage(new Locale("fi"));
				break;
			case "sv": // svenska
				iso3Lang = "swe";
				tts.setLanguage(new Locale("sv", "SE"));
				break;
			default:
				break;
		}
	}


	/**
	 * QUEUE_FLUSH drops anything still queued. The utterance id is needed for the engine to report
	 * onDone. One second later, if the engine's ISO3 language differs from iso3Lang, the session
	 * is reset.
	 */
	private void speakUtterance(final String utterance) {
		if (!initTTS())	{ // smth is wrong
			return;
		}
		if (tts == null)
			return;

		Log.d("poly", "speakUtterance: " + utterance);

		nativeToJS.handler.postDelayed(new Runnable() {
			public void run() {
				Log.d("poly", "speakUtterance check");
				if (tts == null)
					return;

				Log.d("poly", "speakUtterance check: tts != null");

				if (tts == null)
					return;
				Locale loc = tts.getLanguage();
				String str = loc == null ? "null" : loc.getISO3Language();
				Log.d("poly", "speakUtterance check: locale: " + str);
				if (loc == null || !loc.getISO3Language().equals(iso3Lang)) {
					showTTSError();
				}
			}
		}, 1000);

		// A single character is lowercased, e.g. "A" becomes "a"; longer text is spoken as it is.
		String phrase = utterance.length() == 1 ? utterance.toLowerCase() : utterance;
		tts.setSpeechRate( 0.75f);
		final HashMap<String, String> params = new HashMap<>();
		params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "fakeID");
		if (tts.speak(phrase, TextToSpeech.QUEUE_FLUSH, params) != TextToSpeech.SUCCESS)
			showTTSError();
		else
			Log.d("poly", "TTS has spoken");
	}

	/**
	 * Throttles only the toast: errors at 0 s and 10 s show one toast, but both reset the speech
	 * and the shared engine. Clearing tts forces the next initTTS to attach again.
	 */
	private void showTTSError() {
		// NOTE: This can be called twice or more times
		long now = System.currentTimeMillis();
		Log.d("poly", "speakUtterance check: initiate toast");
		if (now > lastToastTime + 15000) {
			Log.d("poly", "speakUtterance check: show toast");
			lastToastTime = now;
			Utils.showToast(getResources().getString(R.string.Message_Wrong_TTS_language), true, true);
		}
		resetSpeech("exitSpeech", null);
		PolyApplication.resetTTS();
		tts = null;
	}

	private void speakNextToken() {
		nativeToJS.handler.post(new Runnable() {
			@Override
			public void run() {
				speakNextTokenInt();
			}
		});
	}

	/**
	 * An empty token means the sentence is finished, so the reading moves to the next sentence.
	 */
	private void speakNextTokenInt() {
		final String text = nativeToJS.eval("window.poly.nextToken()", webView);

		PolyApplication.getGuiHandler().post(new Runnable() {
			public void run() {
				if (text.length() == 0) {
					speakNextSentence();
				} else {
					speakUtterance(text);
				}
			}
		});
	}

	private void speakNextSentence() {
		nativeToJS.handler.post(new Runnable() {
			@Override
			public void run() {
				speakNextSentenceInt();
			}
		});
	}

	/**
	 * Leaves paused true, so onDone stops chaining until speakSentence clears it again.
	 */
	private void speakNextSentenceInt() {
		nativeToJS.eval("window.poly.speakNextSentence()", webView);
		paused = true;
		updateButtons();
	}

	/**
	 * Ends any speech session before the settings page opens over this activity.
	 */
	protected void openReaderSettings() {
		nativeToJS.handler.post(new Runnable() {
			public void run() {
				resetSpeech("exitSpeech", null);
				PolyApplication.getGuiHandler().post(new Runnable() {
					public void run() {
						Intent intent = new Intent(PolyApplication.currentActivity, HTMLContentActivity.class);
						intent.putExtra("url", "file:///android_asset/www/settings-reader.html");
						PolyApplication.currentActivity.startActivity(intent);
					}
				});
			}
		});
	}

	@Override
	protected void executeDeferred() {
		super.executeDeferred();
		// The flag is cleared before the call, so the deferred action runs once.
		if (deferredFunc.equals("openReaderSettings")) {
			deferredFunc = "";
			openReaderSettings();
		}
	}
}
