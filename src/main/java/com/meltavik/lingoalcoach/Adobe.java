package com.meltavik.lingoalcoach;

import android.app.Activity;
import android.content.Context;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.Media;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Hands the app's analytics to Adobe's library, whose settings (the analytics server among them)
 * are in the assets' ADBMobileConfig.json.
 */
public class Adobe {
    private static volatile HashMap<String,Object> lastStateMap = new HashMap<>();
    // The open video, whether it plays, and its last known position in seconds.
    private static String mediaName = "";
    private static boolean mediaPlaying;
    private static double mediaPosition;

    public static void init(Context context) {
        Config.setContext(context);
    }

    /**
     * Opens a media session named from the video's data, and returns that name.
     */
    public static String openVideo(JSONObject json, int duration) {
        String name = json.has("mediaName") ? json.optString("mediaName")
                : json.optString("normalizedProgramTitle") + ":" + json.optString("normalizedEpisodeTitle");
        Media.open(Media.settingsWith(name, duration, "android", json.optString("mediaId")), null);
        mediaName = name;
        mediaPlaying = false;
        mediaPosition = 0;
        return name;
    }

    public static void mediaClose(String id) {
        Media.close(id);
        mediaPlaying = false;
    }

    public static void onResume(Activity activity) {
        Config.collectLifecycleData(activity);
    }

    public static void onPause() {
        Config.pauseCollectingLifecycleData();
    }

    /**
     * The library follows the position on its own while the video plays; a jump (a seek) is told
     * to it as a stop at the last position and a play at the new one.
     */
    public static void mediaUpdatePlayhead(int position) {
        if (mediaPlaying && Math.abs(position - mediaPosition) > 2) {
            Media.stop(mediaName, mediaPosition);
            Media.play(mediaName, position);
        }
        mediaPosition = position;
    }

    public static void mediaPlay(String id, int position) {
        mediaName = id;
        mediaPlaying = true;
        mediaPosition = position / 1000.0;
        Media.play(id, mediaPosition);
    }

    public static void mediaStop(String id, int position) {
        mediaPlaying = false;
        mediaPosition = position / 1000.0;
        Media.stop(id, mediaPosition);
    }

    public static void trackAction(String name, HashMap<String,Object> args) {
        Analytics.trackAction(name, args);
    }

    /**
     * Tracks the state with its name and category as context data, which stay the last state's.
     */
    public static void trackState(String id, String name, String category) {
        HashMap<String,Object> map = new HashMap<>();
        map.put("name", name);
        map.put("category", category);
        lastStateMap = map;
        Analytics.trackState(id, map);
    }

    public static HashMap<String,Object> getLastStateMap() {
        // Each call returns a new, mutable copy, to which the caller adds its own data.
        return new HashMap<>(lastStateMap);
    }
}
