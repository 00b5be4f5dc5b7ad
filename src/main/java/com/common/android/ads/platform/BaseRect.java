/*
 * Extends the banner base for rect ads, which are shown as several views inside a caller's parent
 * or a RecyclerView row rather than through show. Activity lifecycle events are forwarded to a
 * RectViewLifecycleCallback, but only for Activities registered for rects. A rect backend can
 * therefore pause, resume and clean up along with the screens that hold its views.
 */
package com.common.android.ads.platform;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.common.android.utils.AppUtils;

import java.util.List;

/**
 * Common state for rect ads: the banner base plus showing several views in a parent and the
 * lifecycle hooks of the Activities registered for rects.
 */
public abstract class BaseRect extends BaseBanner {

    public BaseRect() {
        super();
    }

    @Deprecated
    public BaseRect(Context context) {
        super(context);
    }

    public abstract List<View> getAdViews(int adsCount);

    public abstract void showAdIn(int adsCount, int margin, ViewGroup parentView);

    public abstract void handleRecycle(RecyclerView.ViewHolder item);

    /**
     * Rect ads are shown with showAdIn.
     */
    @Override
    public void show() {
    }

    public interface RectViewLifecycleCallback {
        public void onRectViewPause(Activity activity);

        public void onRectViewResume(Activity activity);

        public void onRectViewDestory(Activity activity);
    }

    /**
     * While this is null, lifecycle events are ignored.
     */
    protected RectViewLifecycleCallback mRectViewLifecycleCallback;

    public void setRectViewLifecycleCallback(RectViewLifecycleCallback cb) {
        this.mRectViewLifecycleCallback = cb;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Both checks matter: events from Activities not registered for rects are dropped, and
        // with no callback set there is nothing to forward to. Resume and destroy use the same
        // test.
        if (AppUtils.isContextRegisteredForRect(activity) && mRectViewLifecycleCallback != null) {
            mRectViewLifecycleCallback.onRectViewPause(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (AppUtils.isContextRegisteredForRect(activity) && mRectViewLifecycleCallback != null) {
            mRectViewLifecycleCallback.onRectViewResume(activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (AppUtils.isContextRegisteredForRect(activity) && mRectViewLifecycleCallback != null) {
            mRectViewLifecycleCallback.onRectViewDestory(activity);
        }
    }
}
