// Stand-in for the Spotify App Remote protocol client (com.spotify.protocol.client): told when a
// call or subscription to the Spotify app fails.
package com.spotify.protocol.client;

public interface ErrorCallback {
    void onError(Throwable throwable);
}
