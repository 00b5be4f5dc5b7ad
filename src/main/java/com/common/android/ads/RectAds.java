/*
 * Singleton facade for rectangle ads that forwards loading, display, recycling and lifecycle calls
 * to a shared BaseRect from MkMultipleRects. Both constructors register the facade for Activity
 * lifecycle callbacks on MkSDK's Application when one exists. The static onDestroy unregisters it,
 * removes the ad view, destroys the delegate and clears the singleton. As in the other facades,
 * preload and recoveryRequests run only after setInited(true).
 */
package com.common.android.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.BaseRect;
import com.common.android.ads.platform.multiple.MkMultipleRects;
import com.common.android.utils.MkSDK;

import java.util.List;

/**
 * 方块广告管理类
 */
public class RectAds implements Application.ActivityLifecycleCallbacks {
    /**
     * 广告控件
     */
    protected BaseRect mRect;

    /**
     * Set only by the deprecated Context constructor and cleared by onDestroy.
     */
    protected Context context;

    protected static RectAds instance;
    /**
     * Gate for preload and recoveryRequests; starts false and changes only through setInited.
     */
    private boolean bInited = false;

    public boolean isInited() {
        return bInited;
    }

    public void setInited(boolean bInited) {
        this.bInited = bInited;
    }

    /**
     * This constructor is public, so extra instances can exist beside the singleton. Each one
     * registers its own lifecycle callbacks, while onDestroy unregisters only the singleton.
     */
    public RectAds() {
        init();
        if (MkSDK.getInstance().getApplication() != null) {
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    /**
     * 获取对象
     *
     * @deprecated {@link #getInstance()}
     */
    @Deprecated
    public static RectAds getInstance(Context context) {
        // This overload does no locking. When an instance already exists, the passed context is
        // ignored.
        if (instance == null) {
            instance = new RectAds(context);
        }

        return instance;
    }

    /**
     * 获取对象
     */
    public static RectAds getInstance() {
        // Checked outside the lock and again inside it, so concurrent first calls do not both
        // construct an instance.
        if (instance == null) {
            synchronized (RectAds.class) {
                if (instance == null) {
                    instance = new RectAds();
                }
            }
        }

        return instance;
    }

    @Deprecated
    public RectAds(Context context) {
        // An Activity is swapped for its application context so the static singleton does not keep
        // the Activity reachable.
        if (context instanceof Activity) {
            this.context = context.getApplicationContext();
        } else {
            this.context = context;
        }
        init();
        if (MkSDK.getInstance().getApplication() != null) {
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    protected void init() {
        // Must run before registration, because the lifecycle callbacks below use mRect without a
        // null check.
        mRect = MkMultipleRects.getInstance();
    }

    /**
     * 设置广告监听器
     */
    public void setAdsListener(AdsListener listener) {
        if (mRect != null) {
            mRect.setAdsListener(listener);
        }
    }

    /**
     * 恢复因调用{@link #interruptRequests()} 而中断的请求，调用此方法之后，{@link #preload()} 才能生效
     */
    public void recoveryRequests() {
        // Needs both a delegate and setInited(true); otherwise the call is silently dropped.
        if (mRect != null && isInited()) {
            mRect.recoveryRequests();
        }
    }

    /**
     * 中断请求，调用此方法之后，{@link #recoveryRequests()} 才能生效
     */
    public void interruptRequests() {
        // Unlike recoveryRequests, this does not check the inited flag.
        if (mRect != null) {
            mRect.interruptRequests();
        }
    }

    /**
     * 预加载广告
     */
    public void preload() {
        if (mRect != null && isInited()) {
            mRect.preload();
        }
    }

    /**
     * 设置是否是调试模式
     *
     * @param isDebug true：是，false：否
     */
    public void setDebugMode(boolean isDebug) {
        if (mRect != null)
            mRect.setDebug(isDebug);
    }


    /**
     * 移除广告view
     */
    public void remove() {
        if (mRect != null) {
            mRect.remove();
        }
    }

    /**
     * 销毁资源，可以在Activity的onDestroy方法中调用此方法
     */
    public static void onDestroy() {
        // Unregistering first stops lifecycle events from reaching the delegate once it is
        // destroyed. remove() detaches the ad view before destory() tears down the delegate.
        if (instance != null) {
            if (MkSDK.getInstance().getApplication() != null) {
                MkSDK.getInstance().getApplication().unregisterActivityLifecycleCallbacks(instance);
            }
            instance.remove();
            instance.context = null;
            if (instance.mRect != null) {
                instance.mRect.destory();
            }
            instance = null;
        }
    }

    public void setAdsAnalyticsListener(AdsAnalyticsListener adsAnalyticsListener) {
        if (mRect != null) {
            mRect.setAdsAnalyticsListener(adsAnalyticsListener);
        }
    }

    /**
     * 获取下一条广告view
     */
    @Deprecated
    public View getNextView() {
        if (mRect != null) {
            return mRect.getAdView();
        }

        return null;
    }

    /**
     * 获取下一条广告view列表
     */
    @Deprecated
    public List<View> getAdViews(int count) {
        // Returns null rather than an empty list when there is no delegate.
        if (mRect != null) {
            return mRect.getAdViews(count);
        }

        return null;
    }

    /**
     * @param adsCount       要展示广告的个数
     * @param marginAmongAds 广告之间的间距
     * @param parent         要展示广告的view
     */
    public void showAdIn(int adsCount, int marginAmongAds, ViewGroup parent) {
        // All of the placement work, including spacing by marginAmongAds, is done by the delegate.
        if (mRect != null) {
            mRect.showAdIn(adsCount, marginAmongAds, parent);
        }
    }

    /**
     * 处理RecyclerView中被回收的广告
     */
    public void handleRecycle(RecyclerView.ViewHolder holder) {
        if (mRect != null) {
            mRect.handleRecycle(holder);
        }
    }

    /**
     * 判断是否拉取到广告
     */
    public boolean isLoad() {
        // Reports false when there is no delegate, the same as when no ad has loaded.
        if (mRect != null) {
            return mRect.isLoad();
        }

        return false;
    }

    /**
     * These callbacks do not check mRect for null. They rely on init() having set it before this
     * object was registered.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mRect.onActivityCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mRect.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mRect.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mRect.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mRect.onActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        mRect.onActivitySaveInstanceState(activity, outState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mRect.onActivityDestroyed(activity);
    }
}
