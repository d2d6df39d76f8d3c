// Stand-in for the Google Mobile Ads reward item (com.google.android.gms.ads.rewarded), from an ad
// service not rebuilt here: the reward of an ad. No ad ever loads here, so none is ever made.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
