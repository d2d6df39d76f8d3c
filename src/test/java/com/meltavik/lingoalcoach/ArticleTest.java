/*
 * Drives ArticleActivity through the ReadingScreens fixture. Each test opens an article from the
 * home page's showArticle bridge call and waits in openArticle for the activity to be ready. It
 * then acts for both sides: native clicks and menu items stand for the user, and bridge calls on
 * the article's web view stand for its page. Replies registered with page.answer must be in place
 * before the step that queries them. The tests cover the plain article flow, tweets and excerpts,
 * reading aloud with the speech engine, and the share, save and settings menu actions.
 */
package com.meltavik.lingoalcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import it.sephiroth.android.library.tooltip.TooltipManager;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest extends ReadingScreens {
    /**
     * Reports the web view as loaded to page, then polls until isReady is true, so the bridge
     * calls and clicks that follow act on a loaded article.
     */
    private ActivityController<ArticleActivity> openArticle(Intent intent) {
        ActivityController<ArticleActivity> ctl = open(ArticleActivity.class, intent);
        page.loaded(ctl.get().webView);
        assertTrue(page.until(() -> ctl.get().isReady));
        return ctl;
    }

    @Test
    public void articleFromHome_titleLikeHelpNextBackClose() {
        // Registered before the article opens so that the tour query the activity sends later,
        // awaited below, is answered true.
        page.answer("window.poly.tour.article['en']", "true");
        // With noBrowser=true, the intent that started() picks up is opened as an ArticleActivity;
        // BrowserTest leaves it out and opens BrowserActivity instead.
        Page.bridge(home.webView).showArticle("filename=a1&noBrowser=true&title=T");
        ArticleActivity art = openArticle(started()).get();
        // The article page is index-article.html, and the file name is the last query parameter,
        // here &filename=a1.
        assertTrue(shadowOf(art.webView).getLastLoadedUrl().contains("index-article.html?isNewDesign=true&appName="));
        assertTrue(shadowOf(art.webView).getLastLoadedUrl().endsWith("&filename=a1"));
        // Fields are separated by ^|^; a plain article has an empty first field and an empty JSON
        // object, while a tweet adds its mode and user data (see the tweet test).
        assertEquals("^|^{}", Page.bridge(art.webView).getInitialData());

        Page.bridge(art.webView).showArticleTitle("My title", false, false);
        // The title arrives asynchronously, so the test polls until the view exists and shows the
        // text.
        assertTrue(page.until(() -> art.titleView != null && "My title".contentEquals(art.titleView.getText())));
        page.waitFor("window.poly.tour.article['en']");
        sync();

        art.findViewById(R.id.article_like_button).performClick();
        // A like sends setLike with +1 for type 'article' and file a1, and the button stays
        // disabled afterwards.
        page.waitFor("window.poly.setLike('article', 1, 'a1')");
        assertFalse(art.findViewById(R.id.article_like_button).isEnabled());
        assertEquals("My title", art.titleView.getText().toString());

        // help tour, with the tour button since the page has a demo
        page.answer("getHelp('reading-knowledge-mode')", "10|20|100|30");
        shadowOf(art).clickMenuItem(R.id.action_help_article);
        // Tooltip 1 is the first help step and shows Help_Reader_1; its start-tour button launches
        // an article intent for the file "demo".
        assertTrue(page.until(() -> TooltipManager.getInstance(art).get(1) != null));
        View tip = TooltipManager.getInstance(art).get(1);
        assertEquals(art.getString(R.string.Help_Reader_1), ((TextView) tip.findViewById(R.id.tooltip_text)).getText().toString());
        tip.findViewById(R.id.tooltip_startTour).performClick();
        Intent demo = started();
        assertEquals("demo", demo.getStringExtra("filename"));

        // next with no box ticked: the question, "No" leaves to the next article
        art.findViewById(R.id.article_next_button).performClick();
        // No reply is registered yet for checkBeforeLeave, and the activity follows it with the
        // no-checked-boxes question.
        page.waitFor("window.poly.checkBeforeLeave(false)");
        assertTrue(page.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(art.getString(R.string.Message_No_Checked_Checkboxes), shadowOf(dialog).getMessage().toString());
        // Registered only after the dialog is up, so the second checkBeforeLeave(false), sent when
        // "No" is pressed, gets true; the count of 2 below proves the check ran again.
        page.answer("window.poly.checkBeforeLeave", "true");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(page.until(() -> page.evaluated.stream().filter(e -> e.contains("checkBeforeLeave(false)")).count() == 2));
        sync();
        // The page finishes the leave by calling backHome, and because next was requested this
        // becomes nextArticle('a1', false) instead of a return home.
        Page.bridge(art.webView).backHome();
        page.waitFor("window.poly.nextArticle('a1', false)");

        // back: the page's final check, then home
        art.onBackPressed();
        page.waitFor("window.poly.checkBeforeLeave(true)");
        sync();
        // After a back press the same backHome goes home. The HomeActivity intent carries
        // FLAG_ACTIVITY_CLEAR_TOP, so activities above home are removed from the stack.
        Page.bridge(art.webView).backHome();
        Intent back = started();
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        Page.bridge(art.webView).closeArticle();
        assertTrue(page.until(art::isFinishing));
    }

    @Test
    public void tweetPreviewAndExcerpt() {
        // The tweet's initial data includes the home page's tweetsUserData, so the reply is
        // registered first; it comes back as the third ^|^ field.
        page.answer("window.poly.tweetsUserData", "{\"u\":1}");
        Page.bridge(home.webView).showArticle("isTweet=true&isFeed=true&postId=p1");
        ArticleActivity tweet = openArticle(started()).get();
        assertEquals("twitterMode^|^{}^|^{\"u\":1}", Page.bridge(tweet.webView).getInitialData());

        // The preview loads tweet.html for post p2 into the second web view and makes it visible.
        // The dislike then targets p2 with -1, not the feed post p1.
        Page.bridge(tweet.webView).showTweetPreview("p2", false);
        WebView preview = tweet.findViewById(R.id.webViewPreview);
        assertTrue(page.until(() -> preview.getVisibility() == View.VISIBLE));
        assertEquals("https://reader.example/tweet.html?id=p2", shadowOf(preview).getLastLoadedUrl());
        tweet.findViewById(R.id.article_dislike_button).performClick();
        page.waitFor("window.poly.setLike('post', -1, 'p2')");

        // the excerpt: no toolbar, no next, and back closes it
        Page.bridge(home.webView).openArticleExcerpt();
        Intent intent = started();
        // The excerpt intent carries notInList=true; with it the article hides the bottom toolbar
        // and the next button.
        assertTrue(intent.getBooleanExtra("notInList", false));
        ArticleActivity excerpt = openArticle(intent).get();
        assertEquals(View.GONE, excerpt.findViewById(R.id.toolbar_bottom_article).getVisibility());
        assertEquals(View.GONE, excerpt.findViewById(R.id.article_next_button).getVisibility());
        excerpt.onBackPressed();
        page.waitFor("window.poly.checkBeforeLeave(true)");
        sync();
        Page.bridge(excerpt.webView).backHome();
        assertTrue(page.until(excerpt::isFinishing));
    }

    @Test
    public void readAloud() {
        Page.bridge(home.webView).showArticle("filename=a1&noBrowser=true");
        ActivityController<ArticleActivity> ctl = openArticle(started());
        ArticleActivity art = ctl.get();
        JSToNative bridge = Page.bridge(art.webView);
        ImageButton speak = art.findViewById(R.id.article_speech_play);
        View stop = art.findViewById(R.id.article_speech_stop);

        // the first tap starts the engine; once it is ready a tap starts dictation
        speak.performClick();
        page.waitFor("window.poly.getDictationMode()");
        sync();
        // Until the engine reports success, the tap has only asked the page for its mode. The
        // shadow exposes the init listener so the test can finish the start-up itself.
        shadowOf(PolyApplication.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        page.answer("getDictationMode", "true").answer("speakSentencePrepare(null, true)", "true");
        speak.performClick();
        // icon reads the drawable's source resource: pause while speaking, play while paused,
        // speaker when speech is off, stop while reading aloud.
        assertTrue(page.until(() -> icon(speak) == R.drawable.v2_pause));
        assertEquals(View.VISIBLE, stop.getVisibility());
        // the engine's first attach also asks the page for a sentence: let that land before pausing
        sync();

        bridge.pauseSpeech("pause");
        assertTrue(page.until(() -> icon(speak) == R.drawable.v2_play));
        // An empty pause argument resumes, and resuming asks the page to prepare the sentence
        // again with an extra true.
        bridge.pauseSpeech("");
        page.waitFor("window.poly.speakSentencePrepare(null, true, true)");
        assertTrue(page.until(() -> icon(speak) == R.drawable.v2_pause));

        // dictation speaks the page's next token
        page.answer("window.poly.nextToken()", "Hund");
        // In dictation mode the argument is not spoken; the engine speaks the page's nextToken
        // reply, here "Hund".
        bridge.speakSentence("ignored");
        assertTrue(page.until(() -> "Hund".equals(shadowOf(PolyApplication.tts).getLastSpokenText())));

        // Stop resets speech with 'exitSpeech', restores the speaker icon and makes the stop
        // button invisible.
        stop.performClick();
        page.waitFor("window.poly.speakReset('exitSpeech')");
        assertTrue(page.until(() -> icon(speak) == R.drawable.v2_speaker));
        assertEquals(View.INVISIBLE, stop.getVisibility());

        bridge.speakNextBlock();
        page.waitFor("window.poly.speakNextBlock()");
        assertTrue(page.until(() -> icon(speak) == R.drawable.v2_play));
        // The callback id 7 comes back in cordova.callback once the page's speakReset has run with
        // the empty argument.
        bridge.resetSpeech("7", "");
        page.waitFor("window.poly.speakReset('')");
        page.waitFor("window.cordova.callback(7,");

        // the engine reports no voice for the language: the message, and speech ends
        assertTrue(page.until(() -> ShadowToast.getLatestToast() != null));
        assertEquals(art.getString(R.string.Message_Wrong_TTS_language), toastText());
        // With PolyApplication.tts back to null, the next tap has to create and initialise a new
        // engine, which the reading-aloud part does.
        assertTrue(page.until(() -> PolyApplication.tts == null && icon(speak) == R.drawable.v2_speaker));

        // reading aloud: a tap starts the engine again, the next one reads the page's sentence
        page.answer("getDictationMode", "false");
        speak.performClick();
        assertTrue(page.until(() -> PolyApplication.tts != null));
        sync();
        shadowOf(PolyApplication.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        speak.performClick();
        assertTrue(page.until(() -> icon(speak) == R.drawable.v2_stop));
        bridge.speakSentence("Der Hund schläft.");
        assertTrue(page.until(() -> "Der Hund schläft.".equals(shadowOf(PolyApplication.tts).getLastSpokenText())));

        // reader settings from the page's menu
        shadowOf(art).clickMenuItem(R.id.action_menu);
        page.waitFor("window.poly.openMenu('article', '', 'ArticleActivity')");
        // viaMenu makes the bridge call the page's menu would make; openReaderSettings starts a
        // page activity whose url extra is the settings-reader asset.
        viaMenu(ctl, JSToNative::openReaderSettings);
        Intent settings = started();
        assertEquals("file:///android_asset/www/settings-reader.html", settings.getStringExtra("url"));
    }

    @Test
    public void deferredShareSaveAndPlayerSettings() {
        // Sign-in, the share link for the title and the current article id are queried by the
        // share and save steps, so their replies go in first.
        page.answer("window.poly.isSignedIn()", "true")
                .answer("window.poly.getShareUrl(1, 'My title')", "https://share.example/a1")
                .answer("window.poly.currentArticleId", "a1");
        Page.bridge(home.webView).showArticle("filename=a1&noBrowser=true");
        ActivityController<ArticleActivity> ctl = openArticle(started());
        Page.bridge(ctl.get().webView).showArticleTitle("My title", false, false);

        viaMenu(ctl, JSToNative::shareArticle);
        Intent chooser = started();
        // Sharing starts a chooser whose wrapped intent carries the link from getShareUrl as its
        // text.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://share.example/a1", share.getStringExtra(Intent.EXTRA_TEXT));

        viaMenu(ctl, JSToNative::saveArticle);
        assertTrue(page.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctl.get().getString(R.string.confirm_save_article), shadowOf(dialog).getMessage().toString());
        // Confirming runs the page's saveArticle and returns to HomeActivity. It leaves an
        // addPosted call for a1 in HomeBaseActivity.deferredExp for the home page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        page.waitFor("window.poly.saveArticle()");
        assertEquals(HomeActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(HomeBaseActivity.deferredExp.startsWith("window.poly.addPosted('a1', '1', "));

        viaMenu(ctl, JSToNative::openPlayerSettings);
        assertEquals("file:///android_asset/www/settings-player.html", started().getStringExtra("url"));
    }

    /**
     * Uses the resource id the shadow records for the button's current drawable, so the speech
     * states can be compared by id.
     */
    private static int icon(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

}
