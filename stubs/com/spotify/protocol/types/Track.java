// Stand-in for the Spotify App Remote protocol types (com.spotify.protocol.types): the track in a
// player state. A plain value; duration is in milliseconds.
package com.spotify.protocol.types;

public class Track {

    public final String uri;
    public final String name;
    public final Artist artist;
    public final long duration;
    public final ImageUri imageUri;

    public Track(String uri, String name, Artist artist, long duration, ImageUri imageUri) {
        this.uri = uri;
        this.name = name;
        this.artist = artist;
        this.duration = duration;
        this.imageUri = imageUri;
    }
}
