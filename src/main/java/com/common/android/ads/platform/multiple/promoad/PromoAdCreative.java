/*
 * Holds the promotional ads of one creative, grouped by integer rank, and keeps a JSON copy of
 * them in local storage under a uuid key with a save time stored beside it. initDataFromJson must
 * run first: it builds the rank map, the sorted rank list and the main-thread handler, either
 * straight from the server payload or by merging that payload with a saved copy younger than 24
 * hours. checkCurrentPromoAdIsChanged then picks the current promo, trying lower rank values first
 * and choosing at random within a rank, and starts that promo's asset downloads. Download results
 * come back through callbacks, and failures are retried through the handler. Registered listeners
 * hear about promo changes, updates and finished downloads.
 */
package com.common.android.ads.platform.multiple.promoad;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.common.android.InternalInterfaceManager;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;
import com.common.android.base.BaseInternalManager;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MD5Util;
import com.common.android.utils.TLog;
import com.common.android.utils.Utils;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each PromoAdCreative holds the promo ad data of ads with the same AdCreativeId
 */
public class PromoAdCreative {

    private static String TAG = "PromoAdCreative";

    /**
     * Reports the end of one file download: true when the file was fetched or was already on disk,
     * false on a download error, an invalid image or an empty url.
     */
    private interface DfpCrossFileDownloadCallback
    {
        void DfpCrossFileDownloaded(boolean bSuccessed);
    }

    /**
     * Filled only by initDataFromJson, with ranks as keys; the pick methods try smaller rank
     * values first, and updateCache replaces entries inside the lists in place.
     */
    private ConcurrentHashMap<Integer, List<DfpCustomPromo>> mDfpCustomPromoMap;    // promos grouped by rank

    /**
     * Flat list of all kept promos, one per calculated unique key, which saveSerializationJson
     * writes as CachedCreativeData under mUUID; it stays null until the first promo is kept.
     */
    private ArrayList<DfpCustomPromo> cachedDfpCustomPromoList = null;

    /**
     * Ascending copy of the map's keys, rebuilt by reSortRankKeyList at the end of
     * initDataFromJson; pickAvailableDfpCustomPromoByRank uses it to jump over rank values that
     * are missing.
     */
    private ArrayList<Integer> mRankList = null;

    /**
     * Notified of promo changes, in-place updates and finished downloads; addPromoAdStateListener
     * keeps out nulls and duplicates.
     */
    private List<PromoAdStateListener> mPromoAdStateListeners = new ArrayList<PromoAdStateListener>(); // callback
    /**
     * Keeps the last non-empty value passed to initDataFromJson and is sent as ads_id with every
     * download event.
     */
    private String mAdCreativeId;

    /**
     * Results of getFileTypeFromUrl, which returns -1 for any other extension; they choose which
     * start and success events a download sends.
     */
    private static final int FILE_IMG = 1;
    private static final int FILE_VIDEO = 2;
    private static final int FILE_GIF = 3;

    /**
     * Storage key of the saved JSON; the save time lives under this key plus _TIME, and the
     * manager is notified under this key.
     */
    private String mUUID;

    /**
     * Chosen by checkCurrentPromoAdIsChanged; download results are applied only while their promo
     * is still this exact object.
     */
    private DfpCustomPromo mCurrentDfpCustomPromo;

    /**
     * May be null before the first pick or when no rank has a pickable promo.
     */
    public DfpCustomPromo getCurrentDfpCustomPromo() {
        return mCurrentDfpCustomPromo;
    }

