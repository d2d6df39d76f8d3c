/*
 * Builds each player screen on top of a home screen, then checks the URL it loads from its intent
 * extras, the page calls that its bottom bar, menu and help tour make, and when it finishes. open
 * sets up a Page watching both WebViews and waits for the screen's start-up script before
 * returning, so each test acts on a screen whose page has loaded. started and click poll through
 * Page, so work posted to the looper runs and evaluations are answered while they wait.
 */
package com.meltavik.lingoalcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.sephiroth.android.library.tooltip.TooltipManager;

/** The player flavour's screens open and act although this flavour is not the player one. */
@RunWith(RobolectricTestRunner.class)
public class PlayFlavourScreensTest {
    /**
     * Replaced by every open call, so after a second open only the newest pair of WebViews is
     * watched.
     */
    private Page page;

    private <T extends PlayBestActivity> T open(Class<T> screen, Intent intent) {
        // Home is built first so the player screen has a screen below it, and home's WebView is
        // watched as well.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // setClass fills in the component, so callers pass intents that carry only extras.
        T activity = Robolectric.buildActivity(screen, intent.setClass(home, screen)).setup().get();
        page = new Page(home.webView, activity.webView).answer("localStorage.getItem('checked')", "checked");
        page.loaded(activity.webView);
        // The wait for the session-storage reset shows that the screen's start-up scripts have
        // been evaluated.
        page.waitFor("localStorage.setItem('sessionStorage', '{}')");
        return activity;
    }

