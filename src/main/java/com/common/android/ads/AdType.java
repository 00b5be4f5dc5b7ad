/*
 * Lists the ad kinds that listeners receive, each tied to a fixed int code that getValue returns
 * unchanged.
 */
package com.common.android.ads;

/**
 * Ad kinds reported to listeners. Each value equals the AdsManager.AD_* flag of its kind, so
 * getValue() can be compared with those flags and sent to Unity as it is.
 */
public enum AdType {
    AdTypeNone(0),
    AdTypeBannerAds(1),
    AdTypeRectAds(2),
    AdTypeInterstitialAds(4),
    AdTypeHouseInterstitialAds(8),
    AdTypeRewardedAds(16),
    AdTypeNativeAds(32);

    /**
     * Each kind other than AdTypeNone has a distinct bit (1, 2, 4 up to 32), and 0 means none.
     */
    private final int value;

    AdType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
