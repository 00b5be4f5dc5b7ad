/*
 * Forwards native-banner ad events to native code. It extends NativeBannerAds and registers itself
 * as that class's listener, so each callback is sent to one nativeOnNativeAds method and the
 * AdType argument is dropped. Both getInstance overloads lazily fill the inherited static instance
 * field without locking.
 */
package com.common.android.ads.jni;

import android.content.Context;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.NativeBannerAds;
import com.common.android.ads.listener.AdsListener;

public class NativeBannerAdsJni extends NativeBannerAds implements AdsListener {
	@Deprecated
	protected NativeBannerAdsJni(Context context) {
		super(context);
		
		// nativeInit is called directly here, so an UnsatisfiedLinkError propagates out of this
		// constructor. The no-argument constructor catches that error instead.
		nativeInit();
		super.setAdsListener(this);
	}
	
	@Deprecated
	public static NativeBannerAds getInstance(Context context) {
		if (instance == null) {
			instance = new NativeBannerAdsJni(context);
		}
		return instance;
	}
	
	protected NativeBannerAdsJni() {
		try {
			nativeInit();
		} catch (UnsatisfiedLinkError e) {
		}
		
		super.setAdsListener(this);
	}
	
	public static NativeBannerAds getInstance() {
		// If the field already holds an object, that object is returned as-is, whichever
		// constructor created it.
		if (instance == null) {
			instance = new NativeBannerAdsJni();
		}
		return instance;
	}
	
	@Override
	public void onAdsLoaded(AdType adType) {
		nativeOnNativeAdsLoaded();
	}
	
	@Override
	public void onAdsFailed(AdType adType, AdsErrorCode adsErrorCode) {
		nativeOnNativeAdsFailed(adsErrorCode.toString());
	}

	@Override
	public void onAdsExpanded(AdType adType) {
		nativeOnNativeAdsExpanded();
	}

	@Override
	public void onAdsCollapsed(AdType adType) {
        nativeOnNativeAdsCollapsed();
	}

	@Override
	public void onAdsClicked(AdType adType) {
        nativeOnNativeAdsClicked();
	}
	
	public native void nativeInit();
	public native void nativeOnNativeAdsLoaded();
	public native void nativeOnNativeAdsFailed(String errorcode);
	public native void nativeOnNativeAdsExpanded();
	public native void nativeOnNativeAdsCollapsed();
	public native void nativeOnNativeAdsClicked();
	
}
