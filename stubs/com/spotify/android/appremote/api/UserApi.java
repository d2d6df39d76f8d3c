// Stand-in for the Spotify App Remote SDK (com.spotify.android.appremote.api): the user calls of a
// connected remote. No connection is ever made here, so nothing implements it.
package com.spotify.android.appremote.api;

import com.spotify.protocol.client.CallResult;
import com.spotify.protocol.client.Subscription;
import com.spotify.protocol.types.Capabilities;

public interface UserApi {

    CallResult<Capabilities> getCapabilities();

    Subscription<Capabilities> subscribeToCapabilities();
}
