/*
 * Manages banners as a priority list of SingleBanner units behind one MkAdContainer. preload
 * builds the list on first use and staggers each unit's first request. Each load reaches
 * onSingleBannerLoaded, which puts the highest-priority loaded view into the container. show,
 * setVisible and remove record the wanted state in bNeedShow and bVisible, then change views on
 * the main thread. A MSG_RELOAD tick on the main-looper handler refreshes the shown unit every
 * mRefreshInterval, and Activity lifecycle hooks pause and resume the units and move the container
 * to the current banner Activity.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.common.android.ads.AdsManager;
import com.common.android.ads.AdsRemoteConfig;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.platform.BaseBanner;
import com.common.android.ads.view.MkAdContainer;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide holder of one SingleBanner per configured ad unit, in priority order. The first
 * loaded one is shown in an MkAdContainer in the content of the Activity registered for banners
 * and refreshed every refresh interval while it is on screen.
 */
public class MkMultipleBanners extends BaseBanner implements BaseBanner.BannerViewLifecycleCallback {
    private static final String TAG = AdsMsg.AD_LOG_TAG_BANNER;
    /**
     * Carries a SingleBanner in obj for that unit's first request.
     */
    private static final int MSG_PRELOAD = 60101;
    /**
     * Handled as a refresh tick for the banner on screen.
     */
    private static final int MSG_RELOAD = 60001;
    /**
     * Cleared by destory, so the next getInstance builds a new manager.
     */
    private static MkMultipleBanners instance;
    /**
     * Position in this list is both the unit's priority and the index given to it. The list is
     * filled once by initIds.
     */
    private List<SingleBanner> mBanners = new ArrayList<>();
    private boolean bInited = false;
    /**
     * Counts first requests sent; the queue timer starts when the count equals the number of
     * units.
     */
    private int mInitPreloadFinishedCounter = 0;
    private MkAdContainer mAdContainer;
    /**
     * The unit whose view is in the container, or null. It is compared by identity to tell a
     * refresh of the same unit from a switch to another.
     */
    private SingleBanner mShowingBanner;

    private MkMultipleBanners() {
        // Bottom-centre placement is the default until setLayout replaces it.
        adViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Makes this object the target of the base class's banner-view lifecycle callbacks.
        setBannerViewLifecycleCallback(this);
    }

    public static MkMultipleBanners getInstance() {
        if (instance == null) {
            synchronized (MkMultipleBanners.class) {
                if (instance == null) {
                    instance = new MkMultipleBanners();
                }
            }
        }
        return instance;
    }

    /**
     * The banner units: the "Pad Banner"/"Phone Banner" meta-data ids, replaced by the remote
     * config's when it has them; none in test-ads mode. Comma-separated; entries are trimmed, empty
     * and repeated unit ids dropped; each id with its entry, in priority order. Rect ads use the
     * same units.
     */
    static Map<String, AdUnitEntry> getBannerUnits(Context ctx) {
        // A LinkedHashMap keeps the configured order, which becomes the priority order.
        Map<String, AdUnitEntry> units = new LinkedHashMap<>();
        if (AppUtils.isTestAds(ctx)) {
            return units;
        }
        // The device kind picks both the meta-data key and the remote list.
        boolean tablet = AppUtils.isTablet(ctx);
        String ids = AppUtils.getMetaData(ctx, tablet ? TABLET_BANNER_KEY : PHONE_BANNER_KEY);
        AdsRemoteConfig remoteConfig = AdsManager.getInstance().getRemoteConfig();
        if (remoteConfig != null) {
            String remote = tablet ? remoteConfig.getPadBannerIds() : remoteConfig.getPhoneBannerIds();
            // A null or empty remote list keeps the meta-data value.
            if (!TextUtils.isEmpty(remote))
                ids = remote;
        }
        // With neither meta-data nor remote ids the map is empty, so no banner units exist.
        if (ids == null) {
            return units;
        }
        List<String> adUnitIds = new ArrayList<>();
        for (String item : ids.split(",")) {
            String id = item.trim();
            if (TextUtils.isEmpty(id)) {
                continue;
            }
            AdUnitEntry adUnitEntry = AdUnitEntry.createAdUnitEntry(id);
            // Duplicates are judged by the parsed unit id, not the raw text, and the first entry
            // wins; for example, "a, b, a" gives units a and b. An entry whose parse yields no
            // unit id is dropped.
            if (TextUtils.isEmpty(adUnitEntry.getAdUnitId()) || adUnitIds.contains(adUnitEntry.getAdUnitId())) {
                continue;
            }
            adUnitIds.add(adUnitEntry.getAdUnitId());
            // The key is the trimmed raw entry and the value is its parsed form.
            units.put(id, adUnitEntry);
        }
        return units;
    }

