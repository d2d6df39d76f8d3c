package com.meltavik.lingoalcoach;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Every method here does nothing.
 */
public class Adobe {
    public static void init(Context context) {
    }

    /**
     * Always returns an empty id.
     */
    public static String openVideo(JSONObject json, int duration) {
        return "";
    }

    public static void mediaClose(String id) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause() {
    }

    public static void mediaUpdatePlayhead(int position) {
    }

    public static void mediaPlay(String id, int position) {
    }

    public static void mediaStop(String id, int position) {
    }

    public static void trackAction(String name, HashMap<String,Object> args) {
    }

    public static void trackState(String id, String name, String category) {
    }

    public static HashMap<String,Object> getLastStateMap() {
        // Each call returns a new, empty, mutable map.
        HashMap<String,Object> map = new HashMap<>();
        return map;
    }
}
