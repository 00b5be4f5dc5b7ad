/*
 * Stand-in for Google Mobile Ads (play-services-ads), not the real library: play-services-ads is
 * not served here. An ad service stand-in with no network and no creatives: initialisation
 * completes at once; loads complete on the main thread with an ad; show() reports the ad shown,
 * then dismissed (a rewarded ad grants its reward between the two). Only the members the SDK calls.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.StandInFullScreenAd;

/**
 * A loaded rewarded ad. load() always yields one, on the main thread; its reward is the stand-in's
 * fixed REWARD_TYPE / REWARD_AMOUNT (a real unit's reward is set on the ad server).
 */
public class RewardedAd extends StandInFullScreenAd {
    public static final String REWARD_TYPE = "coins";
    public static final int REWARD_AMOUNT = 10;

    /**
     * Context, ad unit ID and request are ignored, and a load never fails here.
     */
    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        deliver(callback, new RewardedAd());
    }

    /** Reports the ad shown, grants the reward, then reports it dismissed; nothing is drawn. */
    public void show(Activity activity, final OnUserEarnedRewardListener rewardListener) {
        showAndDismiss(rewardListener == null ? null : new Runnable() {
            @Override
            public void run() {
                rewardListener.onUserEarnedReward(new RewardItem() {
                    @Override
                    public String getType() {
                        return REWARD_TYPE;
                    }

                    @Override
                    public int getAmount() {
                        return REWARD_AMOUNT;
                    }
                });
            }
        });
    }
}
