/*
 * Stand-in for Google Mobile Ads (play-services-ads), not the real library: play-services-ads is
 * not served here. An ad service stand-in with no network and no creatives: initialisation
 * completes at once; loads complete on the main thread with an ad; show() reports the ad shown,
 * then dismissed (a rewarded ad grants its reward between the two). Only the members the SDK calls.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandInFullScreenAd;

/** A loaded interstitial. load() always yields one, on the main thread. */
public class InterstitialAd extends StandInFullScreenAd {

    /**
     * Context, ad unit ID and request are ignored, and a load never fails here.
     */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        deliver(callback, new InterstitialAd());
    }

    /** Reports the ad shown, then dismissed; nothing is drawn. */
    public void show(Activity activity) {
        showAndDismiss(null);
    }
}
