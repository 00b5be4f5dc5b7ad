/*
 * Turns a configured ad unit string of the form "PREFIX-id" or "PREFIX-id|extra" into a vendor
 * code, an ad unit id and an optional extra. createAdUnitEntry is the entry point. Strings
 * starting with "DFP-", "ADMOB-" or "DFP_CUSTOM_PROMO-" go through the constructor, which matches
 * the prefix against AdVendor's constants. Any other string is split generically at its first dash
 * and at its '|' separators; that path stores the prefix but leaves vendor at -1. The static
 * paraseVendorCode and getVendorKey convert between prefixes and AdVendor codes in both
 * directions.
 */
package com.common.android.ads.platform.multiple;

import android.text.TextUtils;

import com.common.android.utils.TLog;

public class AdUnitEntry {

    /**
     * -1 means no known prefix matched; only matchVendor or setVendor change it.
     */
    private int vendor = -1;
    private String adUnitId = null;
    /**
     * Stays -1 unless a caller uses setIndex; nothing in this class derives it.
     */
    private int index = -1;
    private String extra = null;
    /**
     * Set only on the generic path of createAdUnitEntry, e.g. to "TT-". Entries built by the
     * constructor keep null here.
     */
    private String prefix = null;

    public AdUnitEntry()
    {

    }

    /**
     * Runs the three parsers independently on the same string, so each repeats the prefix match.
     * An unknown prefix leaves vendor at -1 and both id and extra null.
     */
    public AdUnitEntry(String vendor_adunit) {
        vendor = matchVendor(vendor_adunit);
        adUnitId = parseForAdID(vendor_adunit);
        extra = parseForExtra(vendor_adunit);
    }

    /**
     * vendorAdUnitID must not be null, since startsWith is called on it directly.
     * "DFP_CUSTOM_PROMO-7|e" takes the constructor path and yields vendor 14, id "7" and extra
     * "e". "TT-123|abc" takes the generic path and yields prefix "TT-", id "123", extra "abc" and
     * vendor -1.
     */
    public static AdUnitEntry createAdUnitEntry(String vendorAdUnitID) {

        AdUnitEntry adUnitEntry = null;
        if ((vendorAdUnitID.startsWith(AdVendor.DFP)) || (vendorAdUnitID.startsWith(AdVendor.ADMOB)) ||
                (vendorAdUnitID.startsWith(AdVendor.DFP_CUSTOM_PROMO))) {
            adUnitEntry = new AdUnitEntry(vendorAdUnitID);
        } else {
            adUnitEntry = new AdUnitEntry();
            // A string without any dash gives a null prefix, so adIdValues is null and the entry
            // keeps a null id and extra.
            String prefix = adUnitEntry.parseIdPrefix(vendorAdUnitID);
            String[] adIdValues = adUnitEntry.parseIDValues(vendorAdUnitID, prefix);

            adUnitEntry.setPrefix(prefix);

            if (adIdValues != null && adIdValues.length > 0) {
                adUnitEntry.setAdUnitId(adIdValues[0]);
                if (adIdValues.length > 1) {
                    adUnitEntry.setExtra(adIdValues[1]);
                }
            }
        }
        return adUnitEntry;
    }

    /**
     * Cuts up to and including the first dash. For example, "MINTEGRAL-42" has its dash at index 9
     * and yields "MINTEGRAL-". Any later dash stays part of the id.
     */
    private String parseIdPrefix(String vendorId) {
        String prefixStr = null;
        int indexOfDash = vendorId.indexOf("-");
        if (indexOfDash != -1) {
            prefixStr = vendorId.substring(0, indexOfDash + 1);
            TLog.i("prefix====", prefixStr);
        }
        return prefixStr;
    }

    /**
     * The '|' is escaped because split takes a regex. Trailing empty pieces are dropped, so "7|"
     * yields only "7" and no extra, while "|e" yields an empty id and "|" no piece at all.
     */
    private String[] parseIDValues(String vendorId, String prefix) {
        String[] values = null;
        if (prefix != null) {
            String idValues = vendorId.substring(prefix.length());
            values = idValues.split("\\|");
        }

        return values;
    }