    private Intent started(Activity activity) {
        Intent[] next = new Intent[1];
        assertTrue(page.until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null));
        return next[0];
    }

    /**
     * Reads which drawable resource an image button shows, to tell which bottom-bar button is
     * marked.
     */
    private static int image(View button) {
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    private void click(PlayBestActivity best, int item, String expression) {
        page.settle(1000); // the menu's buttons block repeated taps for a second
        shadowOf(best).clickMenuItem(item);
        // waitFor fails with every evaluated expression listed if the item's call never comes.
        page.waitFor(expression);
    }

    @Test
    public void playBestBottomBarMenuHelpTourAndHistory() {
        PlayBestActivity best = open(PlayBestActivity.class, new Intent().putExtra("startPage", "player-home")
                .putExtra("urlFromNotification", "https://player.example/share?program=p1&episode=e1"));
        // The startPage extra becomes start=, and the URL also carries the design, GUI language
        // and app name.
        assertEquals("file:///android_asset/www/ionic2/www/index.html?&isNewDesign=true&guiLang=en&start=player-home&appName=LingoAl",
                shadowOf(best.webView).getLastLoadedUrl());
        assertTrue(page.find("window.poly.users.setCultureData('.', ',', 'en', ") != null);
        JSToNative bridge = Page.bridge(best.webView);
        bridge.onShowPage("page=player-home&title=Start");
        // Program and episode come from the notification URL's query, passed on with
        // 'notification' as the source.
        page.waitFor("window.poly.showProgram('p1', 'e1', 'notification', true)"); // the notification's program
        page.settle(50);
        View bottomBar = best.findViewById(R.id.toolbar_bottom_player_best);
        assertEquals(View.VISIBLE, bottomBar.getVisibility());

        // bottom bar: each button opens its part of the page and marks itself
        best.findViewById(R.id.player_best_search).performClick();
        page.waitFor("window.poly.openSearch()");
        // Only the pressed button changes to its filled icon.
        assertTrue(page.until(() -> image(best.findViewById(R.id.player_best_search)) == R.drawable.search_filled_player));
        best.findViewById(R.id.player_best_categories).performClick();
        page.waitFor("window.poly.openCategories()");
        // Opening categories puts home back to its outline icon.
        assertTrue(page.until(() -> image(best.findViewById(R.id.player_best_home)) == R.drawable.home_player));
        best.findViewById(R.id.player_best_home).performClick();
        page.waitFor("window.poly.openHome()");
        assertTrue(page.until(() -> image(best.findViewById(R.id.player_best_home)) == R.drawable.home_filled_player));
        best.findViewById(R.id.player_best_history_button).performClick();
        // The history button starts a screen rather than calling the page; its intent is built at
        // the end to check the URL.
        Intent history = started(best);
        assertEquals(PlayHistoryActivity.class.getName(), history.getComponent().getClassName());

        // menu and help tour
        click(best, R.id.action_menu_player_best, "window.poly.openProfile()");
        click(best, R.id.action_activity_player_best, "window.poly.openActivity()");
        click(best, R.id.action_settings_player_best, "window.poly.openSettings()");
        shadowOf(best).clickMenuItem(R.id.action_help_player_best);
        // The tour's first tooltip, with id 1, appears only after posted work has run, hence the
        // polling.
        assertTrue(page.until(() -> TooltipManager.getInstance(best).get(1) != null));
        TextView tip = TooltipManager.getInstance(best).get(1).findViewById(R.id.tooltip_text);
        assertEquals(best.getString(R.string.Help_PlayBrowser_1), tip.getText().toString());

        // a wizard page offers Next, and other pages hide the bottom bar
        bridge.onShowPage("page=level-wizard&title=");
        assertTrue(page.until(() -> bottomBar.getVisibility() == View.GONE));
        click(best, R.id.action_next_player_best, "window.poly.nextView()");

        PlayHistoryActivity historyScreen = Robolectric.buildActivity(PlayHistoryActivity.class, history).setup().get();
        assertEquals("file:///android_asset/www/ionic2/www/index.html?start=history",
                shadowOf(historyScreen.webView).getLastLoadedUrl());
    }

    @Test
    public void grammarAndDictInfoOpenAtTheirItemAndCloseWhenThePageHasNoMoreViews() {
        PlayGrammarActivity grammar = open(PlayGrammarActivity.class,
                new Intent().putExtra("startPage", "grammar").putExtra("openPath", "verbs/strong"));
        assertTrue(shadowOf(grammar.webView).getLastLoadedUrl().endsWith("&start=grammar&appName=LingoAl&path=verbs/strong"));
        Page.bridge(grammar.webView).onShowPage("page=grammar&title=Grammar");
        page.settle(50);
        // An empty popView answer means the page still has views to pop, so back keeps the screen
        // open; answered 'close', back finishes it.
        page.answer("popView", "");
        grammar.onBackPressed();
        page.waitFor("window.poly.popView()");
        page.settle(50);
        assertFalse(grammar.isFinishing());
        page.answer("popView", "close");
        grammar.onBackPressed();
        assertTrue(page.until(grammar::isFinishing));

        PlayDictInfoActivity info = open(PlayDictInfoActivity.class, new Intent().putExtra("startPage", "dict-info")
                .putExtra("lemma", "word:gehen").putExtra("pos", "VERB").putExtra("grade", 2).putExtra("wordForm", "ging"));
        // Each extra becomes a query parameter, with wordForm renamed to word.
        assertTrue(shadowOf(info.webView).getLastLoadedUrl().endsWith("&start=dict-info&appName=LingoAl&lemma=word:gehen&pos=VERB&grade=2&word=ging"));
        Page.bridge(info.webView).onShowPage("page=dict-info&title=");
        page.answer("popView", "close");
        page.settle(50);
        info.onBackPressed();
        assertTrue(page.until(info::isFinishing));
    }

    @Test
    public void singleTaskPlayBestHandsItsLinkToTheHomeScreen() {
        Uri link = Uri.parse("https://player.example/share?program=p1&episode=e1");
        Activity single = Robolectric.buildActivity(SingleTaskPlayBestActivity.class,
                new Intent(Intent.ACTION_VIEW, link)).setup().get();
        // Read right after setup without polling, so the home start and the finish must happen
        // during setup itself.
        Intent home = shadowOf(single).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(link, home.getData());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags());
        assertTrue(single.isFinishing());
    }
}
