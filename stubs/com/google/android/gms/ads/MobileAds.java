// Stand-in for the Google Mobile Ads entry point (com.google.android.gms.ads), from an ad service
// not rebuilt here: initialization completes at once and only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {
    private static final String TAG = "MobileAds";

    private MobileAds() {
    }

    public static void initialize(Context context) {
        Log.d(TAG, "Mobile Ads initialized");
    }
}
