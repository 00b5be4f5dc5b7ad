/*
 * Carries the data for one cross-promo ad: a unique ID used as the registry key, a listener, and
 * either an SDK NativeCustomFormatAd or a DfpCustomPromo, plus an optional cached video path and
 * ad unit. Beans are found in DfpCustomCrossAdBridge by comparing getUniqueID at lookup time.
 */
package com.common.android.ads.platform.multiple.videonative;

import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

public class DfpCustomCrossBean {

    private String uniqueID = null;
    private String cachedVideoPath = null;
    private String adUnit = null;
    private DfpCustomTemplateAdsListener mListener;
    private NativeCustomFormatAd nativeCustomTemplateAd;
    private DfpCustomPromo dfpCustomPromo;

    public DfpCustomCrossBean() {
    }

    /**
     * The ad unit is set to the same value as the unique ID.
     */
    public DfpCustomCrossBean(String uniqueID, DfpCustomTemplateAdsListener listener, NativeCustomFormatAd nativeCustomTemplateAd) {
        this.uniqueID = uniqueID;
        this.adUnit = uniqueID;
        this.mListener = listener;
        this.nativeCustomTemplateAd = nativeCustomTemplateAd;
    }

    /**
     * This form leaves adUnit and the native ad null.
     */
    public DfpCustomCrossBean(String uniqueID, DfpCustomTemplateAdsListener listener, DfpCustomPromo dfpCustomPromo) {
        this.uniqueID = uniqueID;
        this.mListener = listener;
        this.dfpCustomPromo = dfpCustomPromo;
    }

    public String getUniqueID() {
        return uniqueID;
    }

    /**
     * Changing the ID after the bean has been added to the bridge changes which ID the bridge
     * finds it under.
     */
    public void setUniqueID(String uniqueID) {
        this.uniqueID = uniqueID;
    }

    public DfpCustomTemplateAdsListener getListener() {
        return mListener;
    }

    public void setListener(DfpCustomTemplateAdsListener listener) {
        this.mListener = listener;
    }

    public NativeCustomFormatAd getNativeCustomTemplateAd() {
        return nativeCustomTemplateAd;
    }

    /**
     * Sets the same field that getNativeCustomTemplateAd returns.
     */
    public void setUnifiedNativeAd(NativeCustomFormatAd nativeCustomTemplateAd) {
        this.nativeCustomTemplateAd = nativeCustomTemplateAd;
    }

    public String getCachedVideoPath() {
        return cachedVideoPath;
    }

    public void setCachedVideoPath(String cachedVideoPath) {
        this.cachedVideoPath = cachedVideoPath;
    }

    public DfpCustomPromo getDfpCustomPromo() {
        return dfpCustomPromo;
    }

    public void setDfpCustomPromo(DfpCustomPromo dfpCustomPromo) {
        this.dfpCustomPromo = dfpCustomPromo;
    }

    public String getAdUnit() {
        return adUnit;
    }

    /**
     * After construction the ad unit changes independently of the unique ID.
     */
    public void setAdUnit(String adUnit) {
        this.adUnit = adUnit;
    }
}
