// Stand-in for the Spotify App Remote SDK (com.spotify.android.appremote.api): the image calls of a
// connected remote. No connection is ever made here, so nothing implements it.
package com.spotify.android.appremote.api;

import android.graphics.Bitmap;

import com.spotify.protocol.client.CallResult;
import com.spotify.protocol.types.Image;
import com.spotify.protocol.types.ImageUri;

public interface ImagesApi {

    CallResult<Bitmap> getImage(ImageUri imageUri, Image.Dimension dimension);
}
