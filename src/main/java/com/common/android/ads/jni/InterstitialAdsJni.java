/*
 * Forwards interstitial ad events to native code. It subclasses InterstitialAds and passes itself
 * to the base setAdsListener, so every AdsListener callback becomes a call to one
 * interstitial-specific native hook, and the AdType argument is ignored. nativeInit runs before
 * the listener is attached. The inherited static instance field holds the one object that both
 * getInstance overloads return.
 */
package com.common.android.ads.jni;

import android.content.Context;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.InterstitialAds;
import com.common.android.ads.listener.AdsListener;

public class InterstitialAdsJni extends InterstitialAds implements AdsListener {
    @Deprecated
    protected InterstitialAdsJni(Context context) {
        super(context);

        // A missing native binding surfaces here as UnsatisfiedLinkError. It is swallowed, so the
        // object is still built and registered as its own listener.
        try {
            nativeInit();
        } catch (UnsatisfiedLinkError e) {
        }

        super.setAdsListener(this);
    }

    @Deprecated
    public static InterstitialAds getInstance(Context context) {
        // This deprecated path creates the object without locking. The no-argument overload below
        // checks the field again inside a lock on the class.
        if (instance == null) {
            instance = new InterstitialAdsJni(context);
        }
        return instance;
    }

    protected InterstitialAdsJni() {
        try {
            nativeInit();
        } catch (UnsatisfiedLinkError e) {
        }

        super.setAdsListener(this);
    }

    public static InterstitialAds getInstance() {
        // The first null check skips the lock once the field is filled. The second check, made
        // under the lock, stops two threads that both saw null from each creating an object.
        if (instance == null) {
            synchronized (InterstitialAdsJni.class) {
                if (instance == null) {
                    instance = new InterstitialAdsJni();
                }

            }
        }
        return instance;
    }

    /**
     * Replacing the listener stops forwarding callbacks to native code.
     *
     * @param listener the new ads listener
     */
    @Override
    @Deprecated
    public void setAdsListener(AdsListener listener) {
        super.setAdsListener(listener);
    }

    @Override
    public void onAdsLoaded(AdType adType) {
        nativeOnInterstitialLoaded();
    }

    @Override
    public void onAdsFailed(AdType adType, AdsErrorCode adsErrorCode) {
        // The error code is sent to native code as its toString() text. A null adsErrorCode throws
        // NullPointerException here.
        nativeOnInterstitialFailed(adsErrorCode.toString());
    }

    @Override
    public void onAdsExpanded(AdType adType) {
        nativeOnInterstitialExpanded();
    }

    @Override
    public void onAdsCollapsed(AdType adType) {
        nativeOnInterstitialCollapsed();
    }

    @Override
    public void onAdsClicked(AdType adType) {
        nativeOnInterstitialClicked();
    }

    /**
     * These hooks are protected, so only this class, its subclasses and its package can call them,
     * whereas the banner bridge declares its hooks public.
     */
    protected native void nativeInit();
    protected native void nativeOnInterstitialLoaded();
    protected native void nativeOnInterstitialFailed(String errorcode);
    protected native void nativeOnInterstitialExpanded();
    protected native void nativeOnInterstitialCollapsed();
    protected native void nativeOnInterstitialClicked();
}
