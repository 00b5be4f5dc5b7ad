/*
 * Defines the string constants used for ad event names, bundle keys, log tags and failure reasons,
 * and sends ad events to AnalyticsCenter. A static flag gates every send method, so calls made
 * while it is off are dropped. The two overloads that take an ad id pass straight through to
 * AnalyticsCenter. The bundle-only overload may only log in debug mode, and sendCallAdsShowEvent
 * builds a bundle and goes through that bundle-only path.
 */
package com.common.android.ads.platform;

import android.os.Bundle;
import android.text.TextUtils;

import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.utils.TLog;
import com.common.android.utils.Utils;

public class AdsMsg {
    /**
     * Apart from CALL_ADS_RQS, no constant in this class is read by its own methods; the constants
     * are plain strings for other code to use.
     */
    public static final String AD_ID_KEY = "ads_id";
    public static final String IS_NEW_CREATIVE_KEY = "is_new_creative";
    public static final String SUB_APP_ID_KEY = "subapp_id";

    public static final String KEY_VIEW_TIME = "view_time";
    public static final String KEY_DOWNLOAD_TIME = "download_time";
    public static final String KEY_IMAGE_NAME = "name";
    public static final String KEY_VIDEO_NAME = "video_name";

    public static final String AD_EVENT_IMAGE_DOWNLOAD_SUCCESS = "interstitial_download_success";
    public static final String AD_EVENT_IMAGE_DOWNLOAD_START = "interstitial_download_start";
    public static final String AD_EVENT_INTERSTITIAL_IMAGE_DOWNLOAD_SUCCESS = "new_interstitial_download_success";
    public static final String AD_EVENT_INTERSTITIAL_IMAGE_DOWNLOAD_START = "new_interstitial_download_start";

    public static final String AD_EVENT_IMAGE_REQUEST = "interstitial_request";
    public static final String AD_EVENT_IMAGE_REQUEST2 = "new_interstitial_request";
    public static final String AD_EVENT_IMAGE_LOADED = "interstitial_loaded";
    public static final String AD_EVENT_IMAGE_LOADED2 = "new_interstitial_loaded";
    public static final String AD_EVENT_IMAGE_SHOWED = "interstitial_showed";
    public static final String AD_EVENT_IMAGE_SHOWED2 = "new_interstitial_showed";
    public static final String AD_EVENT_IMAGE_CLICKED = "interstitial_clicked";
    public static final String AD_EVENT_IMAGE_CLICKED2 = "new_interstitial_clicked";
    public static final String AD_EVENT_IMAGE_CLOSED = "interstitial_closed";
    public static final String AD_EVENT_IMAGE_CLOSED2 = "new_interstitial_closed";
    public static final String AD_EVENT_IMAGE_LOAD_FAILED = "interstitial_load_failed";
    public static final String AD_EVENT_IMAGE_LOAD_FAILED2 = "new_interstitial_load_failed";

    public static final String AD_EVENT_VIDEO_REQUEST2 = "new_video_request";

    public static final String AD_EVENT_VIDEO_LOADED2 = "new_video_loaded";
    public static final String AD_EVENT_VIDEO_SHOWED2 = "new_video_showed";
    public static final String AD_EVENT_VIDEO_CLICKED2 = "new_video_clicked";
    public static final String AD_EVENT_VIDEO_CLOSED2 = "new_video_closed";
    public static final String AD_EVENT_VIDEO_LOAD_FAILED2 = "new_video_load_failed";
    public static final String AD_EVENT_VIDEO_DOWNLOAD_START2 = "new_video_download_start";
    public static final String AD_EVENT_VIDEO_DOWNLOAD_SUCCESS2 = "new_video_download_success";

    public static final String AD_EVENT_BANNER_IMAGE_DOWNLOAD_SUCCESS = "banner_download_success";
	public static final String AD_EVENT_BANNER_IMAGE_DOWNLOAD_START = "banner_download_start";
	public static final String AD_EVENT_BANNER_IMAGE_REQUEST = "banner_request";
	public static final String AD_EVENT_BANNER_IMAGE_LOADED = "banner_loaded";
	public static final String AD_EVENT_BANNER_IMAGE_SHOWED = "banner_showed";
	public static final String AD_EVENT_BANNER_IMAGE_CLICKED = "banner_clicked";
	public static final String AD_EVENT_BANNER_IMAGE_LOAD_FAILED = "banner_load_failed";

	public static final String AD_EVENT_VITIAL_SHOWED = "vitial_show";
	public static final String AD_EVENT_VITIAL_CREATIVE_NAME = "creative_name";

