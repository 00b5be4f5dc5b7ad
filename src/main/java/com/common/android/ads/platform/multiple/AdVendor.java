/*
 * Defines a numeric code and a string prefix for each supported ad source; configured ad unit
 * strings start with one of these prefixes. AdUnitEntry maps between the two sets. getVendorName
 * turns a code back into its prefix and falls back to the literal "Null".
 */
package com.common.android.ads.platform.multiple;

public class AdVendor {

    /**
     * The codes are not contiguous, so they cannot serve as array indices; compare against these
     * constants instead.
     */
    public static final int AD_VENDOR_DFP = 1;
    public static final int AD_VENDOR_ADMOB = 5;
    public static final int AD_VENDOR_ADMOB_NATIVE = 9;
    public static final int AD_VENDOR_DFP_VIDEO_NATIVE = 11;
    public static final int AD_VENDOR_DFP_IMAGE_NATIVE = 12;
    public static final int AD_VENDOR_CUSTOM_ICON_BANNER = 13;
    public static final int AD_VENDOR_DFP_CUSTOM_PROMO = 14;
    public static final int AD_VENDOR_TT = 15;
    public static final int AD_VENDOR_MINTEGRAL = 16;

    /**
     * Every prefix ends with '-'. AdUnitEntry strips the prefix with its dash, and the dash keeps
     * "DFP-" apart from the longer "DFP_" names.
     */
    public static final String DFP = "DFP-";
    public static final String ADMOB = "ADMOB-";
    public static final String ADMOB_NATIVE = "ADMOB_NATIVE-";
    public static final String DFP_VIDEO_NATIVE = "DFP_VIDEO_NATIVE-";
    public static final String DFP_IMAGE_NATIVE = "DFP_IMAGE_NATIVE-";
    public static final String CUSTOM_ICON_BANNER = "CUSTOM_ICON_BANNER-";
    public static final String DFP_CUSTOM_PROMO = "DFP_CUSTOM_PROMO-";
    public static final String TT = "TT-";
    public static final String MINTEGRAL = "MINTEGRAL-";

    /**
     * Returns the prefix string with its dash, e.g. 16 gives "MINTEGRAL-". An unmatched code gives
     * "Null", whereas AdUnitEntry.getVendorKey gives "" for one.
     */
    public static String getVendorName(int vendor) {
        String vendorName;
        switch (vendor) {
            case AD_VENDOR_DFP:
                vendorName = AdVendor.DFP;
                break;
            case AD_VENDOR_ADMOB:
                vendorName = AdVendor.ADMOB;
                break;
            case AD_VENDOR_DFP_VIDEO_NATIVE:
                vendorName = AdVendor.DFP_VIDEO_NATIVE;
                break;
            case AD_VENDOR_DFP_CUSTOM_PROMO:
                vendorName = AdVendor.DFP_CUSTOM_PROMO;
                break;
            case AD_VENDOR_CUSTOM_ICON_BANNER:
                vendorName = AdVendor.CUSTOM_ICON_BANNER;
                break;
            case AD_VENDOR_ADMOB_NATIVE:
                vendorName = AdVendor.ADMOB_NATIVE;
                break;
            case AD_VENDOR_TT:
                vendorName = AdVendor.TT;
                break;
            case AD_VENDOR_MINTEGRAL:
                vendorName = AdVendor.MINTEGRAL;
                break;
            default:
                vendorName = "Null";
        }

        return vendorName;
    }
}
