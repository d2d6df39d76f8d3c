/*
 * Tests that drive the video player screen the way the home page opens it. open() builds
 * HomeActivity, has the fake page answer its startup queries, and calls the home bridge with a
 * player request. It then builds PlayerActivity from the intent that was started and waits until
 * the player reports isReady. Each test then calls the player's bridge or clicks its views. It
 * checks either the JavaScript the page received, as recorded by Page, or the views, intents,
 * toasts and dialogs that result. Static fields of HomeBaseActivity, HTMLBaseActivity and Utils
 * carry state from one screen to the next, so reset() clears them around every test.
 */
package com.meltavik.lingoalcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import it.sephiroth.android.library.tooltip.TooltipManager;
import it.sephiroth.android.library.tooltip.TooltipView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Set by open(); toastShows() also uses it to resolve string resources.
     */
    private HomeActivity home;
    private Page page;
    /**
     * The intent that started the player, kept so tests can check the extras derived from the
     * openPlayer arguments.
     */
    private Intent intent;

    /**
     * Running both before and after means a test that fails midway leaves no deferred expression,
     * return flag or pending toast behind for the next test.
     */
    @Before
    @After
    public void reset() {
        HomeBaseActivity.deferredExp = "";
        HomeBaseActivity.returnedFromOther = false;
        HTMLBaseActivity.deferredFunc = "";
        // The toast is set by reflection and cleared, so a toast from an earlier test can't
        // satisfy toastShows().
        ReflectionHelpers.setStaticField(Utils.class, "toast", null);
    }

    /** The home page opens the player through its bridge; the player is built from that intent. */
    private ActivityController<PlayerActivity> open(Consumer<JSToNative> call) {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // These answers make the home screen see a checked user with a token, learning "de" at
        // level 3. The level later shows up as langlevel=3 in the player URL.
        page = new Page(home.webView).answer("localStorage.getItem('checked')", "checked")
                .answer("JWTToken", "tok").answer("currentLanguage", "{\"name\":\"de\",\"level\":\"3\"}");
        page.loaded(home.webView);
        // Waiting for the first query proves the home screen's startup script ran before the
        // bridge is called.
        page.waitFor("localStorage.getItem('checked')");
        call.accept(Page.bridge(home.webView));
        intent = started(home);
        // setup() runs create, start and resume, so the player loads its page before watch() and
        // loaded() are applied.
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        // Watching the player's WebView makes its evaluated scripts land in the same
        // page.evaluated list as the home screen's.
        page.watch(controller.get().webView);
        page.loaded(controller.get().webView);
        assertTrue(page.until(() -> controller.get().isReady));
        // Lets work the player posted while becoming ready finish before the test starts
        // asserting.
        page.settle(50);
        return controller;
    }

    /**
     * Polls because the home screen starts the activity from posted work. getNextStartedActivity
     * consumes the intent, so each started intent is returned only once.
     */
    private Intent started(android.app.Activity activity) {
        // A one-element array lets the lambda store the result, since a captured local must be
        // effectively final.
        Intent[] next = new Intent[1];
        assertTrue(page.until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null));
        return next[0];
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Reads the text view inside the toast's custom layout rather than a plain toast message, and
     * compares it with the resolved string.
     */
    private boolean toastShows(int message) {
        return page.until(() -> ShadowToast.getLatestToast() != null
                && home.getString(message).equals(text(ShadowToast.getLatestToast().getView(), R.id.text)));
    }

    private String url(PlayerActivity player) {
        return shadowOf(player.webView).getLastLoadedUrl();
    }

    @Test
    public void playerControlsDriveThePageAndExoMediaAndCastStayIdle() {
        PlayerActivity player = open(b -> b.openPlayer(
                "url=article://a2&subtitleUrl=https://cdn.example/v2.vtt&title=T2&duration=61.6&otherData={}")).get();
        // The duration argument 61.6 arrives as 62, so it is rounded rather than cut off; the
        // landscape test passes 61 and gets 61.
        assertEquals(62, intent.getIntExtra("duration", 0));
        // v=v2.vtt is the last path segment of subtitleUrl, and langlevel=3 comes from the
        // currentLanguage answer given in open().
        assertTrue(url(player).startsWith("file:///android_asset/www/player.html?isNewDesign=true&appName=LingoAl&v=v2.vtt&langlevel=3&landscape=false&castSender=false"));
        assertTrue(player.getSupportActionBar().isShowing());
        // this flavour plays no ExoMedia video, so the play/pause overlay stays hidden
        assertEquals(View.GONE, player.findViewById(R.id.playpauseWebView).getVisibility());
        JSToNative bridge = Page.bridge(player.webView);

        // play / pause button, as the page reports the state
        View play = player.findViewById(R.id.player_next_button);
        // A click only asks the page to act; the button's state changes only when the page reports
        // back through playerPlay.
        play.performClick();
        page.waitFor("window.poly.playerNext()");
        // playerPlay(true, 5) reports that the page is playing, which turns the button's content
        // description to "Pause".
        bridge.playerPlay(true, 5);
        assertTrue(page.until(() -> "Pause".contentEquals(play.getContentDescription())));
        play.performClick();
        page.waitFor("window.poly.playerPause()");

        // time labels and seek bar; a drag holds them and seeks the page on release
        bridge.updateSlider(125000, 300000);
        page.settle(50);
        SeekBar slider = player.findViewById(R.id.player_seeker);
        assertEquals("02:05", text(player.getWindow().getDecorView(), R.id.player_from));
        assertEquals("02:55", text(player.getWindow().getDecorView(), R.id.player_to));
        assertEquals(300000, slider.getMax());
        assertEquals(125000, slider.getProgress());
        SeekBar.OnSeekBarChangeListener drag = shadowOf(slider).getOnSeekBarChangeListener();
        // While a drag is in progress, page updates are ignored: 130000 would read 02:10, but the
        // label stays at 02:05.
        drag.onStartTrackingTouch(slider);
        bridge.updateSlider(130000, 300000);
        page.settle(50);
        assertEquals("02:05", text(player.getWindow().getDecorView(), R.id.player_from));
        // On release, the slider's own progress of 200000 is sent to the page with true as the
        // second argument.
        slider.setProgress(200000);
        drag.onStopTrackingTouch(slider);
        page.waitFor("window.poly.playerSetTime(200000, true)");

        // ExoMedia calls reach the view that never plays, and answer so
        bridge.exoMediaSetSrc("https://cdn.example/v2.mp4", "de");
        bridge.exoMediaPlay();
        bridge.exoMediaSetPlaybackSpeed("slow");
        bridge.exoMediaSetCurrentTime(4000);
        bridge.exoMediaRestart(3000);
        bridge.exoMediaPause();
        page.settle(100);
        // With no video playing, the time, duration and playing queries answer 0, 0 and false no
        // matter what was set before.
        assertEquals(0, bridge.exoMediaGetCurrentTime());
        assertEquals(0, bridge.exoMediaGetDuration());
        assertFalse(bridge.exoMediaGetPlaying());

        // cast is off: the cast calls change nothing
        int evaluated = page.evaluated.size();
        bridge.playerPlayCast(false);
        bridge.playerSeek(1000);
        bridge.setStepByStep(true);
        bridge.setAutoBubbles(true);
        page.settle(100);
        assertEquals(evaluated, page.evaluated.size());
        // The play button keeps the state from the last playerPlay report, untouched by the cast
        // calls.
        assertEquals("Pause", play.getContentDescription());

        bridge.closePlayer();
        assertTrue(page.until(player::isFinishing));
    }

    @Test
    public void playerMenuHelpTourSettingsAndSave() {
        ActivityController<PlayerActivity> controller = open(b -> b.openPlayer(
                "url=article://a2&subtitleUrl=https://cdn.example/v2.vtt&title=T2&duration=61&otherData={}"));
        PlayerActivity player = controller.get();

        // This answer to the help query lets the help menu item build its tooltip.
        page.answer("getHelp('player-test-fab')", "10|50|100|20");
        // Opening help first pauses the page's player, then shows the tooltip with id 1 holding
        // the first player help text.
        shadowOf(player).clickMenuItem(R.id.action_help_player);
        page.waitFor("window.poly.playerPause()");
        assertTrue(page.until(() -> TooltipManager.getInstance(player).get(1) != null));
        TooltipView tip = TooltipManager.getInstance(player).get(1);
        assertEquals(player.getString(R.string.Help_Player_1), text(tip, R.id.tooltip_text));

        // Opening the player settings starts a screen whose url extra is the settings page with
        // isAndroid=true.
        Page.bridge(player.webView).openPlayerSettings(true);
        assertEquals("file:///android_asset/www/settings-player.html?isAndroid=true",
                started(player).getStringExtra("url"));

        // the menu page saves the video: the player asks, and the home page adds it
        shadowOf(player).clickMenuItem(R.id.action_menu);
        // The menu item only asks the page; the page's reply is then sent back through openMenu,
        // which starts MenuActivity.
        page.waitFor("window.poly.openMenu('video', '', 'PlayerActivity')");
        Page.bridge(player.webView).openMenu("kind=video&params=&iconToShow=PlayerActivity");
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class, started(player)).setup();
        page.watch(menu.get().webView);
        Page.bridge(menu.get().webView).saveArticle();
        assertTrue(page.until(menu.get()::isFinishing));
        // These answers let the player, when it comes back, see a signed-in user and the current
        // article a2.
        page.answer("isSignedIn", "true").answer("currentArticleId", "a2");
        // The player is stopped while the menu is on top and restarted after the menu is
        // destroyed, as Android would do. The save confirmation appears on that return.
        controller.pause().stop();
        menu.pause().stop().destroy();
        controller.restart().resume();
        assertTrue(page.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(player.getString(R.string.confirm_save_video), shadowOf(dialog).getMessage().toString());
        // Confirming goes home and leaves a deferred expression that adds a2 as a post.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent toHome = started(player);
        assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
        assertTrue(HomeBaseActivity.deferredExp.startsWith("window.poly.addPosted('a2', '2', "));
    }

    @Test
    public void landscapeTopBarRotationAndBackLeavingForHome() {
        // The "land" qualifier makes the player start in landscape: landscape=true in its URL, the
        // action bar hidden, and its own top toolbar shown.
        RuntimeEnvironment.setQualifiers("land");
        // The seven-argument openPlayer gives the same intent as the query-string form; duration
        // 61 stays 61.
        ActivityController<PlayerActivity> controller = open(b -> b.openPlayer("a2", "https://cdn.example/v2.vtt", "T2", 61, "", "{}", true));
        PlayerActivity player = controller.get();
        assertEquals(61, intent.getIntExtra("duration", 0));
        assertTrue(url(player).contains("&landscape=true&"));
        assertFalse(player.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, player.findViewById(R.id.toolbar_top_player).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_next_video_button).getVisibility());

        player.findViewById(R.id.player_top_settings_button).performClick();
        assertTrue(started(player).getStringExtra("url").startsWith("file:///android_asset/www/settings-player.html"));

        // Sharing needs a signed-in user and a share URL for this title; the top share button
        // wraps a send intent in a chooser.
        page.answer("isSignedIn", "true").answer("getShareUrl(2, 'T2')", "https://share.example/v/a2");
        player.findViewById(R.id.player_top_share_button).performClick();
        Intent chooser = started(player);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://share.example/v/a2", share.getStringExtra(Intent.EXTRA_TEXT));

        RuntimeEnvironment.setQualifiers("port");
        // After switching to portrait, the page is told about the orientation, the action bar
        // returns and the top toolbar is hidden.
        controller.configurationChange();
        page.waitFor("window.poly.orientationChanged('portrait')");
        assertTrue(player.getSupportActionBar().isShowing());
        assertEquals(View.GONE, player.findViewById(R.id.toolbar_top_player).getVisibility());

        // Back doesn't leave directly: it asks the page to close and marks that the home screen is
        // being returned to from another screen.
        player.onBackPressed();
        page.waitFor("window.poly.page.onClose('')");
        assertTrue(HomeBaseActivity.returnedFromOther);
        // The page's backHome reply starts home with CLEAR_TOP and SINGLE_TOP, so the existing
        // home screen is reused.
        Page.bridge(player.webView).backHome();
        Intent toHome = started(player);
        assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, toHome.getFlags());

        // Clearing the recorded scripts makes the next waitFor see only a new onClose from
        // backPressed, not the earlier one from onBackPressed.
        page.evaluated.clear();
        Page.bridge(player.webView).backPressed();
        page.waitFor("window.poly.page.onClose('')");
    }

    @Test
    public void previousAndNextVideoFromVideosJson() {
        ActivityController<PlayerActivity> controller = open(b -> {
            // videos.json is written inside the bridge callback because home exists only once
            // open() has built it. a1's durationSec is a string and a2's a number, and both are
            // read as durations.
            write("videos.json", "[{\"articleId\":\"a1\",\"urlVideo\":\"https://www.youtube.com/watch?v=v1\",\"episodeTitle\":\"E1\",\"durationSec\":\"61\"},"
                    + "{\"articleId\":\"a2\",\"urlVideo\":\"https://www.youtube.com/watch?v=v2\",\"episodeTitle\":\"E2\",\"durationSec\":72}]");
            b.openPlayer("a2", "https://www.youtube.com/watch?v=v2", "E2", 72, "", "{}", true);
        });
        PlayerActivity player = controller.get();

        // From a2, goToNext(-1) shows the first-video toast and starts nothing.
        Page.bridge(player.webView).goToNext(-1);
        assertTrue(toastShows(R.string.first_video));

        // The next-video button asks the page to close, and the page's backHome then starts the
        // player for a1 and finishes this one.
        player.findViewById(R.id.player_next_video_button).performClick();
        page.waitFor("window.poly.page.onClose('')");
        Page.bridge(player.webView).backHome();
        Intent next = started(player);
        assertTrue(player.isFinishing());
        assertEquals("article://a1", next.getStringExtra("url"));
        assertEquals("https://www.youtube.com/watch?v=v1", next.getStringExtra("subtitleUrl"));
        assertEquals("E1", next.getStringExtra("title"));
        // The string "61" from videos.json arrives as the integer extra 61.
        assertEquals(61, next.getIntExtra("duration", 0));

        controller.pause().stop().destroy();
        PlayerActivity first = Robolectric.buildActivity(PlayerActivity.class, next).setup().get();
        // A YouTube address opens the YouTube-only player page, and v is the video's id taken from
        // the address.
        assertTrue(url(first).startsWith("file:///android_asset/www/player-pure-yt.html?isNewDesign=true&appName=LingoAl&v=v1&"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4)); // the earlier message's 3 s run out
        page.settle(50);
        first.findViewById(R.id.player_next_video_button).performClick();
        assertTrue(toastShows(R.string.last_video));
        // At the end of the list the button only shows the last-video toast; no activity is
        // started.
        assertNull(shadowOf(first).getNextStartedActivity());
    }

    /**
     * IOException is checked, and a Consumer can't throw it, so it is rethrown as an
     * AssertionError that fails the test.
     */
    private void write(String name, String text) {
        try {
            Files.write(new File(home.getFilesDir(), name).toPath(), text.getBytes());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
