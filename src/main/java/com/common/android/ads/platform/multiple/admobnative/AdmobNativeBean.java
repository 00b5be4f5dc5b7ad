package com.common.android.ads.platform.multiple.admobnative;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * 多个NativeAd的ID和主UI上的单独监听者
 */
public class AdmobNativeBean {

    /**
     * Lookup key in AdmobNativeBridge. A bean with a null id can be added there but never found by
     * id.
     */
    private String unitID = null;
    private AdmobNativeAdsListener mListener = null;
    /**
     * Read through getNativeAd() and written through setUnifiedNativeAd(), both on this field.
     */
    private NativeAd unifiedNativeAd = null;

    public AdmobNativeBean() {
        super();
    }

    /**
     * Arguments are stored as given, and any of them may be null.
     */
    public AdmobNativeBean(String unitId, AdmobNativeAdsListener adsListener, NativeAd unifiedNativeAd) {
        super();
        this.unitID = unitId;
        this.mListener = adsListener;
        this.unifiedNativeAd = unifiedNativeAd;
    }

    /**
     * @return the unitID
     */
    public String getUnitID() {
        return unitID;
    }

    /**
     * @param unitID the unitID to set
     */
    public void setUnitID(String unitID) {
        this.unitID = unitID;
    }

    /**
     * @return the mListener
     */
    public AdmobNativeAdsListener getListener() {
        return mListener;
    }

    /**
     * @param listener the mListener to set
     */
    public void setListener(AdmobNativeAdsListener listener) {
        this.mListener = listener;
    }

    /**
     * @return the unifiedNativeAd
     */
    public NativeAd getNativeAd() {
        return unifiedNativeAd;
    }

    /**
     * @param unifiedNativeAd the unifiedNativeAd to set
     */
    public void setUnifiedNativeAd(NativeAd unifiedNativeAd) {
        this.unifiedNativeAd = unifiedNativeAd;
    }

}
