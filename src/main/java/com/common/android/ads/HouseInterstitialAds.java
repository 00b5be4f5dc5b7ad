/*
 * Provides a lazily created singleton for house interstitials. It keeps every InterstitialAds
 * behaviour but swaps in a house backend through init.
 */
package com.common.android.ads;

import com.common.android.ads.platform.multiple.MkMultipleHouseInterstitials;

/**
 * 互推插屏广告管理类: house (cross-promotion) interstitials. Works as InterstitialAds, with its own
 * instance and a backend on the *_CROSS ids whose ads are of type 1.
 */
public class HouseInterstitialAds extends InterstitialAds {
    /**
     * Shared with HouseInterstitialAdsJni. Whichever getInstance runs first decides the class of
     * the single object.
     */
    protected static HouseInterstitialAds houseInstance;

    protected HouseInterstitialAds() {
        super();
    }

    public static HouseInterstitialAds getInstance() {
        if (houseInstance == null) {
            synchronized (HouseInterstitialAds.class) {
                if (houseInstance == null) {
                    houseInstance = new HouseInterstitialAds();
                }
            }
        }
        return houseInstance;
    }

    @Override
    protected void init() {
        mInterstitial = new MkMultipleHouseInterstitials();
    }

    /**
     * 销毁资源
     */
    public static void onDestroy() {
        if (houseInstance != null) {
            if (houseInstance.mInterstitial != null) {
                houseInstance.mInterstitial.onDestroy();
            }
            // Cleared after its backend is destroyed, so the next getInstance builds a fresh
            // instance instead of returning one whose backend is dead.
            houseInstance = null;
        }
    }
}
