/*
 * Declares the five life-cycle callbacks, each tagged with the AdType it concerns, that backends
 * use to report to the game.
 */
package com.common.android.ads.listener;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;

/**
 * Ad life events of one ad kind, sent by the ad backends to the game.
 */
public interface AdsListener {
    void onAdsLoaded(AdType adType);

    void onAdsFailed(AdType adType, AdsErrorCode errorCode);

    void onAdsExpanded(AdType adType);

    void onAdsCollapsed(AdType adType);

    void onAdsClicked(AdType adType);
}
