/*
 * Forwards banner ad events from the Java ad layer to native code. It extends BannerAds and
 * registers itself as that class's AdsListener, so each listener callback calls a matching native
 * method and the AdType argument is dropped. Both constructors call nativeInit first and then
 * install the listener. getInstance lazily creates the single object held in the inherited static
 * instance field.
 */
package com.common.android.ads.jni;

import android.content.Context;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.BannerAds;
import com.common.android.ads.listener.AdsListener;

public class BannerAdsJni extends BannerAds implements AdsListener {
    @Deprecated
    protected BannerAdsJni(Context context) {
        super(context);

        // An UnsatisfiedLinkError from nativeInit, such as when no native implementation is bound,
        // is discarded, so construction still finishes and the listener below is still set.
        try {
            nativeInit();
        } catch (UnsatisfiedLinkError e) {
        }

        super.setAdsListener(this);
    }

    @Deprecated
    public static BannerAds getInstance(Context context) {
        // This check takes no lock. Both getInstance overloads fill the same inherited field, so
        // whichever runs first decides which constructor built the object. A value already stored
        // in that field is returned unchanged.
        if (instance == null) {
            instance = new BannerAdsJni(context);
        }
        return instance;
    }

    protected BannerAdsJni() {
        try {
            nativeInit();
        } catch (UnsatisfiedLinkError e) {
        }

        super.setAdsListener(this);
    }

    public static BannerAds getInstance() {
        if (instance == null) {
            synchronized (BannerAdsJni.class) {
                if (instance == null) {
                    instance = new BannerAdsJni();
                }
            }
        }
        return instance;
    }

    // Replacing the listener stops forwarding callbacks to native code.
    @Override
    @Deprecated
    public void setAdsListener(AdsListener listener) {
        super.setAdsListener(listener);
    }

    @Override
    public void onAdsLoaded(AdType adType) {
        nativeOnBannerLoaded();
    }

    @Override
    public void onAdsFailed(AdType adType, AdsErrorCode adsErrorCode) {
        // Native code receives the error code's toString() text. A null adsErrorCode throws
        // NullPointerException before the native call.
        nativeOnBannerFailed(adsErrorCode.toString());
    }

    @Override
    public void onAdsExpanded(AdType adType) {
        nativeOnBannerExpanded();
    }

    @Override
    public void onAdsCollapsed(AdType adType) {
        nativeOnBannerCollapsed();
    }

    @Override
    public void onAdsClicked(AdType adType) {
        nativeOnBannerClicked();
    }

    public native void nativeInit();
    public native void nativeOnBannerLoaded();
    public native void nativeOnBannerFailed(String errorcode);
    public native void nativeOnBannerExpanded();
    public native void nativeOnBannerCollapsed();
    public native void nativeOnBannerClicked();
}