    /**
     * DeadLine check.
     * @return true when the cached data was saved 24 hours ago or more
     */
    public boolean isExpired() {
        // Reads the time written by updateCachedTime; with no record at all the cache counts as
        // not expired.
        String recordTime = BaseInternalManager.getLocalValue(mUUID + "_TIME");
        if (!TextUtils.isEmpty(recordTime)) {
            long oldMs = Long.parseLong(recordTime);
            long newMs = System.currentTimeMillis();
            long deltaMs = newMs - oldMs;
            long oneHourSeconds = 3600;
            // Hours come from integer division, so a record saved 23 h 59 min ago gives 23 and is
            // still valid, while one saved exactly 24 h ago gives 24 and is expired.
            long deltaSeconds = deltaMs / 1000L;
            long deltaHours = deltaSeconds / oneHourSeconds;
            long validCacheDataTime = 24;//hours
            TLog.i(TAG, "check expired: delta =  " + deltaHours + " hour(s)");
            if (deltaHours >= validCacheDataTime) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Within this class it runs only after a fresh parse of server data, so the 24-hour window
     * starts there; merges that rewrite the JSON keep the older time.
     */
    public void updateCachedTime() {
        BaseInternalManager.saveLocalValue(mUUID + "_TIME", System.currentTimeMillis() + "");
    }

    /**
     * Saves the serialized cache data for this uuid.
     */
    public void updateCachedJson(String jsonValuePhrase) {
        BaseInternalManager.saveLocalValue(mUUID, jsonValuePhrase);
    }

    /**
     * Builds the rank map from a server JSON array of promos. Without a saved copy, or with one 24
     * hours old or more, the payload alone fills the map and is saved with a new time. Otherwise
     * the saved promos and the payload are merged by unique key, keeping the saved object wherever
     * both have a key. Either way the rank list is sorted again at the end.
     */
    public void initDataFromJson(String uuid, String jsonValuePhrase, String adCreativeId)
    {
        // An empty payload returns before the map, the rank list and the handler are created.
        if (TextUtils.isEmpty(jsonValuePhrase)) {
            return;
        }
        // An empty id keeps the previous value, so a later call may pass only a new payload.
        if (!TextUtils.isEmpty(adCreativeId)) {
            mAdCreativeId = adCreativeId;
        }

        if (!TextUtils.isEmpty(uuid)) {
            mUUID = uuid;
        }

        if (mPromoAdStateListeners == null) {
            mPromoAdStateListeners = new ArrayList<PromoAdStateListener>();
        }

        if (mDfpCustomPromoMap == null) {
            mDfpCustomPromoMap = new ConcurrentHashMap<Integer, List<DfpCustomPromo>>();
        }

        if (mRankList == null) {
            mRankList = new ArrayList<Integer>();
        }

        // The handler must exist before any download starts, because failed downloads post their
        // retries to it.
        initHandler();

        String localValuePhrase = BaseInternalManager.getLocalValue(mUUID);
        // Either condition takes the fresh path: an expired cache is rebuilt from the payload, not
        // merged with it.
        boolean isExpired = isExpired();
        if (isExpired || TextUtils.isEmpty(localValuePhrase))
        {
            try {
                // Each element is one promo; a payload that is not a JSON array throws here and is
                // only logged, leaving the map as it was.
                JsonArray rootArray = new JsonParser().parse(jsonValuePhrase).getAsJsonArray();
                Gson gson = new Gson();
                for (JsonElement je : rootArray) {
                    DfpCustomPromo promo = gson.fromJson(je, DfpCustomPromo.class);
                    TLog.d(TAG, "bean's Raw data : \n" + promo.toString());
                    // Promos whose bundle id is this app's own package are skipped and never enter
                    // the map or the cache.
                    boolean bSelfBundle = checkIsSelfAppBundleId(promo.getBundleId());
                    if (bSelfBundle) {
                        continue;
                    }

                    // The installed state is read from the device at parse time and overrides
                    // whatever the payload held.
                    promo.setAppInstalled(InternalInterfaceManager.getInstance().checkAppInstalled(promo.getBundleId()));

                    TLog.i(TAG, "After local check, bean's data : \n" + promo.toString());

                    List<DfpCustomPromo> promoList = mDfpCustomPromoMap.get(promo.getRank());
                    if (promoList == null) {
                        promoList = new ArrayList<DfpCustomPromo>();
                    }
                    // Same-rank duplicates are judged by DfpCustomPromo.equals, while the cache
                    // list is kept unique by calculated key, where a later promo with an existing
                    // key replaces the earlier one.
                    if (!promoList.contains(promo)) {
                        promoList.add(promo);
                    }
                    mDfpCustomPromoMap.put(promo.getRank(), promoList);

                    if (cachedDfpCustomPromoList == null) {
                        // Created on the first kept promo, so a payload whose promos are all
                        // skipped leaves it null.
                        cachedDfpCustomPromoList = new ArrayList<DfpCustomPromo>();
                    }
                    updateList(cachedDfpCustomPromoList, promo);
                }

                // Time and JSON are saved only when the whole payload parsed; an exception midway
                // skips both and keeps the previous saved copy.
                updateCachedTime();
                saveSerializationJson();

            } catch (Exception e) {
                TLog.e(TAG, e.getMessage());
            }
        }
        else if (!TextUtils.isEmpty(localValuePhrase))
        {
            TLog.i(TAG, "数据在24小时有效期内，开始相关处理逻辑---->>>");

            List<DfpCustomPromo> currentList = new ArrayList<>();           // The data from AD-server
            List<DfpCustomPromo> nextLoopCacheList = new ArrayList<>();     // The data from Local cache

            // 1、缓存数据，读取，反序列化，取出需要的存储(序列化)对象
            if (cachedDfpCustomPromoList == null) {
                cachedDfpCustomPromoList = new ArrayList<DfpCustomPromo>();
            }
            // The list is rebuilt below from the saved cache and the server payload.
            cachedDfpCustomPromoList.clear();
            // Stays null if the saved JSON fails to parse, in which case nextLoopCacheList stays
            // empty.
            CachedCreativeData cachedCreativeDataFromLocal = null;
            // 反序列化
            try {
                initGsonBuilder();
                // The saved JSON is the CachedCreativeData form written by saveSerializationJson,
                // not the raw server array.
                cachedCreativeDataFromLocal = mGson.fromJson(localValuePhrase, CachedCreativeData.class);
                if (cachedCreativeDataFromLocal != null) {
                    nextLoopCacheList.addAll(cachedCreativeDataFromLocal.cachedDfpCustomPromoList);
                }
            } catch (Exception e) {
                TLog.e(TAG, e.getMessage());
            }


            // 2、 after pulling the data from AD-server
            try {
                JsonArray rootArray = new JsonParser().parse(jsonValuePhrase).getAsJsonArray();
                Gson gson = new Gson();
                // Server promos are collected apart from the map here; unlike the fresh path, the
                // map is filled only after the merge.
                List<DfpCustomPromo> tempDfpCustomPromoList = new ArrayList<DfpCustomPromo>();

                for (JsonElement je : rootArray) {
                    DfpCustomPromo promo = gson.fromJson(je, DfpCustomPromo.class);
                    TLog.d(TAG, "bean's Raw data : \n" + promo.toString());
                    boolean bSelfBundle = checkIsSelfAppBundleId(promo.getBundleId());
                    if (bSelfBundle) {
                        continue;
                    }
                    //App Detect
                    promo.setAppInstalled(InternalInterfaceManager.getInstance().checkAppInstalled(promo.getBundleId()));

                    TLog.i(TAG, "After local check, bean's data : \n" + promo.toString());
                    if (!tempDfpCustomPromoList.contains(promo)) {
                        tempDfpCustomPromoList.add(promo);
                    }
                }
                currentList.addAll(tempDfpCustomPromoList);
            } catch (Exception e) {
                TLog.e(TAG, e.getMessage());
            }

            // 3、对比 两个列表 产生融合数据
            List<String> currentKeyList = getKeyListFromDataList(currentList);
            List<String> nextLoopCacheKeyList = getKeyListFromDataList(nextLoopCacheList);

            String nextLoopCacheKey = getAppendedKey(nextLoopCacheKeyList);
            TLog.i(TAG, "oldMixedKey:" + nextLoopCacheKey);

            String currentKey = getAppendedKey(currentKeyList);
            TLog.i(TAG, "newMixedKey:" + currentKey);

            // The merge and the map fill run only when the server sent promos; an empty or
            // unreadable payload leaves the saved cache as it is.
            if (!TextUtils.isEmpty(nextLoopCacheKey) && !currentKeyList.isEmpty()) {
            // 4、对比 两个 列表 是否有变化, 如果有变化进行 融合，如果没有变化就直接放入 展示列表。

                boolean bNeededToUpdateCache = false;
                //Start to MIX
                if (!nextLoopCacheKey.equals(currentKey)) {
                    bNeededToUpdateCache = true;

                    // Example: saved keys [a,b,c] and server keys [b,c,d] give common [b,c] and
                    // union [b,c,d]; b and c are then taken from the saved list, d from the server
                    // list, and a is dropped.
                    List<String> commonKeyList = mixList(nextLoopCacheKeyList, currentKeyList);
                    List<String> unionKeyList = unionListWithoutRepeat(commonKeyList, currentKeyList);
                    if (unionKeyList != null && !unionKeyList.isEmpty()) {
                        for(String key : unionKeyList) {
                            DfpCustomPromo promo = getItemFromListByKey(nextLoopCacheList, key);
                            if (promo == null) {
                                promo = getItemFromListByKey(currentList, key);
                            }
                            if (promo != null) {
                                cachedDfpCustomPromoList.add(promo);
                            }
                        }
                    }
                }
                // With unchanged keys the saved promos are used as they are, and the server
                // copies, with their freshly read installed state, are discarded.
                if (!bNeededToUpdateCache) {
                    cachedDfpCustomPromoList.addAll(cachedCreativeDataFromLocal.cachedDfpCustomPromoList);
                }
                // 5、把所有变化过的数据放入 处理展示 列表
                for (int i = 0; i < cachedDfpCustomPromoList.size(); i++) {
                    DfpCustomPromo promo = cachedDfpCustomPromoList.get(i);
                    if (promo != null) {
                        List<DfpCustomPromo> promoList = mDfpCustomPromoMap.get(promo.getRank());
                        if (promoList == null) {
                            promoList = new ArrayList<DfpCustomPromo>();
                        }
                        if (!promoList.contains(promo)) {
                            promoList.add(promo);
                        }
                        mDfpCustomPromoMap.put(promo.getRank(), promoList);
                    }
                }

                // 6、更新缓存
                if (bNeededToUpdateCache) {
                    TLog.i(TAG, "To Update CacheJson");
                    // Only a changed key set rewrites the JSON; the save time is not touched, so
                    // the 24-hour window still counts from the last fresh parse.
                    saveSerializationJson();
                }
            }
        }
        TLog.i(TAG, "mDfpCustomPromoMap size = " + mDfpCustomPromoMap.size());

        // Runs after both paths so mRankList matches the map's current keys.
        reSortRankKeyList();
    }

    private Gson mGson = null;

    /**
     * Lazily creates the one Gson used to read and write the saved cache.
     */
    private void initGsonBuilder()
    {
        if(mGson == null) {
            mGson = new GsonBuilder().create();
        }
    }

    private ExclusionStrategy mExclusionStrategy = null;

    /**
     * Writes the whole cachedDfpCustomPromoList, wrapped in CachedCreativeData, over the saved
     * JSON for mUUID.
     */
    private void saveSerializationJson() {
        //序列化 list to CachedCreativeData
        initGsonBuilder();
        CachedCreativeData cachedCreativeData = new CachedCreativeData();
        cachedCreativeData.cachedDfpCustomPromoList = cachedDfpCustomPromoList;
        updateCachedJson(mGson.toJson(cachedCreativeData));
    }

    /**
     * Contains check that returns false for a null list.
     */
    private boolean isKeyContainedInList(List<String> list, String key)
    {
        if (list == null) {
            return false;
        }
        return list.contains(key);
    }

    /**
     * Returns unique keys in first-seen order; a null or empty list gives an empty list.
     */
    private List<String> getKeyListFromDataList(List<DfpCustomPromo> list)
    {
        List<String> keyList = new ArrayList<>();
        if (list != null)
        {
            if (!list.isEmpty())
            {
                for(DfpCustomPromo data : list)
                {
                    String calculatedKey = data.getCalculatedUniqueKey();
                    if (!keyList.contains(calculatedKey)) {
                        keyList.add(calculatedKey);
                    }
                }
            }
        }

        return keyList;
    }

    /**
     * Order matters: keys [a,b] and [b,a] join to different strings and so give different digests,
     * which initDataFromJson treats as a change.
     */
    private String getAppendedKey(List<String> keyList)
    {
        // 1. append string
        StringBuilder sb = new StringBuilder();
        if (keyList != null) {
            for (String key : keyList) {
                sb.append(key);
            }
        }

        // 2. return MD5
        return MD5Util.encodeByMD5(sb.toString());
    }

    /**
     * Intersection in listA's order: [a,b,c] with [c,b,d] gives [b,c]. Both inputs are copied
     * first, so neither caller list changes.
     */
    public List<String> mixList(List<String> listA, List<String> listB){
        List<String> cloneListA = new ArrayList<>(listA);
        List<String> cloneListB = new ArrayList<>(listB);
        cloneListA.retainAll(new ArrayList(cloneListB));
        return cloneListA;
    }

    /**
     * Plain concatenation that keeps duplicates: [a,b] and [b,c] give [a,b,b,c].
     */
    public List<String> unionList(List<String> listA, List<String> listB){
        List<String> cloneListA = new ArrayList<>(listA);
        List<String> cloneListB = new ArrayList<>(listB);
        cloneListA.addAll(new ArrayList(cloneListB));
        return cloneListA;
    }

    /**
     * All of listA, then the items of listB not found in listA, in listB's order: [a,b] and [b,c]
     * give [a,b,c]. Duplicates already inside listA stay.
     */
    public List<String> unionListWithoutRepeat(List<String> listA, List<String> listB){
        List<String> cloneListA = new ArrayList<>(listA);
        List<String> cloneListB = new ArrayList<>(listB);

        cloneListB.removeAll(cloneListA);	//找出B中与A不重复的部分

        cloneListA.addAll(cloneListB);	//合并AB

        return cloneListA;
    }

    /**
     * Linear search returning the first promo whose calculated unique key equals key, or null for
     * a null or empty list or no match.
     */
    private DfpCustomPromo getItemFromListByKey(List<DfpCustomPromo> list, String key) {
        if (list != null && !list.isEmpty()) {
            for (DfpCustomPromo promo : list) {
                String itemKey = promo.getCalculatedUniqueKey();
                if (itemKey.equals(key)) {
                    return promo;
                }
            }
        }
        return null;
    }

    /**
     * Replaces or appends data by unique key, then rewrites the saved JSON at once.
     */
    public void updateCachedList(DfpCustomPromo data) {
        updateList(cachedDfpCustomPromoList, data);
        saveSerializationJson();
    }

    /**
     * The first entry with data's key is replaced in place and keeps its position; without a match
     * data is appended at the end.
     */
    private void updateList(ArrayList<DfpCustomPromo> currentList, DfpCustomPromo data)
    {
        int index = -1;
        for (int i = 0; i < currentList.size(); i++) {
            DfpCustomPromo promo = currentList.get(i);
            String promoKey = promo.getCalculatedUniqueKey();
            String dataKey = data.getCalculatedUniqueKey();
            if (promoKey.equals(dataKey)) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            currentList.set(index, data);
        } else {
            currentList.add(data);
        }

    }

    /**
     * Listeners are kept and called in registration order.
     */
    public void addPromoAdStateListener(PromoAdStateListener listener) {
        if (listener != null) {
            if (!mPromoAdStateListeners.contains(listener)) {
                mPromoAdStateListeners.add(listener);
            }
        }
    }

    /**
     * True once the map holds at least one rank.
     */
    private boolean isInited()
    {
        if (mDfpCustomPromoMap != null) {
            if (mDfpCustomPromoMap.size() > 0) {
                return  true;
            }
        }
        return false;
    }

    /**
     * Bound to the main looper, so every retry posted by retryDownloadAssets runs on the main
     * thread whatever thread posted it.
     */
    private Handler mPromoAdHandler;
    private static final int MSG_RETRY = 1000;
    private static final int MSG_UPDATE = 1001;
    private void initHandler() {
        if (mPromoAdHandler == null) {
            mPromoAdHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Only MSG_RETRY is acted on; other message codes do nothing.
                    if (msg.what == MSG_RETRY)
                    {
                        tryDownloadAssets();
                    }
                }
            };
        }
    }

