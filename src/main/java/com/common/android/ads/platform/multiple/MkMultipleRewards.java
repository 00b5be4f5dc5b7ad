/*
 * Keeps one process-wide rewarded-ad manager. It reads comma-separated ad unit ids from app
 * metadata, using the tablet or phone key and none in test-ads mode, and builds one SingleReward
 * per vendor code. Preload, listener changes and interrupt/recovery calls are fanned out to each
 * of them, and show plays the first loaded one in container order. Through the inner listener it
 * tracks isAdsShowing and reloads a vendor after its ad closes. Through activity callbacks it
 * pauses every reward when the app goes to background and resumes them on return. The container
 * stays empty until initInterstitial (called by preload) has run, so most calls do nothing before
 * that.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.platform.BaseInterstitial;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MkSDK;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton rewarded-video holder built on BaseInterstitial: one SingleReward per vendor. At
 * construction it registers itself for activity lifecycle callbacks.
 */
@SuppressWarnings("unused")
public class MkMultipleRewards
        extends BaseInterstitial
        implements MkInnerRewardedVideoListener, Application.ActivityLifecycleCallbacks {
    private static final String TAG = "MkMultipleRewards";

    /**
     * Set once initIds has run, even when no ids were found, so the container is built at most
     * once per instance and onActivityResumed does nothing before then.
     */
    private boolean bInited = false;

    /**
     * 单例
     */
    private static MkMultipleRewards instance;

    /**
     * One SingleReward per vendor code, in the order each vendor's first id appears in the
     * metadata; vendor lookups scan it linearly and return the first match.
     */
    private List<SingleReward> mContainer = new ArrayList<SingleReward>();

    /**
     * Lifecycle callbacks are registered only if MkSDK already holds the Application; otherwise
     * this instance never pauses or resumes its rewards on background changes.
     */
    protected MkMultipleRewards() {
        if (MkSDK.getInstance().getApplication() != null) {
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    @Deprecated
    protected MkMultipleRewards(Context context) {
        super(context);
        if (MkSDK.getInstance().getApplication() != null) {
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    @Deprecated
    public static MkMultipleRewards getInstance(Context context) {
        // Shares the same static instance as getInstance(), so whichever overload runs first
        // decides which constructor builds it.
        if (instance == null) {
            instance = new MkMultipleRewards(context);
        }
        return instance;
    }

    public static MkMultipleRewards getInstance() {
        if (instance == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // building an instance.
            synchronized (MkMultipleRewards.class) {
                if (instance == null) {
                    instance = new MkMultipleRewards();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean isAutoShow() {
        // Rewarded ads here are never shown automatically, and setAutoShow below has no effect.
        return false;
    }

    @Override
    public void setAutoShow(boolean isAuto) {

    }

    /**
     * Returns the container's SingleReward of this vendor, or null.
     */
    private SingleReward getExistedSingleReward(int vendor) {
        for (SingleReward reward : mContainer) {
            if (reward.getVendor() == vendor)
                return reward;
        }
        return null;
    }

    /**
     * 获得指定厂商现存的实例
     *
     * @return 获得实例，如果返回null， 标识无实例或者获取失败
     */
    private SingleReward getExistedSingleReward(String vendor_adUnitId) {
        // Instances are keyed by vendor only, so two ids that parse to the same vendor code map to
        // the same SingleReward.
        int vendor = AdUnitEntry.paraseVendorCode(vendor_adUnitId);
        return getExistedSingleReward(vendor);
    }

    /**
     * 是否已经存在相同的实例  避免重新创建
     *
     * @param vendor_adUnitId 带厂商代码前缀的adUnitId
     */
    private boolean isAdVendorExists(String vendor_adUnitId) {
        return getExistedSingleReward(vendor_adUnitId) != null;
    }

    /**
     * Returns the trimmed, non-blank ids of the rewarded metadata key, or null when test ads are
     * on, the key is absent, or every entry is blank; for example " A, ,B " gives ["A","B"].
     */
    private String[] getAllAdIds() {
        Context ctx = CustomActivityManager.getInstance().getApplicationContext();
        String adUnitIDs = null;
        if (!AppUtils.isTestAds(ctx)) {
            String key = AppUtils.isTablet(ctx) ?
                    "Tablet_Rewarded_Zoneid" :
                    "Phone_Rewarded_Zoneid";

            adUnitIDs = AppUtils.getMetaData(ctx, key);

        }

        if (adUnitIDs != null) {
            String[] adUnitIdArray = adUnitIDs.trim().split(",");
            if (adUnitIdArray != null) {
                List<String> list = new ArrayList<>();
                for (String adUnitId : adUnitIdArray) {
                    if (!TextUtils.isEmpty(adUnitId.trim())) {
                        list.add(adUnitId.trim());
                    }
                }

                // An all-blank value yields null rather than an empty array, so callers test only
                // for null.
                if (!list.isEmpty()) {
                    return list.toArray(new String[list.size()]);
                }
            }
        }

        return null;
    }

    /**
     * Parses the "Rewarded AppID" metadata the same way as the ad ids, trimming and dropping
     * blanks, but reads it in test-ads mode too.
     */
    private String[] getAllAppIds() {
        String adAppIDs = AppUtils.getMetaData(CustomActivityManager.getInstance().getApplicationContext(),
                "Rewarded AppID");

        if (adAppIDs != null) {
            String[] appIdArray = adAppIDs.trim().split(",");
            if (appIdArray != null) {
                List<String> list = new ArrayList<>();
                for (String appId : appIdArray) {
                    if (!TextUtils.isEmpty(appId.trim())) {
                        list.add(appId.trim());
                    }
                }

                if (!list.isEmpty()) {
                    return list.toArray(new String[list.size()]);
                }
            }
        }

        return null;
    }

    /**
     * Returns the first app id whose prefix parses to the given vendor code; ids that parse to -1
     * never match, and null comes back when none fits, which setAppId ignores.
     */
    private String getAppIdByVendorCode(String[] appids, int vendor) {
        if (appids != null && appids.length > 0) {
            for (String appId : appids) {
                int vendorCode = AdUnitEntry.paraseVendorCode(appId);
                if (vendorCode != -1 && vendorCode == vendor) {
                    return appId;
                }
            }
        }

        return null;
    }

    @Override
    public void setAdsListener(AdsListener adListener) {
        // Rewards created later get the listener from the inherited adsListener field in initIds,
        // so setting it before or after init reaches every reward.
        super.setAdsListener(adListener);
        for (SingleReward reward : mContainer) {
            reward.setAdsListener(adListener);
        }
    }

    @Override
    public void preload() {
        // Each SingleReward drops the request itself while it is loading, already loaded, paused
        // or interrupted.
        initInterstitial();
        for (SingleReward reward : mContainer) {
            reward.preload(AdsMsg.AD_LOG_FROM_INIT);
        }
    }

    @Override
    public void initInterstitial() {
        // With no ad ids configured, init still counts as done and is never retried for this
        // instance.
        if (!bInited) {
            initIds();
            bInited = true;
        }
    }

    /**
     * One SingleReward per vendor, in the order vendors first appear; a vendor's further ids join
     * its RewardAdUnitEntry. Its app id comes from "Rewarded AppID".
     */
    private void initIds() {
        String[] adIds = getAllAdIds();
        if (adIds == null)
            return;
        String[] appIds = getAllAppIds();
        // Ids of vendors V1, V2, V1 give two SingleRewards: V1 with two units in metadata order
        // and V2 with one; a repeated id of an existing vendor is skipped by addAdUnits.
        for (String id : adIds) {
            SingleReward existed = getExistedSingleReward(id);
            if (existed != null) {
                existed.getAdUnitEntry().addAdUnits(id);
                continue;
            }
            RewardAdUnitEntry entry = new RewardAdUnitEntry();
            entry.addAdUnits(id);
            // An id left empty after its prefix is removed registers nothing, so a later id of the
            // same vendor still gets its own SingleReward.
            if (entry.getAdUnits().isEmpty())
                continue;
            entry.setAppId(getAppIdByVendorCode(appIds, entry.getVendor()));
            // This object is passed as the inner listener, so each reward's open, close and load
            // results come back to the callbacks below.
            mContainer.add(new SingleReward(CustomActivityManager.getInstance().getApplicationContext(), entry, adsListener, this));
        }
    }

    @Override
    public boolean show() {
        // Container order is the priority: the first vendor in the metadata that holds a loaded ad
        // is shown, and the result is false when none is loaded or no activity is found.
        for (SingleReward reward : mContainer) {
            if (reward.isLoaded())
                return reward.show();
        }
        return false;
    }

    @Override
    public boolean isPreloaded() {
        for (SingleReward reward : mContainer) {
            if (reward.isLoaded())
                return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // The lifecycle callbacks are unregistered and the static reference cleared. The next
        // getInstance() builds a new object, which registers its own lifecycle callbacks.
        if (MkSDK.getInstance().getApplication() != null) {
            MkSDK.getInstance().getApplication().unregisterActivityLifecycleCallbacks(this);
        }
        instance = null;
    }

    @Override
    public void interruptRequests() {
        for (SingleReward reward : mContainer) {
            // The flag only blocks new requests; loads already under way finish and loaded ads are
            // kept.
            reward.interruptRequests();
        }
    }

    @Override
    public void recoveryRequests() {
        for (SingleReward reward : mContainer) {
            // Each reward clears its flag and immediately tries a preload.
            reward.recoveryRequests();
        }
    }

    //----------------------------------------------------------------------------------------------
    // 实现内部接口
    @Override
    public void onRewardedVideoAdLoaded(int adVendor) {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int adVendor, String errorCode) {

    }

    @Override
    public void onRewardedVideoAdOpened(int adVendor) {
        // isAdsShowing is the flag inherited from BaseInterstitial and is shared by all vendors.
        isAdsShowing = true;
    }

    @Override
    public void onRewardedVideoAdOpenedFailed(int adVendor) {
        isAdsShowing = false;
    }

    @Override
    public void onRewardedVideoAdClosed(int adVendor) {
        isAdsShowing = false;
        // SingleReward.show gave up its ad, so the closing vendor is asked for the next one here.
        SingleReward reward = getExistedSingleReward(adVendor);
        if (reward != null)
            reward.preload(AdsMsg.AD_LOG_FROM_CLOSE);
    }

    @Override
    public void onRewardedVideoAdLeftApplication(int adVendor) {

    }

    //实现内部接口 END
    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    // 实现生命周期

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // As MkMultipleInterstitials: resume the rewards when the app comes back, not from an
        // in-app activity.
        if (!CustomActivityManager.getInstance().resumeFromInAppActivity(activity) && bInited) {
            // A reward whose ad is still on screen is skipped here.
            for (SingleReward reward : mContainer) {
                if (!reward.isShowing())
                    reward.resume();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Only a move of the whole app to background pauses the rewards, not each activity stop;
        // pausing blocks new requests and keeps loaded ads.
        if (CustomActivityManager.getInstance().isAppBackground()) {
            for (SingleReward reward : mContainer) {
                reward.pause();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

}
