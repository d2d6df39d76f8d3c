// Stand-in for the Spotify App Remote protocol client (com.spotify.protocol.client): a stream of
// events from the Spotify app. No connection is ever made here, so nothing implements it.
package com.spotify.protocol.client;

public interface Subscription<T> extends CallResult<T> {

    interface EventCallback<T> {
        void onEvent(T data);
    }

    interface LifecycleCallback {
        void onStart();

        void onStop();
    }

    Subscription<T> setEventCallback(EventCallback<T> callback);

    Subscription<T> setLifecycleCallback(LifecycleCallback callback);

    boolean isCanceled();

    void cancel();
}
