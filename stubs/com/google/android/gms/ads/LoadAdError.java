// Stand-in for the Google Mobile Ads load error (com.google.android.gms.ads), from an ad service
// not rebuilt here: why an ad did not load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
