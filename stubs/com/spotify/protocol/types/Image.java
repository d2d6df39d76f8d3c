// Stand-in for the Spotify App Remote protocol types (com.spotify.protocol.types): the image sizes
// that ImagesApi.getImage can be asked for.
package com.spotify.protocol.types;

public class Image {

    public enum Dimension {
        THUMBNAIL
    }
}
