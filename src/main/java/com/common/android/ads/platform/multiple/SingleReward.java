/*
 * Loads and shows the rewarded ads of one vendor through the Google Mobile Ads SDK. preload starts
 * a waterfall at unit 0; each failure moves to the next unit until one loads or the list runs out,
 * which is reported as one failure. The loaded ad sits in mRewardedAd until show takes it and
 * clears the field, so each ad is shown once and MkMultipleRewards preloads again on close.
 * Interrupt, pause and destroy flags block new requests: recoveryRequests and resume lift the
 * first two and preload, and nothing lifts destroy.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.content.Context;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.listener.AdsListenerWithRewarded;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.List;

/**
 * The rewarded ad of one vendor, element of MkMultipleRewards' container. Its RewardAdUnitEntry
 * holds that vendor's ad units: a load tries them in order until one loads. Reports to the
 * AdsListener (the reward to an AdsListenerWithRewarded) and, by vendor code, to the backend.
 */
public class SingleReward {
    private static final String TAG = AdsMsg.AD_LOG_TAG_REWARDED;

    private final Context context;
    private final RewardAdUnitEntry adUnitEntry;
    private final MkInnerRewardedVideoListener mkInnerListener;
    private AdsListener adsListener;

    private RewardedAd mRewardedAd;
    /**
     * Id of the unit that produced the last loaded ad; it is kept after show so the show,
     * show-failed and click events sent while the ad is displayed carry it.
     */
    private String loadedAdUnitId;
    /**
     * Stays true across the whole waterfall, so a single unit failure does not reopen preload; it
     * clears only on a load or on the final failure.
     */
    private boolean bLoading = false;
    private boolean bShowing = false;
    private boolean bInterrupted = false;
    private boolean bPaused = false;
    private boolean bDestroyed = false;

    public SingleReward(Context context, RewardAdUnitEntry adUnitEntry, AdsListener adsListener, MkInnerRewardedVideoListener mkInnerListener) {
        this.context = context;
        this.adUnitEntry = adUnitEntry;
        this.adsListener = adsListener;
        this.mkInnerListener = mkInnerListener;
    }

    public int getVendor() {
        return adUnitEntry.getVendor();
    }

    public RewardAdUnitEntry getAdUnitEntry() {
        return adUnitEntry;
    }

    public void setAdsListener(AdsListener adsListener) {
        this.adsListener = adsListener;
    }

    public boolean isLoaded() {
        // Turns false as soon as show hands the ad over, not when the ad closes.
        return mRewardedAd != null;
    }

    public boolean isShowing() {
        return bShowing;
    }

    /**
     * Requests the first ad unit unless loading, loaded, interrupted or paused.
     */
    public void preload(String reason) {
        if (bInterrupted || bPaused || bDestroyed || bLoading || isLoaded())
            return;
        TLog.d(TAG, AdVendor.getVendorName(getVendor()) + " request, from " + reason);
        bLoading = true;
        // Units [u1,u2,u3]: u1 fails and loadUnit(1) runs, u2 loads and the chain stops; had u3
        // failed too, loadUnit(3) would report the failure.
        loadUnit(0);
    }