    /**
     * No AdVendor prefix is the leading part of another, because each ends in '-' where the longer
     * names continue with '_'. So the order of these checks never changes the result, and
     * "ADMOB_NATIVE-x" cannot match "ADMOB-".
     */
    protected int matchVendor(String vendor_adunit) {
        int vendorValue = -1;

        if (!TextUtils.isEmpty(vendor_adunit)) {
            if (vendor_adunit.startsWith(AdVendor.DFP)) {
                vendorValue = AdVendor.AD_VENDOR_DFP;
            } else if (vendor_adunit.startsWith(AdVendor.ADMOB)) {
                vendorValue = AdVendor.AD_VENDOR_ADMOB;
            } else if (vendor_adunit.startsWith(AdVendor.ADMOB_NATIVE)) {
                vendorValue = AdVendor.AD_VENDOR_ADMOB_NATIVE;
            } else if (vendor_adunit.startsWith(AdVendor.DFP_VIDEO_NATIVE)) {
                vendorValue = AdVendor.AD_VENDOR_DFP_VIDEO_NATIVE;
            } else if (vendor_adunit.startsWith(AdVendor.DFP_IMAGE_NATIVE)) {
                vendorValue = AdVendor.AD_VENDOR_DFP_IMAGE_NATIVE;
            } else if (vendor_adunit.startsWith(AdVendor.CUSTOM_ICON_BANNER)) {
                vendorValue = AdVendor.AD_VENDOR_CUSTOM_ICON_BANNER;
            } else if (vendor_adunit.startsWith(AdVendor.DFP_CUSTOM_PROMO)) {
                vendorValue = AdVendor.AD_VENDOR_DFP_CUSTOM_PROMO;
            } else if (vendor_adunit.startsWith(AdVendor.TT)) {
                vendorValue = AdVendor.AD_VENDOR_TT;
            } else if (vendor_adunit.startsWith(AdVendor.MINTEGRAL)) {
                vendorValue = AdVendor.AD_VENDOR_MINTEGRAL;
            }
        }

        return vendorValue;
    }

    /**
     * Only the DFP video native, DFP image native and custom promo prefixes carry an extra. For
     * them, the text after the prefix is split on '|' and the second piece is returned. The split
     * drops trailing empty pieces, so "DFP_IMAGE_NATIVE-5|" yields null and
     * "DFP_IMAGE_NATIVE-5|a|b" yields "a".
     */
    protected String parseForExtra(String adunit) {
        String extraStr = null;

        if ((!TextUtils.isEmpty(adunit) && (adunit.startsWith(AdVendor.DFP_VIDEO_NATIVE) ||
                adunit.startsWith(AdVendor.DFP_IMAGE_NATIVE) ||
                adunit.startsWith(AdVendor.DFP_CUSTOM_PROMO)
        ))) {
            String prefix = null;
            if (adunit.startsWith(AdVendor.DFP_VIDEO_NATIVE)) {
                prefix = AdVendor.DFP_VIDEO_NATIVE;
            } else if (adunit.startsWith(AdVendor.DFP_IMAGE_NATIVE)) {
                prefix = AdVendor.DFP_IMAGE_NATIVE;
            } else if (adunit.startsWith(AdVendor.DFP_CUSTOM_PROMO)) {
                prefix = AdVendor.DFP_CUSTOM_PROMO;
            }

            if (prefix != null) {
                String[] ids = adunit.substring(prefix.length()).split("\\|");
                if (ids != null && ids.length > 1) {
                    extraStr = ids[1];
                }
            }
        }
        return extraStr;
    }

    /**
     * Strips the matched prefix. For the DFP native, custom promo and Mintegral prefixes it also
     * cuts at the first '|', so "MINTEGRAL-42|x" gives "42". Other prefixes keep the rest whole,
     * so "DFP-a|b" gives "a|b". Returns null for an empty string or an unknown prefix.
     */
    protected String parseForAdID(String adunit) {
        String adId = null;
        if (!TextUtils.isEmpty(adunit)) {
            if (adunit.startsWith(AdVendor.DFP)) {
                adId = adunit.substring(AdVendor.DFP.length());
            } else if (adunit.startsWith(AdVendor.ADMOB)) {
                adId = adunit.substring(AdVendor.ADMOB.length());
            } else if (adunit.startsWith(AdVendor.ADMOB_NATIVE)) {
                adId = adunit.substring(AdVendor.ADMOB_NATIVE.length());
            } else if (adunit.startsWith(AdVendor.DFP_VIDEO_NATIVE)) {
                adId = adunit.substring(AdVendor.DFP_VIDEO_NATIVE.length());
                // The -1 limit keeps empty pieces, so even "|" splits into two empty strings and
                // index 0 always exists; "|e" yields an empty id.
                adId = adId.split("\\|", -1)[0];
            } else if (adunit.startsWith(AdVendor.DFP_IMAGE_NATIVE)) {
                adId = adunit.substring(AdVendor.DFP_IMAGE_NATIVE.length());
                adId = adId.split("\\|", -1)[0];
            } else if (adunit.startsWith(AdVendor.CUSTOM_ICON_BANNER)) {
                adId = adunit.substring(AdVendor.CUSTOM_ICON_BANNER.length());
            } else if (adunit.startsWith(AdVendor.DFP_CUSTOM_PROMO)) {
                adId = adunit.substring(AdVendor.DFP_CUSTOM_PROMO.length());
                adId = adId.split("\\|", -1)[0];
            } else if (adunit.startsWith(AdVendor.TT)) {
                adId = adunit.substring(AdVendor.TT.length());
            } else if (adunit.startsWith(AdVendor.MINTEGRAL)) {
                adId = adunit.substring(AdVendor.MINTEGRAL.length());
                adId = adId.split("\\|", -1)[0];
            }
        }

        return adId;
    }

