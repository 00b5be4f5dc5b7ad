/*
 * Single access point for banner ads that forwards its calls to a BaseBanner taken from
 * MkMultipleBanners in init, and registers itself with the application held by MkSDK so activity
 * lifecycle events reach that banner. Calls that touch mBanner outside the lifecycle callbacks
 * check it for null first, and preload and recoveryRequests also wait until setInited(true) has
 * been called. Placement is set either by gravity through setLayout with a LAYOUT_TYPE value, or
 * by pixel offsets through setPosition and setPositionVertical, which run on the UI thread.
 * onDestroy unregisters the callbacks, destroys the banner and clears the singleton, so the next
 * getInstance builds and registers a fresh object whose inited flag starts false again.
 */
package com.common.android.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.BaseBanner;
import com.common.android.ads.platform.multiple.MkMultipleBanners;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.MkSDK;

/** 横幅广告调用类 */
public class BannerAds implements Application.ActivityLifecycleCallbacks {

    /**
     * The shared instance; onDestroy sets it back to null so a later getInstance creates a new
     * one.
     */
    protected static BannerAds instance = null;

    /** 横幅广告实现 */
    protected BaseBanner mBanner;

    /** 横幅 View 布局 */
    protected FrameLayout.LayoutParams bannerAdViewLayoutParams;

    /** 当前上下文 */
    protected Context context;

    /**
     * Starts false. It gates only preload and recoveryRequests, so show, setVisible and the other
     * calls act whether or not it is set.
     */
    private boolean bInited = false;

    /**
     * The context field stays null on this path. If MkSDK has no application yet, registration is
     * skipped and lifecycle events never reach the banner for this instance.
     */
    protected BannerAds() {
        init(null);
        if (MkSDK.getInstance().getApplication() != null) {
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    /**
     * An Activity is swapped for its application context, so the singleton holds the application
     * rather than a screen that may be destroyed.
     */
    @Deprecated
    protected BannerAds(Context context) {
        if (context instanceof Activity) {
            this.context = context.getApplicationContext();
        } else {
            this.context = context;
        }
        init(this.context);
        if (MkSDK.getInstance().getApplication() != null) {
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    public boolean isInited() {
        return this.bInited;
    }

    public void setInited(boolean inited) {
        this.bInited = inited;
    }

    /**
     * Builds the instance only when none exists; on any later call the context argument is ignored
     * and the existing instance is returned.
     */
    @Deprecated
    public static BannerAds getInstance(Context context) {
        if (instance == null) {
            instance = new BannerAds(context);
        }
        return instance;
    }

    /**
     * Creates the instance lazily, checking again inside the class lock so two threads racing here
     * construct it only once.
     */
    public static BannerAds getInstance() {
        if (instance == null) {
            synchronized (BannerAds.class) {
                if (instance == null) {
                    instance = new BannerAds();
                }
            }
        }
        return instance;
    }

    /**
     * Sets the default bottom, horizontally centred params that setLayout later edits. They are
     * not handed to mBanner here, so the banner only receives them when setLayout runs.
     */
    protected void init(Context context) {
        bannerAdViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        mBanner = MkMultipleBanners.getInstance();
    }


    /**
     * 给当前横幅设置AdsListener
     */
    public void setAdsListener(AdsListener adsListener) {
        if (mBanner != null) {
            mBanner.setAdsListener(adsListener);
        }
    }

    /**
     * 预请求广告数据
     */
    public void preload() {
        // Does nothing until setInited(true), so requests cannot start before the caller marks
        // setup as done.
        if (mBanner != null && isInited()) {
            mBanner.preload();
        }
    }

    /**
     * 对外提供显示广告接口，不需要展示时需要调用 {@link BannerAds#setVisible(boolean)} 让其不展示
     */
    public synchronized void show() {
        // Does not check the inited flag, unlike preload.
        if (mBanner != null) {
            mBanner.show();
        }
    }

    /**
     * 恢复阻塞请求
     */
    public void recoveryRequests() {
        // Like preload, this needs the inited flag; interruptRequests below does not, so requests
        // can be interrupted before setup is marked done.
        if (mBanner != null && isInited()) {
            mBanner.recoveryRequests();
        }
    }

    /**
     * 中断请求
     */
    public void interruptRequests() {
        if (mBanner != null) {
            mBanner.interruptRequests();
        }
    }

    /**
     * 设置是否需要自动显示横幅广告
     * @param isAuto 是否自动显示广告
     */
    @Deprecated
    protected void setAutoShow(boolean isAuto) {
        if (mBanner != null) {
            mBanner.setAutoShow(isAuto);
        }
    }

    /**
     * 设置是否为 debug 模式
     * @param isDebug 是否为 debug 模式
     */
    public void setDebugMode(boolean isDebug) {
        if (mBanner != null) {
            mBanner.setDebug(isDebug);
        }
    }

    @Deprecated
    protected boolean isAutoShow() {
        if (mBanner != null) {
            return mBanner.isAutoShow();
        } else {
            return false;
        }
    }

    /**
     * 设置广告的可见性，为true时，展示，false时，不展示
     */
    public void setVisible(boolean isVisible) {
        if (mBanner != null) {
            mBanner.setVisible(isVisible);
        }
    }

    /**
     * 移除横幅广告
     */
    synchronized public void remove() {
        if (mBanner != null) {
            mBanner.remove();
        }
    }

    /**
     * 强制设置横幅广告的位置
     * @param x 相对于左屏幕的偏移
     * @param y 相对于上屏幕的偏移
     */
    public void setPosition(final int x, final int y) {
        // Runs later on the UI thread, so the method returns before the layout changes. It edits
        // the params object returned by mBanner rather than bannerAdViewLayoutParams. The top
        // offset becomes a bottom margin measured against the full system display height: with a
        // height of 1920 and y of 1800, bottomMargin is 120. Passing x of 50 sets leftMargin to
        // -50.
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mBanner != null) {
                    int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
                    FrameLayout.LayoutParams layoutParams = mBanner.getAdViewLayoutParams();
                    if (layoutParams != null) {
                        layoutParams.bottomMargin = screenHeight - y;
                        layoutParams.leftMargin = -x;
                        mBanner.setLayout(layoutParams);
                    }
                }
            }
        });
    }

