// Stand-in for the Spotify App Remote protocol types (com.spotify.protocol.types): what the user's
// Spotify account may do. A plain value.
package com.spotify.protocol.types;

public class Capabilities {

    public final boolean canPlayOnDemand;

    public Capabilities(boolean canPlayOnDemand) {
        this.canPlayOnDemand = canPlayOnDemand;
    }
}
