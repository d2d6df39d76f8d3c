// Stand-in for the Spotify App Remote SDK (com.spotify.android.appremote.api): the Spotify app is a
// host program not rebuilt here, so a connection always fails: connect() reports onFailure on the
// main looper, and no SpotifyAppRemote instance is ever handed out.
package com.spotify.android.appremote.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class SpotifyAppRemote {

    private SpotifyAppRemote() {
    }

    public static void connect(Context context, ConnectionParams params, Connector.ConnectionListener listener) {
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onFailure(new IllegalStateException("The Spotify app is not reachable")));
    }

    public abstract boolean isConnected();

    public abstract PlayerApi getPlayerApi();

    public abstract ImagesApi getImagesApi();

    public abstract UserApi getUserApi();
}
