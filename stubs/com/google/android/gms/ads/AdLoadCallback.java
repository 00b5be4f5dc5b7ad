/*
 * Stand-in for Google Mobile Ads (play-services-ads), not the real library: play-services-ads is
 * not served here. An ad service stand-in with no network and no creatives: initialisation
 * completes at once; loads complete on the main thread with an ad; show() reports the ad shown,
 * then dismissed (a rewarded ad grants its reward between the two). Only the members the SDK calls.
 */
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
