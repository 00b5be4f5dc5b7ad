package com.common.android.ads.platform.multiple.admobnative;

/**
 * Listener kept in an AdmobNativeBean. No member of it is called in this version.
 */
public interface AdmobNativeAdsListener {
}
