/*
 * Holds one full-screen ad unit through its load, show and reload cycle. preload picks one of two
 * paths from vendor and prefix: the Google interstitial path or the custom-format cross-promo
 * path. Both paths end in onLoaded or onLoadFailed, which update the flags and notify adsListener
 * and then mkInnerListener. On failure the unit goes to AdsManager's retry queue, whose
 * pickFromQueue posts preload back to the main thread. show consumes a loaded ad once, either
 * through the Google SDK or by starting DfpCustomCrossVideoInterstitialActivity, and the show
 * callbacks then drive onShowed, onClosed and onClicked. Instances come only from Builder, and
 * destroy must come last, since it blocks late callbacks and drops queued work.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.AdsManager;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.listener.ExtendedAdsListener;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.List;

import android.content.Intent;
import android.text.TextUtils;

import com.common.android.ads.platform.multiple.promoad.PromoAdCreativeManager;
import com.common.android.ads.platform.multiple.promoad.PromoAdStateListener;
import com.common.android.ads.platform.multiple.videonative.DfpCustomCrossAdBridge;
import com.common.android.ads.platform.multiple.videonative.DfpCustomCrossBean;
import com.common.android.ads.platform.multiple.videonative.DfpCustomCrossVideoInterstitialActivity;
import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;
import com.common.android.ads.platform.multiple.videonative.DfpCustomTemplateAdsListener;
import com.common.android.utils.AppUtils;
import com.common.android.utils.MD5Util;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import java.io.File;
import java.util.ArrayList;

/**
 * One full-screen ad unit of a backend (MkMultipleInterstitials, or the house backend with type
 * 1). Loads through the SDK its vendor/prefix names, reports to the AdsListener and to the
 * backend's MkInnerInterstitialListener, and on a failed load puts itself in AdsManager's retry
 * queue.
 */
public class SingleInterstitial {
    /** A loaded ad is shown only within this time. */
    private static final long AD_EXPIRE_TIME = 60 * 60 * 1000;

    /**
     * Used for every SDK request and for the files directory; it is set only through Builder's
     * constructor.
     */
    private Context context;
    private AdsListener adsListener;
    private MkInnerInterstitialListener mkInnerListener;
    /**
     * Stays -1 until Builder.setAdVendor; preload compares it with AdVendor constants to pick the
     * loader.
     */
    private int vendor = -1;
    private String adUnitId;
    /**
     * Zero-based; logs show it as Ad_(index + 1), so index 0 logs as Ad_1.
     */
    private int index;
    /**
     * Also selects the cross-promo path when it equals DFP_VIDEO_NATIVE or DFP_IMAGE_NATIVE, and
     * when set it is logged before the unit id in place of the vendor name.
     */
    private String prefix;
    /**
     * Custom format id passed to forCustomFormatAd on the cross-promo path.
     */
    private String extra;
    /**
     * Only its size is read, as the first argument of cacheToQueue after a failed load.
     */
    private List<SingleInterstitial> container;
    /**
     * A value of 1 makes this a house interstitial, both for the log tag and for the AdType
     * reported to listeners.
     */
    private int type = 0;

    /**
     * Google ad from the last successful load; show() clears it, so each loaded ad is shown once.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * True from preload until onLoaded or onLoadFailed; it blocks duplicate requests and gates the
     * promo listener's results.
     */
    private boolean bLoading = false;
    private boolean bLoaded = false;
    private boolean bShowing = false;
    /**
     * bInterrupted and bPaused both stop preload and pickFromQueue, but recoveryRequests and
     * resume clear them separately, so a unit that is both interrupted and paused loads again only
     * after both are cleared.
     */
    private boolean bInterrupted = false;
    private boolean bPaused = false;
    /**
     * Set only by destroy and never cleared; late SDK, promo and download callbacks check it.
     */
    private boolean bDestroyed = false;
    /**
     * Set in onLoaded; isAdExpired measures the ad's age from it.
     */
    private long loadedTime = 0;
    /**
     * Main-looper handler for queue picks and promo results; destroy removes everything still
     * posted on it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private SingleInterstitial() {
    }

    /**
     * Null, or any type other than 1, gets the normal interstitial tag.
     */
    public static String getLogTag(SingleInterstitial singleInterstitial) {
        if (singleInterstitial != null && singleInterstitial.getType() == 1)
            return AdsMsg.AD_LOG_TAG_HOUSE_INTERSTITIAL;
        return AdsMsg.AD_LOG_TAG_INTERSTITIAL;
    }

