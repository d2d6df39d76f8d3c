/*
 * Static wrappers over FlurryAgent: init builds the agent with the API key from string resources,
 * and the other methods pass user ids and events straight through; a timed event ends when
 * endTimedEvent is called with the same id.
 */
package com.meltavik.lingoalcoach;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.Map;
import java.util.Set;

public class Flurry {
	public static Set<String> loggedEvents;

	public static void init(Context context) {
		new FlurryAgent.Builder().build(context, context.getString(R.string.flurry_api_key));
	}

	public static void setUserId(String userId) {
		FlurryAgent.setUserId(userId);
	}

	public static void logEvent(String eventId, Map<String, String> params, boolean timed) {
		FlurryAgent.logEvent(eventId, params, timed);
	}

	public static void endTimedEvent(String eventId, Map<String, String> params) {
		FlurryAgent.endTimedEvent(eventId, params);
	}
}
