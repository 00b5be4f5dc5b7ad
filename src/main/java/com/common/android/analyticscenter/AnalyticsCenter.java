/*
 * Routes app analytics to Firebase Analytics through one lazily created shared instance.
 * startSession must run first. It stores the application context and, outside debug mode, creates
 * the Firebase client and sets mIsFireBaseInited, which each send path checks before logging.
 * Category events are prefixed and filtered, map events are flattened into a label string, and ads
 * events are packed into a Bundle. Events that skip the category path go through
 * sendEvent2Firebase, which applies a release-only exclude list. In debug mode, events go to
 * DebugUtil logs and toasts instead of Firebase.
 */
package com.common.android.analyticscenter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.common.android.analyticscenter.utils.AndriodUUIDHelper;
import com.common.android.analyticscenter.utils.AndroidUUIDListener;
import com.common.android.analyticscenter.utils.DebugUtil;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.common.android.beans.ExcludeEvents;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MkSDK;
import com.common.android.utils.TLog;
import com.common.android.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AnalyticsCenter implements AndroidUUIDListener,
        Application.ActivityLifecycleCallbacks {
    /**
     * Platform bit flags. startSession tests them with a bitwise AND, so several can share one
     * int, e.g. FIREBASE | QUANTCAST is 64 + 8 = 72.
     */
    protected static final int COMSCORE    = 0x01 << 5;
    @Deprecated
    public static final int GOOGLE         = 0x01 << 2;
    public static final int QUANTCAST      = 0x01 << 3;
    public static final int FIREBASE       = 0x01 << 6;

    private static final String TAG        = "AnalyticsCenter";

    public static final String QUANTCAST_API_KEY = "Analytics Platform4";
    public static final String FIREBASE_KEY = "Analytics Platform3";
    public static final String GOOGLEANALYTICS_TRACKERID = "Analytics Platform2";

    protected static final String CATEGORY_DEFAULT    = "Default";
    public static final String CATEGORY_CROSS         = "CrossPromotion";
    public static final String CATEGORY_APP         = "App";
    public static final String CATEGORY_MODULE         = "module";
    public static final String CATEGORY_SESSION         = "session";
    public static final String CATEGORY_IAP         = "IAP";
    public static final String CATEGORY_ADS         = "ads";

    protected static final String CATEGORY_USER = "UserEvent";
    public static final String VESION      = "test-analytics_sdk-android-lib-v1.0.18.1";

    public static final String PUBLISHER_SECRET = "Comscore_publisher_secret";
    public static final String C2_VALUE         = "Comscore_c2_value";

    protected static final String GOOGLEANALYTICS_VERSION_KEY = "com.google.android.gms.version";

    protected static AnalyticsCenter mInstance;



    protected boolean mIsAnalyticsInited  = false;
    protected boolean mIsGoogleInited     = false;
    protected boolean mIsComScoreInit     = false;
    protected boolean mIsDubug            = false;

    protected boolean mIsQuantcastInited        = false;
    protected boolean mIsFireBaseInited = false;
    protected boolean mIsDeviceIdInited = false;

    protected Context mContext;
    /**
     * Defaults to COMSCORE and changes only through setPlateform.
     */
    protected int mPlateform = COMSCORE;

    protected FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Platform flags recorded by startSession and handed to DebugUtil in debug mode.
     */
    private List<Integer> mInitedSDKList = new ArrayList<>();

    /**
     * Creates the shared instance on first call. After destroy(), the next call builds a fresh one
     * with all flags back to false.
     */
    public static AnalyticsCenter getInstace(){
        if(mInstance==null){
            mInstance = new AnalyticsCenter();
        }
        return mInstance;
    }

    protected AnalyticsCenter() {
    }

    /**
     * Keeps the value only when it equals COMSCORE (32) or 33; any other argument is ignored and
     * the previous platform stays.
     */
    public void setPlateform(int plateform){
        if(plateform==COMSCORE || plateform==33){
            mPlateform = plateform;
        }
    }

    /**
     * Starts only the Firebase session, since FIREBASE is the only flag passed.
     */
    public void startAllSession(Context context) {
        startSession(context, FIREBASE);
    }

    public void startSession(Context context, int analytics_type) {
        // An Activity is swapped for its application context so the long-lived singleton does not
        // hold on to an Activity.
        if(context instanceof  Activity){
            this.mContext = context.getApplicationContext();
        }else{
            this.mContext = context;
        }
        // Bit test: e.g. analytics_type 72 gives 72 & 64 = 64, so Firebase starts; 8 alone gives 0
        // and is skipped.
        if((analytics_type & FIREBASE) == FIREBASE){
            // In debug mode the Firebase client is never created, so mFirebaseAnalytics stays null
            // and sends take the DebugUtil path instead.
            if (!mIsDubug) {
                if (!mIsFireBaseInited) {
                    mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
                    // 300000 ms is a five-minute session timeout; the inited flag makes later
                    // calls reuse the existing client.
                    mFirebaseAnalytics.setSessionTimeoutDuration(300000L);
                    mIsFireBaseInited = true;
                }
            } else {
                TLog.d(TAG, "javaLog Firebase....");
            }
            // Added on every call with the FIREBASE bit, so repeated startSession calls leave
            // repeated entries in the list.
            mInitedSDKList.add(FIREBASE);
        }

        if (mIsDubug) {
            DebugUtil.checkSdkInitInfo(context, getSdkIndexs(), true);
        }
    }

    /**
     * Only clears the flag and keeps the client object. Every send path checks the flag, so events
     * stop until startSession runs again and fetches a client.
     */
    public void endSession() {

        if(mIsFireBaseInited){
            mIsFireBaseInited = false;
        }
    }

    /**
     * Sent as a user event: category CATEGORY_USER, so Firebase gets "UserEvent_" + action.
     */
    public void sendEvent(String action, String label) {
        sendEvent(CATEGORY_USER, action, label, -1);
    }

    /**
     * Flattens the map into one label of "key:value|" pairs, e.g. {level=3} becomes "level:3|",
     * and sends it as a user event. Pair order follows HashMap iteration and is not fixed. Outside
     * debug mode an empty map sends nothing.
     */
    public void sendEvent(String eventName, HashMap<String, String> mapData) {

        if (mIsDubug) {
            DebugUtil.logEvent(mContext, getSdkIndexs(), true, eventName, mapData);
        } else {
            if (mapData.isEmpty()) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            Iterator<Map.Entry<String, String>> iterator = mapData.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> next = iterator.next();
                String key = next.getKey();
                String value = next.getValue();
                sb.append(key).append(":").append(value).append("|");
            }
            sendEvent(CATEGORY_USER, eventName, sb.toString(), -1);
        }
    }

    /**
     * Returns true when the category must be dropped: when it is null or a substring of
     * "app,iap,cross_promotion". The match is case-sensitive, so "iap" is dropped but CATEGORY_IAP
     * ("IAP") passes, and any substring such as "pro" also counts.
     */
    private boolean isInEventsFilter(String category){
        StringBuffer sBuff = new StringBuffer().append("app").append(",")
                .append("iap").append(",")
                .append("cross_promotion");
        // a null category is always filtered out
        return category != null ? sBuff.toString().contains(category) : true;
    }

    /**
     * Builds the Firebase name as category + "_" + eventName. For example,
     * ("UserEvent","click","btn",3) logs "UserEvent_click" with label "btn" and value "3". A
     * negative value such as -1 leaves the value key out, and an empty label logs the event with
     * no parameters. Nothing is sent unless Firebase is inited and DebugUtil does not report the
     * name as reserved.
     */
    public void sendEvent(String category, String eventName, String label, long value) {
        if(isInEventsFilter(category))return;

        if (mIsDubug) {
            DebugUtil.logEvent(mContext, GOOGLE, true, category, eventName, label, value);
        } else {
            if (TextUtils.isEmpty(category) || category.length() < 1) {
                category = CATEGORY_USER;
            }
            if (TextUtils.isEmpty(eventName) || eventName.length() < 1) {
                // Only logs an error; the send is not stopped here.
                TLog.e(TAG, "sendEvent error action can not be null or be \"\" ");
            }
            // A null label becomes empty so it takes the no-parameter branch below.
            if (label == null) {
                label = "";
            }
            if (mIsFireBaseInited) {
                eventName = category + "_" + eventName;
                if (!DebugUtil.isFirebaseReserved(eventName)) {
                    if (!TextUtils.isEmpty(label) && label.length() > 0) {
                        Bundle extra = new Bundle();
                        extra.putString("label", label);
                        if (value >= 0) {
                            extra.putString("value", "" + value);
                        }
                        mFirebaseAnalytics.logEvent(eventName, extra);
                    } else {
                        mFirebaseAnalytics.logEvent(eventName, null);
                    }
                }
            }
        }
    }

    /**
     * Both modes reject an empty name or value. Debug mode shows a toast instead of setting the
     * property. Release sets it only once startSession has created a Firebase client.
     */
    public void setUserProperties(String name, String value){
        if(mIsDubug){
            if(TextUtils.isEmpty(name) || TextUtils.isEmpty(value)){
                TLog.e(TAG, "property : key or value can not be null object!!");
                return;
            }
            String message = "Send to firebase,user property = " + name + ",value = " + value;
            DebugUtil.showToast(mContext, message);
        }else{
            if(TextUtils.isEmpty(name) || TextUtils.isEmpty(value)){
                TLog.e(TAG, "property : key or value can not be null object!!");
                return;
            }
            if (mFirebaseAnalytics != null){
                mFirebaseAnalytics.setUserProperty(name, value);
            }
        }
    }

    /**
     * Gate for events that bypass the category path. In release builds (AppUtils.isDebug false),
     * names on the exclude list are dropped first, whatever mIsDubug holds. In debug mode the
     * message is toasted, or only logged for names DebugUtil keeps out of toasts. Otherwise it
     * reaches Firebase only when Firebase is inited, the name is non-empty and param is non-null.
     */
    public void sendEvent2Firebase(String eventName, Bundle param) {
        if(!AppUtils.isDebug() && checkEventsIsContainedInExcludeList(eventName)){
            Log.e(TAG, "Release No need to Send to firebase: " + eventName);
            return;
        }

        String message = "Send to firebase,event = " + eventName + ",bundle = " + String.valueOf(param);

        if (mIsDubug) {
            if(DebugUtil.isEventContainedInToastExcludeList(eventName)){
                TLog.d(TAG, message);
            }else{
                DebugUtil.showToast(mContext, message);
            }
        } else {
            if(mIsFireBaseInited && !TextUtils.isEmpty(eventName) && param != null){
                TLog.i(TAG, message);
                mFirebaseAnalytics.logEvent(eventName, param);
            }else{
                if(!mIsFireBaseInited){
                    TLog.e(TAG, "Analytics is disabled, Send to firebase canceled");
                }else{
                    TLog.e(TAG, "Data error, Send to firebase failed");
                }
            }
        }
    }

    /**
     * Optional sub-app id; when non-empty, ads events add it as "subapp_id".
     */
    private String subAppName = null;
    public String getSubAppName() {
        return subAppName;
    }

    public void setSubAppName(String subAppName) {
        this.subAppName = subAppName;
    }

    /**
     * Returns silently until startSession has set mContext. Only "is_new_creative" is copied from
     * extra, with "-1" as the absent marker. An extra without that key, or holding "-1", adds
     * nothing, and other keys in extra are not forwarded.
     */
    public void sendAdsEventsWithExtra(String eventName, String adsID, Bundle extra){
        if(mContext == null){
            return;
        }
        if (TextUtils.isEmpty(eventName) || TextUtils.isEmpty(adsID)) {
            TLog.e(TAG, "SendAdsEvents:IllegalArguments!");
            return;
        }

        Bundle data = new Bundle();
        data.putString("ads_id", adsID);
        if(!TextUtils.isEmpty(getSubAppName())){
            data.putString("subapp_id", getSubAppName());
        }

        if(extra != null){
            String isNewCreative = extra.getString("is_new_creative", "-1");
            if(!isNewCreative.equals("-1")){
                data.putString("is_new_creative", isNewCreative);
            }
        }

        // When this returns true the event is only logged and never sent, not just kept out of the
        // toast.
        if(Utils.isDisableAdsEventToastInDebugMode()){
            TLog.i(TAG, "AdsEventToast Disabled: eventName = " + eventName + ", data:" + data.toString());
            return;
        }
        sendEvent2Firebase(eventName, data);
    }

    public void sendAdsEvents(String eventName, String adsID){
        if(mContext == null){
            return;
        }
        if (TextUtils.isEmpty(eventName) || TextUtils.isEmpty(adsID)) {
            TLog.e(TAG, "sendAdsEvents:IllegalArguments!");
            return;
        }

        // Unlike sendAdsEventsWithExtra, this variant builds and sends nothing unless Firebase is
        // already inited.
        if(mIsFireBaseInited){

            Bundle data = new Bundle();
            data.putString("ads_id", adsID);
            if(!TextUtils.isEmpty(getSubAppName())){
                data.putString("subapp_id", getSubAppName());
            }

            if(Utils.isDisableAdsEventToastInDebugMode()){
                TLog.i(TAG, "AdsEventToast Disabled: eventName = " + eventName + ", data:" + data.toString());
                return;
            }
            sendEvent2Firebase(eventName, data);
        }
    }

    /**
     * Passes a null context, so the screen is attributed to the current top Activity.
     */
    public void sendScreenEvent(String screenName) {
        sendScreenEvent(null, screenName);
    }


    /**
     * setCurrentScreen needs an Activity and runs on the UI thread via
     * BaseApplication.runOnUiThread. An Activity argument is used directly. Otherwise, once
     * startSession has set mContext, the top Activity from CustomActivityManager is looked up when
     * the runnable runs. Reserved names and an uninited Firebase skip the call.
     */
    public void sendScreenEvent(final Context context, final String screenName) {
        if (mIsDubug) {
            TLog.d(TAG, "JavaLog sendScreenEvent, screenName = " + screenName);
            DebugUtil.logScreenEvent(mContext, GOOGLE, true, screenName);
            DebugUtil.logScreenEvent(mContext, FIREBASE, true, screenName);
        } else {

            if ((mIsFireBaseInited) && !DebugUtil.isFirebaseReserved(screenName)) {
                if (context != null && context instanceof Activity) {
                    BaseApplication.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TLog.d(TAG, "JavaLog sendScreenEvent,Firebase ----> screenName = " + screenName);
                            mFirebaseAnalytics.setCurrentScreen((Activity) context, screenName, null);
                        }
                    });
                } else if (mContext != null) {
                    BaseApplication.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TLog.d(TAG, "JavaLog sendScreenEvent,Firebase ----> screenName = " + screenName);
                            Activity activity = CustomActivityManager.getInstance().getTopActivity();
                            mFirebaseAnalytics.setCurrentScreen(activity, screenName, null);
                        }
                    });
                }
            }
        }
    }

    /**
     * Switches every send path between Firebase and DebugUtil output. Set it before startSession,
     * because in debug mode startSession never creates the Firebase client.
     */
    public void setDebugMode(boolean isDebug) {
        this.mIsDubug = isDebug;
    }

    public boolean getDebugMode(){
        return this.mIsDubug;
    }

    public void endGoogleSession() {
    }

    private List<Integer> getSdkIndexs() {
        return mInitedSDKList;
    }

    @Override
    public void onActivityCreated(Activity activity,
                                  Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity,
                                            Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Callback from AndriodUUIDHelper after initDeviceID asks for the advertising ID; the id is
     * passed on to sendGACustomDimension.
     */
    @Override
    public void onGetGAIDFinish(String gaid) {
        sendGACustomDimension(gaid);
    }

    /**
     * Guarded by mIsDeviceIdInited, so the listener is registered and the fetch started at most
     * once per instance; mContext must already be set.
     */
    private void initDeviceID() {
        if (!mIsDeviceIdInited) {
            AndriodUUIDHelper.setListener(this);
            AndriodUUIDHelper.initGPAdverstingId(mContext);
            mIsDeviceIdInited = true;
        }
    }

    private void sendGACustomDimension(String gaid) {
        if (mIsDubug) {
        }
    }

    /**
     * Ends the session on the current instance and drops it, so its flags, cached exclude list and
     * sub-app name go with it.
     */
    public static void destroy(){
        if(mInstance != null){
            mInstance.endSession();
        }
        mInstance = null;
    }

    /**
     * Held in a field so the listener can read the referrer and end or restart the connection.
     */
    private InstallReferrerClient mReferrerClient;
    /**
     * Sends the Play install referrer to Firebase as "referrer_event" at most once per install.
     * The "HasSendPIRInfo" flag in the "PlayInstallReferrerInfo" preferences is checked before
     * connecting and set right before sending. Needs Firebase inited and mContext set, and
     * exceptions from building or connecting are caught and printed.
     */
    private void initInstallReferrerClient(){
        if(!mIsFireBaseInited){
            return;
        }

        SharedPreferences preferences = mContext.getSharedPreferences("PlayInstallReferrerInfo", Context.MODE_PRIVATE);
        boolean hasSend = preferences.getBoolean("HasSendPIRInfo", false);
        if(hasSend){
            Log.d(TAG, "App has already sent the Play Install referrer info!");
            return;
        }
        try {
            mReferrerClient = InstallReferrerClient.newBuilder(mContext).build();
            mReferrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            // Connection established.
                            try {
                                ReferrerDetails response = mReferrerClient.getInstallReferrer();
                                if(response != null){
                                    Bundle bundle = new Bundle();
                                    String referrerUrl = response.getInstallReferrer();

                                    //解析utm_source utm_medium utm_campaign
                                    try {
                                        // Splits the referrer on "&" and keeps three utm values
                                        // under shorter keys, e.g.
                                        // "utm_source=news&utm_medium=email" gives source "news"
                                        // and medium "email". Values are not URL-decoded, and
                                        // parse errors are swallowed so the timestamps are still
                                        // sent.
                                        if(!TextUtils.isEmpty(referrerUrl)){
                                            String[] pairs = referrerUrl.split("&");
                                            if(pairs != null && pairs.length > 0){
                                                String utm_source_prefix = "utm_source=";
                                                String utm_medium_prefix = "utm_medium=";
                                                String utm_campaign_prefix = "utm_campaign=";
                                                for(int i=0; i<pairs.length; i++){
                                                    String pair = pairs[i];
                                                    if(pair.startsWith(utm_source_prefix)){
                                                        bundle.putString("source", pair.substring(utm_source_prefix.length()));
                                                    }else if(pair.startsWith(utm_medium_prefix)){
                                                        bundle.putString("medium", pair.substring(utm_medium_prefix.length()));
                                                    }else if(pair.startsWith(utm_campaign_prefix)){
                                                        bundle.putString("campaign", pair.substring(utm_campaign_prefix.length()));
                                                    }
                                                }
                                            }
                                        }
                                    }catch (Exception e){
                                    }

                                    // The referrer API reports seconds; timeFormat turns them into
                                    // local date-time text.
                                    bundle.putString("click_timestamp", timeFormat(response.getReferrerClickTimestampSeconds()));
                                    bundle.putString("install_begin_times", timeFormat(response.getInstallBeginTimestampSeconds()));

                                    // Rechecked because the session may have ended while the
                                    // connection was pending. In that case the flag stays unset,
                                    // so a later run can still send the event.
                                    if(mIsFireBaseInited){
                                        TLog.d(TAG, bundle.toString());
                                        preferences.edit().putBoolean("HasSendPIRInfo", true).apply();
                                        sendEvent2Firebase("referrer_event", bundle);
                                    }

                                    // The connection is ended only after a non-null response on
                                    // OK; the other response codes just log.
                                    mReferrerClient.endConnection();
                                }

                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }

                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            // API not available on the current Play Store app.
                            TLog.e(TAG, "InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED");
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            // Connection could not be established.
                            TLog.e(TAG, "InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE");
                            break;
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    TLog.e(TAG, "onInstallReferrerServiceDisconnected");
                    // restart the connection right away.
                    if(mReferrerClient != null){
                        TLog.e(TAG, "start connection again.....");
                        // Reconnects with this same listener, so a successful reconnect runs the
                        // OK branch again.
                        mReferrerClient.startConnection(this);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Multiplies seconds by 1000 for the millisecond Date constructor, e.g. 2 becomes 2000 ms. A
     * new SimpleDateFormat per call means no formatter instance is shared between threads.
     */
    private String timeFormat(long times){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return sdf.format(new Date(times * 1000L));
    }

    /**
     * Cache filled on the first check and never refreshed while this instance lives.
     */
    private List<String> mExcludeEvents = new ArrayList<>();
    /**
     * Looks for the list in order: the "exclude_events" value from BaseInternalManager, then the
     * assets file exclude-events.json, then the built-in list. A parsed result that is null or
     * empty also falls back to the built-in list, so after the first call the cache is never empty
     * and later calls skip loading. Matching is exact and case-sensitive.
     */
    private boolean checkEventsIsContainedInExcludeList(String eventName){
        List<String> defaultExcludeEvents = Arrays.asList("auto_record",
                "ads_loaded",
                "ads_request",
                "ads_show_failed",
                "ads_showed",
                "banner_download_start",
                "banner_download_success",
                "banner_load_failed", "banner_loaded",
                "new_interstitial_download_start", "new_interstitial_download_success",
                "new_interstitial_load_failed", "new_interstitial_loaded",
                "new_video_download_start", "new_video_download_success",
                "new_video_load_failed", "new_video_loaded",
                "new_video_request", "video_request",
                "video_download_start", "video_download_success",
                "video_load_failed", "video_loaded",
                "vitial_load_failed", "vitial_loaded");

        if(mExcludeEvents.isEmpty()){
            //get exclude event list from server or local.
            String content = BaseInternalManager.getLocalValue("exclude_events");
            TLog.d(TAG, "从远程配置的中读取exclude-events");
            //if the remote value is empty, use assets.
            if(TextUtils.isEmpty(content)){
                TLog.d(TAG, "从远程配置的中读取为空，读取工程配置中的值");
                content = MkSDK.getInstance().loadLocalJsonFromAssets("exclude-events.json");
            }

            if(!TextUtils.isEmpty(content)){
                TLog.d(TAG, "exclude-events json:" + content);
                ExcludeEvents events = AppUtils.fromJson(content, ExcludeEvents.class);
                if(events != null && !events.mExcludeEvents.isEmpty()){
                    mExcludeEvents.addAll(events.mExcludeEvents);
                }else{
                    mExcludeEvents.addAll(defaultExcludeEvents);
                }
            }else{
                TLog.d(TAG, "从远程配置的中读取为空，读取工程配置中的值也为空；使用默认的exclude-events");
                mExcludeEvents.addAll(defaultExcludeEvents);
            }
        }
        return mExcludeEvents.contains(eventName);
    }
}
