// Stand-in for the Spotify App Remote protocol client (com.spotify.protocol.client): the pending
// answer to one call to the Spotify app. No connection is ever made here, so nothing implements it.
package com.spotify.protocol.client;

public interface CallResult<T> {

    interface ResultCallback<T> {
        void onResult(T data);
    }

    CallResult<T> setResultCallback(ResultCallback<T> callback);

    CallResult<T> setErrorCallback(ErrorCallback callback);
}