    /**
     * Delegates unchanged, so an app id is read exactly like an ad unit id.
     */
    protected String paraseForAppID(String adunit) {
        return parseForAdID(adunit);
    }

    public int getVendor() {
        return vendor;
    }

    public void setVendor(int vendor) {
        this.vendor = vendor;
    }

    protected String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Static counterpart of matchVendor with the same prefix table, usable without an entry
     * instance. Returns -1 for null, empty or unknown input. Keep the two tables in step when
     * adding a vendor.
     */
    public static int paraseVendorCode(String vendor_id) {
        int vendorCode = -1;
        if (!TextUtils.isEmpty(vendor_id)) {
            if (vendor_id.startsWith(AdVendor.DFP)) {
                vendorCode = AdVendor.AD_VENDOR_DFP;
            } else if (vendor_id.startsWith(AdVendor.ADMOB)) {
                vendorCode = AdVendor.AD_VENDOR_ADMOB;
            } else if (vendor_id.startsWith(AdVendor.ADMOB_NATIVE)) {
                vendorCode = AdVendor.AD_VENDOR_ADMOB_NATIVE;
            } else if (vendor_id.startsWith(AdVendor.DFP_VIDEO_NATIVE)) {
                vendorCode = AdVendor.AD_VENDOR_DFP_VIDEO_NATIVE;
            } else if (vendor_id.startsWith(AdVendor.DFP_IMAGE_NATIVE)) {
                vendorCode = AdVendor.AD_VENDOR_DFP_IMAGE_NATIVE;
            } else if (vendor_id.startsWith(AdVendor.CUSTOM_ICON_BANNER)) {
                vendorCode = AdVendor.AD_VENDOR_CUSTOM_ICON_BANNER;
            } else if (vendor_id.startsWith(AdVendor.DFP_CUSTOM_PROMO)) {
                vendorCode = AdVendor.AD_VENDOR_DFP_CUSTOM_PROMO;
            } else if (vendor_id.startsWith(AdVendor.TT)) {
                vendorCode = AdVendor.AD_VENDOR_TT;
            } else if (vendor_id.startsWith(AdVendor.MINTEGRAL)) {
                vendorCode = AdVendor.AD_VENDOR_MINTEGRAL;
            }
        }

        return vendorCode;
    }

    /**
     * Inverse of paraseVendorCode: returns the prefix with its trailing dash, e.g. 15 gives "TT-".
     * Any unknown code, including -1, gives "".
     */
    public static String getVendorKey(int vendor) {
        String vendorKey = "";
        switch (vendor) {
            case AdVendor.AD_VENDOR_DFP:
                vendorKey = AdVendor.DFP;
                break;
            case AdVendor.AD_VENDOR_ADMOB:
                vendorKey = AdVendor.ADMOB;
                break;
            case AdVendor.AD_VENDOR_ADMOB_NATIVE:
                vendorKey = AdVendor.ADMOB_NATIVE;
                break;
            case AdVendor.AD_VENDOR_DFP_VIDEO_NATIVE:
                vendorKey = AdVendor.DFP_VIDEO_NATIVE;
                break;
            case AdVendor.AD_VENDOR_DFP_IMAGE_NATIVE:
                vendorKey = AdVendor.DFP_IMAGE_NATIVE;
                break;
            case AdVendor.AD_VENDOR_CUSTOM_ICON_BANNER:
                vendorKey = AdVendor.CUSTOM_ICON_BANNER;
                break;
            case AdVendor.AD_VENDOR_DFP_CUSTOM_PROMO:
                vendorKey = AdVendor.DFP_CUSTOM_PROMO;
                break;
            case AdVendor.AD_VENDOR_TT:
                vendorKey = AdVendor.TT;
                break;
            case AdVendor.AD_VENDOR_MINTEGRAL:
                vendorKey = AdVendor.MINTEGRAL;
                break;
            default:
                break;
        }
        return vendorKey;
    }
}
