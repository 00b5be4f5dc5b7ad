/*
 * Declares the callbacks that one interstitial unit uses to report load, open, open failure,
 * leaving the app and close to its owner. The unit passes itself so the owner knows which one
 * reported.
 */
package com.common.android.ads.platform.multiple;

/**
 * Events a SingleInterstitial reports to the backend that holds it.
 */
public interface MkInnerInterstitialListener {
    void onInterstitialAdLoaded(SingleInterstitial singleInterstitial);

    void onInterstitialAdFailedToLoad(SingleInterstitial singleInterstitial, String errMsg);

    void onInterstitialAdOpened(SingleInterstitial singleInterstitial);

    void onInterstitialAdOpenedFailed(SingleInterstitial singleInterstitial);

    void onInterstitialAdLeftApplication(SingleInterstitial singleInterstitial);

    void onInterstitialAdClosed(SingleInterstitial singleInterstitial);
}
