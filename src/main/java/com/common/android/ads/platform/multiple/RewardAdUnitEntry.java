/*
 * Collects one vendor's rewarded ad units and its app id. The first id given fixes the vendor, ids
 * of other vendors are then refused, and repeated ids are skipped. Each kept unit gets a 1-based
 * index in the order it was added.
 */
package com.common.android.ads.platform.multiple;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class RewardAdUnitEntry extends AdUnitEntry {
    /**
     * -1 means no vendor has been fixed yet.
     */
    private int vendor = -1;
    private String appId = null;
    private List<AdUnitEntry> adUnits = new ArrayList<>();

    @Override
    public int getVendor() {
        return vendor;
    }

    @Override
    public void setVendor(int vendor) {
        this.vendor = vendor;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        // An empty app id leaves the previous value in place, null included.
        if (TextUtils.isEmpty(appId)) return;
        //check is have vendor str
        if (matchVendor(appId) != -1) {
            this.appId = paraseForAppID(appId);
        } else {
            this.appId = appId;
        }
    }

    public List<AdUnitEntry> getAdUnits() {
        return adUnits;
    }

    public void addAdUnits(String vendor_adunitId) {
        int vendor = matchVendor(vendor_adunitId);
        if (getVendor() != -1 && getVendor() != vendor) return;
        // The vendor is fixed before the id is checked, so an id that turns out empty still claims
        // the vendor for this entry.
        if (getVendor() == -1) setVendor(vendor);

        vendor_adunitId = parseForAdID(vendor_adunitId);
        if (TextUtils.isEmpty(vendor_adunitId) || exsits(vendor_adunitId)) {
            return;
        }

        AdUnitEntry entry = new AdUnitEntry();
        entry.setVendor(getVendor());
        entry.setAdUnitId(vendor_adunitId);
        // Indices start at 1: the third unit kept gets index 3.
        entry.setIndex(adUnits.size() + 1);
        adUnits.add(entry);
    }

    private boolean exsits(String vendor_adunitId) {
        for (AdUnitEntry entry : adUnits) {
            if (entry.getAdUnitId() != null && entry.getAdUnitId().equals(vendor_adunitId))
                return true;
        }

        return false;
    }
}
