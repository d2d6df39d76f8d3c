// Stand-in for Google Play services' MediaMetadata (com.google.android.gms.cast), a device not present
// here (cast is off in this flavour): a media type with string fields such as title and subtitle.
package com.google.android.gms.cast;

import android.os.Bundle;

public class MediaMetadata {
    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    public static final String KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE";

    private final int mediaType;
    private final Bundle values = new Bundle();

    public MediaMetadata(int mediaType) {
        this.mediaType = mediaType;
    }

    public void putString(String key, String value) {
        values.putString(key, value);
    }
}
