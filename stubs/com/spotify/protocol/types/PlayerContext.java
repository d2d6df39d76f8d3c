// Stand-in for the Spotify App Remote protocol types (com.spotify.protocol.types): what the Spotify
// player is playing from (a playlist, an album ...). A plain value.
package com.spotify.protocol.types;

public class PlayerContext {

    public final String uri;
    public final String title;
    public final String type;

    public PlayerContext(String uri, String title, String type) {
        this.uri = uri;
        this.title = title;
        this.type = type;
    }
}
