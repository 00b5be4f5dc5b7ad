/*
 * Holds the ad settings that Gson fills from the JSON keys named in each @SerializedName, so a key
 * missing from the payload leaves its default: null for strings, -1 for the timers and 0 for the
 * event switch. Most members are plain getters and setters that return the stored value without
 * checking it. getUnityGameID strips a "UNITY-" prefix and writes the shorter value back into the
 * field. The three queue-index getters turn comma-separated strings into lists of unique integers
 * through the same parsing rules, skipping tokens that do not parse.
 */
package com.common.android.ads;

import android.text.TextUtils;
import android.util.Log;

import com.common.android.utils.TLog;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AdsRemoteConfig {

    /** 启用统计广告的SDK 1启用，其他值不启用（默认0）*/
    @SerializedName("ENABLE_ADS_EVENT")
    private int enableAsEvent = 0;

    /** admob 使用的appId */
    @SerializedName("ADMOB_APP_ID")
    private String admobAppID = null;

    /**
     * Kept as one raw string; nothing in this class splits or checks it, so callers get exactly
     * what the payload held, or null.
     */
    @SerializedName("APP_IDS")
    private String appIDs = null;

    /**
     * May arrive with a "UNITY-" prefix, which getUnityGameID removes on read; the setter stores
     * whatever it is given, prefix included.
     */
    @SerializedName("UNITY_GAME_ID")
    private String unityGameID = null;

    /** mintegral 的 AppID*/
    @SerializedName("MINTEGRAL_APP_ID")
    private String mintegralAppID = null;

    /** mintegral 的 AppKey*/
    @SerializedName("MINTEGRAL_APP_KEY")
    private String mintegralAppKey = null;

    /** 平板横幅广告ID*/
    @SerializedName("PAD_BANNER_IDS")
    private String padBannerIds = null;

    /**
     * Raw string returned unchanged by getPhoneBannerIds; any splitting into separate IDs happens
     * in the caller.
     */
    @SerializedName("PHONE_BANNER_IDS")
    private String phoneBannerIds = null;

    /** 手机插屏广告ID */
    @SerializedName("PHONE_INTERSTITIAL_IDS")
    private String phoneInterstitialIds = null;

    /** 平板插屏广告ID*/
    @SerializedName("PAD_INTERSTITIAL_IDS")
    private String padInterstitialIds = null;

    /**
     * The JSON key says CROSS while the accessors say House; both names refer to this one value.
     */
    @SerializedName("PHONE_INTERSTITIAL_CROSS_IDS")
    private String phoneHouseInterstitialIds = null;

    @SerializedName("PAD_INTERSTITIAL_CROSS_IDS")
    private String padHouseInterstitialIds = null;

    /** 横幅广告队列1时长，从远程配置中获得*/
    @SerializedName("BANNER_Q1_TIMER")
    private int bannerQueueTimer1 = -1;

    /** 横幅广告队列2时长*/
    @SerializedName("BANNER_Q2_TIMER")
    private int bannerQueueTimer2 = -1;

    /** 插屏广告队列1时长，从远程配置中获得*/
    @SerializedName("INTERSTITIAL_Q1_TIMER")
    private int interstitalQueueTimer1 = -1;

    /**
     * Like the other timers, -1 stays here when the key is absent, so readers can tell "not
     * configured" apart from a real value.
     */
    @SerializedName("INTERSTITIAL_Q2_TIMER")
    private int interstitalQueueTimer2 = -1;

    /** 请求时间间隔*/
    @SerializedName("REQUEST_TIME_INTERVAL")
    private int requestTimeInterval = -1;

    /** 用于 BANNER 刷新时间*/
    @SerializedName("BANNER_REFRESH_TIMER")
    private int bannerRefreshTimer = -1;

    /**
     * Comma-separated integers such as "0,2", read only through getInQ1BannerIndexs.
     */
    @SerializedName("BANNER_IN_Q1")
    private String bannerInQ1 = null;

    /**
     * Parsed by getNormalInterstitialInQ1Indexs with the shared interstitial parser.
     */
    @SerializedName("INTERSTITIAL_IN_Q1")
    private String interstitialInQ1 = null;

    /**
     * Parsed by getHouseInterstitialInQ1Indexs with the same parser as interstitialInQ1.
     */
    @SerializedName("INTERSTITIAL_CROSS_IN_Q1")
    private String houseInterstitialInQ1 = null;

    public String getAppIDs() {
        return appIDs;
    }

    public void setAppIDs(String appIDs) {
        this.appIDs = appIDs;
    }

    public void setUnityGameID(String unityGameID) {
        this.unityGameID = unityGameID;
    }

    public String getMintegralAppID() {
        return mintegralAppID;
    }

    public void setMintegralAppID(String mintegralAppID) {
        this.mintegralAppID = mintegralAppID;
    }

    public String getMintegralAppKey() {
        return mintegralAppKey;
    }

    public void setMintegralAppKey(String mintegralAppKey) {
        this.mintegralAppKey = mintegralAppKey;
    }

    public String getAdmobAppID() {
        return admobAppID;
    }

    public void setAdmobAppID(String admobAppID) {
        this.admobAppID = admobAppID;
    }

    public String getPadBannerIds() {
        return padBannerIds;
    }

    public void setPadBannerIds(String padBannerIds) {
        this.padBannerIds = padBannerIds;
    }

    public String getPhoneBannerIds() {
        return phoneBannerIds;
    }

    public void setPhoneBannerIds(String phoneBannerIds) {
        this.phoneBannerIds = phoneBannerIds;
    }

    public String getPhoneInterstitialIds() {
        return phoneInterstitialIds;
    }

    public void setPhoneInterstitialIds(String phoneInterstitialIds) {
        this.phoneInterstitialIds = phoneInterstitialIds;
    }

    public String getPadInterstitialIds() {
        return padInterstitialIds;
    }

    public void setPadInterstitialIds(String padInterstitialIds) {
        this.padInterstitialIds = padInterstitialIds;
    }

    public String getPhoneHouseInterstitialIds() {
        return phoneHouseInterstitialIds;
    }

    public void setPhoneHouseInterstitialIds(String phoneHouseInterstitialIds) {
        this.phoneHouseInterstitialIds = phoneHouseInterstitialIds;
    }

    public String getPadHouseInterstitialIds() {
        return padHouseInterstitialIds;
    }

    public void setPadHouseInterstitialIds(String padHouseInterstitialIds) {
        this.padHouseInterstitialIds = padHouseInterstitialIds;
    }

    public int getBannerQueueTimer1() {
        return bannerQueueTimer1;
    }

    public void setBannerQueueTimer1(int bannerQueueTimer1) {
        this.bannerQueueTimer1 = bannerQueueTimer1;
    }

    public int getBannerQueueTimer2() {
        return bannerQueueTimer2;
    }

    public void setBannerQueueTimer2(int bannerQueueTimer2) {
        this.bannerQueueTimer2 = bannerQueueTimer2;
    }

    public int getRequestTimeInterval() {
        return requestTimeInterval;
    }

    public void setRequestTimeInterval(int requestTimeInterval) {
        this.requestTimeInterval = requestTimeInterval;
    }

    public int getBannerRefreshTimer() {
        return bannerRefreshTimer;
    }

    public void setBannerRefreshTimer(int bannerRefreshTimer) {
        this.bannerRefreshTimer = bannerRefreshTimer;
    }

    public int getInterstitalQueueTimer1() {
        return interstitalQueueTimer1;
    }

    public void setInterstitalQueueTimer1(int interstitalQueueTimer1) {
        this.interstitalQueueTimer1 = interstitalQueueTimer1;
    }

    public int getInterstitalQueueTimer2() {
        return interstitalQueueTimer2;
    }

    public void setInterstitalQueueTimer2(int interstitalQueueTimer2) {
        this.interstitalQueueTimer2 = interstitalQueueTimer2;
    }

    /**
     * Null or empty returns the field as is, without logging. Otherwise the prefix is removed and
     * stored back, so "UNITY-12345" becomes "12345" on the first call and later calls find no
     * prefix to strip.
     */
    public String getUnityGameID() {
        if (!TextUtils.isEmpty(unityGameID)) {
            if (unityGameID.startsWith("UNITY-")) {
                unityGameID = unityGameID.substring("UNITY-".length());
            }
            TLog.i("AdsRemoteConfig", "unity game id = " + unityGameID);
        }
        return unityGameID;
    }

    /**
     * Never returns null; an empty or null source gives an empty list. For "1,2,,x,2,3" the empty
     * token is skipped, "x" is logged and dropped, the second 2 is dropped as a duplicate, and the
     * result is [1, 2, 3] in first-seen order. parseInt does not trim, so " 3" also fails and is
     * dropped.
     */
    public List<Integer> getInQ1BannerIndexs() {
        List<Integer> list = new ArrayList<>();
        if (!TextUtils.isEmpty(bannerInQ1)) {
            String[] strings = bannerInQ1.split(",");
            // String.split drops trailing empty strings, so a value made only of commas, such as
            // ",,", yields zero tokens and an empty list.
            if (strings.length > 0 ) {
                for (String item : strings) {
                    if (!TextUtils.isEmpty(item)) {
                        try {
                            int index = Integer.parseInt(item);
                            // contains is given a boxed Integer and compares by value, so repeated
                            // numbers are kept once; the check is linear, which suits the short
                            // lists expected here.
                            if (!list.contains(index)) {
                                list.add(index);
                            }
                        }catch (NumberFormatException e) {
                            Log.e("AdsRemoteConfig", "msg: " + item);
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Same rules as getInQ1BannerIndexs, applied to houseInterstitialInQ1.
     */
    public List<Integer> getHouseInterstitialInQ1Indexs() {
        return getInQ1InterstitialIndexs(this.houseInterstitialInQ1);
    }

    /**
     * Same rules, applied to interstitialInQ1.
     */
    public List<Integer> getNormalInterstitialInQ1Indexs() {
        return getInQ1InterstitialIndexs(this.interstitialInQ1);
    }

    /**
     * Shared by both interstitial getters: splits on commas, skips empty and non-numeric tokens,
     * logs each rejected token, and keeps only the first copy of each number.
     */
    private List<Integer> getInQ1InterstitialIndexs(String queueIndexs) {
        List<Integer> list = new ArrayList<>();
        if (!TextUtils.isEmpty(queueIndexs)) {
            String[] strings = queueIndexs.split(",");
            if (strings.length > 0 ) {
                for (String item : strings) {
                    if (!TextUtils.isEmpty(item)) {
                        try {
                            int index = Integer.parseInt(item);
                            if (!list.contains(index)) {
                                list.add(index);
                            }
                        }catch (NumberFormatException e) {
                            Log.e("AdsRemoteConfig", "msg: " + item);
                        }
                    }
                }
            }
        }
        return list;
    }

    @Deprecated
    public boolean isEnableAsEvent() {
        // Only exactly 1 turns this on; the default 0 and every other value read as false.
        return this.enableAsEvent == 1;
    }
}
