/*
 * Robolectric tests for help tours, where the test plays the web page through a Page helper. The
 * helper answers the scripts the app evaluates, and the bridge is then called the way the page
 * would call it. The static helpers read the tooltip that TooltipManager holds under id 1: whether
 * it is showing, its text, and its dot indicator. Static deferred fields are reset after each test
 * so that one test's leftovers cannot reach the next.
 */
package com.meltavik.lingoalcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import it.sephiroth.android.library.tooltip.TooltipManager;
import it.sephiroth.android.library.tooltip.TooltipView;

/** Help tours: tooltips at spots of a page, their buttons and dots, and the page's count-down. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    @After
    public void tearDown() {
        // These statics outlive an activity, so leaving them set would leak state into the next
        // test in the same process.
        HomeBaseActivity.deferredExp = "";
        HTMLBaseActivity.deferredFunc = "";
    }

    static Page ready(HTMLBaseActivity activity) {
        // Answering the 'checked' query lets the activity see its page as loaded; waitFor then
        // holds until the app has actually asked it.
        Page page = new Page(activity.webView).answer("localStorage.getItem('checked')", "checked");
        page.loaded(activity.webView);
        page.waitFor("localStorage.getItem('checked')");
        return page;
    }

    static TooltipView tooltip(Activity activity) {
        // Returns null when no tooltip is registered under id 1, which the later null assertions
        // rely on.
        return TooltipManager.getInstance(activity).get(1);
    }

    static boolean shows(Activity activity, String text) {
        TooltipView tooltip = tooltip(activity);
        // String.valueOf turns missing text into "null", so a missing text never matches a real
        // string.
        return tooltip != null && text.equals(String.valueOf(((TextView) tooltip.findViewById(R.id.tooltip_text)).getText()));
    }

    static String dots(TooltipView tooltip) {
        View dots = tooltip.findViewById(R.id.tooltip_indicator);
        // The indicator's current item and count are private fields, so they are read by
        // reflection; for example "0/2" means the first of two spots.
        return dots.getVisibility() == View.VISIBLE
                ? ReflectionHelpers.getField(dots, "currentItem") + "/" + ReflectionHelpers.getField(dots, "count") : "none";
    }

    @Test
    public void homeHelpAtSpotsOfThePage() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Each getHelp answer gives a spot as x|y|width|height in page coordinates, so the two
        // profile spots differ only in y (50 and 250).
        Page page = ready(home).answer("getHelp('dashboard-points')", "10|50|100|20").answer("getHelp('profile-level')", "10|250|100|20");
        JSToNative bridge = Page.bridge(home.webView);
        bridge.onShowPage("page=profile&title=Profile");
        String points = home.getString(R.string.Help_HTMLWizard_2), level = home.getString(R.string.Help_LRC2_Profile_Level);

        // Tooltip 0 of "profile" with count 3 asks the page's countDown under the key
        // 'shown-help-profile-0'.
        bridge.showHelp(0, "profile", 3);
        page.waitFor("window.poly.users.core.countDown('shown-help-profile-0', 3)");
        assertTrue(page.until(() -> shows(home, points)));
        TooltipView tooltip = tooltip(home);
        assertEquals("0/2", dots(tooltip));
        assertEquals(View.VISIBLE, tooltip.findViewById(R.id.tooltip_Next).getVisibility());
        assertEquals(View.GONE, tooltip.findViewById(R.id.tooltip_startTour).getVisibility());
        // below the spot: x 10..110, y 50..70 of the page
        int[] page0 = new int[2], bubble = new int[2];
        home.webView.getLocationOnScreen(page0);
        // Lets layout run first, so that the bubble's position on screen is final when it is read.
        page.settle(50);
        tooltip.getChildAt(0).getLocationOnScreen(bubble);
        // The expected offset is 70 because the spot's y of 50 plus its height of 20 puts the
        // bubble just under the spot.
        assertEquals(page0[1] + 70, bubble[1]);

        tooltip.findViewById(R.id.tooltip_Next).performClick();
        assertTrue(page.until(() -> shows(home, level)));
        assertEquals("1/2", dots(tooltip(home)));

        bridge.closeHelp();
        assertTrue(page.until(() -> tooltip(home) == null));

        // the page's count-down decides whether counted help shows
        page.answer("countDown(", "expired");
        bridge.showHelpAt("i=1&screen=profile&count=3");
        page.waitFor("window.poly.users.core.countDown('shown-help-profile-1', 3)");
        // Waits long enough that the null check cannot pass merely because the tooltip had not
        // appeared yet.
        page.settle(300);
        assertNull(tooltip(home));
        page.answer("countDown(", "");
        bridge.showHelpAt("i=1&screen=profile&count=3");
        assertTrue(page.until(() -> shows(home, level)));

        // a tooltip that went away (a touch outside) is shown again by reopen
        TooltipManager.getInstance(home).remove(1);
        new BGHelp().reopen();
        assertTrue(page.until(() -> shows(home, level)));

        // help at a spot of another page, while this page's spots can't be placed, gives up
        bridge.closeHelp();
        page.answer("getHelp(", "");
        bridge.onShowPage("page=vocab&title=Words");
        bridge.showHelpAt("i=1&screen=vocab&count=0");
        // Only this second request is waited for, which shows the bridge still handles help
        // requests after the count=0 request gave up.
        bridge.showHelpAt("i=2&screen=vocab&count=3");
        page.waitFor("window.poly.users.core.countDown('shown-help-vocab-2', 3)");
    }

    @Test
    public void startTourFromArticleHelp() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class).putExtra("filename", "a1");
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
        // Answering "true" to the tour query makes the article's help offer the start-tour button
        // checked below.
        Page page = ready(article).answer("window.poly.tour.", "true").answer("getHelp('reading-knowledge-mode')", "10|50|100|20");
        JSToNative bridge = Page.bridge(article.webView);
        bridge.showArticleTitle("Title", false, false);
        page.waitFor("window.poly.tour.");
        bridge.showHelp(1, "reading", 0);
        assertTrue(page.until(() -> shows(article, article.getString(R.string.Help_Reader_1))));

        View tour = tooltip(article).findViewById(R.id.tooltip_startTour);
        assertEquals(View.VISIBLE, tour.getVisibility());
        tour.performClick();
        // An array holds the intent because the lambda cannot assign a local variable.
        Intent[] started = new Intent[1];
        assertTrue(page.until(() -> (started[0] = shadowOf(article).getNextStartedActivity()) != null));
        assertEquals(ArticleActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("demo", started[0].getStringExtra("filename"));
    }
}
