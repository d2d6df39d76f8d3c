// Stand-in for the Spotify App Remote protocol types (com.spotify.protocol.types): a track's
// artist. A plain value.
package com.spotify.protocol.types;

public class Artist {

    public final String name;

    public Artist(String name) {
        this.name = name;
    }
}
