/*
 * Bridges house interstitial events to native code. The constructor registers the native side and
 * installs the object as its own ads listener. Each AdsListener callback then calls its native
 * counterpart and drops the ad type, since every event here concerns a house interstitial. The
 * object is stored in the same houseInstance field as HouseInterstitialAds, so which getInstance
 * runs first decides its class.
 */
package com.common.android.ads.jni;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.HouseInterstitialAds;
import com.common.android.ads.listener.AdsListener;

/**
 * Singleton that forwards each house interstitial ad callback it receives to the matching native
 * method.
 */
public class HouseInterstitialAdsJni extends HouseInterstitialAds implements AdsListener {

    protected HouseInterstitialAdsJni() {
        // A missing native library throws UnsatisfiedLinkError here. It is swallowed, so
        // construction still finishes and the listener is still set.
        try {
            nativeInit();
        } catch (UnsatisfiedLinkError e) {
        }

        // Runs whether or not nativeInit succeeded, so ad events always reach this object.
        super.setAdsListener(this);
    }

    public static HouseInterstitialAds getInstance() {
        if (houseInstance == null) {
            synchronized (HouseInterstitialAdsJni.class) {
                if (houseInstance == null) {
                    // Stored in the base class's field, so HouseInterstitialAds.getInstance and
                    // onDestroy see this object too.
                    houseInstance = new HouseInterstitialAdsJni();
                }
            }
        }
        return houseInstance;
    }

    @Override
    public void onAdsLoaded(AdType adType) {
        nativeOnHouseInterstitialLoaded();
    }

    @Override
    public void onAdsFailed(AdType adType, AdsErrorCode adsErrorCode) {
        // Only the message text crosses to native code.
        nativeOnHouseInterstitialFailed(adsErrorCode.toString());
    }

    @Override
    public void onAdsExpanded(AdType adType) {
        nativeOnHouseInterstitialExpanded();
    }

    @Override
    public void onAdsCollapsed(AdType adType) {
        nativeOnHouseInterstitialCollapsed();
    }

    @Override
    public void onAdsClicked(AdType adType) {
        nativeOnHouseInterstitialClicked();
    }

    protected native void nativeInit();
    protected native void nativeOnHouseInterstitialLoaded();
    protected native void nativeOnHouseInterstitialFailed(String errorcode);
    protected native void nativeOnHouseInterstitialExpanded();
    protected native void nativeOnHouseInterstitialCollapsed();
    protected native void nativeOnHouseInterstitialClicked();
}
