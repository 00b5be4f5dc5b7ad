/*
 * Keeps one PromoAdCreative per package name in a process-wide singleton, and routes JSON setup,
 * change notices, cached-data updates and lookups to the entry for that package. Building the
 * manager starts a repeating task on the shared scheduled pool that asks every stored entry to
 * refresh its installed state. A separate map holds per-ad-unit boolean lock flags that callers
 * set and clear themselves. Releasing a package removes its entry, and when none remain the task
 * is cancelled and the singleton is dropped, so a later getInstance starts again from an empty
 * manager.
 */
package com.common.android.ads.platform.multiple.promoad;

import android.text.TextUtils;

import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;
import com.common.android.base.BaseInternalManager;
import com.common.android.utils.TLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PromoAdCreativeManager {
    private static String TAG = "PromoAdCreativeManager";
    private static PromoAdCreativeManager instance;
    /**
     * Keyed by package name; created in init, so it is non-null for the life of each instance.
     */
    private ConcurrentHashMap<String, PromoAdCreative> mPromoAdCreativeMap = null;
    /**
     * Set true when the refresh task is scheduled and false in releaseAll.
     */
    private boolean mLoopRunning = false;
    private List<String> mCachedAdUnitIDs = new ArrayList<>();
    /**
     * Lock flags keyed by ad unit; a key that was never locked reads as unlocked.
     */
    private ConcurrentHashMap<String, Boolean> mSamePromoAdLock = new ConcurrentHashMap<>();
    private int mCheckCounter = 0;
    /**
     * Handle to the refresh task, kept so releaseAll can cancel it.
     */
    ScheduledFuture<?> mScheduledFuture = null;

    private PromoAdCreativeManager() {
        init();
    }

    /**
     * The first call also starts the refresh task through init; after releasePromoAdCreative
     * clears the instance, the next call builds a new manager with a new task.
     */
    public static PromoAdCreativeManager getInstance() {
        if (instance == null) {
            synchronized (PromoAdCreativeManager.class) {
                if (instance == null) {
                    instance = new PromoAdCreativeManager();
                }
            }
        }
        return instance;
    }

    private void init() {
        mPromoAdCreativeMap = new ConcurrentHashMap<>();
        mLoopRunning = true;
        // Refresh the installed state of every promoted app every 10 seconds
        mScheduledFuture = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                updateAppInstalledState();
            }
        }, 0, 10000, TimeUnit.MILLISECONDS);
    }

    /**
     * Null or empty ad units are ignored, so they can never be locked.
     */
    public void lock(String adUnit) {
        if (TextUtils.isEmpty(adUnit)) {
            return;
        }
        mSamePromoAdLock.put(adUnit, true);
    }

    public void unLock(String adUnit) {
        if (TextUtils.isEmpty(adUnit)) {
            return;
        }
        mSamePromoAdLock.put(adUnit, false);
    }

    /**
     * unLock stores false rather than removing the key, so an unlocked ad unit reads the same as
     * one that was never locked.
     */
    public boolean isLocked(String adUnit) {
        if (TextUtils.isEmpty(adUnit)) {
            return false;
        }

        if (mSamePromoAdLock.containsKey(adUnit)) {
            return mSamePromoAdLock.get(adUnit);
        }
        return false;
    }

    /**
     * The id is looked up as a package-name key; the result is true only when an entry exists and
     * reports its assets available.
     */
    public boolean canCancelNewRequestById(String id) {
        PromoAdCreative promoAdCreative;
        promoAdCreative = getPromoAdCreativeByKey(id);
        if (promoAdCreative != null) {
            return promoAdCreative.isAdAssetsAvailable();
        }
        return false;
    }

    private void updateAppInstalledState() {

        if (mPromoAdCreativeMap != null) {
            // The key view of a ConcurrentHashMap tolerates entries added or removed during the
            // pass, and a key removed meanwhile makes get return null, hence the check below.
            for (String key : mPromoAdCreativeMap.keySet()) {
                PromoAdCreative app = mPromoAdCreativeMap.get(key);
                if (app != null) {
                    app.updateAppInstalledState();
                }
            }
        }
    }

    /**
     * Synchronized so that concurrent calls cannot each create and store a separate entry. The
     * existing entry is looked up and stored under packageName.
     */
    synchronized public void handlePromoAdCreativeJson(final String packageName, final String adUnitId, final String json, final PromoAdStateListener promoAdStateListener) {
        if (TextUtils.isEmpty(adUnitId) || TextUtils.isEmpty(json)) {
            TLog.e(TAG, "handlePromoAdCreativeJson: parameters contains null object");
            return;
        }

        PromoAdCreative promoAdCreative = getPromoAdCreativeByKey(packageName);
        // An existing entry is reused as is: the new json and adUnitId are not parsed, and only
        // the listener is added.
        if (promoAdCreative == null) {
            promoAdCreative = new PromoAdCreative();

            promoAdCreative.initDataFromJson(packageName, json, adUnitId);
        }
        promoAdCreative.addPromoAdStateListener(promoAdStateListener);
        TLog.i(TAG, "handlePromoAdCreativeJson,PromoAdCreative OBJ:" + promoAdCreative.toString());
        // When the entry already existed this re-stores the same object under the same key.
        mPromoAdCreativeMap.put(packageName, promoAdCreative);

    }

    /**
     * Does nothing when no entry is stored for the package.
     */
    public void notifyUpdatePromoAdCreativeByKey(String packageName) {
        PromoAdCreative promoAdCreative = null;
        if (mPromoAdCreativeMap != null) {
            promoAdCreative = mPromoAdCreativeMap.get(packageName);
            if (promoAdCreative != null) {
                TLog.i(TAG, "notifyUpdatePromoAdCreativeByKey,PromoAdCreative OBJ:" + promoAdCreative.toString());
                promoAdCreative.checkCurrentPromoAdIsChanged();
            }
        }
    }

    public void updateCachedData(final String packageName, DfpCustomPromo cachedObj) {
        PromoAdCreative promoAdCreative = null;
        if (mPromoAdCreativeMap != null) {
            promoAdCreative = mPromoAdCreativeMap.get(packageName);
            if (promoAdCreative != null) {
                promoAdCreative.updateCachedList(cachedObj);
            }
        }
    }

    public PromoAdCreative getPromoAdCreativeByKey(String packageName) {
        PromoAdCreative promoAdCreative = null;
        if (mPromoAdCreativeMap != null) {
            promoAdCreative = mPromoAdCreativeMap.get(packageName);
            if (promoAdCreative != null) {
                TLog.i(TAG, "getPromoAdCreativeByKey,PromoAdCreative OBJ:" + promoAdCreative.toString());
                return promoAdCreative;
            }
        }
        return null;
    }

    /**
     * Returns null both when no entry exists and when the entry itself has no current promo.
     */
    public DfpCustomPromo getCurrentDfpCustomPromoByKey(String packageName) {
        PromoAdCreative promoAdCreative = null;
        if (mPromoAdCreativeMap != null) {
            promoAdCreative = mPromoAdCreativeMap.get(packageName);
            if (promoAdCreative != null) {
                return promoAdCreative.getCurrentDfpCustomPromo();
            }
        }
        return null;
    }

    /**
     * Static so callers can release without creating an instance. It releases and removes this
     * package's entry. Once the map is empty the refresh task stops and the singleton is cleared,
     * so the next getInstance builds a new, empty manager with its own task.
     */
    public static void releasePromoAdCreative(String packageName) {
        if (instance != null) {
            if (instance.mPromoAdCreativeMap != null) {

                PromoAdCreative promoAdCreative = instance.mPromoAdCreativeMap.get(packageName);
                if (promoAdCreative != null) {
                    promoAdCreative.release();
                    // The two-argument remove deletes the key only while it still maps to this
                    // same object, so an entry stored under the key in the meantime is left in
                    // place.
                    instance.mPromoAdCreativeMap.remove(packageName, promoAdCreative);
                }

                // Checked even when the package had no entry, so releasing an unknown package
                // while the map is empty also tears the manager down.
                if (instance.mPromoAdCreativeMap.isEmpty()) {
                    instance.releaseAll();
                    instance = null;
                }
            }
        }
    }

    /**
     * Clears the map without calling release on each entry, unlike releasePromoAdCreative, and
     * leaves the singleton in place, so getInstance keeps returning this manager without
     * restarting the task.
     */
    public void releaseAll() {
        if (mPromoAdCreativeMap != null) {
            mPromoAdCreativeMap.clear();
        }

        mLoopRunning = false;
        if (mScheduledFuture != null) {
            // Passing false lets a pass that is already running finish, but schedules no further
            // runs.
            mScheduledFuture.cancel(false);
        }
    }
}
