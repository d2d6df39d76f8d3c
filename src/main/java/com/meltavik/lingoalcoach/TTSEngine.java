package com.meltavik.lingoalcoach;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns its own engine for one language. It keeps the last spoken text and callback so resume can
 * replay them.
 */
public class TTSEngine {
	private TextToSpeech tts;
	private long lastToastTime;
	private String lang;
	private String text = "";
	private Runnable callback;
	// The callback of each queued utterance, by its utterance id.
	private final ConcurrentHashMap<String, Runnable> callbacks = new ConcurrentHashMap<>();
	private int utterances;

	public TTSEngine(String lang) {
		this.lang = lang;
	}

	public String getLang() {
		return lang;
	}

	public void close() {
		// Fields are cleared at once, and the engine is shut down later on the GUI thread.
		clear();
		PolyApplication.getGuiHandler().post(new Runnable() {
			public void run() {
				destroy();
			}
		});
	}

	private void clear() {
		text = "";
		callback = null;
	}

	private void destroy() {
		try {
			tts.stop();
			tts.shutdown();
			tts.setOnUtteranceProgressListener(null);
		} catch (Exception e) {
			// unused
		}
		// Exceptions are ignored, so tts always ends up null.
		tts = null;
		callbacks.clear();
	}


	/**
	 * A failed language change or start shows the error, drops the engine and then runs
	 * initCallback without one. A new engine runs it from onInit.
	 */
	private void initTTS(final Runnable initCallback) {
		clear();

		if (tts != null) {
			if (!setTTSLanguage())
				showTTSError();

			initCallback.run();
			return;

		} else {
			try {
				tts = new TextToSpeech(PolyApplication.currentActivity.getApplicationContext(), new TextToSpeech.OnInitListener() {
					@Override
					public void onInit(int status) {
						if (!setTTSLanguage()) {
							showTTSError();
							initCallback.run();
							return;
						}

						if (status != TextToSpeech.SUCCESS) {
							showTTSError();
							initCallback.run();
							return;
						}

						tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
							@Override
							public void onStart(String utteranceId) {
							}

							@Override
							public void onDone(final String utteranceId) {
								// Reported on the engine's thread: handled on the GUI thread, which
								// queues the utterances. Each finished utterance runs its own
								// callback once; the last one clears, so resume will not replay it.
								PolyApplication.getGuiHandler().post(new Runnable() {
									public void run() {
										Runnable done = callbacks.remove(utteranceId);
										if (done != null)
											done.run();
										if (callbacks.isEmpty())
											clear();
									}
								});
							}

							@Override
							public void onError(String utteranceId) {
								PolyApplication.getGuiHandler().post(new Runnable() {
									public void run() {
										showTTSError();
									}
								});
							}

							@Override
							public void onStop(String utteranceId, boolean interrupted) {
							}

							@Override
							public void onError(String utteranceId, int errorCode) {
								PolyApplication.getGuiHandler().post(new Runnable() {
									public void run() {
										showTTSError();
									}
								});
							}
						});

						initCallback.run();
					}
				});
			} catch (Exception e) {
				// unused
			}
		}
	}

	/**
	 * Returns false for an unlisted language (res stays -3, which no setLanguage result uses) or
	 * missing voice data.
	 * LANG_NOT_SUPPORTED still counts as success.
	 */
	private boolean setTTSLanguage() {
		if (tts == null)
			return false;

		int res = -3;
		switch (lang) {
			case "en": // English
				res = tts.setLanguage(Locale.US);
				break;
			case "fr": // Français
				res = tts.setLanguage(new Locale("fr"));
				break;
			case "de": // Deutsch
				res = tts.setLanguage(new Locale("de"));
				break;
			case "es": // Español
				res = tts.setLanguage(new Locale("es"));
				break;
			case "it": // Italiano
				res = tts.setLanguage(new Locale("it"));
				break;
			case "fi": // Suomi
				res = tts.setLanguage(new Locale("fi"));
				break;
			case "sv": // svenska
				res = tts.setLanguage(new Locale("sv", "SE"));
				break;
			case "pl": // Polish
				res = tts.setLanguage(new Locale("pl"));
				break;
			case "uk": // Ukrainian
				res = tts.setLanguage(new Locale("uk"));
				break;
			case "ca": // Catalan
				res = tts.setLanguage(new Locale("ca"));
				break;
			default:
				break;
		}

		return res != TextToSpeech.LANG_MISSING_DATA && res != -3;
	}


	public void speakUtterance(final String aLang, final String utterance, final float speed, final Runnable initCallback) {
		PolyApplication.getGuiHandler().post(new Runnable() {
			public void run() {
				clear();

				// The engine is set to aLang before it speaks.
				lang = aLang;
				initTTS(new Runnable() {
					public void run() {
						if (tts == null) {
							// Without an engine the callback runs at once, so the caller is not
							// left waiting.
							if (initCallback != null)
								initCallback.run();
							return;
						}

						String phrase = utterance.length() == 1 ? utterance.toLowerCase() : utterance;
						tts.setSpeechRate(speed);
						final HashMap<String, String> myHashAlarm = new HashMap();
						final String utteranceId = String.valueOf(++utterances);
						myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
						if (tts.speak(phrase, TextToSpeech.QUEUE_ADD, myHashAlarm) != TextToSpeech.SUCCESS)
							showTTSError();
						else {
							text = utterance;
							callback = initCallback;
							if (initCallback != null)
								callbacks.put(utteranceId, initCallback);
						}
					}
				});
			}
		});
	}

	public void suspend() {
		if (tts == null)
			return;
		// Text and callback are kept, so resume replays the whole utterance. The stopped
		// utterances finish no more.
		tts.stop();
		callbacks.clear();
	}

	public void resume() {
		if (tts == null || text.length() == 0)
			return;
		// Replays at rate 1 whatever speed was first given.
		speakUtterance(lang, text, 1, callback);
	}

	private void showTTSError() {
		// NOTE: This can be called twice or more times
		clear();
		long now = System.currentTimeMillis();
		if (now > lastToastTime + 15000) {
			lastToastTime = now;
			Utils.showToast(PolyApplication.currentActivity.getResources().getString(R.string.Message_Wrong_TTS_language), true, true);
		}
		destroy();
	}

}
