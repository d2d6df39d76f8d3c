/*
 * Runs a paged tour of help tooltips over a list of Info items, set by initWithInfos, that anchor
 * either to a native view or to a point in a WebView. Index logic and JavaScript calls run as
 * tasks on the nativeToJS handler, while tooltips are built on the GUI handler; show hops from the
 * first handler to the second. All state is static and shared: currIndex marks the current item,
 * the last* fields remember what reopen redisplays, and the demo flags control the tour button and
 * stop counted help. Tips opened through showHelp have no buttons, while tour steps show Next,
 * tour, intro and a page indicator as the counts allow.
 */
package com.meltavik.lingoalcoach;

import android.content.Intent;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import it.sephiroth.android.library.tooltip.TooltipManager;
import it.sephiroth.android.library.tooltip.TooltipView;

import java.util.Locale;

public class BGHelp {
    public interface BGHelpDelegate {
        boolean showHelpFor(int number, String category, int countDown);
        boolean hasDemo();
        void startDemo();
    }

    public static class Info {
        public View     view;
        public boolean  enabled;
        public String   text;
        public String   id;  // will be used to find html coordinates if id is not empty

        public Info(View view, boolean enabled, String text, String id)
        {
            this.view = view;
            this.enabled = enabled;
            this.text = text;
            this.id = id;
        }
    }

    /**
     * isDemo and hasDemo are refreshed by prepare before each show; hasDemo can be true only
     * outside demo mode and decides whether the tour button appears.
     */
    private static boolean isDemo;
    private static boolean hasDemo;
    /**
     * Set once a demo reaches the second half of the items; nothing here clears it, and while it
     * is set checkCount refuses all counted help.
     */
    private static boolean shownInDemo;
    private static NativeToJS nativeToJS;
    /**
     * Starts empty, so index searches return -1 until initWithInfos supplies a list.
     */
    private static Info []   infos = {};
    private static String    filename = "";

    /**
     * Index of the item being shown or tried; -1 makes the next forward move land on the first
     * enabled item.
     */
    private static int currIndex = -1;

    /**
     * What reopen shows again; lastShownIndex -1 means nothing. Written on the nativeToJS handler
     * and the GUI thread.
     */
    private static volatile int lastGoBackToIndex, lastShownIndex = -1, lastDuration;

    /**
     * Closes any open tooltip first so no tip from the previous list remains; the bridge captured
     * here is what every later post goes through.
     */
    public static void initWithInfos(final Info []list, final String file) {
        close();
        infos = list;
        filename = file;
        nativeToJS = PolyApplication.mainNativeToJS;
    }

    /**
     * Reads the current activity at call time, so hasDemo follows whichever activity is in front
     * when a tip is about to show.
     */
    private static void prepare() {
        isDemo = PolyApplication.mainNativeToJS.isDemo();
        hasDemo = false;
        if (!isDemo && PolyApplication.currentActivity instanceof BGHelpDelegate) {
            BGHelpDelegate delegate = (BGHelpDelegate) PolyApplication.currentActivity;
            hasDemo = delegate.hasDemo();
        }
    }

    /**
     * Tries index first, then moves forward past items that cannot be placed. It stops when one is
     * shown, when none is enabled, or after a full lap back to the first enabled item at or after
     * index.
     */
    public static void showHelpAt (final int index, final String category, final int countDown) {

        nativeToJS.handler.post(new Runnable() {
            public void run() {
                // The count gate runs once for the requested index; the loop passes countDown 0,
                // so retries are not counted again.
                if (!checkCount(index, category, countDown)) return;

                prepare();
                currIndex = index;
                for (;;)
                {
                    // A true result also covers the case where no enabled item is left, which ends
                    // the loop.
                    if (showHelpImpl(-1, 0, "", 0)) break;
                    if (!moveForward()) break;  // we show help for only enabled items
                    if (nextEnabled(index - 1) == currIndex) break;
                }
            }
        });
    }

    /**
     * Returns true when countDown is 0. Otherwise it asks the page to count down a per-tip key and
     * shows the tip unless the answer is "expired". Keys starting with shown-help-upgrade- are
     * used as given; others become shown-help-<category>-<index>, so category "player" at index 2
     * gives shown-help-player-2.
     */
    private static boolean checkCount(int index, String category, int countDown) {
        if (countDown == 0) return true;
        if (shownInDemo) return false;

        String countKey = category.startsWith("shown-help-upgrade-") ? category
                            : String.format(Locale.US, "shown-help-%s-%d", category, index);
        String js = String.format(Locale.US, "window.poly.users.core.countDown('%s', %d)", countKey, countDown);
        String ret = nativeToJS.eval(js, PolyApplication.mainWebView);
        return !ret.equals("expired");
    }

