package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.common.android.ads.AdsManager;
import com.common.android.ads.AdsRemoteConfig;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.platform.BaseInterstitial;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MkSDK;
import com.common.android.utils.TLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Backend of HouseInterstitialAds: one SingleInterstitial of type 1 per house (cross) ad unit from
 * the remote PHONE/PAD_INTERSTITIAL_CROSS_IDS, kept and shown as MkMultipleInterstitials keeps the
 * normal ones, with its own queue timers (AdsManager.AD_HOUSE_INTERSITIAL).
 */
public class MkMultipleHouseInterstitials extends BaseInterstitial implements MkInnerInterstitialListener, Application.ActivityLifecycleCallbacks {
    private static final String TAG = AdsMsg.AD_LOG_TAG_HOUSE_INTERSTITIAL;
    private List<SingleInterstitial> mInterstitialAds = new ArrayList<>();
    private boolean bInited = false;
    private int mInitPreloadFinishedCounter = 0;

    public MkMultipleHouseInterstitials() {
        if (MkSDK.getInstance().getApplication() != null)
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void setAdsListener(AdsListener adsListener) {
        super.setAdsListener(adsListener);
        for (SingleInterstitial interstitial : mInterstitialAds) {
            interstitial.setAdsListener(adsListener);
        }
    }

    // Same id rules as MkMultipleInterstitials.initIds, from the remote cross ids only.
    private void initIds() {
        Context ctx = CustomActivityManager.getInstance().getApplicationContext();
        AdsRemoteConfig remoteConfig = AdsManager.getInstance().getRemoteConfig();
        if (AppUtils.isTestAds(ctx) || remoteConfig == null)
            return;
        String ids = AppUtils.isTablet(ctx) ? remoteConfig.getPadHouseInterstitialIds() : remoteConfig.getPhoneHouseInterstitialIds();
        if (TextUtils.isEmpty(ids))
            return;
        List<String> added = new ArrayList<>();
        for (String id : ids.split(",")) {
            id = id.trim();
            if (TextUtils.isEmpty(id) || added.contains(id))
                continue;
            added.add(id);
            AdUnitEntry entry = AdUnitEntry.createAdUnitEntry(id);
            SingleInterstitial ad = new SingleInterstitial.Builder(ctx).setAdListener(adsListener).setMkCustomInterstitialListener(this).setAdVendor(entry.getVendor()).setAdID(entry.getAdUnitId()).setIndex(mInterstitialAds.size()).setAdPrefix(entry.getPrefix()).setExtra(entry.getExtra()).setContainer(mInterstitialAds).build();
            ad.setType(1);
            TLog.d(TAG, "Initiate: Ad unit[" + ad.getIndex() + "] = " + id);
            mInterstitialAds.add(ad);
        }
    }

    @Override
    public void initInterstitial() {
        if (!bInited) {
            initIds();
            bInited = true;
        }
        if (mReloadHandler == null) {
            mReloadHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 60101 && msg.obj instanceof SingleInterstitial) {
                        ((SingleInterstitial) msg.obj).preload(AdsMsg.AD_LOG_FROM_INIT);
                        mInitPreloadFinishedCounter++;
                        if (mInterstitialAds != null && mInitPreloadFinishedCounter == mInterstitialAds.size()) {
                            TLog.d(TAG, "Start House Interstitial queue timer");
                            AdsManager.getInstance().startQueueTimer(AdsManager.AD_HOUSE_INTERSITIAL);
                        }
                    }
                }
            };
        }
    }

    @Override
    public void preload() {
        initInterstitial();
        if (mInterstitialAds == null)
            return;
        for (int i = 0; i < mInterstitialAds.size(); i++) {
            Message msg = mReloadHandler.obtainMessage(60101, mInterstitialAds.get(i));
            mReloadHandler.sendMessageDelayed(msg, i * 1000);
        }
    }

    @Override
    public boolean isPreloaded() {
        return isLoad();
    }

    @Override
    public boolean isLoad() {
        if (mInterstitialAds != null) {
            for (SingleInterstitial interstitial : mInterstitialAds) {
                if (interstitial.isLoaded() && !interstitial.isAdExpired())
                    return true;
            }
        }
        return false;
    }

    @Override
    public boolean show() {
        if (!isLoad())
            return false;
        if (isAdsShowing) {
            AdsMsg.sendCallAdsShowEvent(AdsMsg.AD_SHOW_FAILED_REASON_EXIST);
            return true;
        }
        for (SingleInterstitial interstitial : mInterstitialAds) {
            if (interstitial.isLoaded() && !interstitial.isAdExpired()) {
                boolean showResult = interstitial.show();
                AdsMsg.sendCallAdsShowEvent(showResult ? null : AdsMsg.AD_SHOW_FAILED_REASON_L_FAILED);
                return showResult;
            } else if (interstitial.isLoaded() && interstitial.isAdExpired()) {
                interstitial.preload("Expired");
            }
        }
        AdsMsg.sendCallAdsShowEvent(AdsMsg.AD_SHOW_FAILED_REASON_L_FAILED);
        return false;
    }

    @Override
    public void setAutoShow(boolean isAuto) {
        isAutoShow = isAuto;
    }

    @Override
    public boolean isAutoShow() {
        return isAutoShow;
    }

    @Override
    public void onDestroy() {
        if (mInterstitialAds != null) {
            for (SingleInterstitial ads : mInterstitialAds) {
                ads.destroy();
            }
            mInterstitialAds.clear();
            mInterstitialAds = null;
        }
        if (MkSDK.getInstance().getApplication() != null)
            MkSDK.getInstance().getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void recoveryRequests() {
        if (mInterstitialAds == null)
            return;
        for (SingleInterstitial interstitial : mInterstitialAds) {
            interstitial.recoveryRequests();
        }
    }

    @Override
    public void interruptRequests() {
        if (mInterstitialAds == null)
            return;
        for (SingleInterstitial interstitial : mInterstitialAds) {
            interstitial.interruptRequests();
        }
    }

    @Override
    public void onInterstitialAdLoaded(SingleInterstitial singleInterstitial) {
    }

    @Override
    public void onInterstitialAdFailedToLoad(SingleInterstitial singleInterstitial, String errMsg) {
    }

    @Override
    public void onInterstitialAdOpened(SingleInterstitial singleInterstitial) {
        isAdsShowing = true;
    }

    @Override
    public void onInterstitialAdOpenedFailed(SingleInterstitial singleInterstitial) {
        isAdsShowing = false;
        // As MkMultipleInterstitials: request another ad that is not ready.
        if (mInterstitialAds == null)
            return;
        for (SingleInterstitial interstitial : mInterstitialAds) {
            if (interstitial != singleInterstitial && (!interstitial.isLoaded() || interstitial.isAdExpired())) {
                interstitial.preload("show time out, request next ad_" + (interstitial.getIndex() + 1));
                return;
            }
        }
    }

    @Override
    public void onInterstitialAdLeftApplication(SingleInterstitial singleInterstitial) {
    }

    @Override
    public void onInterstitialAdClosed(SingleInterstitial singleInterstitial) {
        isAdsShowing = false;
        if (mInterstitialAds != null)
            singleInterstitial.preload(AdsMsg.AD_LOG_FROM_CLOSE);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!CustomActivityManager.getInstance().resumeFromInAppActivity(activity) && bInited && mInterstitialAds != null) {
            for (SingleInterstitial interstitial : mInterstitialAds) {
                if (!interstitial.isShowing())
                    interstitial.resume();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (CustomActivityManager.getInstance().isAppBackground() && mInterstitialAds != null) {
            for (SingleInterstitial interstitial : mInterstitialAds) {
                interstitial.pause();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