    private void loadUnit(final int position) {
        List<AdUnitEntry> units = adUnitEntry.getAdUnits();
        // An entry with no units fails at once through the same path.
        if (position >= units.size()) {
            onLoadFailed("no ad unit of " + AdVendor.getVendorName(getVendor()) + " loaded");
            return;
        }
        final String unitId = units.get(position).getAdUnitId();
        // Every attempt sends its own request event, so a three-unit waterfall can send three.
        AdsMsg.sendAdsEvent(AdsMsg.AD_EVENT_REQUEST, unitId);
        if (getVendor() == AdVendor.AD_VENDOR_DFP || getVendor() == AdVendor.AD_VENDOR_ADMOB) {
            RewardedAd.load(context, unitId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedAd ad) {
                    // A result that arrives after destroy is dropped: nothing is stored or
                    // reported.
                    if (bDestroyed)
                        return;
                    // The full-screen callback is attached before the ad is stored, so it is in
                    // place before any show.
                    ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdShowedFullScreenContent() {
                            bShowing = true;
                            AdsMsg.sendAdsEvent(AdsMsg.AD_EVENT_SHOWED, loadedAdUnitId);
                            if (adsListener != null)
                                adsListener.onAdsExpanded(AdType.AdTypeRewardedAds);
                            // The inner listener marks MkMultipleRewards as showing an ad.
                            if (mkInnerListener != null)
                                mkInnerListener.onRewardedVideoAdOpened(getVendor());
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // show already took the ad from mRewardedAd, so after a failed show
                            // isLoaded stays false until another preload.
                            bShowing = false;
                            TLog.d(TAG, "show failed: " + adError.getMessage());
                            AdsMsg.sendAdsEvent(AdsMsg.AD_EVENT_SHOW_FAILED, loadedAdUnitId);
                            if (mkInnerListener != null)
                                mkInnerListener.onRewardedVideoAdOpenedFailed(getVendor());
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            bShowing = false;
                            if (adsListener != null)
                                adsListener.onAdsCollapsed(AdType.AdTypeRewardedAds);
                            if (mkInnerListener != null)
                                mkInnerListener.onRewardedVideoAdClosed(getVendor());
                        }

                        @Override
                        public void onAdClicked() {
                            AdsMsg.sendAdsEvent(AdsMsg.AD_EVENT_CLICKED, loadedAdUnitId);
                            if (adsListener != null)
                                adsListener.onAdsClicked(AdType.AdTypeRewardedAds);
                            if (mkInnerListener != null)
                                mkInnerListener.onRewardedVideoAdLeftApplication(getVendor());
                        }
                    });
                    bLoading = false;
                    mRewardedAd = ad;
                    loadedAdUnitId = unitId;
                    TLog.d(TAG, "Ad unit " + unitId + " loaded");
                    AdsMsg.sendAdsEvent(AdsMsg.AD_EVENT_LOADED, unitId);
                    if (adsListener != null)
                        adsListener.onAdsLoaded(AdType.AdTypeRewardedAds);
                    if (mkInnerListener != null)
                        mkInnerListener.onRewardedVideoAdLoaded(getVendor());
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    TLog.d(TAG, "Ad unit " + unitId + " failed: " + loadAdError.getMessage());
                    // Single unit failures reach no listener; only running out of units calls
                    // onLoadFailed.
                    loadUnit(position + 1);
                }
            });
        } else {
            // TT-, MINTEGRAL-: no SDK for them exists in this build.
            onLoadFailed("no ad SDK for vendor " + AdVendor.getVendorName(getVendor()));
        }
    }

    private void onLoadFailed(String errMsg) {
        // Ends the waterfall: bLoading is cleared so a later preload can start over from unit 0.
        bLoading = false;
        TLog.d(TAG, errMsg);
        if (adsListener != null)
            adsListener.onAdsFailed(AdType.AdTypeRewardedAds, new AdsErrorCode(errMsg));
        if (mkInnerListener != null)
            mkInnerListener.onRewardedVideoAdFailedToLoad(getVendor(), errMsg);
    }

    /**
     * Shows the loaded ad over the top Activity; the reward goes to an AdsListenerWithRewarded.
     */
    public boolean show() {
        if (!isLoaded())
            return false;
        // Falls back to the main activity when there is no top activity; with neither, the ad
        // stays loaded and false is returned.
        Activity activity = CustomActivityManager.getInstance().getTopActivity();
        if (activity == null)
            activity = CustomActivityManager.getInstance().getMainActivity();
        if (activity == null) {
            TLog.w(TAG, "show failed: no activity");
            return false;
        }
        RewardedAd ad = mRewardedAd;
        // The field is cleared before showing, so a second show returns false and preload may
        // fetch the next ad while this one is on screen.
        mRewardedAd = null;
        ad.show(activity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                TLog.d(TAG, "onRewarded: " + rewardItem.getType() + " x " + rewardItem.getAmount());
                // The reward goes only to a listener that implements AdsListenerWithRewarded; a
                // plain AdsListener hears nothing of it.
                if (adsListener instanceof AdsListenerWithRewarded)
                    ((AdsListenerWithRewarded) adsListener).onRewarded(rewardItem.getType(), rewardItem.getAmount(), false);
            }
        });
        return true;
    }

    public void interruptRequests() {
        // Only new requests are blocked; a waterfall already running carries on and a loaded ad is
        // kept.
        bInterrupted = true;
    }

    public void recoveryRequests() {
        bInterrupted = false;
        preload(AdsMsg.AD_LOG_FROM_RECOVERY);
    }

    public void pause() {
        bPaused = true;
    }

    public void resume() {
        bPaused = false;
        preload(AdsMsg.AD_LOG_FROM_RESUME);
    }

    public void destroy() {
        // Permanent: no method clears the flag, so this instance never loads again.
        bDestroyed = true;
        mRewardedAd = null;
    }
}
