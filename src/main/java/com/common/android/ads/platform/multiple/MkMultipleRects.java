package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.BaseRect;
import com.common.android.utils.TLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton for rect ads. It registers itself as its own rect view lifecycle callback.
 */
public class MkMultipleRects extends BaseRect implements BaseRect.RectViewLifecycleCallback {
    private static String TAG = "MkMultipleRects";
    private static MkMultipleRects instance;
    private List<SingleRect> mContainer = new ArrayList<>();
    //time counter
    private long mTimeCounter = 0;
    // 每次广告轮播的时间间隔，默认是15s
    private int mTurnInterval = 15;
    private Timer mCheckTurnTimer;
    private final int MSG_CHECK_VISIABLE = 0x20000;
    private static final int MSG_REFRESH = 0x20001;
    private int mLastBannerIndex = -1;
    private boolean needAutoShow = false;
    private boolean bInited = false;
    //record showed banner views
    //记录所有可以返回的View
    private List<View> mAdViews = new ArrayList<>();
    private List<SingleRect> mShowingRects = new ArrayList<>();
    private Handler mHandler;
    private List<SingleRect> mPreviousItemShowedRects = new ArrayList<>();
    /**
     * Milliseconds: 10 * 1000 is 10 s.
     */
    protected int mRefreshInterval = 10 * 1000;
    private Timer mRefreshTimer = null;
    private Thread mCheckVisiableThread = null;
    private boolean bChecking = true;
    ViewGroup mCurrentParent = null;

    protected MkMultipleRects() {
        setRectViewLifecycleCallback(this);
    }

    @Deprecated
    protected MkMultipleRects(Context context) {
        super(context);
        context.getApplicationContext();
        setRectViewLifecycleCallback(this);
    }

    @Deprecated
    public static MkMultipleRects getInstance(Context context) {
        if (instance == null) {
            instance = new MkMultipleRects(context);
        }
        return instance;
    }

    public static MkMultipleRects getInstance() {
        if (instance == null) {
            synchronized (MkMultipleRects.class) {
                if (instance == null) {
                    instance = new MkMultipleRects();
                }
            }
        }
        return instance;
    }

    private void initCheckVisiableThread() {
        if (mCheckVisiableThread == null) {
            // Created at most once. The thread posts MSG_CHECK_VISIABLE to mReloadHandler about
            // once a second until bChecking becomes false.
            mCheckVisiableThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (bChecking) {
                        if (mReloadHandler != null) {
                            mReloadHandler.sendEmptyMessage(MSG_CHECK_VISIABLE);
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            mCheckVisiableThread.start();
        }
    }

    // 获取当前idi列表长度
    private int getAdsCount() {
        return mContainer.size();
    }

    @Override
    protected void initBanner() {
    }

    @Override
    public void preload() {
    }

    @Override
    public void setAdsListener(AdsListener adsListener) {
        super.setAdsListener(adsListener);
    }

    @Override
    public void destory() {
        // Only drops the singleton reference; the next getInstance() creates a new object.
        instance = null;
    }

    private boolean isContainerListAviable() {
        return mContainer != null && !mContainer.isEmpty();
    }

    private boolean isContainedInList(List<SingleRect> container, SingleRect singleRect) {
        return container.contains(singleRect);
    }

    private boolean isAllAdsHasShowed() {
        // Compares counts only, so it holds only if mShowingRects never contains the same rect
        // twice.
        return mShowingRects.size() == mContainer.size();
    }

    @Override
    @Deprecated
    public View getAdView() {
        // The start index is computed only while mLastBannerIndex is negative.
        if (mLastBannerIndex < 0) {
            mLastBannerIndex = getInitIndex();
        }
        return getNextRect(mLastBannerIndex);
    }

    @Override
    public List<View> getAdViews(int adsCount) {
        // Returns the shared list itself, whatever adsCount is.
        return mAdViews;
    }

    @Override
    public boolean isLoad() {
        return super.isLoad();
    }

    @Override
    public synchronized void showAdIn(int adsCount, int margin, ViewGroup parentView) {

    }

    protected synchronized void cancelRefreshTimer() {
        // A cancelled Timer cannot be scheduled again, so it is dropped and resetRefreshTimer
        // creates a new one.
        if (mRefreshTimer != null) {
            mRefreshTimer.purge();
            mRefreshTimer.cancel();
            mRefreshTimer = null;
        }
    }

    /**
     * interval is in milliseconds and fires once; e.g. 10000 is logged as "10 s". Any earlier
     * pending refresh is cancelled first, so only the latest one runs.
     */
    protected synchronized void resetRefreshTimer(int interval) {
        cancelRefreshTimer();
        TLog.d(TAG, "will try to refresh all ads after " + interval / 1000 + " s");
        mRefreshTimer = new Timer();
        mRefreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread and hands the refresh over to mReloadHandler.
                mReloadHandler.sendEmptyMessage(MSG_REFRESH);
            }
        }, interval);
    }

    private void releaseHandler() {
        if (mReloadHandler != null) {
            mReloadHandler.removeCallbacksAndMessages(MSG_REFRESH);
            mReloadHandler = null;
        }
    }

    private void initReloadHandler() {
    }

    @Override
    public void recoveryRequests() {
    }

    @Override
    public void interruptRequests() {
    }

    private void addToPreviousItemShowedList(SingleRect singleRect) {
    }

    private void addToShowingList(SingleRect singleRect) {
    }

    private int getInitIndex() {
        int needShowIndex = -1;
        return needShowIndex;
    }

    private int getAvailableAdsCount() {
        return 0;
    }

    private List<SingleRect> getAvailableList() {
        List<SingleRect> availableList = null;
        return availableList;
    }

    private List<View> getAviableAdViews(int count){
        List<View> list = null;
        return list;
    }

    private void initBannerIds() {
    }

    @Deprecated
    private SingleRect getNextRect(int curIndex) {
        SingleRect nextSingleRect = null;
        return nextSingleRect;
    }

    @Override
    public void remove() {
    }

    @Override
    public void setLayout(FrameLayout.LayoutParams params) {
    }

    @Override
    public void handleRecycle(RecyclerView.ViewHolder item) {
    }

    @Override
    public void onRectViewPause(Activity activity) {
    }

    @Override
    public void onRectViewResume(Activity activity) {
    }

    @Override
    public void onRectViewDestory(Activity activity) {
    }
}
