/*
 * Singleton facade for rewarded video ads that forwards each call to a shared BaseInterstitial
 * taken from MkMultipleRewards.getInstance() in init(). Every forwarding method checks the
 * delegate for null. preload and recoveryRequests also need setInited(true) first. The static
 * onDestroy destroys the delegate and clears _instance, so the next getInstance builds a new
 * facade with inited false.
 */
package com.common.android.ads;

import android.app.Activity;
import android.content.Context;

import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.BaseInterstitial;
import com.common.android.ads.platform.multiple.MkMultipleRewards;

/**
 * 激励视频广告管理类
 */
public class RewardedAds {
    /**
     * Private, so a subclass cannot replace it directly; only init() assigns it.
     */
    private BaseInterstitial mRewarded;

    /**
     * Gate for preload and recoveryRequests; starts false and changes only through setInited.
     */
    protected static RewardedAds _instance;
    private boolean bInited = false;

    public boolean isInited() {
        return bInited;
    }

    public void setInited(boolean bInited) {
        this.bInited = bInited;
    }

    protected Context context;

    /**
     * Used by getInstance(); leaves context null.
     */
    protected RewardedAds() {
        init();
    }

    /**
     * 获取对象
     *
     * @deprecated {@link #getInstance()}
     */
    @Deprecated
    public static RewardedAds getInstance(Context context) {
        // This overload does no locking. When an instance already exists, the passed context is
        // ignored.
        if (_instance == null) {
            _instance = new RewardedAds(context);
        }

        return _instance;
    }

    /**
     * 获取对象
     */
    public static RewardedAds getInstance() {
        // Checked outside the lock and again inside it, so concurrent first calls do not both
        // construct an instance.
        if (_instance == null) {
            synchronized (RewardedAds.class) {
                if (_instance == null) {
                    _instance = new RewardedAds();
                }
            }
        }

        return _instance;
    }

    @Deprecated
    protected RewardedAds(Context context) {
        // An Activity is swapped for its application context so the static singleton does not keep
        // the Activity reachable.
        if (context instanceof Activity) {
            this.context = context.getApplicationContext();
        } else {
            this.context = context;
        }

        init();
    }

    /**
     * Public, so callers can call it again to fetch the delegate from MkMultipleRewards anew.
     */
    public void init() {
        mRewarded = MkMultipleRewards.getInstance();
    }

    /**
     * 设置广告监听器
     */
    public void setAdsListener(AdsListener listener) {
        if (mRewarded != null) {
            mRewarded.setAdsListener(listener);
        }
    }

    /**
     * 恢复因调用{@link #interruptRequests()} 而中断的请求，调用此方法之后，{@link #preload()} 才能生效
     */
    public void recoveryRequests() {
        // Needs both a delegate and setInited(true); otherwise the call is silently dropped.
        if (mRewarded != null && isInited()) {
            mRewarded.recoveryRequests();
        }
    }

    /**
     * 中断请求，调用此方法之后，{@link #recoveryRequests()} 才能生效
     */
    public void interruptRequests() {
        // This call does not check the inited flag, so requests can be interrupted before
        // initialisation.
        if (mRewarded != null) {
            mRewarded.interruptRequests();
        }
    }

    /**
     * 预加载广告
     */
    public void preload() {
        // Needs both a delegate and setInited(true); otherwise the call is silently dropped.
        if (mRewarded != null && isInited()) {
            mRewarded.preload();
        }
    }

    /**
     * 返回是否已经预加载广告
     *
     * @return true：已经预加载，false：没有预加载
     */
    public boolean isPreloaded() {
        // Reports false when there is no delegate, the same as when nothing has been preloaded.
        if (mRewarded != null) {
            return mRewarded.isPreloaded();
        }
        return false;
    }

    /**
     * 设置是否已经预加载广告
     *
     * @param isLoaded true：已经预加载，false：没有预加载
     */
    @Deprecated
    protected void setPreloadState(boolean isLoaded) {
        if (mRewarded != null) {
            // Writes the delegate's load flag directly, without loading anything.
            mRewarded.setLoad(isLoaded);
        }
    }

    /**
     * 显示广告
     */
    public boolean show() {
        // Returns the delegate's result, or false when there is no delegate.
        if (mRewarded != null) {
            return mRewarded.show();
        }
        return false;
    }

    /**
     * 设置是否广告加载完毕后自动显示广告
     *
     * @param isAuto true：是自动显示，false：不是自动显示
     */
    @Deprecated
    protected void setAutoShow(boolean isAuto) {
        if (mRewarded != null) {
            mRewarded.setAutoShow(isAuto);
        }
    }

    /**
     * 是否是广告加载完毕后自动显示广告
     *
     * @return true：是自动显示，false：不是自动显示
     */
    @Deprecated
    protected boolean isAutoShow() {
        if (mRewarded != null) {
            return mRewarded.isAutoShow();
        }

        return false;
    }


    /**
     * 设置是否是调试模式
     */
    public void setDebugMode(boolean isDebug) {
        if (mRewarded != null) {
            mRewarded.setDebug(isDebug);
        }
    }

    /**
     * 销毁资源，可以在Activity的onDestroy方法中调用此方法
     */
    public static void onDestroy() {
        // Only the delegate is destroyed here; the inited flag is lost with the discarded facade
        // and has to be set again on the next instance.
        if (_instance != null) {
            if (_instance.mRewarded != null) {
                _instance.mRewarded.onDestroy();
            }

            _instance = null;
        }
    }

    /**
     * 设置广告数据采集监听器
     */
    public void setAdsAnalyticsListener(AdsAnalyticsListener adsAnalyticsListener) {
        if (mRewarded != null) {
            mRewarded.setAdsAnalyticsListener(adsAnalyticsListener);
        }
    }
}
