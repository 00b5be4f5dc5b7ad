/*
 * Stand-in for Google Mobile Ads (play-services-ads), not the real library: play-services-ads is
 * not served here. An ad service stand-in with no network and no creatives: initialisation
 * completes at once; loads complete on the main thread with an ad; show() reports the ad shown,
 * then dismissed (a rewarded ad grants its reward between the two). Only the members the SDK calls.
 */
package com.google.android.gms.ads.nativead;

/** A loaded custom-format native ad: its text assets by name (null when absent). */
public interface NativeCustomFormatAd {
    CharSequence getText(String assetName);

    /** Receives a loaded custom-format ad (AdLoader.Builder.forCustomFormatAd). */
    interface OnCustomFormatAdLoadedListener {
        void onCustomFormatAdLoaded(NativeCustomFormatAd ad);
    }

    /** Click callback of forCustomFormatAd; the stand-in never calls it. */
    interface OnCustomClickListener {
        void onCustomClick(NativeCustomFormatAd ad, String assetName);
    }
}
