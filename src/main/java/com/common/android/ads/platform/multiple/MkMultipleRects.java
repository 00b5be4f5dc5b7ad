/*
 * Pools rectangular ad views (SingleRect) built from the banner ad units and places loaded ones
 * into caller-supplied parents. Every rect is tracked as loaded in mAdViews, on screen in
 * mShowingRects, or taken off since the last refresh in mPreviousItemShowedRects. showAdIn adds
 * the rects available now and records the shortfall, which onRectLoaded fills as more rects load.
 * Each placement restarts a refresh timer whose main-thread message reloads the rects on screen,
 * those taken off and those not loaded. Lifecycle callbacks pause and resume the timer and rects,
 * and detach rects from destroyed activities and recycled RecyclerView items.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.platform.BaseRect;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton that registers itself as its own rect-view lifecycle callback in both constructors.
 */
public class MkMultipleRects extends BaseRect implements BaseRect.RectViewLifecycleCallback {
    private static String TAG = "MkMultipleRects";
    private static MkMultipleRects instance;
    /**
     * All rects in priority order; each rect gets its position here as its index.
     */
    private List<SingleRect> mContainer = new ArrayList<>();
    //time counter
    private long mTimeCounter = 0;
    // 每次广告轮播的时间间隔，默认是15s
    private int mTurnInterval = 15;
    private Timer mCheckTurnTimer;
    /**
     * Sent to mReloadHandler once a second by the thread from initCheckVisiableThread.
     */
    private final int MSG_CHECK_VISIABLE = 0x20000;
    /**
     * Posted by the refresh Timer; handled on the main thread in initReloadHandler.
     */
    private static final int MSG_REFRESH = 0x20001;
    /**
     * Where the deprecated getAdView next starts searching; -1 until its first call.
     */
    private int mLastBannerIndex = -1;
    /**
     * True while the last showAdIn still lacks rects; onRectLoaded places new rects only then.
     */
    private boolean needAutoShow = false;
    private boolean bInited = false;
    //record showed banner views
    //记录所有可以返回的View
    private List<View> mAdViews = new ArrayList<>();
    /**
     * Rects counted as on screen: added by addToParent or getNextRect, removed only by detach.
     */
    private List<SingleRect> mShowingRects = new ArrayList<>();
    private Handler mHandler;
    /**
     * Rects detached since the last refresh; the refresh reloads them once and clears the list.
     */
    private List<SingleRect> mPreviousItemShowedRects = new ArrayList<>();
    /**
     * Refresh delay in milliseconds, 10 s by default.
     */
    protected int mRefreshInterval = 10 * 1000;
    private Timer mRefreshTimer = null;
    private Thread mCheckVisiableThread = null;
    private boolean bChecking = true;
    ViewGroup mCurrentParent = null;
    // what the last showAdIn still waits for: rects to add to mCurrentParent as they load
    private int mNeedShowCount = 0;
    private int mMarginAmongAds = 0;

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