    /**
     * Re-checks only promos not yet marked installed, so a promo seen as installed once is never
     * reset here. Each newly found install is saved at once and reported to the manager under
     * mUUID, once per such promo.
     */
    public void updateAppInstalledState()
    {
        if (mDfpCustomPromoMap != null && !mDfpCustomPromoMap.isEmpty())
        {
            for (Integer rank : mDfpCustomPromoMap.keySet())
            {
                List<DfpCustomPromo> promoList = mDfpCustomPromoMap.get(rank);
                if (promoList != null && !promoList.isEmpty())
                {
                    for(DfpCustomPromo data : promoList) {
                        String bundleId = data.getBundleId();
                        if (!TextUtils.isEmpty(bundleId)) {
                            boolean bInstalled = InternalInterfaceManager.getInstance().checkAppInstalled(bundleId);
                            if (!data.isAppInstalled())
                            {
                                data.setAppInstalled(bInstalled);
                                if (bInstalled) {
                                    updateCachedList(data);
                                    PromoAdCreativeManager.getInstance().notifyUpdatePromoAdCreativeByKey(mUUID);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Linear scan over all ranks returning the first promo whose non-empty uuid equals uuid, or
     * null; an empty uuid never matches.
     */
    private DfpCustomPromo getDfpCustomPromoByUUId(String uuid) {
        if (mDfpCustomPromoMap != null && !mDfpCustomPromoMap.isEmpty())
        {
            for (Integer rank : mDfpCustomPromoMap.keySet())
            {
                List<DfpCustomPromo> promoList = mDfpCustomPromoMap.get(rank);
                if (promoList != null && !promoList.isEmpty())
                {
                    for(DfpCustomPromo data : promoList) {
                        String promoUUid = data.getUuid();
                        if (!TextUtils.isEmpty(promoUUid) && !TextUtils.isEmpty(uuid)) {
                            if (promoUUid.equals(uuid)) {
                                return data;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * With a current promo the search starts at that promo's own rank, so it can return the same
     * promo, another one of that rank, or one from a later rank. Listeners are told even when the
     * result is null or unchanged.
     */
    public void checkCurrentPromoAdIsChanged()
    {
        TLog.i(TAG, "AdCreative:[" + mAdCreativeId + "] + checking CurrentPromoAd Is Changed");
        if (mCurrentDfpCustomPromo != null) {
            DfpCustomPromo newDfpCustomPromo = pickAvailableDfpCustomPromoByRank(mCurrentDfpCustomPromo.getRank());
            if (newDfpCustomPromo == null) {
                TLog.i(TAG, "递归查找没有找到可用的 DfpCustomPromo, 已没有可用显示的广告");
            }
            mCurrentDfpCustomPromo = newDfpCustomPromo;

        } else {
            TLog.i(TAG, "正在尝试调用pickAvailableDfpCustomPromo()获取可用对象");
            mCurrentDfpCustomPromo = pickAvailableDfpCustomPromo();
        }
        // Downloads start before listeners hear of the change; a promo whose assets are already
        // loaded reports onPromoAdAssetDownloaded first.
        if (mCurrentDfpCustomPromo != null) {
            tryDownloadAssets();
        }

        for (PromoAdStateListener listener : mPromoAdStateListeners) {
            if (listener != null) {
                listener.onPromoAdChanged(mCurrentDfpCustomPromo);
            }
        }

    }

    /**
     * False when no promo is current; otherwise the promo's own availability decides.
     */
    public boolean isAdAssetsAvailable()
    {
        boolean bAvailable = false;
        if (mCurrentDfpCustomPromo != null)
        {
            bAvailable = mCurrentDfpCustomPromo.isAvailableForShow();
        }

        return bAvailable;
    }

    /**
     * Static form of the fresh parse: it does not skip this app's own bundle id, touches no
     * instance state or storage, and lets a parse error propagate to the caller. An empty string
     * yields an empty map.
     */
    public static ConcurrentHashMap<Integer, List<DfpCustomPromo>> generateDfpCustomPromoInfosFromJson(String jsonResultData)
    {
        ConcurrentHashMap<Integer, List<DfpCustomPromo>> dfpCustomPromoMap = new ConcurrentHashMap<Integer, List<DfpCustomPromo>>();

        if (TextUtils.isEmpty(jsonResultData)) {
            return dfpCustomPromoMap;
        }

        JsonArray rootArray = new JsonParser().parse(jsonResultData).getAsJsonArray();
        Gson gson = new Gson();

        for (JsonElement je : rootArray)
        {
            DfpCustomPromo promo = gson.fromJson(je, DfpCustomPromo.class);

            promo.setAppInstalled(InternalInterfaceManager.getInstance().checkAppInstalled(promo.getBundleId()));

            List<DfpCustomPromo> promoList = dfpCustomPromoMap.get(promo.getRank());
            if (promoList == null) {
                promoList = new ArrayList<DfpCustomPromo>();
            }
            if (!promoList.contains(promo)) {
                promoList.add(promo);
            }
            dfpCustomPromoMap.put(promo.getRank(), promoList);
        }

        return dfpCustomPromoMap;
    }

    /**
     * Puts newData in place of the first promo of the same rank with an equal bundle id and calls
     * onPromoAdUpdated. Only the map changes, not the saved JSON; nothing happens when the rank is
     * absent or no bundle id matches.
     */
    public synchronized void updateCache(DfpCustomPromo newData)
    {
        if (mDfpCustomPromoMap == null || newData == null) {
            return;
        }
        List<DfpCustomPromo> promoList = mDfpCustomPromoMap.get(newData.getRank());

        if (promoList == null) {
            return;
        }
        for (int i = 0; i < promoList.size(); i++) {
            DfpCustomPromo promo = promoList.get(i);
            String promoBundleId = promo.getBundleId();
            String newBundleId = newData.getBundleId();
            if (promoBundleId.equals(newBundleId)) {
                promoList.set(i, newData);
                for (PromoAdStateListener listener : mPromoAdStateListeners) {
                    if (listener != null) {
                        listener.onPromoAdUpdated(newData);
                    }
                }
                break;
            }
        }
    }

    /**
     * Returns the smallest rank greater than currentRank, or -1 if there is none: with ranks
     * {1,3,5}, 3 gives 5 and 5 gives -1.
     */
    public int getNextRank(int currentRank)
    {
        ArrayList<Integer> listKeys = new ArrayList<>(mDfpCustomPromoMap.keySet());
        Collections.sort(listKeys, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return lhs > rhs ? 1 : -1 ;
            }
        });
        for (int i = 0; i < listKeys.size(); i++)
        {
            int key = listKeys.get(i);
            if (key > currentRank) {
                return key;
            }
        }
        return  -1;
    }

    /**
     * True only when bundleId equals this app's package name; a missing context or an empty id
     * gives false.
     */
    private boolean checkIsSelfAppBundleId(String bundleId) {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context != null && !TextUtils.isEmpty(bundleId))
        {
            String currentPkgName = context.getApplicationInfo().packageName;
            if(bundleId.equals(currentPkgName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 选取可显示的ad，其bundleId不在excludedId中；当前rank没有可用的ad时递归查找下一个rank
     */
    public DfpCustomPromo pickAvailableDfpCustomPromoByRank(int rank, String... excludedId)
    {
        // A rank missing from the map ends the search with null, which is also how the recursion
        // stops after the last rank.
        if (mDfpCustomPromoMap == null) {
            return null;
        }

        if (!mDfpCustomPromoMap.containsKey(rank)) {
            return null;
        }

        TLog.i(TAG, "===>>>Pick Available DfpCustomPromo in level:" + rank );
        List<DfpCustomPromo> values = mDfpCustomPromoMap.get(rank);

        if (values != null)
        {
            List<DfpCustomPromo> selectableDfpCustomPromoList = new ArrayList<DfpCustomPromo>();
            for (int i = 0; i < values.size(); i++)
            {
                DfpCustomPromo promo = values.get(i);
                if (promo != null)
                {
                    boolean isExcluded = false;
                    // With no extra arguments excludedId is an empty array, so nothing is
                    // excluded.
                    if (excludedId != null) {
                        List<String> excludedList = Arrays.asList(excludedId);
                        isExcluded = excludedList.contains(promo.getBundleId());
                    }
                    if (!isExcluded && promo.isAvailableForPick())
                    {
                        selectableDfpCustomPromoList.add(promo);
                    }
                }
            }
            if (!selectableDfpCustomPromoList.isEmpty())
            {
                // Every pickable promo of the rank has the same chance.
                int index = new Random().nextInt(selectableDfpCustomPromoList.size());
                DfpCustomPromo selectedPromo = selectableDfpCustomPromoList.get(index);
                TLog.i(TAG, "     ===>>>Picked [SUCCESSFULLY] in level: " + rank + ". Available DfpCustomPromo:\n" + selectedPromo.toString());
                return selectedPromo;
            } else {
                TLog.e(TAG, "     ===>>>Picked [FAILED] in level: " + rank );
            }
        }

        // Example with mRankList [1,4,7]: failing at 1 gives 2, which is absent, so the scan over
        // 2..7 jumps to 4. Failing at 7 gives 8, the scan does not run, and the call for 8 returns
        // null. mRankList is ascending, so its last item bounds the scan.
        int nextIndex = rank + 1;

        TLog.i(TAG, "递归开始,index = " + nextIndex);
        // rank+1 不存在时，直接跳到下一个存在的 rank
        if (mRankList != null && !mRankList.isEmpty()) {
            // A lookup map is rebuilt from mRankList on every step of the recursion.
            Map<Integer, Integer> rankMap = new ConcurrentHashMap<>();
            for (Integer key:mRankList) {
                rankMap.put(key, key);
            }
            Integer checkNextIndex = rankMap.get(nextIndex);
            Integer lastKeyValue = mRankList.get(mRankList.size()-1);
            if (checkNextIndex == null) {
                for (int i=nextIndex; i <= lastKeyValue; i++) {
                    Integer checkKey = rankMap.get(i);
                    if (checkKey != null) {
                        if (nextIndex != checkKey) {
                            nextIndex = checkKey;
                            TLog.i(TAG, "递归index递增没有找到，直接跳到下一个index = "+ nextIndex);
                            break;
                        }
                    }
                }
            }
        }
        return pickAvailableDfpCustomPromoByRank(nextIndex, excludedId);
    }

    /**
     * Rebuilds mRankList as an ascending copy of the map's current keys; a null map leaves it as
     * it was.
     */
    private void reSortRankKeyList() {
        if (mDfpCustomPromoMap == null) {
            return;
        }
        mRankList = new ArrayList<Integer>(mDfpCustomPromoMap.keySet());
        Collections.sort(mRankList, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return lhs > rhs ? 1 : -1 ;
            }
        });
    }

    /**
     * Scans ranks from smallest to largest and returns a random pickable promo from the first rank
     * that has any, or null when none does; unlike the by-rank search it does not use mRankList.
     */
    public DfpCustomPromo pickAvailableDfpCustomPromo()
    {
        if (mDfpCustomPromoMap == null) {
            return null;
        }
        ArrayList<Integer> listKeys = new ArrayList<>(mDfpCustomPromoMap.keySet());
        Collections.sort(listKeys, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return lhs > rhs ? 1 : -1 ;
            }
        });
        for (int i = 0; i < listKeys.size(); i++)
        {
            int key = listKeys.get(i);

            List<DfpCustomPromo> values = mDfpCustomPromoMap.get(key);
            if (values != null)
            {
                List<DfpCustomPromo> selectableList = new ArrayList<DfpCustomPromo>();
                boolean allInstalledOrUnavailable = true;
                for (int v = 0; v < values.size(); v++)
                {
                    DfpCustomPromo promo = values.get(v);
                    if (promo != null)
                    {
                        if (promo.isAvailableForPick())
                        {
                            allInstalledOrUnavailable = false;
                            selectableList.add(promo);
                        }
                    }
                }
                if (!allInstalledOrUnavailable && !selectableList.isEmpty())
                {
                    int selectIndex = new Random().nextInt(selectableList.size());
                    DfpCustomPromo selectedPromo = selectableList.get(selectIndex);
                    TLog.i(TAG, "     ===>>>Picked [SUCCESSFULLY] in level: " + key + ". Available DfpCustomPromo:\n" + selectedPromo.toString());
                    return selectedPromo;

                } else {
                    TLog.e(TAG, "     ===>>>Picked [FAILED] in level: " + key );
                }
            }
        }

        return null;
    }


    /**
     * Fetches url into the app's files directory under the MD5 of the url plus its extension, so
     * one url always maps to one file and a file already there counts as downloaded. The lock
     * covers only the check and the start of the download; completion arrives later through
     * PRDownloader's listener.
     */
    private synchronized void downloadPromoAdFileAssetFromUrl(final String type, final String url, final DfpCrossFileDownloadCallback crossFileDownloadCallback)
    {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        // A missing context returns without invoking the callback, so a download chained on that
        // callback never starts. An empty url reports failure.
        if (context == null) {
            return;
        }
        String outputFileDir = context.getFilesDir().getAbsolutePath();

        if (!TextUtils.isEmpty(url))
        {
            final String fileName = MD5Util.encodeByMD5(url) + AppUtils.getFileExtFromUrl(url);
            final String filePath = outputFileDir + File.separator + fileName;
            File file = new File(filePath);
            // A zero-length file left by an earlier attempt is removed so it is fetched again
            // instead of counting as done.
            if (file.exists() && file.length() == 0) {
                Log.e(TAG, "File is empty, deleted");
                file.delete();
            }

            final String fileDownloadedName = AppUtils.getFileNameFromUrl(url);
            final int fileType = getFileTypeFromUrl(url);

            // An existing file reports success at once and sends neither a start nor a success
            // event.
            if (file.exists())
            {
                if (crossFileDownloadCallback != null) {
                    crossFileDownloadCallback.DfpCrossFileDownloaded(true);
                }
                return;
            }
            TLog.d(TAG,  "File downloading,url:" + url );

            final long preTime = System.currentTimeMillis();
            PRDownloader.download(url, outputFileDir, fileName)
                    .build()
                    .start(new OnDownloadListener() {
                        @Override
                        public void onDownloadComplete() {
                            switch (fileType)
                            {
                                case FILE_IMG: {
                                    // Images are checked after download; a file that fails
                                    // Utils.isValidBitmap reports false and sends no success
                                    // event.
                                    boolean bValidImage = Utils.isValidBitmap(filePath);
                                    if (bValidImage)
                                    {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("ads_id", mAdCreativeId);
                                        bundle.putString("name", fileDownloadedName);
                                        // Image and gif times are fractional seconds, so a start
                                        // at 1500 ms and an end at 3200 ms give 1.7; the video
                                        // event subtracts whole seconds, giving 3 - 1 = 2 for the
                                        // same times.
                                        bundle.putString("download_time", ((System.currentTimeMillis() - preTime) / 1000F)+"");
                                        AdsMsg.sendAdsEventWithExtra("new_interstitial_download_success", bundle);
                                    }
                                    else
                                    {
                                        if (crossFileDownloadCallback != null) {
                                            crossFileDownloadCallback.DfpCrossFileDownloaded(false);
                                        }
                                        return;
                                    }
                                    break;
                                }
                                case FILE_VIDEO: {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("ads_id", mAdCreativeId);
                                    bundle.putString("video_name", fileDownloadedName);
                                    bundle.putString("download_time", ((System.currentTimeMillis()/1000) - (preTime/1000))+"");
                                    AdsMsg.sendAdsEventWithExtra("new_video_download_success", bundle);
                                    break;
                                }
                                case FILE_GIF: {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("ads_id", mAdCreativeId);
                                    bundle.putString("name", fileDownloadedName);
                                    bundle.putString("download_time", ((System.currentTimeMillis() - preTime) / 1000F)+"");
                                    AdsMsg.sendAdsEventWithExtra("banner_download_success", bundle);
                                    break;
                                }
                                default:
                                    break;
                            }
                            TLog.d(TAG,  "file is downloaded,url:" + url );
                            if (crossFileDownloadCallback != null) {
                                crossFileDownloadCallback.DfpCrossFileDownloaded(true);
                            }
                        }
                        @Override
                        public void onError(com.downloader.Error error) {
                            if (crossFileDownloadCallback != null) {
                                crossFileDownloadCallback.DfpCrossFileDownloaded(false);
                            }
                        }
                    }) ;

            // The start event is sent after the download has been started. Images and videos get
            // an event name only for the FLAG_VITIAL type, gifs only for other types; otherwise
            // eventName stays empty and is still passed on.
            Bundle bundle = new Bundle();
            bundle.putString("ads_id", mAdCreativeId);
            String eventName = "";
            switch (fileType)
            {
                case FILE_IMG: {
                    bundle.putString("name", fileDownloadedName);
                    if (DfpCustomPromo.FLAG_VITIAL.equals(type)) {
                        eventName = "new_interstitial_download_start";
                    }
                    break;
                }
                case FILE_VIDEO: {
                    bundle.putString("video_name", fileDownloadedName);
                    if (DfpCustomPromo.FLAG_VITIAL.equals(type)) {
                        eventName = "new_video_download_start";
                    }
                    break;
                }
                case FILE_GIF: {
                    bundle.putString("name", fileDownloadedName);
                    if (!DfpCustomPromo.FLAG_VITIAL.equals(type)) {
                        eventName = "banner_download_start";
                    }
                    break;
                }
                default:
                    break;
            }
            AdsMsg.sendAdsEventWithExtra(eventName, bundle);
        } else if (crossFileDownloadCallback != null) {
            crossFileDownloadCallback.DfpCrossFileDownloaded(false);
        }
    }

    /**
     * Compares the lowercased extension with its dot, so an extension of .JPG gives FILE_IMG; no
     * extension, or any other one, gives -1.
     */
    private int getFileTypeFromUrl(String url)
    {
        if (TextUtils.isEmpty(url)) {
            return -1;
        }
        String extension = AppUtils.getFileExtFromUrl(url);
        if (TextUtils.isEmpty(extension)) {
            return -1;
        }

        if (".mp4".equals(extension.toLowerCase()))
        {
            return FILE_VIDEO;
        } else if (".png".equals(extension.toLowerCase()) || ".jpg".equals(extension.toLowerCase()) || ".jpeg".equals(extension.toLowerCase()))
        {
            return FILE_IMG;
        } else if (".gif".equals(extension.toLowerCase()))
        {
            return FILE_GIF;
        }

        return -1;
    }

    /**
     * Starts the asset downloads of the current promo or reports them as already loaded. Every
     * first try and every retry posted to the handler passes through here, and canRetryDownload
     * decides when to give up and pick another promo.
     */
    public void tryDownloadAssets()
    {
        if (mCurrentDfpCustomPromo == null) {
            return;
        }
        // The downloads below work for this promo, even if the current one changes meanwhile.
        final DfpCustomPromo promo = mCurrentDfpCustomPromo;

        String traceInfo = mCurrentDfpCustomPromo.getType() + ": " + "Level-" + mCurrentDfpCustomPromo.getRank() + ":" + mCurrentDfpCustomPromo.getBundleId() + "[" + mCurrentDfpCustomPromo.getUuid() + "]";
        //check is downloaded
        if (mCurrentDfpCustomPromo.isAssetsLoaded())
        {
            TLog.i(TAG, traceInfo + " 广告资源已经下载。");
            // Assets is downloaded here
            for (PromoAdStateListener listener : mPromoAdStateListeners) {
                if (listener != null) {
                    listener.onPromoAdAssetDownloaded(mCurrentDfpCustomPromo);
                }
            }
            return;
        }

        //if no more download retries are allowed, pick another promo
        if (!mCurrentDfpCustomPromo.canRetryDownload()) {
            TLog.e(TAG, traceInfo + " 广告资源下载重试次数已经超过" + 3 +"次。return");
            // The new search starts at this promo's rank, and a new pick comes back through this
            // method for its own downloads.
            checkCurrentPromoAdIsChanged();
            return;
        }

        // Banner promos need one gif, downloaded on the thread pool; its failure alone triggers a
        // retry.
        if (DfpCustomPromo.FLAG_BANNER.equals(mCurrentDfpCustomPromo.getType())) {
            BaseInternalManager.getInstance().getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    final String gifDownloadUrl = promo.getGifDownloadUrl();
                    downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_BANNER, gifDownloadUrl, new DfpCrossFileDownloadCallback() {
                        @Override
                        public void DfpCrossFileDownloaded(boolean bSuccessed) {
                            retryDownloadAssets(promo, !bSuccessed);
                        }
                    });

                }
            });
        }
        else  if (DfpCustomPromo.FLAG_SCROLLING_BANNER.equals(mCurrentDfpCustomPromo.getType()))
        {
            // Scrolling banners fetch the icon and then the image without the thread pool, the
            // second started from the first callback whatever its result; either file succeeding
            // counts as success.
            final String iconUrl = mCurrentDfpCustomPromo.getIconDownloadUrl();
            final String imgUrl = mCurrentDfpCustomPromo.getGifDownloadUrl();
            downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_SCROLLING_BANNER, iconUrl, new DfpCrossFileDownloadCallback() {
                @Override
                public void DfpCrossFileDownloaded(final boolean bIconSuccessed) {
                    downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_SCROLLING_BANNER, imgUrl, new DfpCrossFileDownloadCallback() {
                        @Override
                        public void DfpCrossFileDownloaded(boolean bImgSuccessed) {
                            if (bIconSuccessed || bImgSuccessed) {
                                retryDownloadAssets(promo, false);
                            } else {
                                retryDownloadAssets(promo, true);
                            }
                        }
                    });
                }
            });
        }
        else {
            // Every other type is downloaded with FLAG_VITIAL for its events: the image first,
            // then the video from the image callback; either one succeeding is enough.
            BaseInternalManager.getInstance().getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    final String videoDownloadUrl = promo.getVideoDownloadUrl();
                    final String imageDownloadUrl = promo.getImageDownloadUrl();
                    downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_VITIAL, imageDownloadUrl, new DfpCrossFileDownloadCallback() {
                        @Override
                        public void DfpCrossFileDownloaded(final boolean bImgSuccessed) {
                            downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_VITIAL, videoDownloadUrl, new DfpCrossFileDownloadCallback() {
                                @Override
                                public void DfpCrossFileDownloaded(boolean bVideoSuccessed) {
                                    if (bImgSuccessed || bVideoSuccessed) {
                                        retryDownloadAssets(promo, false);
                                    } else {
                                        retryDownloadAssets(promo, true);
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }

    }

    /**
     * retry is true when the last attempt failed. The result of a promo that is no longer the
     * current one is dropped.
     */
    private void retryDownloadAssets(DfpCustomPromo promo, boolean retry) {
        // Identity check: a result for a promo replaced meanwhile changes nothing, and its failure
        // counter is not raised.
        if (promo != null && promo == mCurrentDfpCustomPromo)
        {
            String traceInfo = promo.getType() + ": " + "Level-" + promo.getRank() + ":" + promo.getBundleId() + "[" + promo.getUuid() + "]";
            // A failure raises the counter and posts MSG_RETRY, so the next try runs on the main
            // thread through tryDownloadAssets, which gives up once canRetryDownload is false.
            if (retry) {
                promo.updateDownloadFailedCounter();
                promo.setAssetsLoaded(false);
                if (mPromoAdHandler != null) {
                    Message msg = mPromoAdHandler.obtainMessage();
                    msg.what = MSG_RETRY;
                    mPromoAdHandler.sendMessage(msg);
                }
                TLog.i(TAG, traceInfo + " 广告资源下载失败，重试:" + promo.getDownloadFailedCounter());
            }
            else {
                // The counter holds the failures before this success: 0 means the first request
                // worked, 2 means the second retry did.
                int nDownloadFailedCounter = promo.getDownloadFailedCounter();
                String traceMsg = traceInfo + ((nDownloadFailedCounter == 0) ? " --->>广告资源在第1次请求下载成功。" : (" --->>广告资源在第"+ nDownloadFailedCounter +"次重试请求下载成功。"));
                TLog.i(TAG, traceMsg);
                promo.setAssetsLoaded(true);
                if (promo != null)
                {
                    // Assets is downloaded here
                    for (PromoAdStateListener listener : mPromoAdStateListeners) {
                        if (listener != null) {
                            listener.onPromoAdAssetDownloaded(promo);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes every pending retry and drops the handler, so later failures post nothing; a new
     * initDataFromJson call creates a fresh handler.
     */
    public void release()
    {
        stopLoopProcess();
        if (mPromoAdHandler != null)
        {
            mPromoAdHandler.removeCallbacksAndMessages(null);
        }
        mPromoAdHandler = null;
    }

    private void startLoopProcess()
    {
    }

    public void stopLoopProcess()
    {
    }
}