    /**
     * 强制设置横幅广告的垂直方向位置，其余值需要调用 {@link BannerAds#setLayout(int)}
     * @param y 相对于上屏幕的偏移
     */
    public void setPositionVertical(final int y) {
        // Same bottom-margin calculation as setPosition (height 1920, y 1800 gives 120), but
        // leftMargin and gravity are left as they are.
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mBanner != null) {
                    int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
                    FrameLayout.LayoutParams layoutParams = mBanner.getAdViewLayoutParams();
                    if (layoutParams != null) {
                        layoutParams.bottomMargin = screenHeight - y;
                        mBanner.setLayout(layoutParams);
                    }
                }
            }
        });
    }

    /**
     * 设置横幅的位置，使用 {@link LAYOUT_TYPE} 中定义的值
     * @param type 横幅的位置
     */
    synchronized public void setLayout(int type) {
        // The params are rebuilt with plain BOTTOM gravity if they were cleared. A known type then
        // replaces the gravity, for example kLayoutTopRight gives TOP|RIGHT. Any other value
        // leaves the gravity unchanged, and the params are still applied below.
        if (bannerAdViewLayoutParams == null) {
            bannerAdViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        }
        switch (type) {
            case LAYOUT_TYPE.kLayoutTopLeft:
                bannerAdViewLayoutParams.gravity = Gravity.TOP|Gravity.LEFT;
                break;
            case LAYOUT_TYPE.kLayoutBottomCenter:
                bannerAdViewLayoutParams.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
                break;
            case LAYOUT_TYPE.kLayoutBottomLeft:
                bannerAdViewLayoutParams.gravity = Gravity.BOTTOM|Gravity.LEFT;
                break;
            case LAYOUT_TYPE.kLayoutBottomRight:
                bannerAdViewLayoutParams.gravity = Gravity.BOTTOM|Gravity.RIGHT;
                break;
            case LAYOUT_TYPE.kLayoutCenter:
                bannerAdViewLayoutParams.gravity = Gravity.CENTER;
                break;
            case LAYOUT_TYPE.kLayoutCenterLeft:
                bannerAdViewLayoutParams.gravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;
                break;
            case LAYOUT_TYPE.kLayoutCenterRight:
                bannerAdViewLayoutParams.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
                break;
            case LAYOUT_TYPE.kLayoutTopCenter:
                bannerAdViewLayoutParams.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
                break;
            case LAYOUT_TYPE.kLayoutTopRight:
                bannerAdViewLayoutParams.gravity = Gravity.TOP|Gravity.RIGHT;
                break;
        }

        // The shared bannerAdViewLayoutParams object is passed each time, so this gravity also
        // replaces any margins set earlier through setPosition only if the banner swaps in this
        // object.
        if (mBanner != null) {
            mBanner.setLayout(bannerAdViewLayoutParams);
        }
    }

    /**
     * 销毁横幅广告
     */
    public static void onDestroy(){
        // Unregisters first so no lifecycle event arrives after the banner is destroyed. After
        // instance is cleared, the next getInstance creates a new object with bInited false, so
        // setInited(true) must be called again before preload works.
        if (instance != null) {
            if (MkSDK.getInstance().getApplication() != null) {
                MkSDK.getInstance().getApplication().unregisterActivityLifecycleCallbacks(instance);
            }
            instance.bannerAdViewLayoutParams = null;
            if (instance.mBanner != null) {
                instance.mBanner.destory();
            }
            instance = null;
        }
    }

    /**
     * 设置广告事件统计接口
     * @param adsAnalyticsListener 广告统计接口
     */
    public void setAdsAnalyticsListener(AdsAnalyticsListener adsAnalyticsListener) {
        if (mBanner != null) {
            mBanner.setAdsAnalyticsListener(adsAnalyticsListener);
        }
    }


    /**
     * (慎用) 获得当前广告平台的实际广告 View
     * @return 广告 View
     */
    public View getAdView() {
        // Returns null when there is no banner; the width, height and refresh getters below return
        // 0 in that case.
        if (mBanner != null) {
            return mBanner.getAdView();
        } else {
            return null;
        }
    }

    /**
     * 获取当前广告平台的实际广告 View 的宽度
     * @return 广告的宽度
     */
    public int getAdViewWidth() {
        if (mBanner != null) {
            return mBanner.getAdViewWidth();
        } else {
            return 0;
        }
    }

    /**
     * 获取当前广告平台的实际广告 View 的高度
     * @return 广告的高度
     */
    public int getAdViewHeight() {
        if (mBanner != null) {
            return mBanner.getAdViewHeight();
        } else {
            return 0;
        }
    }

    /**
     * 获取当前刷新时长
     * @return 刷新时长
     */
    public int getRefreshInterval() {
        if (mBanner != null) {
            return mBanner.getRefreshInterval();
        } else {
            return 0;
        }
    }

    /**
     * 设置当前刷新时长
     */
    public void setRefreshInterval(int interval) {
        if (mBanner != null) {
            mBanner.setRefreshInterval(interval);
        }
    }

    /**
     * 当前队列是否有广告填充
     * @return 是否填充
     */
    public boolean isLoaded() {
        // Returns false when there is no banner, so callers cannot tell "no banner object" from
        // "nothing loaded".
        if (mBanner != null) {
            return mBanner.isLoad();
        } else {
            return false;
        }
    }


    /**
     * Each lifecycle callback forwards straight to mBanner. It depends on mBanner having been set
     * by init, which both constructors call before registering.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mBanner.onActivityCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mBanner.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mBanner.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mBanner.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mBanner.onActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        mBanner.onActivitySaveInstanceState(activity, bundle);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mBanner.onActivityDestroyed(activity);
    }

    /**
     * 横幅广告的位置，共 9 个位置
     * <p><b>{@link LAYOUT_TYPE#kLayoutCenter}</b> - 中间</p>
     * <p><b>{@link LAYOUT_TYPE#kLayoutTopLeft}</b> - 上左</p>
     * <p><b>{@link LAYOUT_TYPE#kLayoutTopCenter}</b> - 上中</p>
     * <p><b>{@link LAYOUT_TYPE#kLayoutTopRight}</b> - 上右</p>
     * <p><b>{@link LAYOUT_TYPE#kLayoutCenterLeft}</b> - 中左</p>
     * <p><b>{@link LAYOUT_TYPE#kLayoutCenterRight}</b> - 中右</p>
     * <p><b>{@link LAYOUT_TYPE#kLayoutBottomLeft}</b> - 下左</p>
     * <p><b>{@link LAYOUT_TYPE#kLayoutBottomCenter}</b> - 下中</p>
     * <p><b>{@link LAYOUT_TYPE#kLayoutBottomRight}</b> - 下右</p>
     */
    public static final class LAYOUT_TYPE {
        /**
         * Callers pass these values to setLayout. Any int outside this set falls through its
         * switch and leaves the current gravity as it is.
         */
        public static final int kLayoutCenter = 164;
        public static final int kLayoutTopLeft = 160;
        public static final int kLayoutTopCenter = 161;
        public static final int kLayoutTopRight = 162;
        public static final int kLayoutCenterLeft = 163;
        public static final int kLayoutCenterRight = 165;
        public static final int kLayoutBottomLeft = 166;
        public static final int kLayoutBottomCenter = 167;
        public static final int kLayoutBottomRight = 168;
    }
}
