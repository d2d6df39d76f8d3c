// Stand-in for the Spotify App Remote SDK (com.spotify.android.appremote.api): the player calls of a
// connected remote. No connection is ever made here, so nothing implements it.
package com.spotify.android.appremote.api;

import com.spotify.protocol.client.CallResult;
import com.spotify.protocol.client.Subscription;
import com.spotify.protocol.types.PlayerContext;
import com.spotify.protocol.types.PlayerState;

public interface PlayerApi {

    void play(String uri);

    void pause();

    void resume();

    void seekTo(long position);

    void skipNext();

    void skipPrevious();

    void skipToIndex(String uri, int index);

    CallResult<PlayerState> getPlayerState();

    Subscription<PlayerState> subscribeToPlayerState();

    Subscription<PlayerContext> subscribeToPlayerContext();
}
