/*
 * Adds the reward callback to the basic ad events.
 */
package com.common.android.ads.listener;

/**
 * AdsListener that also receives the reward of a rewarded ad.
 */
public interface AdsListenerWithRewarded extends AdsListener {
    void onRewarded(String rewardItem, int rewardAmount, boolean skipped);
}