    /**
     * Advances currIndex to the next enabled item, wrapping to the first enabled one after the
     * end, and returns false when none is enabled. With a screen reader on, it closes the tooltip
     * and returns false, which ends every tour loop.
     */
    private static boolean moveForward() {
        if (Utils.isScreenReaderEnabled()) {
            close();
            return false;
        }

        currIndex = nextEnabled(currIndex);
        if (currIndex == -1) {
            currIndex = nextEnabled(currIndex);
        }
        return currIndex != -1;
    }

    /**
     * First enabled index strictly after index, or -1; passing index - 1 makes the search include
     * index itself.
     */
    private static int nextEnabled(int index) {
        int result;
        for (result = index + 1; result < infos.length; result++) {
            if (!infos[result].enabled) continue;
            return result;
        }
        return -1;
    }

    /**
     * Nearest enabled index strictly before index, or -1; an index of -1 starts the search past
     * the last item.
     */
    private static int prevEnabled(int index) {
        int result;
        if (index == -1) {
            index = infos.length;
        }
        for (result = index - 1; result >= 0; result--) {
            if (!infos[result].enabled) continue;
            return result;
        }
        return -1;
    }

    /**
     * Shows one tip at the first enabled item at or after index. Because goBackToIndex is not -1,
     * openHelp shows it without buttons, and a positive duration becomes its auto-close timeout.
     */
    public static void showHelp(final int index, final int duration, final String category, final int countDown) {

        nativeToJS.handler.post(new Runnable() {
            public void run() {
                showHelpImpl(index, duration, category, countDown);
            }
        });
    }

    /**
     * With goBackToIndex -1 it starts from currIndex (tour mode), otherwise from goBackToIndex
     * (single tip). It returns true when no enabled item remains, so callers stop looping, and
     * records the item for reopen only when openHelp reports success.
     */
    private static boolean showHelpImpl(final int goBackToIndex, final int duration, final String category, final int countDown) {
        if (!checkCount(goBackToIndex, category, countDown)) {
            return false;
        }

        prepare();
        int i = goBackToIndex != -1 ? goBackToIndex : currIndex;
        int j = nextEnabled(i - 1);

        if (j == -1) return true;

        boolean result = openHelp(goBackToIndex, j, duration);
        if (result) {
            lastGoBackToIndex = goBackToIndex;
            lastShownIndex = j;
            lastDuration = duration;
        }
        return result;
    }

    public void reopen() {

        // onClose sets lastShownIndex to -1, meaning there is nothing to reopen.
        final int shownIndex = lastShownIndex, goBackToIndex = lastGoBackToIndex, duration = lastDuration;
        // The fields are copied before posting, so an onClose that runs after the post cannot
        // change what the task opens.
        if (shownIndex == -1) return;

        nativeToJS.handler.post(new Runnable() {
            public void run() {
                openHelp(goBackToIndex, shownIndex, duration);
            }
        });
    }

    /**
     * Returns "" when there is no id, returns an id containing | unchanged as ready-made
     * coordinates, and otherwise returns what window.poly.getHelp gives in the given view,
     * expected as left|top|width|height.
     */
    private static String getHelpCoords(String id, WebView view) {
        if (id.length() == 0) return "";

        if (id.contains("|")) return id;

        String js = String.format("window.poly.getHelp && window.poly.getHelp('%s')", id);
        return nativeToJS.eval(js, view);
    }

    /**
     * Returns false when the tip cannot be placed (screen reader on, or missing or malformed
     * coordinates), so callers try the next item. True means either there is nothing to show (no
     * view) or the tooltip was posted to the GUI thread, not that it actually appeared.
     */
    public static boolean openHelp(int goBackToIndex, int index, int duration) {

        if (Utils.isScreenReaderEnabled()) {
            return false;
        }

        Info info = infos[index];

        // An item without a view counts as handled, so tour loops stop here rather than skip past
        // it.
        if (info.view == null) return true;

        // Set before the coordinate checks, so a failed attempt leaves currIndex on this item and
        // moveForward continues after it.
        currIndex = index;
        final boolean noButtons = goBackToIndex != -1;

        if (info.view instanceof WebView) {

            WebView webView = (WebView) info.view;
            String id = info.id;

            Display display = PolyApplication.currentActivity.getWindowManager().getDefaultDisplay();
            Point screenSize = new Point();
            display.getSize(screenSize);

            final Point finalAnchor;
            if (id.length() == 0) {
                finalAnchor = new Point(screenSize.x / 2, screenSize.y / 2);
            } else {
                String coords = getHelpCoords(id, webView);
                if (coords.length() == 0) return false;

                String []ss = coords.split("\\|");
                if (ss.length != 4) return false;

                if (ss[0].length() == 0 || ss[1].length() == 0 || ss[2].length() == 0 || ss[3].length() == 0) {
                    return false;
                }

                // Each part is a dp value, parsed as a double, truncated to int and converted to
                // pixels.
                int left = Utils.dpToPx((int) Double.parseDouble(ss[0]));
                int top = Utils.dpToPx((int) Double.parseDouble(ss[1]));
                int width = Utils.dpToPx((int) Double.parseDouble(ss[2]));
                int height = Utils.dpToPx((int) Double.parseDouble(ss[3]));

                // The anchor is the element's bottom centre. For example, if dpToPx doubled
                // values, 10|300|80|40 would give x 100 and y 680; on a 1000 px tall screen, 680
                // plus 400 reaches 1000, so y moves to the top edge, 600.
                int x = left + width / 2;
                int y = top + height;
                // anchor above the element when there is no room below it
                if (y + Utils.dpToPx(200) >= screenSize.y) {
                    y = top;
                }

                finalAnchor = Utils.fromViewToScreen(webView, new Point(x, y));
            }

            PolyApplication.getGuiHandler().post(new Runnable() {
                public void run() {
                    BGHelp.show(finalAnchor, null, info.text, noButtons, duration);
                }
            });

            // In demo mode, reaching an item in the second half of the list, such as index 3 of 6,
            // marks demo help as shown.
            if (index >= infos.length / 2) {
                if (isDemo) {
                    shownInDemo = true;
                }
            }
        } else {
            PolyApplication.getGuiHandler().post(new Runnable() {
                public void run() {
                    BGHelp.show(null, info.view, info.text, noButtons, duration);
                }
            });
        }
        return true;
    }

