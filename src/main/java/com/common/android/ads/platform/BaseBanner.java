/*
 * Holds the state and lifecycle hooks shared by banner ad implementations and leaves loading,
 * display and removal to abstract methods. Subclasses supply the ad view, which reset attaches to
 * an activity's content root. resetReloadTimer schedules a task on the shared scheduled thread
 * pool that sends a message to the subclass's mReloadHandler after a delay. Activity lifecycle
 * calls are filtered through AppUtils.isContextRegisteredForBanner before pause and resume reach
 * an optional BannerViewLifecycleCallback.
 */
package com.common.android.ads.platform;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.view.MkAdContainer;
import com.common.android.base.BaseInternalManager;
import com.common.android.utils.AppUtils;
import com.common.android.utils.TLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class BaseBanner {

    private static final String TAG = "BaseBanner";

    public final static String TABLET_BANNER_KEY = "Pad Banner";
    public final static String PHONE_BANNER_KEY = "Phone Banner";

    public final static String TABLET_RECT_KEY = "";
    public final static String PHONE_RECT_KEY = "";

    public final static String TABLET_NATIVE_KEY = "";
    public final static String PHONE_NATIVE_KEY = "";

    protected AdsListener adsListener;
    protected AdsAnalyticsListener adsAnalyticsListener;

    protected String adId;  //广告位ID
    protected Context context;
    protected boolean bNeedShow = false;
    protected boolean isLoad;
    protected boolean isAutoShow;

    protected boolean bVisible;
    protected boolean isDebug;
    protected boolean isActive;

    /**
     * The defaults are in milliseconds: 1*60*1000 = 60000 (one minute) for refresh and 1*5*1000 =
     * 5000 (five seconds) for reload. This class schedules nothing from either value itself.
     */
    protected Handler mReloadHandler = null;
    protected int mRefreshInterval = 1 * 60 * 1000;
    protected int mReloadInterval = 1 * 5 * 1000;
    protected int loadingCounter = 0;
    /**
     * This class never creates a Timer; cancelReloadTimer purges and cancels one only if a
     * subclass has set it.
     */
    protected Timer mTimer = null;
    /**
     * Holds the handle of the reload task scheduled by resetReloadTimer so that the task can be
     * cancelled before it fires.
     */
    private ScheduledFuture<?> mReloadFuture = null;

    @Deprecated
    public BaseBanner(Context context) {
        // An Activity is replaced by its application context, so a banner that outlives one screen
        // keeps no Activity alive. Any other context, including null, is stored as given.
        if (context instanceof Activity) {
            this.context = context.getApplicationContext();
        } else {
            this.context = context;
        }
        isDebug = false;
    }

    /**
     * This constructor leaves context null.
     */
    public BaseBanner() {
        isDebug = false;
    }

    protected abstract void initBanner();

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public boolean isLoad() {
        return isLoad;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }

    public boolean isAutoShow() {
        return isAutoShow;
    }

    public void setAutoShow(boolean isAutoShow) {
        this.isAutoShow = isAutoShow;
    }

    public AdsAnalyticsListener getAdsAnalyticsListener() {
        return adsAnalyticsListener;
    }

    public void setAdsAnalyticsListener(AdsAnalyticsListener adsAnalyticsListener) {
        this.adsAnalyticsListener = adsAnalyticsListener;
    }

    public abstract void show();                     // 显示banner

    public abstract void recoveryRequests();         // 恢复请求

    public abstract void interruptRequests();        // 中断请求

    public abstract void preload();                  // 预加载banner资源

    public abstract void remove();                   // remove banner

    public abstract void destory();                  // Banner生命周期结束

    public abstract View getAdView();

    protected FrameLayout.LayoutParams adViewLayoutParams;

    public abstract void setLayout(FrameLayout.LayoutParams params);

    public FrameLayout.LayoutParams getAdViewLayoutParams() {
        return adViewLayoutParams;
    }

    public AdsListener getAdsListener() {
        return adsListener;
    }

    public void setAdsListener(AdsListener adsListener) {
        this.adsListener = adsListener;
    }

    public interface VisibilityChangedListener {
        void onVisibilityChanged(int visibility);
    }

    protected VisibilityChangedListener adsViewVisibilityChangedListener;

    public VisibilityChangedListener getAdsViewVisibilityChangedListener() {
        return adsViewVisibilityChangedListener;
    }

    public void setAdsViewVisibilityChangedListener(VisibilityChangedListener adsViewVisibilityChangedListener) {
        this.adsViewVisibilityChangedListener = adsViewVisibilityChangedListener;
    }

    /**
     * Does nothing in this class and leaves bVisible unchanged.
     */
    public void setVisible(boolean visible) {
    }

    public boolean isbVisible() {
        return bVisible;
    }

    /**
     * Falls back to 0 when there is no ad view. getMeasuredWidth also gives 0 before the view has
     * been measured, so a 0 result does not mean the ad is absent.
     */
    public int getAdViewWidth() {
        int width = 0;
        if (getAdView() != null) {
            width = getAdView().getMeasuredWidth();
        }
        TLog.d(TAG, "Banner width = " + width);
        return width;
    }

    public int getAdViewHeight() {
        int height = 0;
        if (getAdView() != null)
            height = getAdView().getMeasuredHeight();
        TLog.d(TAG, "Banner height = " + height);
        return height;
    }

    /**
     * The map is static, so it is shared by every banner instance.
     */
    private static Map<Activity, ViewGroup> adViewContainerMap = new HashMap<Activity, ViewGroup>();
    protected ViewGroup adViewContainer;

    /**
     * Attaches the ad view to the activity's content root only when the view exists, is not
     * already a child of that root, is an MkAdContainer not marked removed, and is VISIBLE.
     * adViewContainer is updated even when nothing is added. A null activity throws
     * NullPointerException, and a view that still has another parent makes addView throw
     * IllegalStateException.
     */
    protected void reset(Activity activity) {
        View adView = getAdView();
        adViewContainer = activity.findViewById(android.R.id.content);

        if (adView != null && adViewContainer != null && adViewContainer.indexOfChild(adView) < 0 &&
                adView instanceof MkAdContainer && !((MkAdContainer) adView).isRemoved() &&
                adView.getVisibility() == View.VISIBLE) {
            TLog.d(TAG, "adViewContainer ->" + adViewContainer + "\n[Add view] <-> adview =" + adView);
            adViewContainer.addView(adView);
        }
    }

    protected RelativeLayout adViewPanel;

    /**
     * Cancels the pending reload. Once both are null, repeated calls do nothing.
     */
    public void cancelReloadTimer() {
        if (mReloadFuture != null) {
            // cancel(false) does not interrupt a run already in progress, so a reload message that
            // is being sent at that moment still goes out.
            mReloadFuture.cancel(false);
            mReloadFuture = null;
        }
        if (mTimer != null) {
            // purge drops cancelled tasks from the timer queue, and cancel then stops the timer
            // thread. After that the Timer cannot be reused, so it is set to null.
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * 重置banner刷新时间
     *
     * @param delayMillis delay in milliseconds
     */
    protected synchronized void resetReloadTimer(int delayMillis) {
        //如果正在进行计时过程中，就取消该时间
        cancelReloadTimer();
        //计时delayMillis后，mReloadHandler会发送消息
        mReloadFuture = BaseInternalManager.getInstance().getScheduledThreadPool().schedule(new Runnable() {

            @Override
            public void run() {
                // mReloadHandler is read when the task runs, not when it is scheduled, so a
                // handler set after scheduling still receives message 60001. If the handler is
                // null, only the log line runs.
                if (mReloadHandler != null) {
                    mReloadHandler.sendEmptyMessage(60001);
                }

                TLog.d(TAG, "Send a msg for banner reloading......<--->");
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Activities not registered for banners are ignored; for registered ones this hook only
        // logs.
        if (!AppUtils.isContextRegisteredForBanner(activity)) {
            return;
        }

        TLog.d(TAG, this + " ==>onActivityCreated->" + activity + "");
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    public void onActivityDestroyed(Activity activity) {}

    public void onActivityPaused(Activity activity) {
        // Only registered activities reach the callback, and the pause is dropped silently when no
        // callback has been set.
        if (!AppUtils.isContextRegisteredForBanner(activity)) {
            return;
        }
        if (mBannerViewLifecycleCallback != null) {
            mBannerViewLifecycleCallback.onBannerViewPause(activity);
        }
    }

    public void onActivityStopped(Activity activity) {}

    /**
     * Like pause, the resume is forwarded only for registered activities and only when a callback
     * is set.
     */
    public void onActivityResumed(Activity activity) {
        if (!AppUtils.isContextRegisteredForBanner(activity)) {
            return;
        }
        TLog.d(TAG, this + " ==>onActivityResumed->" + activity);
        if (mBannerViewLifecycleCallback != null) {
            mBannerViewLifecycleCallback.onBannerViewResume(activity);
        }
    }

    public void onActivityStarted(Activity activity) {}

    public int getRefreshInterval() {
        return mRefreshInterval;
    }

    /**
     * The value is stored without checks, so zero or negative values are kept as given.
     */
    public void setRefreshInterval(int refreshInterval) {
        this.mRefreshInterval = refreshInterval;
    }

    /**
     * In this class only resume and pause are invoked, from the matching activity hooks;
     * onActivityDestroyed does not call onBannerViewDestory.
     */
    public interface BannerViewLifecycleCallback {
        public void onBannerViewDestory(Activity activity);

        public void onBannerViewResume(Activity activity);

        public void onBannerViewPause(Activity activity);
    }

    protected BannerViewLifecycleCallback mBannerViewLifecycleCallback;

    public void setBannerViewLifecycleCallback(BannerViewLifecycleCallback cb) {
        this.mBannerViewLifecycleCallback = cb;
    }

    protected void adsActionAnalystics(String category, String action, String lable) {
    }

}
