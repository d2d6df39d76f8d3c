// Stand-in for the Google Mobile Ads request (com.google.android.gms.ads), from an ad service not
// rebuilt here: an ad request with no options.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }

    private AdRequest() {
    }
}
