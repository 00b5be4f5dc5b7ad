/*
 * Supplies the shared fields and accessors of full-screen ad backends and declares the life cycle
 * each must implement: init, preload, show, pausing and resuming requests, and destroy. Listeners
 * are set here, and subclasses read them when they report events. isLoad is a plain flag that the
 * subclass keeps up to date through setLoad.
 */
package com.common.android.ads.platform;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.listener.AdsListener;

/**
 * Common state for full-screen ad backends (interstitials, house interstitials, rewarded video):
 * ad id, listeners, loaded flag and reload handler. Subclasses supply loading and showing.
 */
public abstract class BaseInterstitial {

    /**
     * True while any full-screen ad is on screen.
     */
    public static boolean isAdsShowing = false;

    protected AdsListener adsListener;
    protected AdsAnalyticsListener adsAnalyticsListener;

    protected String adId;  //广告位ID
    protected Context context;
    /**
     * Written only through setLoad or by subclasses; isLoad() returns it as it is unless a
     * subclass overrides it.
     */
    protected boolean isLoad;
    protected boolean isAutoShow;
    protected boolean isDebug;

    /**
     * Starts null, and nothing in this class creates it, so a subclass must set it before posting
     * to it.
     */
    protected Handler mReloadHandler = null;

    @Deprecated
    public BaseInterstitial(Context context) {
        // An Activity is swapped for its application context so that a backend outliving the
        // screen does not keep that Activity alive.
        if (context instanceof Activity) {
            this.context = context.getApplicationContext();
        } else {
            this.context = context;
        }
    }

    /**
     * Leaves context null.
     */
    public BaseInterstitial() {
    }

    public abstract void initInterstitial();

    public abstract void preload();                  // 预加载广告

    public abstract boolean isPreloaded();

    public abstract boolean show();                  // 显示广告

    public abstract void onDestroy();

    public abstract void recoveryRequests();         // 恢复请求

    public abstract void interruptRequests();        // 中断请求

    public abstract void setAutoShow(boolean isAuto);

    public abstract boolean isAutoShow();

    public String getAdId() {
        return adId;
    }

    public boolean isLoad() {
        return isLoad;
    }

    public void setLoad(boolean isLoad) {
        this.isLoad = isLoad;
    }

    public void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }

    public void setAdsListener(AdsListener adsListener) {
        this.adsListener = adsListener;
    }

    public void setAdsAnalyticsListener(AdsAnalyticsListener adsAnalyticsListener) {
        this.adsAnalyticsListener = adsAnalyticsListener;
    }
}
