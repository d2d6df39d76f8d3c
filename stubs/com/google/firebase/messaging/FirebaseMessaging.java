// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), a server not rebuilt here:
// the messaging token is made once per install (a random UUID), kept in the app's SharedPreferences,
// and handed out by getToken() as a successful Task; the install's topics are kept there too.
package com.google.firebase.messaging;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class FirebaseMessaging {
    private static final String PREFS_NAME = "firebase_messaging";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_TOPICS = "topics";
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        Context context = currentApplication();
        if (context == null) {
            source.setException(new IllegalStateException("No application to keep the token in."));
        } else {
            source.setResult(tokenOf(context));
        }
        return source.getTask();
    }

    public Task<Void> subscribeToTopic(String topic) {
        return changeTopics(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return changeTopics(topic, false);
    }

    private static synchronized Task<Void> changeTopics(String topic, boolean subscribe) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        Context context = currentApplication();
        if (context == null) {
            source.setException(new IllegalStateException("No application to keep the topics in."));
            return source.getTask();
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Set<String> topics = new HashSet<>(prefs.getStringSet(KEY_TOPICS, new HashSet<String>()));
        if (subscribe) {
            topics.add(topic);
        } else {
            topics.remove(topic);
        }
        prefs.edit().putStringSet(KEY_TOPICS, topics).apply();
        source.setResult(null);
        return source.getTask();
    }

    private static synchronized String tokenOf(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }

    // getInstance() takes no context, so the running application is looked up, as the real
    // library finds its own without being handed one.
    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication")
                    .invoke(null);
        } catch (ReflectiveOperationException | ClassCastException e) {
            return null;
        }
    }
}
