/*
 * Extends the rewarded listener with forms of each event that also pass the ad object. A receiver
 * can use that object to tell apart several units of the same ad kind.
 */
package com.common.android.ads.listener;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;

/**
 * Listener that also takes the ad object (SingleBanner or SingleInterstitial) with each event.
 * Backends call the *WithInfo forms when their listener is of this type.
 */
public interface ExtendedAdsListener extends AdsListenerWithRewarded {
    void onAdsLoadedWithInfo(AdType adType, Object adObj);

    void onAdsFailedWithInfo(AdType adType, AdsErrorCode errorCode, Object adObj);

    void onAdsExpandedWithInfo(AdType adType, Object adObj);

    void onAdsCollapsedWithInfo(AdType adType, Object adObj);

    void onAdsClickedWithInfo(AdType adType, Object adObj);
}
