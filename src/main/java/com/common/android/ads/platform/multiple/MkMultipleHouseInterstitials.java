/*
 * Fills the inherited interstitial list from remote house ids only and leaves loading, showing and
 * queueing to the parent class. Because the constructor points TAG and mQueueType at the house
 * values, logs and retry queues stay separate from those of normal interstitials.
 */
package com.common.android.ads.platform.multiple;

import android.content.Context;
import android.text.TextUtils;

import com.common.android.ads.AdsManager;
import com.common.android.ads.AdsRemoteConfig;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Backend of HouseInterstitialAds: one SingleInterstitial of type 1 per house (cross) ad unit from
 * the remote PHONE/PAD_INTERSTITIAL_CROSS_IDS, kept and shown as MkMultipleInterstitials keeps the
 * normal ones, with its own queue timers (AdsManager.AD_HOUSE_INTERSITIAL).
 */
public class MkMultipleHouseInterstitials extends MkMultipleInterstitials {

    public MkMultipleHouseInterstitials() {
        // Set in the constructor, so the inherited code uses the house values from its first call.
        TAG = AdsMsg.AD_LOG_TAG_HOUSE_INTERSTITIAL;
        mQueueType = AdsManager.AD_HOUSE_INTERSITIAL;
    }

    // From the remote cross ids only (no meta-data default); trimmed, empty and repeated ids dropped.
    @Override
    protected void initIds() {
        Context ctx = CustomActivityManager.getInstance().getApplicationContext();
        AdsRemoteConfig remoteConfig = AdsManager.getInstance().getRemoteConfig();
        // In test-ads mode, or without a remote config, the list stays empty and no house ad can
        // load.
        if (AppUtils.isTestAds(ctx) || remoteConfig == null)
            return;
        String ids = AppUtils.isTablet(ctx) ? remoteConfig.getPadHouseInterstitialIds() : remoteConfig.getPhoneHouseInterstitialIds();
        if (TextUtils.isEmpty(ids))
            return;
        List<String> added = new ArrayList<>();
        for (String id : ids.split(",")) {
            // Duplicates are judged by the trimmed raw text, whereas banners compare parsed unit
            // ids; "x, x" gives one unit.
            id = id.trim();
            if (TextUtils.isEmpty(id) || added.contains(id))
                continue;
            added.add(id);
            AdUnitEntry entry = AdUnitEntry.createAdUnitEntry(id);
            // The index is the list size before adding, so indices run from 0 to n-1 in list
            // order. The shared list itself is passed as the container.
            SingleInterstitial ad = new SingleInterstitial.Builder(ctx).setAdListener(adsListener).setMkCustomInterstitialListener(this).setAdVendor(entry.getVendor()).setAdID(entry.getAdUnitId()).setIndex(mInterstitialAds.size()).setAdPrefix(entry.getPrefix()).setExtra(entry.getExtra()).setContainer(mInterstitialAds).build();
            ad.setType(1);
            TLog.d(TAG, "Initiate: Ad unit[" + ad.getIndex() + "] = " + id);
            // Added after the index is taken, so getIndex matches the position the unit takes.
            mInterstitialAds.add(ad);
        }
    }
}