    /**
     * The count and position are computed on the bridge handler, where isHelpEnabled may evaluate
     * JavaScript, and the tooltip is then built on the GUI handler with those values.
     */
    private static void show(final Point anchorPt, final View anchorView, String text, final boolean noButtons, final int duration) {
        nativeToJS.handler.post(new Runnable() {
            public void run() {
                final int count = getEnabledCount();
                final int idx = enabledIndex(currIndex);

                PolyApplication.getGuiHandler().post(new Runnable() {
                    public void run() {
                        // The previous tooltip is removed first, since id 1 is reused. This is no
                        // close: the item just recorded for reopen stays.
                        TooltipManager tm = TooltipManager.getInstance(PolyApplication.currentActivity);
                        tm.remove(1);
                        DictPopupWindow.reappear();
                        // A positive duration becomes the auto-close timeout; otherwise -1 is
                        // passed and only a touch outside closes the tip.
                        TooltipManager.Builder builder = tm.create(1)
                                .closePolicy(TooltipManager.ClosePolicy.TouchOutside, duration > 0 ? duration : -1)
                                .activateDelay(800)
                                .text(text)
                                .maxWidth(500);
                        if (anchorPt != null) {
                            builder.anchor(anchorPt, TooltipManager.Gravity.BOTTOM);
                        } else {
                            builder.anchor(anchorView, TooltipManager.Gravity.BOTTOM);
                        }
                        // The dictionary popup is hidden unless the tip points at its word label.
                        if (anchorView == null || anchorView != DictPopupWindow.getWordLabel()) {
                            DictPopupWindow.disappear();
                        }

                        if (PolyApplication.currentActivity instanceof PlayerActivity) {
                            ((PlayerActivity) PolyApplication.currentActivity).pausePlayer();
                        }
                        boolean ret = builder.show();
                        // If the library does not show the tip, no controls are updated and no
                        // listeners are attached.
                        if (!ret) return;

                        BGHelp.updateControls(noButtons, count, idx);

                        TooltipView toolTipView = tm.get(1);

                        Button nextButton = toolTipView.findViewById(R.id.tooltip_Next);
                        if (nextButton != null)  {
                            nextButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    PolyApplication.getGuiHandler().post(new Runnable() {
                                        public void run() {
                                            showNextHelp();
                                        }
                                    });
                                }
                            });
                        }

                        Button tourButton = toolTipView.findViewById(R.id.tooltip_startTour);
                        if (tourButton != null)  {
                            tourButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    PolyApplication.getGuiHandler().post(new Runnable() {
                                        public void run() {
                                            if (PolyApplication.currentActivity instanceof BGHelpDelegate) {
                                                BGHelpDelegate delegate = (BGHelpDelegate) PolyApplication.currentActivity;
                                                delegate.startDemo();
                                            }
                                        }
                                    });
                                }
                            });
                        }

                        ImageButton playIntroButton = toolTipView.findViewById(R.id.tooltip_playIntro);
                        if (playIntroButton != null)  {
                            playIntroButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    PolyApplication.getGuiHandler().post(new Runnable() {
                                        public void run() {
                                            Intent homeIntent = new Intent(PolyApplication.currentActivity, HomeStandardActivity.class);
                                            homeIntent.putExtra("startPage", "intro");
                                            PolyApplication.currentActivity.startActivity(homeIntent);
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * noButtons hides every control, which is single-tip mode. Otherwise the intro button appears
     * only for the dashboard list, Next and the indicator only with more than one helpable item,
     * and the tour button only when hasDemo is set.
     */
    private static void updateControls(boolean noButtons, int count, int index) {
        TooltipManager tm = TooltipManager.getInstance(PolyApplication.currentActivity);
        TooltipView toolTipView = tm.get(1);
        if (toolTipView == null) return;

        Button nextButton = toolTipView.findViewById(R.id.tooltip_Next);
        Button tourButton = toolTipView.findViewById(R.id.tooltip_startTour);
        ImageButton playIntroButton = toolTipView.findViewById(R.id.tooltip_playIntro);

        PolyPageIndicator polyPageIndicator = toolTipView.findViewById(R.id.tooltip_indicator);

        if (noButtons) {
            if (nextButton != null) {
                nextButton.setVisibility(View.GONE);
            }
            if (tourButton != null) {
                tourButton.setVisibility(View.GONE);
            }
            if (playIntroButton != null) {
                playIntroButton.setVisibility(View.GONE);
            }
            if (polyPageIndicator != null) {
                polyPageIndicator.setVisibility(View.GONE);
            }
            return;
        }

        if (playIntroButton != null) {
            playIntroButton.setVisibility(filename != null && filename.equals("dashboard") ? View.VISIBLE : View.GONE);
        }

        if (nextButton != null) {
            nextButton.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
        }

        if (tourButton != null) {
            tourButton.setVisibility(hasDemo ? View.VISIBLE : View.GONE);
        }

        if (polyPageIndicator != null) {
            // The indicator counts only items that pass isHelpEnabled, not merely those flagged
            // enabled.
            polyPageIndicator.setCount(count);
            polyPageIndicator.setCurrentItem(index);
            polyPageIndicator.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
        }
    }

    private static int getEnabledCount() {
        int n = 0;
        for (int i = 0; i < infos.length; i++) {
            if (!isHelpEnabled(i)) continue;
            n++;
        }
        return n;
    }

    /**
     * Zero-based position of index among helpable items, counting index and those before it; with
     * helpable items 0, 2 and 3, index 3 gives 2. If index itself is not helpable, the result is
     * the previous helpable item's position, or -1.
     */
    private static int enabledIndex(int index) {
        int n = 0;
        for (int i = 0; i <= index; i++) {
            if (!isHelpEnabled(i)) continue;
            n++;
        }
        return n - 1;
    }

    /**
     * Stricter than the enabled flag: the item needs a view, and a WebView item with an id needs
     * coordinates that currently split into exactly four parts, which can evaluate JavaScript on
     * each call.
     */
    private static boolean isHelpEnabled (int index) {

        if (index < 0 || index >= infos.length) return false;

        Info info = infos[index];
        View view = info.view;

        if (view == null) return false;
        if (!info.enabled) return false;

        if (!(view instanceof WebView)) return true;

        WebView webView = (WebView) view;
        String id = info.id;

        if (id.length() == 0) return true;

        String coords = getHelpCoords(id, webView);
        if (coords.length() == 0) return false;

        String []ss = coords.split("\\|");
        return ss.length == 4;
    }

    /**
     * Resetting currIndex to -1 makes the first forward move land on the first enabled item.
     */
    public static void showFirstHelp() {
        currIndex = -1;
        showNextHelp();
    }

    public static void showNextHelp() {

        nativeToJS.handler.post(new Runnable() {
            public void run() {
                // Advances before trying, so the current tip is skipped; i remembers the first
                // candidate, so one full lap ends the loop.
                if (!moveForward()) return;

                int i = currIndex;
                for (;;)
                {
                    if (showHelpImpl(-1, 0, "", 0)) break;
                    if (!moveForward()) break;  // we show help for only enabled items
                    if (i == currIndex) break;
                }
            }
        });
    }



    /**
     * Only tooltip id 1 is checked, the id every tip here uses.
     */
    public static boolean isOpen() {
        TooltipManager tm = TooltipManager.getInstance(PolyApplication.currentActivity);
        return tm != null && tm.get(1) != null;
    }

    /**
     * Does nothing when no manager is available; otherwise it also clears the reopen memory
     * through onClose.
     */
    public static void close() {
        TooltipManager tm = TooltipManager.getInstance(PolyApplication.currentActivity);
        if (tm == null) return;
        tm.remove(1);
        onClose();
    }

    /**
     * Resets only the reopen memory; currIndex keeps its value, so a tour can continue from there.
     */
    public static void onClose() {
        lastShownIndex = -1;
        DictPopupWindow.reappear();
    }

    /**
     * Unlike close, this also resets currIndex, so the next tour starts from the first enabled
     * item.
     */
    public static void clear() {
        currIndex = -1;
        close();
    }
}
