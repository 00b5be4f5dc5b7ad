/*
 * Singleton facade for native banner ads that forwards display, layout, visibility and listener
 * calls to a BaseBanner delegate and relays Activity lifecycle events to it. The no-argument
 * constructor registers for lifecycle callbacks on the Application held by MkSDK. The deprecated
 * constructor registers on the Application of the Activity passed in. In this class init() and
 * preload() are empty and mNative is never assigned, so each forwarding method does nothing unless
 * a subclass supplies the delegate in init(). setLayout turns LAYOUT_TYPE codes into gravity on
 * one reused FrameLayout.LayoutParams before passing it to the delegate.
 */
package com.common.android.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.BaseBanner;
import com.common.android.utils.MkSDK;

/**
 * 原生Banner广告管理类
 */
public class NativeBannerAds implements Application.ActivityLifecycleCallbacks {
    /**
     * Banner delegate. Nothing in this class assigns it, which is why every use is guarded for
     * null.
     */
    protected BaseBanner mNative;

    /**
     * Created by the first setLayout call and reused afterwards, so each later call only changes
     * its gravity.
     */
    protected FrameLayout.LayoutParams nativeAdViewLayoutParams;

    protected static NativeBannerAds instance;
    /**
     * Exposed through isInited(), but no method in this class reads it.
     */
    private boolean bInited = false;

    public boolean isInited() {
        return bInited;
    }

    public void setInited(boolean bInited) {
        this.bInited = bInited;
    }

    /**
     * 布局方式
     */
    public static final class LAYOUT_TYPE {
        /**
         * 左上角
         */
        public static final int kLayoutTopLeft = 160;
        /**
         * 中上
         */
        public static final int kLayoutTopCenter = 161;
        /**
         * 右上角
         */
        public static final int kLayoutTopRight = 162;
        /**
         * 中左
         */
        public static final int kLayoutCenterLeft = 163;
        /**
         * 中心
         */
        public static final int kLayoutCenter = 164;
        /**
         * 中右
         */
        public static final int kLayoutCenterRight = 165;
        /**
         * 左下角
         */
        public static final int kLayoutBottomLeft = 166;
        /**
         * 中下
         */
        public static final int kLayoutBottomCenter = 167;
        /**
         * 右下角
         */
        public static final int kLayoutBottomRight = 168;

    }