    /**
     * SingleBanner passes this count to cacheToQueue when a load fails.
     */
    int getAdsCount() {
        return mBanners.size();
    }

    private void initIds() {
        Context ctx = CustomActivityManager.getInstance().getApplicationContext();
        for (Map.Entry<String, AdUnitEntry> unit : getBannerUnits(ctx).entrySet()) {
            // Each unit's index is the list size before it is added, so indices run from 0 to n-1
            // in priority order. Each unit takes the listener set at this moment, and later
            // setAdsListener calls update it.
            mBanners.add(new SingleBanner(ctx, unit.getValue(), mBanners.size(), adsListener, this));
            TLog.d(TAG, "Initiate: Ad unit[" + (mBanners.size() - 1) + "] = " + unit.getKey());
        }
    }

    @Override
    protected void initBanner() {
        // Ids and the refresh interval are read once per instance, so a remote config that arrives
        // later does not change them.
        if (!bInited) {
            initIds();
            // BANNER_REFRESH_TIMER is in seconds, like the other remote timers.
            AdsRemoteConfig remoteConfig = AdsManager.getInstance().getRemoteConfig();
            // A zero or negative remote timer keeps the default interval; a timer of 30 gives
            // 30000 ms.
            if (remoteConfig != null && remoteConfig.getBannerRefreshTimer() > 0) {
                mRefreshInterval = remoteConfig.getBannerRefreshTimer() * 1000;
            }
            bInited = true;
        }
        // Bound to the main looper, so first requests and refresh ticks always run on the UI
        // thread.
        if (mReloadHandler == null) {
            mReloadHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // The instanceof check skips a MSG_PRELOAD message that carries no unit.
                    if (msg.what == MSG_PRELOAD && msg.obj instanceof SingleBanner) {
                        ((SingleBanner) msg.obj).preload(AdsMsg.AD_LOG_FROM_INIT);
                        // The queue timer starts once, when every banner has made its first request.
                        mInitPreloadFinishedCounter++;
                        // With three units the count reaches 3 after the last staggered request.
                        // Later preload calls push it past 3, so the timer starts only once. With
                        // no units no message is sent and the timer never starts.
                        if (mInitPreloadFinishedCounter == mBanners.size()) {
                            TLog.d(TAG, "Start Banner queue timer");
                            AdsManager.getInstance().startQueueTimer(AdsManager.AD_BANNER);
                        }
                    } else if (msg.what == MSG_RELOAD) {
                        // Refresh the banner on screen; its next load restarts the timer.
                        if (mShowingBanner != null && bNeedShow && bVisible && !CustomActivityManager.getInstance().isAppBackground()) {
                            mShowingBanner.refresh();
                        } else if (mShowingBanner != null && bNeedShow) {
                            resetReloadTimer(mRefreshInterval);
                        }
                    }
                }
            };
        }
    }

    /**
     * Requests every banner, one second apart in priority order.
     */
    @Override
    public void preload() {
        // initBanner runs first so that the list and the handler exist.
        initBanner();
        for (int i = 0; i < mBanners.size(); i++) {
            Message msg = mReloadHandler.obtainMessage(MSG_PRELOAD, mBanners.get(i));
            // Delays unit i by i seconds; three units are requested at 0, 1000 and 2000 ms. Units
            // that are already loaded or loading ignore the request.
            mReloadHandler.sendMessageDelayed(msg, i * 1000);
        }
    }

    @Override
    public void setAdsListener(AdsListener adsListener) {
        // The base field is kept for units that initIds creates later, and existing units are
        // updated below.
        super.setAdsListener(adsListener);
        for (SingleBanner banner : mBanners) {
            banner.setAdsListener(adsListener);
        }
    }

    @Override
    public boolean isLoad() {
        // Derived from the units rather than the inherited flag, so it is true while any unit
        // holds an ad.
        for (SingleBanner banner : mBanners) {
            if (banner.isLoaded())
                return true;
        }
        return false;
    }

    static void runOnMain(Runnable runnable) {
        // On the main thread the work runs at once and its effects are seen on return. Elsewhere
        // it is posted, and the call returns before the work happens.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * The Activity that shows banners: the top one, when it is registered for banners.
     */
    private Activity getHostActivity() {
        Activity top = CustomActivityManager.getInstance().getTopActivity();
        // Null when the top Activity is not registered for banners. attach then does nothing, and
        // the container stays detached until a registered Activity resumes.
        return AppUtils.isContextRegisteredForBanner(top) ? top : null;
    }

    /**
     * Puts the container into the activity's content, out of any other parent first.
     */
    private void attach(Activity activity) {
        if (activity == null || mAdContainer == null) {
            return;
        }
        ViewParent parent = mAdContainer.getParent();
        // A View cannot be added while it has a parent, so it is taken out of any other parent. A
        // container already in this content is left where it is.
        if (parent != null && parent != activity.findViewById(android.R.id.content)) {
            ((ViewGroup) parent).removeView(mAdContainer);
        }
        mAdContainer.setLayoutParams(adViewLayoutParams);
        reset(activity);
    }

    /**
     * Shows the first loaded banner in priority order in the container; a newly shown or
     * refreshed banner starts the refresh timer.
     */
    private void showLoadedBanner(boolean refreshed) {
        // Nothing can be shown before show has created the container.
        if (mAdContainer == null) {
            return;
        }
        // Walks in priority order, so a higher-priority unit that loads later takes the place of a
        // lower one on screen.
        for (SingleBanner banner : mBanners) {
            if (banner.isLoaded() && banner.getAdView() != null) {
                // For the unit already shown, its AdView is already in the container, so only the
                // refresh timer is reset, and only when refreshed is true.
                if (banner != mShowingBanner) {
                    View view = banner.getAdView();
                    // The view is detached from any old parent before it is added.
                    if (view.getParent() != null) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    mAdContainer.removeAllViews();
                    mAdContainer.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                    mShowingBanner = banner;
                    adId = banner.getAdUnitId();
                    // A switch always counts as refreshed, so the timer restarts for the new unit.
                    refreshed = true;
                    AdsMsg.sendAdsEvent(AdsMsg.AD_EVENT_SHOWED, adId);
                    TLog.d(TAG, "Ad_" + (banner.getIndex() + 1) + " shown");
                }
                if (refreshed) {
                    resetReloadTimer(mRefreshInterval);
                }
                // Only the first loaded unit is considered. If no unit is loaded, the container
                // keeps whatever it holds.
                return;
            }
        }
    }

    void onSingleBannerLoaded(SingleBanner banner) {
        isLoad = true;
        if (bNeedShow) {
            // refreshed is true when the shown unit itself reloaded, which re-arms the timer. If
            // unit 0 is on screen and unit 2 loads, unit 0 is still first, so nothing changes.
            showLoadedBanner(banner == mShowingBanner);
        }
    }

    @Override
    public void show() {
        // The flags are set before the work is posted, so a load that finishes in between already
        // sees bNeedShow.
        bNeedShow = true;
        bVisible = true;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (mAdContainer == null) {
                    // Built once with the application context and reused across Activities.
                    mAdContainer = new MkAdContainer(CustomActivityManager.getInstance().getApplicationContext());
                }
                mAdContainer.setRemoved(false);
                mAdContainer.setVisibility(View.VISIBLE);
                // The container is filled before it is attached. If no unit is loaded yet, the
                // empty container is attached and onSingleBannerLoaded fills it later.
                showLoadedBanner(false);
                attach(getHostActivity());
            }
        });
    }

    @Override
    public void setVisible(final boolean visible) {
        // bVisible also gates refresh ticks and re-attaching on resume.
        bVisible = visible;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (mAdContainer == null) {
                    return;
                }
                int visibility = visible ? View.VISIBLE : View.GONE;
                // GONE rather than INVISIBLE, so the hidden container takes no layout space.
                mAdContainer.setVisibility(visibility);
                // The top Activity may have changed while the banner was hidden, so the container
                // is attached again if the banner is still wanted.
                if (visible && bNeedShow) {
                    attach(getHostActivity());
                }
                if (adsViewVisibilityChangedListener != null) {
                    adsViewVisibilityChangedListener.onVisibilityChanged(visibility);
                }
            }
        });
    }

    @Override
    public void remove() {
        // Clearing bNeedShow at once stops new loads from being shown and ticks from re-arming,
        // even before the posted work runs.
        bNeedShow = false;
        cancelReloadTimer();
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (mAdContainer != null) {
                    mAdContainer.setRemoved(true);
                    mAdContainer.removeAllViews();
                    // Cleared so that the next show treats any loaded unit as a switch and
                    // restarts the timer. The units keep their loaded ads.
                    mShowingBanner = null;
                    if (mAdContainer.getParent() != null) {
                        ((ViewGroup) mAdContainer.getParent()).removeView(mAdContainer);
                    }
                }
            }
        });
    }

    @Override
    public void setLayout(final FrameLayout.LayoutParams params) {
        // Kept for later attach calls, which apply it again.
        adViewLayoutParams = params;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (mAdContainer != null && params != null) {
                    mAdContainer.setLayoutParams(params);
                }
            }
        });
    }

    @Override
    public View getAdView() {
        // Returns the container rather than a unit's AdView; it is null until show has run on the
        // main thread.
        return mAdContainer;
    }

    @Override
    public void recoveryRequests() {
        for (SingleBanner banner : mBanners) {
            banner.recoveryRequests();
        }
        // Refresh ticks resume only if a banner is on screen and still wanted.
        if (mShowingBanner != null && bNeedShow) {
            resetReloadTimer(mRefreshInterval);
        }
    }

    @Override
    public void interruptRequests() {
        // Stops refresh ticks, and units refuse new requests until recoveryRequests. A request
        // already sent can still complete and be shown.
        cancelReloadTimer();
        for (SingleBanner banner : mBanners) {
            banner.interruptRequests();
        }
    }

    @Override
    public void destory() {
        // remove runs first so the container leaves the screen. Its view work may be posted, while
        // the units below are destroyed at once.
        remove();
        for (SingleBanner banner : mBanners) {
            banner.destroy();
        }
        mBanners.clear();
        if (mReloadHandler != null) {
            // Drops pending first requests and refresh ticks.
            mReloadHandler.removeCallbacksAndMessages(null);
            mReloadHandler = null;
        }
        instance = null;
    }

    @Override
    public void onBannerViewPause(Activity activity) {
        // Ticks stop while the Activity is paused, and every AdView is paused too.
        cancelReloadTimer();
        for (SingleBanner banner : mBanners) {
            banner.pause();
        }
    }

    @Override
    public void onBannerViewResume(Activity activity) {
        for (SingleBanner banner : mBanners) {
            banner.resume();
        }
        if (bNeedShow) {
            if (bVisible) {
                // Attaches to the resumed Activity, which may differ from the one the container
                // was last in.
                attach(activity);
            }
            if (mShowingBanner != null) {
                resetReloadTimer(mRefreshInterval);
            }
        }
    }

    @Override
    public void onBannerViewDestory(Activity activity) {
        // Acts only when the container sits in this Activity's content, so destroying another
        // Activity does not pull it from the current one.
        if (mAdContainer != null && mAdContainer.getParent() != null && mAdContainer.getParent() == activity.findViewById(android.R.id.content)) {
            ((ViewGroup) mAdContainer.getParent()).removeView(mAdContainer);
        }
    }
}
