/*
 * Keeps a priority-ordered list of interstitial ad units, one SingleInterstitial per distinct id
 * parsed from a comma-separated string, and shows the first one that is loaded and not expired.
 * preload staggers the first load of each unit one second apart through a main-looper handler, and
 * starts the queue timer once every unit has been dispatched. Callbacks from the units keep
 * isAdsShowing current and drive reloads: a closed unit reloads itself, and a failed open makes
 * the next unit that isn't ready load. Activity lifecycle callbacks pause every unit when the app
 * goes to the background and resume the ones not showing when the app comes back.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.common.android.ads.AdsManager;
import com.common.android.ads.AdsRemoteConfig;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.platform.BaseInterstitial;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MkSDK;
import com.common.android.utils.TLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide singleton; each constructor registers the instance for activity lifecycle callbacks
 * when the SDK application is set, and onDestroy unregisters it.
 */
public class MkMultipleInterstitials extends BaseInterstitial implements MkInnerInterstitialListener, Application.ActivityLifecycleCallbacks {
    protected String TAG = "InterstitialLog";
    private static MkMultipleInterstitials instance;
    /**
     * Kept in step with mInterstitialAds: initIds adds an entry here and a unit there together, so
     * both lists have the same length and order.
     */
    private List<AdUnitEntry> mAdUnitIDs = new ArrayList<>();
    protected List<SingleInterstitial> mInterstitialAds = new ArrayList<>();
    /**
     * Makes initIds run once, so repeated initInterstitial or preload calls never add the same
     * units twice.
     */
    private boolean bInited = false;
    /**
     * Counts handler-dispatched initial preloads; the queue timer starts when it reaches the
     * number of units.
     */
    private int mInitPreloadFinishedCounter = 0;
    /**
     * Queue type handed to AdsManager.startQueueTimer; protected so a subclass can use its own
     * queue.
     */
    protected int mQueueType = AdsManager.AD_INTERSTITIAL;

    /**
     * When the SDK application is null at construction, no lifecycle callbacks arrive, so the
     * pause and resume in onActivityStopped and onActivityResumed never run.
     */
    protected MkMultipleInterstitials() {
        if (MkSDK.getInstance().getApplication() != null)
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
    }

    private MkMultipleInterstitials(Context context) {
        super(context);
        if (MkSDK.getInstance().getApplication() != null)
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
    }

    /**
     * Lazy creation without locking, unlike the no-argument getInstance below.
     */
    @Deprecated
    public static MkMultipleInterstitials getInstance(Context context) {
        if (instance == null) {
            instance = new MkMultipleInterstitials(context);
        }
        return instance;
    }

    public static MkMultipleInterstitials getInstance() {
        if (instance == null) {
            synchronized (MkMultipleInterstitials.class) {
                if (instance == null) {
                    instance = new MkMultipleInterstitials();
                }
            }
        }
        return instance;
    }

    @Override
    public void setAdsListener(AdsListener adsListener) {
        // Units built later get the listener from the builder in initIds; this loop covers units
        // that already exist.
        super.setAdsListener(adsListener);
        // 应该把adslistener传递进去，这样可以获取实际的广告状态
        if (isInterstitialArrayAviable()) {
            for (SingleInterstitial interstitial : mInterstitialAds) {
                interstitial.setAdsListener(adsListener);
            }
        }
    }

    // 获取当前idi列表长度
    private int getAdsCount() {
        return mAdUnitIDs.size();
    }

    // 获取优先级index
    private int getPriorityIndex() {
        // Returns 0 both when unit 0 is the first ready one and when no unit is ready.
        if (isInterstitialArrayAviable()) {
            for (int i = 0; i < mInterstitialAds.size(); i++) {
                SingleInterstitial interstitial = mInterstitialAds.get(i);
                if (interstitial.isLoaded() && !interstitial.isAdExpired()) {
                    return i;
                }
            }
        }
        return 0;
    }

