/*
 * Drives the page's speech bridge under Robolectric: the home activity is built, the page's
 * checked query is answered, and speakUtterance, suspendSpeech, resumeSpeech and cancelSpeech
 * requests go through JSToNative while the test checks the shadow TextToSpeech engine and the
 * callbacks evaluated in the page. reset runs before and after the test, clearing the static
 * engine on JSToNative and the static toast on Utils so neither carries over. engine waits for a
 * newly made engine and fires its init, which every step needs because Robolectric never starts an
 * engine by itself.
 */
package com.meltavik.lingoalcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    private Page page;

    /**
     * Carrying both annotations, this clears the statics at the start and again at the end, so no
     * other test meets this test's engine or message.
     */
    @Before
    @After
    public void reset() {
        JSToNative.ttsEngine = null;
        ReflectionHelpers.setStaticField(Utils.class, "toast", null);
    }

    /** The engine that the page's request made; Android binds it and calls onInit. */
    private TextToSpeech engine(TextToSpeech previous, int status) {
        // A one-element array, because the lambda below cannot assign a local variable; it keeps
        // the instance seen on the last poll.
        TextToSpeech[] tts = new TextToSpeech[1];
        // The wait ends only when the last instance differs from the one passed in, so the engine
        // returned is the one the request made, not an earlier one.
        assertTrue(page.until(() -> (tts[0] = ShadowTextToSpeech.getLastTextToSpeechInstance()) != previous));
        // The init callback is fired by hand with the chosen status; until then the bridge holds
        // its utterance unspoken.
        shadowOf(tts[0]).getOnInitListener().onInit(status);
        return tts[0];
    }

    private static int rate(TextToSpeech tts) {
        // The private mParams Bundle is read by reflection because TextToSpeech has no getter for
        // it; setSpeechRate stores the rate times 100 as an int, so 0.8 reads 80 and 1.0 reads
        // 100.
        return ((Bundle) ReflectionHelpers.getField(tts, "mParams")).getInt(TextToSpeech.Engine.KEY_PARAM_RATE);
    }

    @Test
    public void pageSpeechSpeaksAnswersSuspendsResumesCancelsAndWarns() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        page = new Page(home.webView).answer("localStorage.getItem('checked')", "checked");
        page.loaded(home.webView);
        // Waiting until the page has asked for the checked mark means the page is up before any
        // speech is requested.
        page.waitFor("localStorage.getItem('checked')");
        JSToNative bridge = Page.bridge(home.webView);
        // Only German is made available, so the later fi and ja requests find no voice in the
        // shadow engine.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);

        // the first request in a language makes the engine and speaks once it has started
        bridge.speakUtterance("lang=de&text=Guten Tag&rate=0.8&callback=window.spoken");
        TextToSpeech tts = engine(ShadowTextToSpeech.getLastTextToSpeechInstance(), TextToSpeech.SUCCESS);
        page.waitFor("window.spoken()");
        assertEquals(Collections.singletonList("Guten Tag"), shadowOf(tts).getSpokenTextList());
        assertEquals(new Locale("de"), shadowOf(tts).getCurrentLanguage());
        // The request's rate=0.8 arrives as 80.
        assertEquals(80, rate(tts));

        // a second utterance queued while the first still speaks: each answers when it is done
        bridge.speakUtterance("lang=de&text=Eins&callback=window.one");
        bridge.speakUtterance("lang=de&text=Zwei&callback=window.two");
        page.waitFor("window.two()");
        page.waitFor("window.one()");
        // evaluated keeps scripts in the order they ran, so although the waits run in reverse,
        // this shows the first utterance answered first.
        assertTrue(page.evaluated.indexOf("window.one()") < page.evaluated.indexOf("window.two()"));

        // suspended while speaking, resumed from the start at rate 1, answered once
        bridge.speakUtterance("lang=de&text=Noch einmal&rate=0.8&callback=window.again");
        // Suspending before the engine has the text would stop nothing, so the test waits for it
        // first.
        assertTrue(page.until(() -> "Noch einmal".equals(shadowOf(tts).getLastSpokenText())));
        bridge.suspendSpeech("");
        assertTrue(shadowOf(tts).isStopped());
        bridge.resumeSpeech("");
        page.waitFor("window.again()");
        page.settle(100);
        // The text was spoken twice, once before the suspend and once on resume, yet the page
        // hears back only once; settle leaves time for a stray second callback to show.
        assertEquals(2, Collections.frequency(shadowOf(tts).getSpokenTextList(), "Noch einmal"));
        // The resumed utterance runs at rate 1.0, not the 0.8 it was sent with.
        assertEquals(100, rate(tts));
        assertEquals(1, Collections.frequency(page.evaluated, "window.again()"));

        bridge.cancelSpeech("");
        // After cancel the engine is shut down, so the next request must make a new one, found by
        // passing tts as the previous instance.
        assertTrue(page.until(() -> shadowOf(tts).isShutdown()));

        // an engine that fails on the voice shows the wrong-language message and answers nothing
        bridge.speakUtterance("lang=de&text=Hallo&callback=window.third");
        TextToSpeech next = engine(tts, TextToSpeech.SUCCESS);
        // The utterance id is arbitrary; the error alone is meant to make the bridge show the
        // message and shut the engine.
        shadowOf(next).getUtteranceProgressListener().onError("fakeID", TextToSpeech.ERROR_SYNTHESIS);
        assertTrue(page.until(() -> ShadowToast.getLatestToast() != null));
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals(home.getString(R.string.Message_Wrong_TTS_language), message.getText().toString());
        assertTrue(shadowOf(next).isShutdown());
        assertNull(page.find("window.third"));

        // a listed language without a voice of its own still speaks and answers the page
        bridge.speakUtterance("lang=fi&text=Hei&callback=window.finnish");
        // Finnish was never made available, yet the utterance is spoken and answered.
        TextToSpeech fi = engine(next, TextToSpeech.SUCCESS);
        page.waitFor("window.finnish()");
        assertEquals(Collections.singletonList("Hei"), shadowOf(fi).getSpokenTextList());

        // an unlisted language shows the wrong-language message and still answers the page
        ReflectionHelpers.setStaticField(Utils.class, "toast", null);
        Toast shown = ShadowToast.getLatestToast();
        bridge.speakUtterance("lang=ja&text=Konnichiwa&callback=window.unlisted");
        // The engine is not needed here; only its init has to fire so the request goes on.
        engine(fi, TextToSpeech.SUCCESS);
        page.waitFor("window.unlisted()");
        assertTrue(ShadowToast.getLatestToast() != shown);
        message = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals(home.getString(R.string.Message_Wrong_TTS_language), message.getText().toString());
    }
}
