package com.meltavik.lingoalcoach;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.widget.ActionMenuView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the pages' part: runs the main looper one task at a time, and answers each
 * NativeToJS.eval on a watched WebView through its bridge's retVal, as the page's JavaScript
 * would, with the value given for the first matching part of the expression ("" otherwise).
 */
final class Page {
    private static final String START = "poly_Flag=false;try{nativeFuncs.retVal(";
    private static final String END = ");poly_Flag=true;}";

    private final List<WebView> webViews = new CopyOnWriteArrayList<>();
    private final Map<WebView, String> seen = new IdentityHashMap<>();
    private final List<String[]> answers = new ArrayList<>();
    /** Every expression that NativeToJS evaluated on a watched WebView, in order. */
    final List<String> evaluated = new CopyOnWriteArrayList<>();
    /** Every other script evaluated on a watched WebView, in order. */
    final List<String> scripts = new CopyOnWriteArrayList<>();

    Page(WebView... webViews) {
        for (WebView webView : webViews)
            watch(webView);
    }

    Page watch(WebView webView) {
        webViews.add(webView);
        seen.put(webView, shadowOf(webView).getLastEvaluatedJavascript());
        return this;
    }

    Page answer(String part, String value) {
        answers.add(0, new String[]{part, value});
        return this;
    }

    static JSToNative bridge(WebView webView) {
        Object bridge = shadowOf(webView).getJavascriptInterface("polyLingVisNative");
        if (bridge == null)
            bridge = shadowOf(webView).getJavascriptInterface("native");
        return (JSToNative) bridge;
    }

    /** Fires the page load as the WebView would. */
    void loaded(WebView webView) {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
    }

    /** Runs until cond holds; false after 8 s. */
    boolean until(BooleanSupplier cond) {
        long deadline = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < deadline) {
            check();
            if (cond.getAsBoolean())
                return true;
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            if (!main.isIdle()) {
                main.runOneTask();
            } else {
                // nothing due: let time pass, for delayed work here and on NativeToJS's thread
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                sleep();
            }
        }
        return false;
    }

    /** Runs until an expression containing part was evaluated, and returns it. */
    String waitFor(String part) {
        String[] found = new String[1];
        if (!until(() -> (found[0] = find(part)) != null))
            throw new AssertionError("not evaluated: " + part + "\nevaluated: " + evaluated + "\nscripts: " + scripts);
        return found[0];
    }

    String find(String part) {
        for (String expr : evaluated)
            if (expr.contains(part))
                return expr;
        for (String script : scripts)
            if (script.contains(part))
                return script;
        return null;
    }

    /** Lets posted work settle for a while, answering evals. */
    void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        until(() -> System.currentTimeMillis() >= end);
    }

    private void check() {
        for (WebView webView : webViews) {
            String last = shadowOf(webView).getLastEvaluatedJavascript();
            if (last == null || last == seen.get(webView))
                continue;
            seen.put(webView, last);
            int start = last.indexOf(START);
            if (start < 0) {
                scripts.add(last);
                continue;
            }
            String call = last.substring(start + START.length(), last.lastIndexOf(END)); // expr, eval id
            String expr = call.substring(0, call.lastIndexOf(", "));
            evaluated.add(expr);
            String value = "";
            for (String[] answer : answers) {
                if (expr.contains(answer[0])) {
                    value = answer[1];
                    break;
                }
            }
            bridge(webView).retVal(value, Integer.parseInt(call.substring(expr.length() + 2)));
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Waits for the screen that the given one starts, and returns its intent. */
    Intent started(Activity from) {
        Intent[] found = new Intent[1];
        if (!until(() -> (found[0] = shadowOf(from).getNextStartedActivity()) != null))
            throw new AssertionError("nothing started");
        return found[0];
    }

    /** Builds the screen that the app started from the given one, as Android would, over it. */
    <T extends HTMLBaseActivity> ActivityController<T> follow(Activity from, ActivityController<?> below, Class<T> type) {
        Intent intent = started(from);
        if (!type.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("started " + intent.getComponent().getClassName());
        below.pause().stop();
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        watch(c.get().webView);
        return c;
    }

    /** The menu in the activity's action bar, null without one. */
    static Menu optionsMenu(Activity activity) {
        ActionMenuView view = find(activity.findViewById(androidx.appcompat.R.id.action_bar));
        return view == null ? null : view.getMenu();
    }

    private static ActionMenuView find(View view) {
        if (view instanceof ActionMenuView)
            return (ActionMenuView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ActionMenuView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