    /**
     * Each lifecycle callback is passed on unchanged. Callbacks arrive only after a constructor
     * has registered this object with an Application.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (mNative != null) {
            mNative.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (mNative != null) {
            mNative.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (mNative != null) {
            mNative.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (mNative != null) {
            mNative.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (mNative != null) {
            mNative.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (mNative != null) {
            mNative.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (mNative != null) {
            mNative.onActivityDestroyed(activity);
        }
    }

    /**
     * init() runs before registration, so a subclass delegate is already in place when lifecycle
     * events start. If MkSDK has no Application yet, nothing is registered and the lifecycle
     * forwarding never fires.
     */
    protected NativeBannerAds() {
        init();

        if (MkSDK.getInstance().getApplication()!=null) {
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    /**
     * 获取对象
     *
     * @deprecated {@link #getInstance()}
     */
    @Deprecated
    public static NativeBannerAds getInstance(Context context) {
        // This overload does no locking. When an instance already exists, the passed context is
        // ignored.
        if (instance == null) {
            instance = new NativeBannerAds(context);
        }

        return instance;
    }

    /**
     * Checked outside the lock and again inside it, so concurrent first calls do not both
     * construct an instance.
     */
    public static NativeBannerAds getInstance(){
        if (instance == null) {
            synchronized (NativeBannerAds.class) {
                if (instance == null) {
                    instance = new NativeBannerAds();
                }
            }
        }

        return instance;
    }

    /**
     * The context is cast to Activity, so any other Context type throws ClassCastException. Unlike
     * the no-argument constructor, this one does not depend on MkSDK holding an Application.
     */
    @Deprecated
    protected NativeBannerAds(Context context) {
        init();

        ((Activity)context).getApplication().registerActivityLifecycleCallbacks(NativeBannerAds.this);
    }

    /**
     * Left empty here; a subclass overrides it to assign mNative.
     */
    protected void init() {
    }

    /**
     * 预加载广告
     */
    public void preload() {
    }

    /**
     * 设置广告监听器
     */
    public void setAdsListener(AdsListener listener) {
        if (mNative != null) {
            mNative.setAdsListener(listener);
        }
    }

    /**
     * 设置是否广告加载完毕后，自动显示广告
     *
     * @param isAuto 是否自动显示广告
     */
    public void setAutoShow(boolean isAuto) {
        if (mNative != null) {
            mNative.setAutoShow(isAuto);
        }
    }

    /**
     * 设置是否是调试模式
     *
     * @param isDebug true：是，false：否
     */
    public void setDebugMode(boolean isDebug) {
        if (mNative != null)
            mNative.setDebug(isDebug);
    }


    /**
     * 显示广告
     */
    public void show() {
        if (mNative != null) {
            mNative.show();
        }
    }


    /**
     * 设置布局
     *
     * @param type 布局枚举类型
     * @see LAYOUT_TYPE
     */
    public void setLayout(int type) {
        // New params start with BOTTOM gravity, and the switch then overwrites it. An unrecognised
        // type keeps whatever gravity was set before: setLayout(164) gives CENTER, and a following
        // setLayout(999) leaves it at CENTER.
        if (nativeAdViewLayoutParams == null) {
            nativeAdViewLayoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
        }

        // Codes 160 to 168 run through the rows top, centre and bottom, each from left to right.
        // For example, 167 (kLayoutBottomCenter) gives BOTTOM | CENTER_HORIZONTAL.
        switch (type) {
            case LAYOUT_TYPE.kLayoutTopLeft:
                nativeAdViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                break;
            case LAYOUT_TYPE.kLayoutTopCenter:
                nativeAdViewLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;
            case LAYOUT_TYPE.kLayoutTopRight:
                nativeAdViewLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
                break;
            case LAYOUT_TYPE.kLayoutCenterLeft:
                nativeAdViewLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                break;
            case LAYOUT_TYPE.kLayoutCenter:
                nativeAdViewLayoutParams.gravity = Gravity.CENTER;
                break;
            case LAYOUT_TYPE.kLayoutCenterRight:
                nativeAdViewLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                break;
            case LAYOUT_TYPE.kLayoutBottomLeft:
                nativeAdViewLayoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
            case LAYOUT_TYPE.kLayoutBottomCenter:
                nativeAdViewLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
            case LAYOUT_TYPE.kLayoutBottomRight:
                nativeAdViewLayoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
        }

        // The params are kept even without a delegate, but they reach a delegate only when
        // setLayout is called while one exists.
        if (mNative != null) {
            mNative.setLayout(nativeAdViewLayoutParams);
        }
    }

    /**
     * 移除广告view
     */
    public void remove() {
        if (mNative != null) {
            mNative.remove();
        }
    }

    /**
     * 设置广告view是否可见
     *
     * @param isVisible true：可见，false：不可见
     */
    public void setVisible(boolean isVisible) {
        if (mNative != null) {
            mNative.setVisible(isVisible);
        }
    }

    /**
     * 返回是否是自动展示
     */
    public boolean isAutoShow() {
        if (mNative != null) {
            return mNative.isAutoShow();
        }
        return false;
    }

    public void setAdsAnalyticsListener(AdsAnalyticsListener adsAnalyticsListener) {
        if (mNative != null) {
            mNative.setAdsAnalyticsListener(adsAnalyticsListener);
        }
    }

    /**
     * Returns null when there is no delegate.
     */
    public View getAdView(){
        if (mNative != null) {
            return mNative.getAdView();
        }

        return null;
    }
}
