// Stand-in for the Google Mobile Ads full-screen callback (com.google.android.gms.ads), from an ad
// service not rebuilt here: it is told when a full-screen ad shows, fails to show or is dismissed.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public abstract void onAdDismissedFullScreenContent();

    public abstract void onAdFailedToShowFullScreenContent(AdError adError);

    public abstract void onAdShowedFullScreenContent();
}
