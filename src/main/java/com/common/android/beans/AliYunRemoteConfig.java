/*
 * Gson target for the remote config document. Absent keys stay null, and the common_key1 to
 * common_key10 strings can be read by number through getCommonKeyByIndex.
 */
package com.common.android.beans;

import com.common.android.ads.AdsRemoteConfig;
import com.common.android.ads.platform.multiple.AdDFF;
import com.common.android.ads.platform.multiple.iconbanner.IconsBean;
import com.common.android.moregame.MoreGameBean;
import com.google.gson.annotations.SerializedName;

/**
 * The remote config file from the CDN (used where Firebase Remote Config is not reachable). Its
 * keys are the Firebase Remote Config keys; sections are JSON objects, the rest strings.
 */
public class AliYunRemoteConfig {
    /**
     * Object sections are parsed by Gson into their own types; the string fields keep the value
     * exactly as sent, unparsed.
     */
    @SerializedName("tag_for_child")
    public AdDFF tagForChild;
    @SerializedName("remote_config")
    public AdsRemoteConfig remoteConfig;
    @SerializedName("main_app_urls")
    public MainAppUrls mainAppUrls;
    @SerializedName("more_games")
    public MoreGameBean moreGames;
    @SerializedName("custom_icon_banner")
    public IconsBean customIconBanner;
    @SerializedName("enable_ads_event")
    public String enableAdsEvent;
    @SerializedName("disable_subscription")
    public String disableSubscription;
    /**
     * Separate from the numbered keys: getCommonKeyByIndex never returns it, not even for index 0.
     */
    @SerializedName("common_key")
    public String commonKey;
    @SerializedName("exclude_events")
    public String excludeEvents;
    @SerializedName("iap_config")
    public String iapConfig;
    @SerializedName("common_key1")
    public String commonKey1;
    @SerializedName("common_key2")
    public String commonKey2;
    @SerializedName("common_key3")
    public String commonKey3;
    @SerializedName("common_key4")
    public String commonKey4;
    @SerializedName("common_key5")
    public String commonKey5;
    @SerializedName("common_key6")
    public String commonKey6;
    @SerializedName("common_key7")
    public String commonKey7;
    @SerializedName("common_key8")
    public String commonKey8;
    @SerializedName("common_key9")
    public String commonKey9;
    @SerializedName("common_key10")
    public String commonKey10;

    /**
     * common_key1 to common_key10; null for any other index.
     */
    public String getCommonKeyByIndex(int index) {
        // An unset key and an index outside 1..10 both give null, so a caller cannot tell them
        // apart. For example, index 0 or 11 gives null, just as an absent common_key3 does.
        switch (index) {
            case 1: return commonKey1;
            case 2: return commonKey2;
            case 3: return commonKey3;
            case 4: return commonKey4;
            case 5: return commonKey5;
            case 6: return commonKey6;
            case 7: return commonKey7;
            case 8: return commonKey8;
            case 9: return commonKey9;
            case 10: return commonKey10;
            default: return null;
        }
    }
}
