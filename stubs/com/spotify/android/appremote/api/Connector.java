// Stand-in for the Spotify App Remote SDK (com.spotify.android.appremote.api): the listener that
// SpotifyAppRemote.connect reports to. Here only onFailure is ever called.
package com.spotify.android.appremote.api;

public interface Connector {

    interface ConnectionListener {
        void onConnected(SpotifyAppRemote spotifyAppRemote);

        void onFailure(Throwable throwable);
    }
}