    private String tag() {
        return getLogTag(this);
    }

    /**
     * Every listener callback reports this type, so a house unit never reports
     * AdTypeInterstitialAds.
     */
    private AdType getAdType() {
        return type == 1 ? AdType.AdTypeHouseInterstitialAds : AdType.AdTypeInterstitialAds;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public int getVendor() {
        return vendor;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getExtra() {
        return extra;
    }

    /** 1 = house interstitial; anything else a normal interstitial. */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setAdsListener(AdsListener adsListener) {
        this.adsListener = adsListener;
    }

    public boolean isActive() {
        return !bInterrupted && !bDestroyed;
    }

    public boolean isLoaded() {
        return bLoaded;
    }

    public boolean isShowing() {
        return bShowing;
    }

    /**
     * Example: an ad loaded at time t and checked at t plus one hour plus 1 ms gives true; an ad
     * that is not loaded is never expired.
     */
    public boolean isAdExpired() {
        return bLoaded && System.currentTimeMillis() - loadedTime > AD_EXPIRE_TIME;
    }

    /**
     * Called by AdsManager's queue timer on a scheduler thread. Returns true when the ad leaves the
     * queue: the load is posted to the main thread (preload skips it if already loading or loaded).
     */
    public boolean pickFromQueue(final int queueId) {
        // An interrupted, paused or destroyed unit answers false without posting anything.
        if (!isActive() || bPaused)
            return false;
        // The timer runs off the main thread; posting keeps preload and the SDK load on the main
        // looper and lets destroy cancel a pending pick.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                preload(AdsMsg.AD_LOG_FROM_QUEUE + queueId);
            }
        });
        return true;
    }

    /**
     * Requests the ad unless it is loading, already loaded and fresh, interrupted or paused. The
     * loader is chosen by vendor and prefix.
     */
    public void preload(String reason) {
        if (!isActive() || bPaused) {
            TLog.d(tag(), "Ad_" + (index + 1) + " request skipped (interrupted or paused), from " + reason);
            return;
        }
        // A request in flight, or a fresh loaded ad, ends here silently; an expired ad (for
        // example one loaded 61 minutes ago) falls through and is requested again.
        if (bLoading || (bLoaded && !isAdExpired()))
            return;
        TLog.d(tag(), "Ad_" + (index + 1) + " request " + (prefix != null ? prefix : AdVendor.getVendorName(vendor)) + adUnitId + ", from " + reason);
        // Clearing bLoaded first makes show() refuse the expired ad while the new request runs,
        // and bLoading then blocks a second preload until a result arrives.
        bLoaded = false;
        bLoading = true;
        // The request event is sent before the vendor branch, so an unsupported prefix still logs
        // a request followed by a failure.
        AdsMsg.sendAdsEvent(AdsMsg.AD_EVENT_REQUEST, adUnitId);
        // DFP and AdMob units both load through the Google InterstitialAd API.
        if (vendor == AdVendor.AD_VENDOR_DFP || vendor == AdVendor.AD_VENDOR_ADMOB) {
            loadGoogleInterstitial();
        } else if (vendor == AdVendor.AD_VENDOR_DFP_CUSTOM_PROMO
                || AdVendor.DFP_VIDEO_NATIVE.equals(prefix) || AdVendor.DFP_IMAGE_NATIVE.equals(prefix)) {
            // Cross-promo creatives: a custom-format ad, shown by DfpCustomCrossVideoInterstitialActivity.
            loadCrossPromo();
        } else {
            // TT-, MINTEGRAL- and unknown prefixes: no SDK for them exists in this build.
            onLoadFailed("no ad SDK for vendor prefix " + prefix);
        }
    }

    private void loadGoogleInterstitial() {
        InterstitialAd.load(context, adUnitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                // A load that finishes after destroy is dropped, so the ad is neither kept nor
                // reported.
                if (bDestroyed)
                    return;
                mInterstitialAd = ad;
                // The content callback is attached before onLoaded, so it is already in place when
                // a listener reacting to the load calls show().
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        onShowed();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        onShowFailed(adError.getMessage());
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        onClosed();
                    }

                    @Override
                    public void onAdClicked() {
                        onClicked();
                    }
                });
                onLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Failures go through onLoadFailed even after destroy; in that case it skips only
                // the requeue.
                onLoadFailed(loadAdError.getMessage());
            }
        });
    }

    /**
     * Shows the loaded ad over the top Activity. Returns false when nothing fresh is loaded or no
     * Activity is there to show it.
     */
    public boolean show() {
        // Besides bLoaded, mCrossBean or mInterstitialAd must exist, because each load path sets
        // only one of them.
        if (!bLoaded || isAdExpired() || (mCrossBean == null && mInterstitialAd == null))
            return false;
        // Falls back to the main Activity when no top Activity is tracked.
        Activity activity = CustomActivityManager.getInstance().getTopActivity();
        if (activity == null)
            activity = CustomActivityManager.getInstance().getMainActivity();
        if (activity == null) {
            TLog.w(tag(), "Ad_" + (index + 1) + " show failed: no activity");
            return false;
        }
        // If both are set, the cross-promo bean takes precedence over a Google ad.
        if (mCrossBean != null)
            return showCrossPromo(activity);
        InterstitialAd ad = mInterstitialAd;
        // State is cleared before ad.show, so a second show() returns false and bLoaded does not
        // block the next preload.
        mInterstitialAd = null;
        bLoaded = false;
        ad.show(activity);
        return true;
    }

    // ---- cross-promo creatives (DFP_CUSTOM_PROMO-, DFP_VIDEO_NATIVE-, DFP_IMAGE_NATIVE-) --------

    /** Text asset of a DFP_CUSTOM_PROMO custom-format ad that carries the promo JSON array. */
    private static final String PROMO_JSON_ASSET = "promo_json";
    /**
     * Set by onCrossCreativeReady and cleared by loadCrossPromo and showCrossPromo; while it is
     * set, show() goes to the promo activity.
     */
    private DfpCustomCrossBean mCrossBean;

    /**
     * Requests the custom-format ad whose format id is the id's extra. A DFP_CUSTOM_PROMO ad
     * carries promo JSON for PromoAdCreativeManager; a video/image native ad its asset urls.
     */
    private void loadCrossPromo() {
        // Dropping the old bean first keeps a creative from an earlier load from being shown in
        // place of this one.
        mCrossBean = null;
        new AdLoader.Builder(context, adUnitId)
                .forCustomFormatAd(extra, new NativeCustomFormatAd.OnCustomFormatAdLoadedListener() {
                    @Override
                    public void onCustomFormatAdLoaded(NativeCustomFormatAd ad) {
                        if (bDestroyed)
                            return;
                        // DFP_CUSTOM_PROMO units read the promo JSON text asset, while the video
                        // and image native prefixes download asset urls instead.
                        if (vendor == AdVendor.AD_VENDOR_DFP_CUSTOM_PROMO)
                            handlePromoJson(ad.getText(PROMO_JSON_ASSET));
                        else
                            downloadCrossAssets(ad);
                    }
                }, null)
                .withAdListener(new AdListener() {
                    // Only load failures are handled here; a successful load arrives in the
                    // custom-format listener above.
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        onLoadFailed(loadAdError.getMessage());
                    }
                })
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    /** The promos are kept per app package; the picked promo's assets arrive in the listener. */
    private void handlePromoJson(CharSequence json) {
        // A missing or empty asset fails the load at once, which also requeues the unit.
        if (json == null || TextUtils.isEmpty(json.toString())) {
            onLoadFailed("custom ad without " + PROMO_JSON_ASSET);
            return;
        }
        // The package name is the key, so every unit in the app shares one promo set in
        // PromoAdCreativeManager.
        String key = context.getApplicationContext().getPackageName();
        PromoAdCreativeManager manager = PromoAdCreativeManager.getInstance();
        // The outcome comes back asynchronously through mPromoAdStateListener, not from these
        // calls.
        manager.handlePromoAdCreativeJson(key, adUnitId, json.toString(), mPromoAdStateListener);
        manager.getPromoAdCreativeByKey(key).checkCurrentPromoAdIsChanged();
    }

    /** PromoAdCreative calls back on any thread: the results go to the main thread. */
    private final PromoAdStateListener mPromoAdStateListener = new PromoAdStateListener() {
        @Override
        public void onPromoAdAssetDownloaded(final DfpCustomPromo promo) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only an outstanding request takes the promo; assets that arrive after a load
                    // result or after destroy are ignored.
                    if (bLoading && !bDestroyed) {
                        // The screen reports this unit and appends its project id to the click url.
                        DfpCustomCrossBean bean = new DfpCustomCrossBean(adUnitId, mCrossListener, promo);
                        bean.setAdUnit(adUnitId);
                        onCrossCreativeReady(bean);
                    }
                }
            });
        }

        @Override
        public void onPromoAdChanged(final DfpCustomPromo promo) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A change to no promo while loading fails the request; a change to a real
                    // promo is left to the asset-downloaded callback.
                    if (bLoading && promo == null)
                        onLoadFailed("no promo available");
                }
            });
        }

        @Override
        public void onPromoAdUpdated(DfpCustomPromo promo) {
        }
    };

    /** Downloads the video and image the ad names; loaded when at least one is in the files dir. */
    private void downloadCrossAssets(final NativeCustomFormatAd ad) {
        // Only non-empty video_url and image_url texts are collected, in that order.
        final List<String> urls = new ArrayList<>();
        for (String asset : new String[]{"video_url", "image_url"}) {
            CharSequence url = ad.getText(asset);
            if (url != null && !TextUtils.isEmpty(url.toString()))
                urls.add(url.toString());
        }
        if (urls.isEmpty()) {
            onLoadFailed("custom ad without video_url or image_url");
            return;
        }
        final String dir = context.getFilesDir().getAbsolutePath();
        // One-element arrays act as counters the anonymous listeners can change; pending holds the
        // full count before any download starts, because a cached file completes synchronously
        // inside the loop below.
        final int[] pending = {urls.size()};
        final boolean[] anyLoaded = {false};
        for (final String url : urls) {
            // The file name is the MD5 of the url plus its extension, the same naming that
            // DfpCustomPromo.isFileCached checks.
            String fileName = MD5Util.encodeByMD5(url) + AppUtils.getFileExtFromUrl(url);
            OnDownloadListener listener = new OnDownloadListener() {
                @Override
                public void onDownloadComplete() {
                    done(true);
                }

                @Override
                public void onError(com.downloader.Error error) {
                    TLog.d(tag(), "Ad_" + (index + 1) + " asset " + url + " failed: " + error.getServerErrorMessage());
                    done(false);
                }

                // Runs once per url, and only the last call decides the result. Example: the video
                // fails and the image succeeds, so pending goes from 2 to 1 to 0 with anyLoaded
                // true and the bean is reported loaded; if both fail, the load fails.
                private void done(boolean loaded) {
                    anyLoaded[0] |= loaded;
                    if (--pending[0] > 0 || bDestroyed)
                        return;
                    if (anyLoaded[0])
                        onCrossCreativeReady(new DfpCustomCrossBean(adUnitId, mCrossListener, ad));
                    else
                        onLoadFailed("cross-promo assets not downloaded");
                }
            };
            // A file already in the files dir counts as downloaded and is not fetched again.
            if (new File(dir, fileName).exists())
                listener.onDownloadComplete();
            else
                PRDownloader.download(url, dir, fileName).build().start(listener);
        }
    }

    /**
     * The bridge receives the bean before onLoaded; show later passes only the bean's unique id to
     * DfpCustomCrossVideoInterstitialActivity.
     */
    private void onCrossCreativeReady(DfpCustomCrossBean bean) {
        mCrossBean = bean;
        DfpCustomCrossAdBridge.getInstance().addNativeBean(bean);
        onLoaded();
    }

    /** The activity's callbacks; a close before any impression means the creative failed to show. */
    private final DfpCustomTemplateAdsListener mCrossListener = new DfpCustomTemplateAdsListener() {
        @Override
        public void onCustomCrossAdsImpression(String id) {
            // Keeps repeated impression calls from reporting the ad as shown more than once.
            if (!bShowing)
                onShowed();
        }

        @Override
        public void onCustomCrossAdsClick(String id) {
            onClicked();
        }

        @Override
        public void onCustomCrossAdsClose(String id) {
            if (bShowing)
                onClosed();
            else
                onShowFailed("cross-promo creative not shown");
        }
    };

    /**
     * Clears the bean and bLoaded before starting the activity, as show() does for the Google ad,
     * and always returns true.
     */
    private boolean showCrossPromo(Activity activity) {
        Intent intent = new Intent(activity, DfpCustomCrossVideoInterstitialActivity.class);
        intent.putExtra(DfpCustomCrossVideoInterstitialActivity.UNIQUE_ID_KEY, mCrossBean.getUniqueID());
        mCrossBean = null;
        bLoaded = false;
        activity.startActivity(intent);
        return true;
    }

    // ---- results of the vendor SDK -------------------------------------------------------------

    private void onLoaded() {
        // Flags and loadedTime change before the listeners run, so a listener that calls show()
        // sees a fresh loaded ad; adsListener is told before mkInnerListener.
        bLoading = false;
        bLoaded = true;
        loadedTime = System.currentTimeMillis();
        TLog.d(tag(), "Ad_" + (index + 1) + " loaded");
        AdsMsg.sendAdsEvent(AdsMsg.AD_EVENT_LOADED, adUnitId);
        if (adsListener != null)
            adsListener.onAdsLoaded(getAdType());
        if (mkInnerListener != null)
            mkInnerListener.onInterstitialAdLoaded(this);
    }

    /**
     * Listeners are notified even after destroy, but the unit is requeued only while it is not
     * destroyed.
     */
    private void onLoadFailed(String errMsg) {
        bLoading = false;
        bLoaded = false;
        TLog.d(tag(), "Ad_" + (index + 1) + " failed to load: " + errMsg);
        if (adsListener != null)
            adsListener.onAdsFailed(getAdType(), new AdsErrorCode(errMsg));
        if (mkInnerListener != null)
            mkInnerListener.onInterstitialAdFailedToLoad(this, errMsg);
        // The first argument is the size of the backend's list, or 1 without a list; for example,
        // a container of three units passes 3.
        if (!bDestroyed)
            AdsManager.getInstance().cacheToQueue(container != null ? container.size() : 1, this);
    }

    private void onShowed() {
        // Set before the listeners run; mCrossListener and onClosed rely on it to tell a close
        // after showing from a close before showing.
        bShowing = true;
        AdsMsg.sendAdsEvent(AdsMsg.AD_EVENT_SHOWED, adUnitId);
        // Only the expanded event goes in its *WithInfo form (it adds the ad id); the others keep
        // their plain form.
        if (adsListener instanceof ExtendedAdsListener)
            ((ExtendedAdsListener) adsListener).onAdsExpandedWithInfo(getAdType(), this);
        else if (adsListener != null)
            adsListener.onAdsExpanded(getAdType());
        if (mkInnerListener != null)
            mkInnerListener.onInterstitialAdOpened(this);
    }

    /**
     * Only the event log and mkInnerListener hear of a failed show; adsListener gets no callback.
     */
    private void onShowFailed(String errMsg) {
        bShowing = false;
        TLog.d(tag(), "Ad_" + (index + 1) + " failed to show: " + errMsg);
        AdsMsg.sendAdsEvent(AdsMsg.AD_EVENT_SHOW_FAILED, adUnitId);
        if (mkInnerListener != null)
            mkInnerListener.onInterstitialAdOpenedFailed(this);
    }

    private void onClosed() {
        bShowing = false;
        if (adsListener != null)
            adsListener.onAdsCollapsed(getAdType());
        if (mkInnerListener != null)
            mkInnerListener.onInterstitialAdClosed(this);
    }

    /**
     * A click is reported to mkInnerListener as leaving the application.
     */
    private void onClicked() {
        AdsMsg.sendAdsEvent(AdsMsg.AD_EVENT_CLICKED, adUnitId);
        if (adsListener != null)
            adsListener.onAdsClicked(getAdType());
        if (mkInnerListener != null)
            mkInnerListener.onInterstitialAdLeftApplication(this);
    }

    // ---- requests control ----------------------------------------------------------------------

    public void interruptRequests() {
        // Stops new requests only; a load already running still completes and reports.
        bInterrupted = true;
    }

    /**
     * Reloads when no fresh ad is held; if the unit is also paused or destroyed, preload logs a
     * skip instead.
     */
    public void recoveryRequests() {
        bInterrupted = false;
        if (!bLoaded || isAdExpired())
            preload(AdsMsg.AD_LOG_FROM_RECOVERY);
    }

    /**
     * Only blocks new requests; an ad already held stays showable.
     */
    public void pause() {
        bPaused = true;
    }

    public void resume() {
        bPaused = false;
        if (!bLoaded || isAdExpired())
            preload(AdsMsg.AD_LOG_FROM_RESUME);
    }

    /**
     * bDestroyed is set first and never cleared, so callbacks from loads still running end at
     * their destroyed checks; pending handler posts and the queue entry are then removed.
     */
    public void destroy() {
        bDestroyed = true;
        mInterstitialAd = null;
        bLoaded = false;
        mHandler.removeCallbacksAndMessages(null);
        AdsManager.getInstance().removeFromQueue(this);
    }

    /**
     * Every setter writes into the one instance created with the Builder; build returns that same
     * instance, so setters called after build still change it.
     */
    public static class Builder {
        private final SingleInterstitial ad = new SingleInterstitial();

        /**
         * The context is required, since preload and the cross-promo downloads use it.
         */
        public Builder(Context context) {
            ad.context = context;
        }

        public Builder setAdListener(AdsListener adsListener) {
            ad.adsListener = adsListener;
            return this;
        }

        public Builder setMkCustomInterstitialListener(MkInnerInterstitialListener listener) {
            ad.mkInnerListener = listener;
            return this;
        }

        public Builder setAdVendor(int vendor) {
            ad.vendor = vendor;
            return this;
        }

        public Builder setAdID(String adUnitId) {
            ad.adUnitId = adUnitId;
            return this;
        }

        public Builder setIndex(int index) {
            ad.index = index;
            return this;
        }

        public Builder setAdPrefix(String prefix) {
            ad.prefix = prefix;
            return this;
        }

        public Builder setExtra(String extra) {
            ad.extra = extra;
            return this;
        }

        public Builder setContainer(List<SingleInterstitial> container) {
            ad.container = container;
            return this;
        }

        public SingleInterstitial build() {
            return ad;
        }
    }
}
