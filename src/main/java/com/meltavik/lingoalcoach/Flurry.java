package com.meltavik.lingoalcoach;

import android.content.Context;

import java.util.Map;
import java.util.Set;

/**
 * Every method here accepts its arguments and has no effect.
 */
public class Flurry {
	public static Set<String> loggedEvents;

	public static void init(Context context) {
	}

	public static void setUserId(String s) {
	}

	public static void logEvent(String eventId, Map<String, String> params, boolean timed) {
	}

	public static void endTimedEvent(String eventId, Map<String, String> params) {
	}
}