    // 解析广告ID
    protected void initIds() {
        String ids = null;
        Context ctx = CustomActivityManager.getInstance().getApplicationContext();
        // In test-ads mode ids stays null, so no unit is created.
        if (AppUtils.isTestAds(ctx)) {
            ids = null;
        } else {
            getAdsCount();
            String metaKey = AppUtils.isTablet(ctx) ? "Pad Interstitial" : "Phone Interstitial";
            AdsRemoteConfig remoteConfig = AdsManager.getInstance().getRemoteConfig();
            // default
            ids = AppUtils.getMetaData(ctx, metaKey);
            // preferential
            if (remoteConfig != null) {
                // The remote list wins only when it is non-empty; otherwise the manifest metadata
                // value stays.
                String remote = AppUtils.isTablet(ctx) ? remoteConfig.getPadInterstitialIds() : remoteConfig.getPhoneInterstitialIds();
                if (!TextUtils.isEmpty(remote))
                    ids = remote;
            }
        }
        if (ids != null) {
            // Example: "a, b,,a" splits to "a", " b", "", "a"; after trimming, "" is skipped and
            // the second "a" is rejected as a duplicate, so units a and b are built with indexes 0
            // and 1.
            String[] idArray = ids.split(",");
            if(idArray != null) {
                for (int i = 0; i < idArray.length; i++) {
                    String id = idArray[i].trim();
                    TLog.d(TAG, "Initiate: Ad unit[" + i + "] = " + id);
                    if (!TextUtils.isEmpty(id) && mAdUnitIDs != null) {
                        AdUnitEntry adUnitEntry = AdUnitEntry.createAdUnitEntry(id);
                        // Duplicates are checked on the id held by the entry, not on the raw
                        // string.
                        if (!isAdUnitContained(adUnitEntry.getAdUnitId())) {
                            mAdUnitIDs.add(adUnitEntry);
                            // setContainer hands the unit the shared mInterstitialAds list itself.
                            SingleInterstitial interstitial = new SingleInterstitial.Builder(ctx).setAdListener(adsListener).setMkCustomInterstitialListener(this).setAdVendor(adUnitEntry.getVendor()).setAdID(adUnitEntry.getAdUnitId()).setIndex(i).setAdPrefix(adUnitEntry.getPrefix()).setExtra(adUnitEntry.getExtra()).setContainer(mInterstitialAds).build();
                            mInterstitialAds.add(interstitial);
                        }
                    }
                }
                // When entries were skipped, the array positions passed to setIndex leave gaps,
                // e.g. "a,,b" gives b index 2 at list position 1; renumbering makes each index
                // equal its list position, which getNextAdToLoad and
                // getNextSingleInterstitialByVendor compare against.
                if (mInterstitialAds.size() != idArray.length) {
                    for (int i = 0; i < mInterstitialAds.size(); i++) {
                        SingleInterstitial interstitial = mInterstitialAds.get(i);
                        if (interstitial != null) {
                            interstitial.setIndex(i);
                        }
                    }
                }
            }
        }
    }

    /**
     * An empty id counts as contained, so it is never added; the rest is a linear search by
     * ad-unit id.
     */
    private boolean isAdUnitContained(String adid) {
        if (TextUtils.isEmpty(adid))
            return true;
        boolean bContained = false;
        if (mAdUnitIDs != null) {
            int size = mAdUnitIDs.size();
            for (int i = 0; i < size; i++) {
                AdUnitEntry unit = mAdUnitIDs.get(i);
                if (unit != null) {
                    if (adid.equals(unit.getAdUnitId())) {
                        bContained = true;
                        break;
                    }
                }
            }
        }
        return bContained;
    }

