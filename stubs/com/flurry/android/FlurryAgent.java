// Stand-in for Flurry's analytics agent (com.flurry.android), an analytics server not served or
// rebuilt here: each event is written to the Android log with its parameters and the user id; a
// timed event stays open until it is ended.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    // The open timed events, each with the time it started.
    private static final Map<String, Long> openEvents = new HashMap<>();
    private static String userId;

    private FlurryAgent() {
    }

    public static final class Builder {
        public void build(Context context, String apiKey) {
            synchronized (openEvents) {
                openEvents.clear();
                userId = null;
            }
            Log.i(TAG, "Session started with key " + apiKey);
        }
    }

    public static void setUserId(String id) {
        synchronized (openEvents) {
            userId = id;
        }
        Log.i(TAG, "User id: " + id);
    }

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        synchronized (openEvents) {
            if (timed) {
                openEvents.put(eventId, System.currentTimeMillis());
            }
            Log.i(TAG, (timed ? "Timed event started: " : "Event: ") + describe(eventId, parameters));
        }
    }

    public static void endTimedEvent(String eventId, Map<String, String> parameters) {
        synchronized (openEvents) {
            Long started = openEvents.remove(eventId);
            if (started == null) {
                Log.w(TAG, "No open timed event to end: " + eventId);
                return;
            }
            Log.i(TAG, "Timed event ended after " + (System.currentTimeMillis() - started) + " ms: "
                    + describe(eventId, parameters));
        }
    }

    private static String describe(String eventId, Map<String, String> parameters) {
        return eventId + " " + new TreeMap<>(parameters) + (userId != null ? " user " + userId : "");
    }
}
