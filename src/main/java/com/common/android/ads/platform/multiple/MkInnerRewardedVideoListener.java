/*
 * Declares the rewarded-video callbacks from one unit to its owner. Because only an int code is
 * passed, the owner can tell vendors apart but not two units of the same vendor.
 */
package com.common.android.ads.platform.multiple;

/**
 * Events a SingleReward reports to MkMultipleRewards, keyed by its vendor code.
 */
public interface MkInnerRewardedVideoListener {
    void onRewardedVideoAdLoaded(int adVendor);

    void onRewardedVideoAdFailedToLoad(int adVendor, String errorCode);

    void onRewardedVideoAdOpened(int adVendor);

    void onRewardedVideoAdOpenedFailed(int adVendor);

    void onRewardedVideoAdClosed(int adVendor);

    void onRewardedVideoAdLeftApplication(int adVendor);
}
