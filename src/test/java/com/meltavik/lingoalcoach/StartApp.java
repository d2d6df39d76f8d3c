/*
 * Prints what the manifest's launcher shows after starting, as a report rather than a check: the
 * launch intent from the package manager names the class, which is loaded by name and must extend
 * HTMLBaseActivity, and the activity is built with that same intent. After the main looper is
 * idled, it prints the application class, the screen, the page loaded in the host, whether the
 * "native" interface is registered, the title, the action bar's visible text and the options menu
 * items.
 */
package com.meltavik.lingoalcoach;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host: launches the manifest's launcher activity as Android would, lets
 * it settle, and prints what the screen shows. Run by the README's start command (not a test).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws ClassNotFoundException {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException when the launcher does not extend HTMLBaseActivity,
        // and forName throws the declared ClassNotFoundException when the class cannot be loaded.
        Class<? extends HTMLBaseActivity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(HTMLBaseActivity.class);
        HTMLBaseActivity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Running the tasks posted during setup makes the printout show the screen after it has
        // settled, not as setup left it.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("Screen:      " + activity.getClass().getName());
        System.out.println("Page:        " + shadowOf(activity.getHost()).getLastLoadedUrl());
        System.out.println("Bridge:      " + (shadowOf(activity.getHost()).getJavascriptInterface("native") != null
                ? "\"native\" registered" : "none"));
        System.out.println("Title:       " + activity.getTitle());
        View bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        System.out.println("Action bar:  " + (bar != null && bar.isShown() ? "shown" : "hidden") + texts(bar));
        Menu menu = Page.optionsMenu(activity);
        // The null check in the loop condition covers an activity without an options menu, which
        // then prints no items.
        for (int i = 0; menu != null && i < menu.size(); i++)
            System.out.println("  item:      " + menu.getItem(i).getTitle()
                    + (menu.getItem(i).isVisible() ? "" : " (hidden)"));
    }

    /**
     * Returns the text of the first shown, non-empty TextView met, or else the texts of a group's
     * children joined in order; a null view, a hidden view or an empty view gives "".
     */
    private static String texts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() != 0)
            return ", \"" + ((TextView) view).getText() + "\"";
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                s.append(texts(((ViewGroup) view).getChildAt(i)));
        return s.toString();
    }
}
