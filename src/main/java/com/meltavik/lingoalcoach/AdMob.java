/*
 * Shows rewarded video ads once user consent has been settled through the User Messaging Platform,
 * and reports ad events to the web layer through Utils.eval. showRewardedAd first runs a consent
 * update, and only when ads may be requested does it either send the user to the intro page
 * (backfill) or load and show an ad. The consent flags set in the update's success callback are
 * shared with isConsentRequired and getIsPrivacyConsentRequired. Every consent and ad screen is
 * shown over PolyApplication.currentActivity, and the consent flow stops at once when that is
 * null.
 */
package com.meltavik.lingoalcoach;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.concurrent.atomic.AtomicBoolean;

public class AdMob {
    private Context context;
    private ConsentInformation consentInformation;
    /**
     * Makes MobileAds.initialize run at most once per instance across repeated ad requests;
     * getAndSet checks and marks in one atomic step.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    /**
     * True when the last successful update reported REQUIRED or OBTAINED, so it stays true after
     * the user has answered; any other status gives false.
     */
    private boolean consentRequired;
    private boolean consentRequiredKnown;
    /**
     * Set per loaded ad; it turns true only when the reward listener fires, and it decides whether
     * dismissal runs closeCallback.
     */
    private boolean rewarded;

    public AdMob(Context context) {
        this.context = context;
    }

     /**
      * With consentCheck the update only refreshes the flags and then runs the callback, whatever
      * canRequestAds says. With privacyOptions the privacy form is shown instead of the callback.
      * Otherwise the callback runs only once ads may be requested. If the update itself fails, the
      * error is only logged and the callback never runs.
      */
     private void showConsentOrPrivacyOptions(boolean privacyOptions, boolean consentCheck, Runnable callback) {
        // Without an activity no form can be shown, so the callback is dropped, and a
        // showRewardedAd call then does nothing.
        if (PolyApplication.currentActivity == null) {
            return;
        }
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this.context);
        consentInformation.requestConsentInfoUpdate(
                PolyApplication.currentActivity,
                params,
                () -> {
                    int status = consentInformation.getConsentStatus();
                    consentRequired = status == ConsentInformation.ConsentStatus.REQUIRED ||
                            status == ConsentInformation.ConsentStatus.OBTAINED;
                    // Set only here, on a successful update, so a failed update leaves
                    // getIsPrivacyConsentRequired fetching again on its next call.
                    consentRequiredKnown = true;
                    if (consentCheck) {
                        if (callback != null) {
                            callback.run();
                        }
                        return;
                    }
                    if (consentInformation.canRequestAds()) {
                        if (privacyOptions) {
                            UserMessagingPlatform.showPrivacyOptionsForm(
                                    PolyApplication.currentActivity,
                                    err -> {
                                        if (err != null) {
                                            Log.w("poly", String.format("%s: %s", err.getErrorCode(), err.getMessage()));
                                        }
                                    });
                        } else {
                            if (callback != null) {
                                callback.run();
                            }
                        }
                        return;
                    } else {
                        // The form appears only if the platform requires it. The callback runs
                        // afterwards only if the answer allows ads, so a refusal ends the flow
                        // with just the log line.
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                PolyApplication.currentActivity,
                                err -> {
                                    if (err != null) {
                                        Log.w("poly", String.format("%s: %s", err.getErrorCode(), err.getMessage()));
                                    }
                                    if (callback != null && consentInformation.canRequestAds()) {
                                        callback.run();
                                    }
                                });
                    }
                }, err -> {
                    Log.w("poly", String.format("%s: %s", err.getErrorCode(), err.getMessage()));
                });
    }

    private void initializeMobileAdsSdk(Runnable rewardCallback, Runnable closeCallback) {
        if (!isMobileAdsInitializeCalled.getAndSet(true)) {
            MobileAds.initialize(context);
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        // A fresh ad is loaded on every call and shown as soon as it arrives; no loaded ad is kept
        // for later.
        RewardedAd.load(this.context, "ca-app-pub-0000000000000000/0000000000",
                adRequest, new RewardedAdLoadCallback(){
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // Handle the error.
                Utils.eval("window.poly.users.core.sendEvent('lingoal.adMissing')");
                // A failed load sends the user to the intro page with the rewardedSelfAd option,
                // the same path that backfill takes.
                noAd();
            }

            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                // Reset for each new ad, so a reward from an earlier ad cannot trigger this ad's
                // closeCallback.
                rewarded = false;
                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        if (rewarded) {
                            // Runs only after the reward was earned; closing the ad early runs
                            // neither callback.
                            closeCallback.run();
                        }
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.
                        Utils.eval("window.poly.users.core.sendEvent('lingoal.adMissing')");
                        noAd();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        Utils.eval("window.poly.users.core.sendEvent('lingoal.adShown')");
                    }
                });
                OnUserEarnedRewardListener listener = new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        rewarded = true;
                        rewardCallback.run();
                        Utils.eval("window.poly.users.core.sendEvent('lingoal.adRewarded')");
                    }
                };
                rewardedAd.show(PolyApplication.currentActivity, listener);
            }

        });
    }

    public void showRewardedAd(final boolean backfill, final Runnable rewardCallback, final Runnable closeCallback) {
        showConsentOrPrivacyOptions(false, false, new Runnable() {
            @Override
            public void run() {
                // Backfill skips the ad SDK entirely, but only after the consent step has allowed
                // ads.
                if (backfill) {
                    noAd();
                } else {
                    initializeMobileAdsSdk(rewardCallback, closeCallback);
                }
            }
        });
    }

    public boolean isConsentRequired() {
        return consentRequired;
    }

    public void getIsPrivacyConsentRequired(Runnable callback) {
        // The status is fetched until a consent update has succeeded. Later calls answer at once
        // from the cached value.
        if (!consentRequiredKnown) {
            // Cleared so isConsentRequired reads false until the first update reports a status.
            consentRequired = false;
            showConsentOrPrivacyOptions(false, true, new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.run();
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.run();
            }
        }
    }

    public void showPrivacyOptions() {
        showConsentOrPrivacyOptions(true, false, null);
    }

    /**
     * Posted to the GUI handler, so the activity is started from that handler's thread even when
     * an ad callback calls this method.
     */
    private void noAd() {
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(PolyApplication.currentActivity, HomeStandardActivity.class);
                i.putExtra("startPage","intro");
                i.putExtra("options","rewardedSelfAd");
                PolyApplication.currentActivity.startActivity(i);
            }
        });
    }
}
