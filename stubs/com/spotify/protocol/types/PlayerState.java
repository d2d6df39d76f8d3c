// Stand-in for the Spotify App Remote protocol types (com.spotify.protocol.types): the state of the
// Spotify player. A plain value; track is null when nothing is loaded, playbackPosition is in
// milliseconds.
package com.spotify.protocol.types;

public class PlayerState {

    public final Track track;
    public final float playbackSpeed;
    public final long playbackPosition;

    public PlayerState(Track track, float playbackSpeed, long playbackPosition) {
        this.track = track;
        this.playbackSpeed = playbackSpeed;
        this.playbackPosition = playbackPosition;
    }
}
