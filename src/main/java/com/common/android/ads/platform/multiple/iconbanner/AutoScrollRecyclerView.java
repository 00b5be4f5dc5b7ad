/*
 * Scrolls itself by 2 pixels on both axes about every 16 ms through a Runnable that reposts
 * itself, and keeps the user from dragging it. start and resume begin the loop, restarting it if
 * it is already running; stop and pause remove the posted task. A scroll listener records the
 * scroll state so touches are intercepted from children while the list is moving. The task holds
 * the view through a weak reference, so a posted tick does not keep the view alive.
 */
package com.common.android.ads.platform.multiple.iconbanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.common.android.utils.TLog;

import java.lang.ref.WeakReference;

/**
 * 自动滚动RecyclerView
 */
public class AutoScrollRecyclerView extends RecyclerView {
    private static final String TAG = "AutoScrollRecyclerView";
    // 约60帧每秒的滚动间隔（毫秒）
    private static final long TIME_AUTO_POLL = 16L;
    private boolean bActived = true;
    /**
     * Set by start and never cleared here, so whether the loop runs depends on running.
     */
    private boolean canRun;
    private boolean running;//标识是否己经运行
    AutoPollTask autoPollTask = new AutoPollTask(this);
    private int mState;

    public AutoScrollRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public AutoScrollRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoScrollRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 添加滚动监听
        addOnScrollListener(mScrollListener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // While the list is moving, touches go to this view instead of the child items.
        return mState != SCROLL_STATE_IDLE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                // DOWN and UP are consumed only while idle; MOVE and POINTER_UP are refused, which
                // keeps a drag from scrolling the list.
                return mState == SCROLL_STATE_IDLE;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_POINTER_UP:
                return false;
        }
        return true;
    }

    private OnScrollListener mScrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            mState = newState;
        }
    };


    /**
     * 开始轮播
     */
    public void start() {
        if (running) { // 如果己经开始了，则停止，现在后调用start方法，需要重新开始
            stop();
        }
        canRun = true;
        running = true;
        // The first tick also waits one interval before scrolling.
        postDelayed(autoPollTask, TIME_AUTO_POLL);
    }


    /**
     * 停止轮播
     */
    public void stop() {
        running = false;
        removeCallbacks(autoPollTask);
    }


    /**
     * 恢复
     */
    public void resume() {
        start();
    }

    /**
     * 暂停
     */
    public void pause() {
        stop();
    }


    static class AutoPollTask implements Runnable {
        private final WeakReference mReference;

        public AutoPollTask(AutoScrollRecyclerView autoScrollRecyclerView) {
            mReference = new WeakReference(autoScrollRecyclerView);
        }

        @Override
        public void run() {
            TLog.e(TAG, System.currentTimeMillis() + "");
            AutoScrollRecyclerView autoScrollRecyclerView = (AutoScrollRecyclerView) mReference.get();
            if (autoScrollRecyclerView != null && autoScrollRecyclerView.running && autoScrollRecyclerView.canRun) {
                // RecyclerView ignores the axis its layout manager cannot scroll, so a horizontal
                // list moves only in x.
                autoScrollRecyclerView.scrollBy(2, 2);
                // Each tick posts the next, and stop breaks the chain by removing the posted task.
                autoScrollRecyclerView.postDelayed(autoScrollRecyclerView.autoPollTask, TIME_AUTO_POLL);
            }
        }
    }
}
