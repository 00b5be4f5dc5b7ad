/*
 * Wraps one AdView for one ad unit and tracks three flags: whether a request is pending
 * (bLoading), whether an ad has arrived (bLoaded) and whether requests are allowed (bActive).
 * Requests start through preload, refresh or pickFromQueue, each of which sets bLoading under the
 * object's lock before load runs on the main thread. SDK callbacks clear bLoading and notify the
 * listener. A load is then reported to the owner, and a failure hands the unit to AdsManager's
 * retry queue.
 */
package com.common.android.ads.platform.multiple;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.AdsManager;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.listener.ExtendedAdsListener;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.utils.TLog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

/**
 * One banner ad unit of MkMultipleBanners: its banner view, its load state and its place in
 * AdsManager's retry queues. A failed load puts it in a queue; the queue timer picks it again.
 */
public class SingleBanner {
    private static final String TAG = AdsMsg.AD_LOG_TAG_BANNER;
    /**
     * Event codes for fire; failures pass -1 together with an error.
     */
    private static final int EVENT_LOADED = 0, EVENT_EXPANDED = 1, EVENT_COLLAPSED = 2, EVENT_CLICKED = 3;

    private final Context context;
    private final MkMultipleBanners owner;
    private final String adUnitId;
    private final String prefix;
    private final int vendor;
    private final int index;
    private AdsListener adsListener;
    private AdView adView;
    /**
     * Never set back to false here, so once a unit has loaded it stays eligible for display even
     * after a failed refresh.
     */
    private boolean bLoaded = false;
    /**
     * Set before each request and cleared by its callback, so one unit never has two requests at
     * once.
     */
    private boolean bLoading = false;
    /**
     * False after interruptRequests or destroy. It blocks new requests and keeps failed units out
     * of the retry queue.
     */
    private boolean bActive = true;
    /**
     * Moves loads picked from the queue onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    SingleBanner(Context context, AdUnitEntry entry, int index, AdsListener adsListener, MkMultipleBanners owner) {
        this.context = context;
        this.owner = owner;
        this.adUnitId = entry.getAdUnitId();
        // When the entry has no prefix, the vendor key is used in log lines.
        this.prefix = entry.getPrefix() != null ? entry.getPrefix() : AdUnitEntry.getVendorKey(entry.getVendor());
        this.vendor = entry.getVendor();
        this.index = index;
        this.adsListener = adsListener;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public int getIndex() {
        return index;
    }

    public boolean isActive() {
        return bActive;
    }

    public boolean isLoaded() {
        return bLoaded;
    }

    void setAdsListener(AdsListener adsListener) {
        this.adsListener = adsListener;
    }

    View getAdView() {
        return adView;
    }

    /**
     * Called by AdsManager's queue timer on a pool thread. True when a request was started; the
     * request itself runs on the main thread.
     */
    public synchronized boolean pickFromQueue(final int queueId) {
        // Unlike preload, this does not check bLoaded, so a queue pick can re-request a unit that
        // already holds an ad. False tells the caller that nothing was started.
        if (!bActive || bLoading) {
            return false;
        }
        // Set under the lock before posting, so a second pick made before the post runs is
        // refused.
        bLoading = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                load(AdsMsg.AD_LOG_FROM_QUEUE + queueId);
            }
        });
        return true;
    }

    /**
     * Requests an ad unless one is loaded or on its way (main thread).
     */
    synchronized void preload(String reason) {
        // Loaded units are skipped too, so repeated preload calls do not replace an ad.
        if (!bActive || bLoading || bLoaded) {
            return;
        }
        bLoading = true;
        load(reason);
    }

    /**
     * Requests a new ad for the view on screen (main thread).
     */
    synchronized void refresh() {
        // Loaded units may refresh; only a pending request or an inactive unit blocks it.
        if (!bActive || bLoading) {
            return;
        }
        bLoading = true;
        load("refresh");
    }

    private void load(String reason) {
        TLog.d(TAG, "Ad_" + (index + 1) + " request (" + reason + "): " + prefix + adUnitId);
        if (vendor != AdVendor.AD_VENDOR_ADMOB && vendor != AdVendor.AD_VENDOR_DFP) {
            // No ad SDK exists for this vendor: the load fails and is not queued for a retry.
            synchronized (this) {
                bLoading = false;
            }
            TLog.e(TAG, "Ad_" + (index + 1) + " failed: no ad SDK for " + prefix);
            fire(-1, new AdsErrorCode("no ad SDK for " + prefix));
            return;
        }
        // The AdView is built on the first request and reused for every later one. Its listener
        // routes SDK callbacks to this unit.
        if (adView == null) {
            adView = new AdView(context);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(adUnitId);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    onLoaded();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    onFailed(loadAdError.getMessage());
                }

                @Override
                public void onAdOpened() {
                    fire(EVENT_EXPANDED, null);
                }

                @Override
                public void onAdClosed() {
                    fire(EVENT_COLLAPSED, null);
                }

                @Override
                public void onAdClicked() {
                    // Clicks go to AdsMsg as well as to the listener.
                    AdsMsg.sendAdsEvent(AdsMsg.AD_EVENT_CLICKED, adUnitId);
                    fire(EVENT_CLICKED, null);
                }
            });
        }
        AdsMsg.sendAdsEvent(AdsMsg.AD_EVENT_REQUEST, adUnitId);
        // Each call sends a new request on the same view.
        adView.loadAd(new AdRequest.Builder().build());
    }

    private void onLoaded() {
        // The flags change under the lock because pickFromQueue reads them from a pool thread.
        synchronized (this) {
            bLoading = false;
            bLoaded = true;
        }
        TLog.d(TAG, "Ad_" + (index + 1) + " loaded");
        AdsMsg.sendAdsEvent(AdsMsg.AD_EVENT_LOADED, adUnitId);
        fire(EVENT_LOADED, null);
        // The owner is told last, so the listener hears of the load before the view can be shown.
        owner.onSingleBannerLoaded(this);
    }

    private void onFailed(String error) {
        synchronized (this) {
            bLoading = false;
        }
        TLog.w(TAG, "Ad_" + (index + 1) + " failed: " + error);
        fire(-1, new AdsErrorCode(error));
        // Inactive units are not requeued and must wait for recoveryRequests before any new
        // request.
        if (bActive) {
            AdsManager.getInstance().cacheToQueue(owner.getAdsCount(), this);
        }
    }

    /**
     * Reports one event to the listener (failed when error is set). As for interstitials, only the
     * expanded event goes in its *WithInfo form (it adds the ad id); the others keep their plain
     * form.
     */
    private void fire(int event, AdsErrorCode error) {
        // Read once into a local, so a concurrent setAdsListener cannot swap it in the middle of a
        // dispatch.
        AdsListener listener = adsListener;
        if (listener == null) {
            return;
        }
        AdType type = AdType.AdTypeBannerAds;
        // An error takes precedence over the event code.
        if (error != null) {
            listener.onAdsFailed(type, error);
        } else if (event == EVENT_LOADED) {
            listener.onAdsLoaded(type);
        } else if (event == EVENT_EXPANDED) {
            if (listener instanceof ExtendedAdsListener) ((ExtendedAdsListener) listener).onAdsExpandedWithInfo(type, this);
            else listener.onAdsExpanded(type);
        } else if (event == EVENT_COLLAPSED) {
            listener.onAdsCollapsed(type);
        } else {
            // Any other code, including -1 without an error, is reported as a click.
            listener.onAdsClicked(type);
        }
    }

    void pause() {
        if (adView != null) adView.pause();
    }

    void resume() {
        if (adView != null) adView.resume();
    }

    void interruptRequests() {
        // Blocks only new requests; a request already pending still completes.
        bActive = false;
    }

    void recoveryRequests() {
        bActive = true;
    }

    void destroy() {
        bActive = false;
        // Taken out of the retry queue before the view goes, so the queue timer no longer holds
        // it.
        AdsManager.getInstance().removeFromQueue(this);
        if (adView != null) {
            adView.destroy();
            // Nulled so a later load would build a new view, though bActive stays false until
            // recoveryRequests.
            adView = null;
        }
    }
}
