// Stand-in for the Google Mobile Ads rewarded-ad load callback (com.google.android.gms.ads.rewarded),
// from an ad service not rebuilt here: it is told whether a rewarded ad loaded.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {

    public abstract void onAdFailedToLoad(LoadAdError adError);

    public abstract void onAdLoaded(RewardedAd rewardedAd);
}