    /**
     * Starts at most one thread, which sends MSG_CHECK_VISIABLE and sleeps one second per pass
     * while bChecking stays true and the handler exists.
     */
    private void initCheckVisiableThread() {
        if (mCheckVisiableThread == null) {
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
        if (!bInited) {
            initBannerIds();
            bInited = true;
        }
        initReloadHandler();
    }

    @Override
    public void preload() {
        initBanner();
        // initBanner has just made mReloadHandler non-null, so the post cannot hit a null handler;
        // loading runs on the main thread.
        mReloadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SingleRect singleRect : mContainer) {
                    if (!singleRect.isLoaded()) singleRect.load(AdsMsg.AD_LOG_FROM_INIT);
                }
            }
        });
    }

    @Override
    public void setAdsListener(AdsListener adsListener) {
        super.setAdsListener(adsListener);
    }

    @Override
    public void destory() {
        instance = null;
    }

    private boolean isContainerListAviable() {
        return mContainer != null && !mContainer.isEmpty();
    }

    private boolean isContainedInList(List<SingleRect> container, SingleRect singleRect) {
        return container.contains(singleRect);
    }

    private boolean isAllAdsHasShowed() {
        // mShowingRects holds each container rect at most once, so equal sizes mean every rect is
        // on screen.
        return mShowingRects.size() == mContainer.size();
    }

    @Override
    @Deprecated
    public View getAdView() {
        if (mLastBannerIndex < 0) {
            // The first call starts at the first available rect; later calls continue after the
            // last one handed out, and null is returned when none is available.
            mLastBannerIndex = getInitIndex();
        }
        return getNextRect(mLastBannerIndex);
    }

    @Override
    public List<View> getAdViews(int adsCount) {
        // At most adsCount of the loaded rects, in a list of its own.
        return new ArrayList<>(mAdViews.subList(0, Math.max(0, Math.min(adsCount, mAdViews.size()))));
    }

    @Override
    public boolean isLoad() {
        return super.isLoad();
    }

    /**
     * Adds up to adsCount loaded rects that are not on screen to parentView, margin apart; the
     * rest are added as they load.
     */
    @Override
    public synchronized void showAdIn(final int adsCount, final int margin, final ViewGroup parentView) {
        if (parentView == null) {
            return;
        }
        // The work runs on the main thread; a new call replaces the parent, margin and pending
        // count of the previous one.
        MkMultipleBanners.runOnMain(new Runnable() {
            @Override
            public void run() {
                mCurrentParent = parentView;
                mMarginAmongAds = margin;
                List<View> views = getAviableAdViews(adsCount);
                for (View view : views) {
                    addToParent((SingleRect) view, parentView);
                }
                // Example: adsCount 3 with 1 available rect adds 1, leaving mNeedShowCount 2 and
                // needAutoShow true for the next two loads.
                mNeedShowCount = adsCount - views.size();
                needAutoShow = mNeedShowCount > 0;
                TLog.d(TAG, "showAdIn: " + views.size() + " of " + adsCount + " shown, " + getAvailableAdsCount() + " more available");
            }
        });
    }

    private void addToParent(SingleRect singleRect, ViewGroup parentView) {
        // first is false when another showing rect already sits in this parent, so the margin goes
        // only between ads, not before the first.
        boolean first = true;
        for (SingleRect rect : mShowingRects) {
            if (rect.getParent() == parentView) first = false;
        }
        // The view is added before the margin is set, because its layout params come from the
        // parent on addView.
        parentView.addView(singleRect);
        ViewGroup.LayoutParams params = singleRect.getLayoutParams();
        if (!first && params instanceof ViewGroup.MarginLayoutParams) {
            // A horizontal LinearLayout spaces ads with a left margin; every other parent gets a
            // top margin.
            if (parentView instanceof LinearLayout && ((LinearLayout) parentView).getOrientation() == LinearLayout.HORIZONTAL) {
                ((ViewGroup.MarginLayoutParams) params).leftMargin = mMarginAmongAds;
            } else {
                ((ViewGroup.MarginLayoutParams) params).topMargin = mMarginAmongAds;
            }
            singleRect.setLayoutParams(params);
        }
        addToShowingList(singleRect);
        AdsMsg.sendAdsEvent(AdsMsg.AD_EVENT_SHOWED, singleRect.getAdUnitId());
        if (mReloadHandler != null) {
            // Each placement pushes the refresh back to mRefreshInterval after the latest one.
            resetRefreshTimer(mRefreshInterval);
        }
    }

    /**
     * Records the rect once as loaded and, while a showAdIn shortfall is pending and the rect is
     * free, places it in mCurrentParent.
     */
    void onRectLoaded(SingleRect singleRect) {
        isLoad = true;
        if (!mAdViews.contains(singleRect)) {
            mAdViews.add(singleRect);
        }
        if (needAutoShow && mCurrentParent != null && getAvailableList().contains(singleRect)) {
            addToParent(singleRect, mCurrentParent);
            // Pre-decrement: a count of 2 becomes 1 and keeps auto-show on; the next load takes it
            // to 0 and turns it off.
            needAutoShow = --mNeedShowCount > 0;
        }
    }

    /**
     * Takes a rect off the screen; the next refresh reloads it.
     */
    private void detach(SingleRect singleRect) {
        if (singleRect.getParent() != null) {
            ((ViewGroup) singleRect.getParent()).removeView(singleRect);
        }
        // Dropping the rect from mShowingRects makes it available again while it stays loaded; the
        // entry in the previous-shown list makes the next refresh reload it.
        mShowingRects.remove(singleRect);
        addToPreviousItemShowedList(singleRect);
    }

    protected synchronized void cancelRefreshTimer() {
        if (mRefreshTimer != null) {
            // purge then cancel discards the pending refresh task; the field is set to null so
            // resetRefreshTimer starts a new Timer.
            mRefreshTimer.purge();
            mRefreshTimer.cancel();
            mRefreshTimer = null;
        }
    }

    protected synchronized void resetRefreshTimer(int interval) {
        // At most one refresh is pending, because each reset cancels the previous timer.
        cancelRefreshTimer();
        // Integer division: 10000 ms logs as 10 s.
        TLog.d(TAG, "will try to refresh all ads after " + interval / 1000 + " s");
        mRefreshTimer = new Timer();
        mRefreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mReloadHandler.sendEmptyMessage(MSG_REFRESH);
            }
        }, interval);
    }

    private void releaseHandler() {
        if (mReloadHandler != null) {
            // Pending refresh messages are removed before the handler is dropped, so none runs
            // after interruptRequests.
            mReloadHandler.removeMessages(MSG_REFRESH);
            mReloadHandler = null;
        }
    }

    private void initReloadHandler() {
        if (mReloadHandler == null) {
            mReloadHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == MSG_REFRESH) {
                        // New ads for the rects on screen, those shown before and those not loaded.
                        for (SingleRect singleRect : mContainer) {
                            if (mShowingRects.contains(singleRect) || mPreviousItemShowedRects.contains(singleRect) || !singleRect.isLoaded()) {
                                singleRect.load("refresh");
                            }
                        }
                        // Clearing makes each detached rect reload once, not on every refresh.
                        mPreviousItemShowedRects.clear();
                        // The timer is rescheduled only while something is on screen; otherwise
                        // refreshing stops until the next placement.
                        if (!mShowingRects.isEmpty()) {
                            resetRefreshTimer(mRefreshInterval);
                        }
                    }
                }
            };
        }
    }

    @Override
    public void recoveryRequests() {
        // The handler is recreated before the timer, because the timer's message is sent to it.
        initReloadHandler();
        for (SingleRect singleRect : mContainer) {
            singleRect.setActive(true);
        }
        if (!mShowingRects.isEmpty()) {
            resetRefreshTimer(mRefreshInterval);
        }
    }

    @Override
    public void interruptRequests() {
        // The timer is cancelled before the handler is released, so no refresh is scheduled
        // against a dropped handler.
        cancelRefreshTimer();
        releaseHandler();
        for (SingleRect singleRect : mContainer) {
            singleRect.setActive(false);
        }
    }

    private void addToPreviousItemShowedList(SingleRect singleRect) {
        if (!isContainedInList(mPreviousItemShowedRects, singleRect)) {
            mPreviousItemShowedRects.add(singleRect);
        }
    }

    private void addToShowingList(SingleRect singleRect) {
        if (!isContainedInList(mShowingRects, singleRect)) {
            mShowingRects.add(singleRect);
        }
    }

    /**
     * The position of the first available rect, -1 when none is.
     */
    private int getInitIndex() {
        int needShowIndex = -1;
        List<SingleRect> availableList = getAvailableList();
        if (!availableList.isEmpty()) {
            needShowIndex = mContainer.indexOf(availableList.get(0));
        }
        return needShowIndex;
    }

    private int getAvailableAdsCount() {
        return getAvailableList().size();
    }

    /**
     * Loaded rects that are neither in a parent nor handed out, in priority order.
     */
    private List<SingleRect> getAvailableList() {
        List<SingleRect> availableList = new ArrayList<>();
        for (SingleRect singleRect : mContainer) {
            if (singleRect.isLoaded() && singleRect.getParent() == null && !mShowingRects.contains(singleRect)) {
                availableList.add(singleRect);
            }
        }
        return availableList;
    }

    /**
     * The first count available rects in container order; a count of zero or less gives an empty
     * list.
     */
    private List<View> getAviableAdViews(int count){
        List<View> list = new ArrayList<>();
        for (SingleRect singleRect : getAvailableList()) {
            if (list.size() >= count) break;
            list.add(singleRect);
        }
        return list;
    }

    /**
     * Rects take the banner ids (the rect id keys are blank in this version).
     */
    private void initBannerIds() {
        Context ctx = CustomActivityManager.getInstance().getApplicationContext();
        // Each unit becomes a rect whose index is the container size before the add, so indexes
        // run 0, 1, 2 in the order the map yields them.
        for (Map.Entry<String, AdUnitEntry> unit : MkMultipleBanners.getBannerUnits(ctx).entrySet()) {
            mContainer.add(new SingleRect(ctx, unit.getValue(), getAdsCount(), this));
            TLog.d(TAG, "Initiate: Ad unit[" + (getAdsCount() - 1) + "] = " + unit.getKey());
        }
    }

    /**
     * The first available rect from curIndex on, wrapping round, now counted as shown; the next
     * call starts after it.
     */
    @Deprecated
    private SingleRect getNextRect(int curIndex) {
        SingleRect nextSingleRect = null;
        if (curIndex < 0 || !isContainerListAviable()) {
            return nextSingleRect;
        }
        for (int i = 0; i < getAdsCount(); i++) {
            // Example: 4 rects, curIndex 2, rect 2 not available and rect 3 available, so rect 3
            // is returned and mLastBannerIndex wraps to 0.
            int index = (curIndex + i) % getAdsCount();
            SingleRect singleRect = mContainer.get(index);
            if (getAvailableList().contains(singleRect)) {
                nextSingleRect = singleRect;
                addToShowingList(singleRect);
                mLastBannerIndex = (index + 1) % getAdsCount();
                break;
            }
        }
        return nextSingleRect;
    }

    @Override
    public void remove() {
        // Cleared at once on the caller's thread, so a rect that loads before the main-thread
        // detach is not placed.
        needAutoShow = false;
        mCurrentParent = null;
        MkMultipleBanners.runOnMain(new Runnable() {
            @Override
            public void run() {
                // Iterates a copy because detach removes from mShowingRects.
                for (SingleRect singleRect : new ArrayList<>(mShowingRects)) {
                    detach(singleRect);
                }
            }
        });
    }

    /**
     * Applies to the rects shown in a FrameLayout.
     */
    @Override
    public void setLayout(final FrameLayout.LayoutParams params) {
        // Null params are stored but applied to no view; rects in other parent types keep their
        // own params.
        adViewLayoutParams = params;
        MkMultipleBanners.runOnMain(new Runnable() {
            @Override
            public void run() {
                for (SingleRect singleRect : mShowingRects) {
                    if (params != null && singleRect.getParent() instanceof FrameLayout) {
                        singleRect.setLayoutParams(params);
                    }
                }
            }
        });
    }

    /**
     * Frees the rects inside a recycled RecyclerView item, so they can be shown again.
     */
    @Override
    public void handleRecycle(RecyclerView.ViewHolder item) {
        if (item == null) {
            return;
        }
        // Iterates a copy because detach changes mShowingRects; each rect's parent chain is walked
        // up to see whether the recycled item view contains it.
        for (SingleRect singleRect : new ArrayList<>(mShowingRects)) {
            ViewParent parent = singleRect.getParent();
            while (parent != null && parent != item.itemView) {
                parent = parent.getParent();
            }
            if (parent != null) {
                detach(singleRect);
            }
        }
    }

    @Override
    public void onRectViewPause(Activity activity) {
        // No refresh fires while paused; onRectViewResume restarts the timer.
        cancelRefreshTimer();
        for (SingleRect singleRect : mContainer) {
            singleRect.pause();
        }
    }

    @Override
    public void onRectViewResume(Activity activity) {
        for (SingleRect singleRect : mContainer) {
            singleRect.resume();
        }
        // A released handler means interruptRequests is in force, so the timer is not restarted
        // then.
        if (!mShowingRects.isEmpty() && mReloadHandler != null) {
            resetRefreshTimer(mRefreshInterval);
        }
    }

    /**
     * Takes the rects off the destroyed Activity's views.
     */
    @Override
    public void onRectViewDestory(Activity activity) {
        View decorView = activity.getWindow().peekDecorView();
        // Without a decor view the activity never had views, so no rect can be in it.
        if (decorView == null) {
            return;
        }
        for (SingleRect singleRect : new ArrayList<>(mShowingRects)) {
            if (singleRect.getRootView() == decorView) {
                detach(singleRect);
            }
        }
        // A pending showAdIn target in the destroyed activity is dropped so later loads are not
        // added to it.
        if (mCurrentParent != null && mCurrentParent.getRootView() == decorView) {
            mCurrentParent = null;
            needAutoShow = false;
        }
    }
}
