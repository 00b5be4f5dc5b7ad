/*
 * Implemented by SingleInterstitial, which turns these into its shown, clicked and closed events.
 */
package com.common.android.ads.platform.multiple.videonative;

/**
 * Callbacks of DfpCustomCrossVideoInterstitialActivity, each with the ad unit id.
 */
public interface DfpCustomTemplateAdsListener {
    void onCustomCrossAdsImpression(String adUnitId);

    void onCustomCrossAdsClick(String adUnitId);

    void onCustomCrossAdsClose(String adUnitId);
}
