/*
 * Wraps one rect ad unit of MkMultipleRects in a RelativeLayout. The first load creates a
 * medium-rectangle AdView, centers it in this layout and requests an ad; later loads reuse that
 * view. Load, fail, open, close and click results go to the owner's current AdsListener and, for
 * request, load and click, to AdsMsg events. A success is also reported back through
 * owner.onRectLoaded. Only the ADMOB and DFP vendor codes are served: any other fails at once, and
 * setActive can block new requests.
 */
package com.common.android.ads.platform.multiple;

import android.content.Context;
import android.widget.RelativeLayout;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.utils.TLog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

/**
 * One rect ad unit of MkMultipleRects: the view the game places, holding the vendor's rectangle ad
 * view once it loads.
 */
@SuppressWarnings({"unused", "rawtypes"})
public class SingleRect extends RelativeLayout {
    private static final String TAG = AdsMsg.AD_LOG_TAG_RECT;

    private MkMultipleRects owner;
    private String adUnitId;
    private String prefix;
    private int vendor = -1;
    private int index;
    private AdView adView;
    private boolean bLoaded = false;
    private boolean bLoading = false;
    private boolean bActive = true;

    protected SingleRect(Context ctx) {
        // Built on the application context, so the view and its AdView hold no Activity.
        super(ctx.getApplicationContext());
    }

    SingleRect(Context ctx, AdUnitEntry entry, int index, MkMultipleRects owner) {
        this(ctx);
        this.owner = owner;
        this.adUnitId = entry.getAdUnitId();
        // The prefix falls back to the vendor key when the entry has none; here it serves only in
        // log and error text.
        this.prefix = entry.getPrefix() != null ? entry.getPrefix() : AdUnitEntry.getVendorKey(entry.getVendor());
        this.vendor = entry.getVendor();
        this.index = index;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public int getIndex() {
        return index;
    }

    public boolean isLoaded() {
        return bLoaded;
    }

    // While inactive, load returns at once; a request already sent still completes.
    void setActive(boolean active) {
        bActive = active;
    }

    /**
     * Requests an ad unless one is on its way or requests are interrupted (main thread).
     */
    void load(String reason) {
        // bLoaded is not checked, so a rect that already loaded can request again through the same
        // AdView.
        if (!bActive || bLoading) {
            return;
        }
        // Logs number rects from 1, so index 0 shows as Ad_1.
        TLog.d(TAG, "Ad_" + (index + 1) + " request (" + reason + "): " + prefix + adUnitId);
        // Only this early failure uses the listener read here; the ad callbacks read the owner's
        // listener again when they run, so a later listener change reaches them.
        final AdsListener listener = owner.getAdsListener();
        if (vendor != AdVendor.AD_VENDOR_ADMOB && vendor != AdVendor.AD_VENDOR_DFP) {
            TLog.e(TAG, "Ad_" + (index + 1) + " failed: no ad SDK for " + prefix);
            if (listener != null) listener.onAdsFailed(AdType.AdTypeRectAds, new AdsErrorCode("no ad SDK for " + prefix));
            return;
        }
        // The AdView and its listener are built on the first load only; later loads call loadAd on
        // the same view.
        if (adView == null) {
            adView = new AdView(getContext());
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            adView.setAdUnitId(adUnitId);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // bLoading is cleared before the owner is told, so owner.onRectLoaded may
                    // start another load right away.
                    bLoading = false;
                    bLoaded = true;
                    TLog.d(TAG, "Ad_" + (index + 1) + " loaded");
                    AdsMsg.sendAdsEvent(AdsMsg.AD_EVENT_LOADED, adUnitId);
                    AdsListener currentListener = owner.getAdsListener();
                    if (currentListener != null) currentListener.onAdsLoaded(AdType.AdTypeRectAds);
                    owner.onRectLoaded(SingleRect.this);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // A failure leaves bLoaded untouched, so a rect that loaded earlier still
                    // reports isLoaded after a failed refresh.
                    bLoading = false;
                    TLog.w(TAG, "Ad_" + (index + 1) + " failed: " + loadAdError.getMessage());
                    AdsListener currentListener = owner.getAdsListener();
                    if (currentListener != null) currentListener.onAdsFailed(AdType.AdTypeRectAds, new AdsErrorCode(loadAdError.getMessage()));
                }

                @Override
                public void onAdOpened() {
                    AdsListener currentListener = owner.getAdsListener();
                    if (currentListener != null) currentListener.onAdsExpanded(AdType.AdTypeRectAds);
                }

                @Override
                public void onAdClosed() {
                    AdsListener currentListener = owner.getAdsListener();
                    if (currentListener != null) currentListener.onAdsCollapsed(AdType.AdTypeRectAds);
                }

                @Override
                public void onAdClicked() {
                    AdsMsg.sendAdsEvent(AdsMsg.AD_EVENT_CLICKED, adUnitId);
                    AdsListener currentListener = owner.getAdsListener();
                    if (currentListener != null) currentListener.onAdsClicked(AdType.AdTypeRectAds);
                }
            });
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(CENTER_IN_PARENT);
            addView(adView, params);
        }
        // bLoading is set before loadAd so a second call made while the request is out is ignored.
        bLoading = true;
        AdsMsg.sendAdsEvent(AdsMsg.AD_EVENT_REQUEST, adUnitId);
        adView.loadAd(new AdRequest.Builder().build());
    }

    void pause() {
        // pause and resume do nothing before the first load has created the AdView.
        if (adView != null) adView.pause();
    }

    void resume() {
        if (adView != null) adView.resume();
    }
}