    public static final String AD_LOG_FROM_INIT = "initiate";
	public static final String AD_LOG_FROM_RECOVERY = "recovery";
	public static final String AD_LOG_FROM_RESUME = "resume";
	/**
	 * This constant is a format pattern, not fixed text: String.format(AD_LOG_FROM_SHOW12, 12)
	 * gives "ads_showed_12s". AD_LOG_FROM_SHOW15 is already fixed.
	 */
	public static final String AD_LOG_FROM_SHOW12 = "ads_showed_%ds";
    public static final String AD_LOG_FROM_SHOW15 = "ads_showed_15s";
    public static final String AD_LOG_FROM_CLICKED = "ads_clicked";
    public static final String AD_LOG_FROM_CLOSE = "ads_closed";
    public static final String AD_LOG_FROM_QUEUE = "queue_";

    // banner log tag
    public static final String AD_LOG_TAG_BANNER = "BannerLog";
	public static final String AD_LOG_TAG_REWARDED = "RewardedLog";
	public static final String AD_LOG_TAG_INTERSTITIAL = "InterstitialLog";
	public static final String AD_LOG_TAG_RECT = "RectLog";
	public static final String AD_LOG_TAG_HOUSE_INTERSTITIAL = "HouseLog";

	public static final String AD_SHOW_FAILED_REASON_EXIST = "show_exist";
	public static final String AD_SHOW_FAILED_REASON_L_FAILED = "loaded_failed";

	/**
	 * KEY_FAILD_REASON is a key name, and these reason strings are values. This class never puts
	 * either into a bundle itself.
	 */
	public static final String FAILD_REASON_1 = "download_failed";
	public static final String FAILD_REASON_2 = "request_failed";
	public static final String KEY_FAILD_REASON = "failed_reason";

	public static final String VIDEO_FAILD_REASON_3 = "others";

    public static final String AD_EVENT_REQUEST = "ads_request";
    public static final String AD_EVENT_LOADED = "ads_loaded";
    public static final String AD_EVENT_SHOWED = "ads_showed";
    public static final String AD_EVENT_CLICKED = "ads_clicked";
    public static final String AD_EVENT_SHOW_FAILED = "ads_show_failed";
    /**
     * A static boolean starts false, so nothing is sent until enableAdsEvent is called. The
     * setting is process-wide and affects every caller.
     */
    private static boolean bAdsEvent;

    /**
     * Turns off all three send methods. Events sent afterwards are discarded, not queued.
     */
    public static void disableAdsEvent() {
        bAdsEvent = false;
    }

    public static void enableAdsEvent() {
        bAdsEvent = true;
    }

    /**
     * 底层sdk事件上报
     * @param category ads_loaded,ads_showed,ads_clicked,ads_request
     * @param adId ad unit id
     */
    public static void sendAdsEvent(String category, String adId) {
        // While the flag is off the call returns at once and nothing is recorded.
        if (!bAdsEvent) return;
        AnalyticsCenter.getInstace().sendAdsEvents(category, adId);
    }

    /**
     * 底层sdk事件上报
     * @param category event name
     * @param adId ad unit id
     * @param extras extra event data
     */
    public static void sendAdsEventWithExtra(String category, String adId, Bundle extras) {
        // The flag is checked the same way as above; extras goes to AnalyticsCenter with the ad
        // id.
        if (!bAdsEvent) return;
        AnalyticsCenter.getInstace().sendAdsEventsWithExtra(category, adId, extras);
    }

    /**
     * 底层sdk事件上报
     * @param category category ads_loaded,ads_showed,ads_clicked,ads_request
     * @param extras Bundle
     */
    public static void sendAdsEventWithExtra(String category, Bundle extras) {
        // The flag is checked before the debug setting, so a disabled flag suppresses even the
        // debug log line.
        if (!bAdsEvent) return;

        // On this branch the event is only logged, not sent. extras is dereferenced here, so
        // a null bundle throws a NullPointerException.
        if (Utils.isDisableAdsEventToastInDebugMode()) {
            TLog.i("TAG", "AdsEventToast Disabled: eventName = " + category + ", data:" + extras.toString()) ;
            return;
        }

        // Unlike the overloads above, this one carries no ad id and goes through
        // sendEvent2Firebase.
        AnalyticsCenter.getInstace().sendEvent2Firebase(category, extras);
    }

	private static final String CALL_ADS_RQS = "call_ads_show";
	/**
	 * A new Bundle is always created, so the bundle-only overload never gets null here.
	 * show_failed_reason is added only when TextUtils.isEmpty is false, so a null reason sends
	 * call_ads_show with an empty bundle. Example: sendCallAdsShowEvent("show_exist") sends
	 * call_ads_show with show_failed_reason set to show_exist.
	 */
	public static void sendCallAdsShowEvent(String failedReason){
		Bundle bundle = new Bundle();
		if(!TextUtils.isEmpty(failedReason)) {
			bundle.putString("show_failed_reason", failedReason);
		}
		AdsMsg.sendAdsEventWithExtra(CALL_ADS_RQS, bundle);
	}
}
