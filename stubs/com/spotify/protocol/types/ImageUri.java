// Stand-in for the Spotify App Remote protocol types (com.spotify.protocol.types): the reference to
// a track's image, only passed back to ImagesApi.getImage.
package com.spotify.protocol.types;

public class ImageUri {
}
