/*
 * Static wrappers around Firebase Messaging and Analytics. getFirebaseInstanceId fetches the
 * messaging token asynchronously and hands it to the JavaScript callback stored under mapName; the
 * subscribe methods use the program name as the topic.
 */
package com.meltavik.lingoalcoach;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;

public class Firebase {
	public static void getFirebaseInstanceId(final JSToNative jsToNative, String mapName) {
		// The map is looked up now, before the asynchronous request starts.
		final HashMap map = jsToNative.getMap(mapName);
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(Task<String> task) {
				// A failed request is only logged, and the callback is never invoked.
				if (!task.isSuccessful()) {
					Log.w("poly", "getInstanceId failed", task.getException());
					return;
				}

				final String token = task.getResult();

				jsToNative.nativeToJS.handler.post(new Runnable() {
					@Override
					public void run() {
						// The token is passed as a quoted JavaScript string, for example abc
						// becomes 'abc'.
						jsToNative.callBack(map, String.format("'%s'", token));
					}
				});
			}
		});
	}

	public static void logEvent(Context context, String name, Bundle params) {
		FirebaseAnalytics.getInstance(context).logEvent(name, params);
	}

	public static void subscribeToProgram(String program) {
		FirebaseMessaging.getInstance().subscribeToTopic(program);
	}

	public static void unsubscribeFromProgram(String program) {
		FirebaseMessaging.getInstance().unsubscribeFromTopic(program);
	}
}
