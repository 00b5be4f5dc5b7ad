/*
 * Forwards rewarded ad events to native code. It extends RewardedAds and passes itself as the
 * listener, so the five ad callbacks and onRewarded each call one native method. Construction runs
 * nativeInit before registering the listener. The single object lives in the inherited static
 * _instance field, which the no-argument getInstance fills under a class lock.
 */
package com.common.android.ads.jni;

import android.content.Context;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.RewardedAds;
import com.common.android.ads.listener.AdsListenerWithRewarded;

public class RewardedAdsJni extends RewardedAds implements AdsListenerWithRewarded {
	@Deprecated
	protected RewardedAdsJni(Context context) {
		super(context);
		
		// nativeInit is not wrapped here, so an UnsatisfiedLinkError escapes this deprecated
		// constructor, unlike in the no-argument one.
		nativeInit();
		super.setAdsListener(this);
	}
	
	@Deprecated
	public static RewardedAds getInstance(Context context) {
		if (_instance == null) {
			_instance = new RewardedAdsJni(context);
		}
		return _instance;
	}
	
	protected RewardedAdsJni() {
		try {
			nativeInit();
		} catch (UnsatisfiedLinkError e) {
		}
		
		super.setAdsListener(this);
	}
	
	public static RewardedAds getInstance() {
		if (_instance == null) {
			// The lock is taken only while the field is null, and the second check inside it stops
			// a duplicate object being built.
			synchronized (RewardedAdsJni.class) {
				if (_instance == null) {
					_instance = new RewardedAdsJni();
				}

			}
		}
		return _instance;
	}
	
	@Override
	public void onAdsLoaded(AdType adType) {
		nativeOnRewardedLoaded();
	}
	
	@Override
	public void onAdsFailed(AdType adType, AdsErrorCode adsErrorCode) {
		// Native code receives the error code's toString() text. A null adsErrorCode throws
		// NullPointerException here.
		nativeOnRewardedFailed(adsErrorCode.toString());
	}

	@Override
	public void onAdsExpanded(AdType adType) {
		nativeOnRewardedExpanded();
	}

	@Override
	public void onAdsCollapsed(AdType adType) {
        nativeOnRewardedCollapsed();
	}

	@Override
	public void onAdsClicked(AdType adType) {
        nativeOnRewardedClicked();
	}
	
	@Override
	public void onRewarded(String unitId, int amount, boolean customSkipped) {
		nativeOnRewarded(unitId, amount, customSkipped);
	}

	public native void nativeInit();
	public native void nativeOnRewardedLoaded();
	public native void nativeOnRewardedFailed(String errorcode);
	public native void nativeOnRewardedExpanded();
	public native void nativeOnRewardedCollapsed();
	public native void nativeOnRewardedClicked();
	public native void nativeOnRewarded(String unitId, int amount, boolean customSkipped);
}
