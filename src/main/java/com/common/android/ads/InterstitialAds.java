/*
 * Singleton facade for interstitial ads that forwards each call to a shared BaseInterstitial taken
 * from MkMultipleInterstitials.getInstance() during construction. Every forwarding method checks
 * the delegate for null first. preload and recoveryRequests also need the inited flag, so a caller
 * must call setInited(true) before either has any effect. The static onDestroy destroys the
 * delegate and clears the singleton, so the next getInstance call builds a fresh facade and
 * fetches the delegate again.
 */
package com.common.android.ads;

import android.app.Activity;
import android.content.Context;

import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.BaseInterstitial;
import com.common.android.ads.platform.multiple.MkMultipleInterstitials;

/**
 * 插屏广告管理类
 */
public class InterstitialAds {
    /**
     * Delegate that does the ad work; init() assigns it during construction.
     */
    protected BaseInterstitial mInterstitial;

    protected static InterstitialAds instance;
    /**
     * Gate for preload and recoveryRequests. It starts false and changes only through setInited,
     * so both calls do nothing until a caller sets it to true.
     */
    private boolean bInited = false;

    public boolean isInited() {
        return bInited;
    }

    public void setInited(boolean bInited) {
        this.bInited = bInited;
    }

    /**
     * Set only by the deprecated Context constructor. An Activity is swapped for its application
     * context so the long-lived singleton does not keep the Activity reachable.
     */
    private Context context;

    /**
     * Used by getInstance(); leaves context null.
     */
    protected InterstitialAds() {
        init();
    }

    /**
     * 获取对象
     *
     * @deprecated {@link #getInstance()}
     */
    @Deprecated
    public static InterstitialAds getInstance(Context context) {
        // This overload does no locking. When an instance already exists, the passed context is
        // ignored.
        if (instance == null) {
            instance = new InterstitialAds(context);
        }

        return instance;
    }

    /**
     * 获取对象
     */
    public static InterstitialAds getInstance() {
        // Checked outside the lock and again inside it, so concurrent first calls do not both
        // construct an instance.
        if (instance == null) {
            synchronized (InterstitialAds.class) {
                if (instance == null) {
                    instance = new InterstitialAds();
                }
            }
        }

        return instance;
    }

    @Deprecated
    protected InterstitialAds(Context context) {
        // The application context outlives any single screen, which suits an object kept in a
        // static field.
        if (context instanceof Activity) {
            this.context = context.getApplicationContext();
        } else {
            this.context = context;
        }

        init();
    }

    protected void init() {
        // The delegate is itself a singleton, so a facade rebuilt after onDestroy receives
        // whatever MkMultipleInterstitials returns at that time.
        mInterstitial = MkMultipleInterstitials.getInstance();
    }

    /**
     * 预加载广告
     */
    public void preload() {
        // Needs both a delegate and setInited(true); otherwise the call is silently dropped.
        if (mInterstitial != null && isInited()) {
            mInterstitial.preload();
        }
    }

    /**
     * 获取是否预加载了广告
     *
     * @return true：是，false：否
     * @deprecated
     */
    @Deprecated
    protected boolean isPreloaded() {
        if (mInterstitial != null) {
            return mInterstitial.isLoad();
        }
        return false;
    }

    /**
     * 显示插屏广告
     */
    public boolean show() {
        // Returns the delegate's result, or false when there is no delegate.
        if (mInterstitial != null) {
            return mInterstitial.show();
        }
        return false;
    }

    /**
     * 恢复因调用{@link #interruptRequests()} 而中断的请求，调用此方法之后，{@link #preload()} 才能生效
     */
    public void recoveryRequests() {
        if (mInterstitial != null && isInited()) {
            mInterstitial.recoveryRequests();
        }
    }

    /**
     * 中断请求，调用此方法之后，{@link #recoveryRequests()} 才能生效
     */
    public void interruptRequests() {
        // Unlike recoveryRequests, this does not check the inited flag, so requests can be
        // interrupted before initialisation.
        if (mInterstitial != null) {
            mInterstitial.interruptRequests();
        }
    }

    /**
     * 设置是否广告加载完毕后，自动显示广告
     *
     * @param isAuto true：是，false：否
     * @deprecated
     */
    @Deprecated
    protected void setAutoShow(boolean isAuto) {
        if (mInterstitial != null) {
            mInterstitial.setAutoShow(isAuto);
        }
    }

    /**
     * 广告加载完毕后，是否自动显示广告
     *
     * @return true：是，false：否
     * @deprecated
     */
    @Deprecated
    protected boolean isAutoShow() {
        if (mInterstitial != null) {
            return mInterstitial.isAutoShow();
        }
        return false;
    }

    /**
     * 设置是否是调试模式
     *
     * @param isDebug true：是，false：否
     */
    public void setDebugMode(boolean isDebug) {
        if (mInterstitial != null)
            mInterstitial.setDebug(isDebug);
    }

    /**
     * 设置广告监听器
     */
    public void setAdsListener(AdsListener listener) {
        if (mInterstitial != null) {
            mInterstitial.setAdsListener(listener);
        }
    }

    /**
     * 销毁资源，可以在Activity的onDestroy方法中调用此方法
     */
    public static void onDestroy() {
        // The inited flag lives on the discarded object. A later getInstance returns a facade with
        // inited false, which has to be set again before preload works.
        if (instance != null) {
            if (instance.mInterstitial != null) {
                instance.mInterstitial.onDestroy();
            }
            instance = null;
        }
    }

    public void setAdsAnalyticsListener(AdsAnalyticsListener adsAnalyticsListener) {
        if (mInterstitial != null) {
            mInterstitial.setAdsAnalyticsListener(adsAnalyticsListener);
        }
    }
}