    @Override
    public void initInterstitial() {
        if (!bInited) {
            initIds();
            bInited = true;
        }
        //init handler
        if (mReloadHandler == null) {
            // Built on the main looper, so every delayed preload runs on the UI thread whichever
            // thread called preload.
            mReloadHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == 60101) {
                        if (msg.obj instanceof SingleInterstitial) {
                            ((SingleInterstitial) msg.obj).preload("initiate");
                            // Example: with 3 units the messages run at 0, 1000 and 2000 ms, and
                            // the timer starts right after the third preload.
                            mInitPreloadFinishedCounter++;
                            if (mInterstitialAds != null && mInitPreloadFinishedCounter == mInterstitialAds.size()) {
                                TLog.d(TAG, "Start Interstitial queue timer");
                                AdsManager.getInstance().startQueueTimer(mQueueType);
                            }
                        }
                    }
                }
            };
        }
    }

    @Override
    public void preload() {
        // initInterstitial comes first because the loop below needs mReloadHandler to exist.
        initInterstitial();
        if (isInterstitialArrayAviable()) {
            for (int i = 0; i < mInterstitialAds.size(); i++) {
                Message msg = mReloadHandler.obtainMessage();
                msg.obj = mInterstitialAds.get(i);
                msg.what = 60101;
                // Delay i * 1000 ms spaces the first requests one second apart in priority order.
                mReloadHandler.sendMessageDelayed(msg, i * 1000);
            }
        }
    }

    /**
     * Returns the first unit in list order that is unloaded or expired, skipping the one at
     * position curIndex; null when all others are ready.
     */
    private SingleInterstitial getNextAdToLoad(int curIndex) {
        SingleInterstitial interstitial;
        for (int i = 0; i < mInterstitialAds.size(); i++) {
            interstitial = mInterstitialAds.get(i);
            if ((!interstitial.isLoaded() || interstitial.isAdExpired()) && i != curIndex)
                return interstitial;
        }
        return null;
    }

    /**
     * Among the units of one vendor, keyed by list position, returns the next one that needs
     * loading: from the start when curSingleInterstitial is null, otherwise circularly after the
     * current index, never the current unit itself. Example: vendor units at positions 1, 3 and 5
     * with current index 3 are tried in the order 5, 1; with current index 5 the order is 1, 3.
     */
    private SingleInterstitial getNextSingleInterstitialByVendor(SingleInterstitial curSingleInterstitial, int vendor) {
        if (!isInterstitialArrayAviable())
            return null;
        Map<Integer, SingleInterstitial> map = new HashMap<>();
        int maxIndex = -1;
        for (int i = 0; i < mInterstitialAds.size(); i++) {
            SingleInterstitial interstitial = mInterstitialAds.get(i);
            if (interstitial != null && interstitial.getVendor() == vendor) {
                map.put(i, interstitial);
                if (i > maxIndex)
                    maxIndex = i;
            }
        }
        if (map.isEmpty())
            return null;
        if (curSingleInterstitial == null) {
            for (int j = 0; j <= maxIndex; j++) {
                SingleInterstitial interstitial = map.get(j);
                if (interstitial != null && (!interstitial.isLoaded() || interstitial.isAdExpired()))
                    return interstitial;
            }
        } else {
            int index = curSingleInterstitial.getIndex();
            if (index < maxIndex) {
                for (int j = index + 1; j <= maxIndex; j++) {
                    SingleInterstitial interstitial = map.get(j);
                    if (interstitial != null && (interstitial.isAdExpired() || !interstitial.isLoaded())) {
                        return interstitial;
                    }
                }
                for (int j = 0; j < index; j++) {
                    SingleInterstitial interstitial = map.get(j);
                    if (interstitial != null && (interstitial.isAdExpired() || !interstitial.isLoaded())) {
                        return interstitial;
                    }
                }
            } else if (index == maxIndex) {
                // A vendor with a single unit, which is the current one, has nothing else to load.
                if (map.size() == 1)
                    return null;
                for (int j = 0; j < maxIndex; j++) {
                    SingleInterstitial interstitial = map.get(j);
                    if (interstitial != null && (interstitial.isAdExpired() || !interstitial.isLoaded())) {
                        return interstitial;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public boolean isPreloaded() {
        return isLoad();
    }

    @Override
    public boolean isLoad() {
        if (isInterstitialArrayAviable()) {
            for (int i = 0; i < mInterstitialAds.size(); i++) {
                SingleInterstitial interstitial = mInterstitialAds.get(i);
                if (interstitial.isLoaded() && !interstitial.isAdExpired())
                    return true;
            }
        }
        return false;
    }

    @Override
    public boolean show() {
        // Nothing is ready, so no show event is sent.
        if (!isLoad())
            return false;
        // While an interstitial is open, a second show reports "show_exist" and returns true
        // without opening another.
        if (isAdsShowing) {
            // sendMessage CallAdsShowEvent with "show_exist"
            AdsMsg.sendCallAdsShowEvent("show_exist");
            return true;
        }
        if (isInterstitialArrayAviable()) {
            for (int i = 0; i < mInterstitialAds.size(); i++) {
                SingleInterstitial interstitial = mInterstitialAds.get(i);
                // The first ready unit in priority order is shown, so lower positions always win.
                if (interstitial != null && interstitial.isLoaded() && !interstitial.isAdExpired()) {
                    boolean showResult = interstitial.show();
                    if (!showResult) {
                        // sendMessage CallAdsShowEvent with "loaded_failed"
                        AdsMsg.sendCallAdsShowEvent("loaded_failed");
                    } else {
                        // sendMessage CallAdsShowEvent with null
                        AdsMsg.sendCallAdsShowEvent(null);
                    }
                    return showResult;
                } else if (interstitial.isLoaded() && interstitial.isAdExpired()) {
                    // Expired units passed over on the way to a ready one are reloaded.
                    interstitial.preload("Expired");
                }
            }
        }
        // sendMessage CallAdsShowEvent with "loaded_failed"
        AdsMsg.sendCallAdsShowEvent("loaded_failed");
        return false;
    }

    @Override
    public void setAutoShow(boolean isAuto) {
        isAutoShow = isAuto;
    }

    @Override
    public boolean isAutoShow() {
        return isAutoShow;
    }

    @Override
    public void onDestroy() {
        if (mInterstitialAds != null) {
            for (SingleInterstitial ads : mInterstitialAds) {
                ads.destroy();
            }
            mInterstitialAds.clear();
            mInterstitialAds = null;
        }
        if (MkSDK.getInstance().getApplication() != null)
            MkSDK.getInstance().getApplication().unregisterActivityLifecycleCallbacks(this);
        // Clears the singleton only if it is this instance, so the next getInstance builds a fresh
        // one.
        if (instance == this) instance = null;
    }

    @Override
    public void recoveryRequests() {
        //恢复Ad状态和播放
        for (SingleInterstitial interstitial : mInterstitialAds) {
            interstitial.recoveryRequests();
        }
    }

    @Override
    public void interruptRequests() {
        //中断Ad状态和播放
        for (SingleInterstitial interstitial : mInterstitialAds) {
            interstitial.interruptRequests();
        }
    }

    @Override
    public void onInterstitialAdLoaded(SingleInterstitial singleInterstitial) {

    }

    @Override
    public void onInterstitialAdOpened(SingleInterstitial singleInterstitial) {
        // show reads this flag to answer "show_exist" while an ad is open.
        isAdsShowing = true;
    }

    @Override
    public void onInterstitialAdOpenedFailed(SingleInterstitial singleInterstitial) {
        isAdsShowing = false;
        // A failed open lets another unit that isn't ready start loading, so a spare is on the
        // way.
        adFailedEventTriggerNextPriorityLogic(singleInterstitial);
    }

    @Override
    public void onInterstitialAdLeftApplication(SingleInterstitial singleInterstitial) {

    }

    @Override
    public void onInterstitialAdClosed(SingleInterstitial singleInterstitial) {
        isAdsShowing = false;
        // 此处代表广告已经被关闭了
        adCloseEventTriggerNextPriorityLogic(singleInterstitial);
    }

    @Override
    public synchronized void onInterstitialAdFailedToLoad(SingleInterstitial singleInterstitial, String errMsg) {
    }

    /**
     * Only the closed unit is reloaded, right away, with reason "ads_closed"; the log numbers
     * units from 1.
     */
    private void adCloseEventTriggerNextPriorityLogic(SingleInterstitial singleInterstitial) {
        if (isInterstitialArrayAviable()) {
            if (singleInterstitial == null)
                return;
            int closedIndex = singleInterstitial.getIndex();
            TLog.i(TAG, "Ad_" + (closedIndex + 1) + " *Closed*" + ",trigger to request itself one more time right now!");
            singleInterstitial.preload("ads_closed");
        }
    }

    /**
     * Example: units 0, 1 and 2, unit 0 fails to open, unit 1 is loaded and unit 2 is not; unit 2
     * is preloaded and the log reads "Ad_1 *Failed*,trigger to request Ad_3".
     */
    private void adFailedEventTriggerNextPriorityLogic(SingleInterstitial singleInterstitial) {
        if (isInterstitialArrayAviable()) {
            if (singleInterstitial == null)
                return;
            int failedIndex = singleInterstitial.getIndex();
            SingleInterstitial interstitial = getNextAdToLoad(failedIndex);
            if (interstitial != null) {
                if (!interstitial.isLoaded() || interstitial.isAdExpired()) {
                    TLog.d(TAG, "Ad_" + (failedIndex + 1) + " *Failed*" + ",trigger to request Ad_" + (interstitial.getIndex() + 1));
                    interstitial.preload("show time out, request next ad_" + (interstitial.getIndex() + 1));
                }
            }
        }
    }

    private boolean isInterstitialArrayAviable() {
        // False both after onDestroy and when no id was parsed.
        return mInterstitialAds != null && !mInterstitialAds.isEmpty();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // 没有初始化，也就不应该进行请求操作
        if (!CustomActivityManager.getInstance().resumeFromInAppActivity(activity) && bInited) {
            TLog.d(TAG, "Native App Resumed,resume all interstitial ads");
            //恢复Ad状态和播放
            for (SingleInterstitial interstitial : mInterstitialAds) {
                if (!interstitial.isShowing())
                    interstitial.resume();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Runs without the bInited check; with no units the loop does nothing.
        if (CustomActivityManager.getInstance().isAppBackground()) {
            TLog.d(TAG, "App Paused,pause all interstitial ads");
            //中断Ad状态和播放
            for (SingleInterstitial interstitial : mInterstitialAds) {
                interstitial.pause();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
