/*
 * Formats analytics calls into readable strings, logs them under one tag and optionally shows them
 * as toasts, without calling any analytics SDK here. Each logging method builds a summary such as
 * SendEvent(c:...,a:...,l:...) or SendScreenEvent:name, passes it to showToast when asked, then
 * writes a per-SDK line for each analytics type it handles. showToast drops the toast when Utils
 * reports toasts disabled in debug mode and otherwise posts it to the UI thread.
 * isFirebaseReserved filters screen names by fixed substrings, and the constants at the end supply
 * every prefix used in the messages.
 */
package com.common.android.analyticscenter.utils;

import android.content.Context;
import android.widget.Toast;

import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.TLog;
import com.common.android.utils.Utils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.drakeet.support.toast.ToastCompat;

public class DebugUtil {

    private static final String TAG = "AnalysticsDebug";



    /**
     * send screen event
     * @param screenName {@link String}
     */
    public static void logScreenEvent(Context context,final int analyticsType, boolean bShowToast, String screenName){

        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(SEND_SCREEN_EVENT);
        stringBuffer.append(":");
        stringBuffer.append(screenName);
        if(bShowToast){
            showToast(context,stringBuffer.toString());
        }


        // google analytics
        if (analyticsType == AnalyticsCenter.GOOGLE) {

            // For screenName "Home" this logs "GoogleAnalytics:SendScreenEvent(Home)".
            TLog.d(TAG, new StringBuffer().append(SDK_GA).append(":").append(SEND_SCREEN_EVENT).append("(").append(screenName + ")").toString());

        }



        // quantcast
        else if(analyticsType == AnalyticsCenter.QUANTCAST){

            TLog.d(TAG, new StringBuffer().append(SDK_QUANTCAST).append(":").append(SEND_SCREEN_EVENT).append("(").append(screenName + ")").toString());

        }


        // Firebase
        else if (analyticsType == AnalyticsCenter.FIREBASE) {

            // A reserved name is reported as skipped instead of being logged as a Firebase screen
            // event.
            if(!isFirebaseReserved(screenName)){
                TLog.d(TAG, new StringBuffer().append(SDK_FIREBASE).append(":").append(SEND_SCREEN_EVENT).append("(").append(screenName + ")").toString());
            }else{
               TLog.d(TAG,"Event contains keywords,give up to upload to FireBase");
            }
        }

    }

    /**
     * Builds one line per recognised type, joins them with newlines, logs the result and
     * optionally toasts it. A null or empty list, or a null context, returns before anything is
     * logged; unrecognised types add nothing.
     */
    public static void checkSdkInitInfo(Context context,List<Integer> analyticsList, boolean bShowToast) {
        if (analyticsList == null || analyticsList.isEmpty()) {
            return;
        }

        if(context==null){
            return;
        }

        StringBuffer result = new StringBuffer();
        for(Integer analytics:analyticsList){
            switch (analytics.intValue()){
                case AnalyticsCenter.GOOGLE://google analytics
                    result.append(SDK_GA);
                    result.append(":");
                    // Appends whatever Util.getMetaData returns for this key, so a GA entry reads
                    // "GoogleAnalytics:" followed by that value.
                    result.append(Util.getMetaData(context,"Analytics Platform2"));
                    result.append("\n");
                    break;

                case AnalyticsCenter.QUANTCAST:// quantcast
                    result.append(SDK_QUANTCAST);
                    result.append(":");
                    result.append(Util.getMetaData(context,"Analytics Platform4"));
                    result.append("\n");
                    break;

                case AnalyticsCenter.FIREBASE://FireBase
                    // Firebase gets only its name, with no meta-data value or colon.
                    result.append(SDK_FIREBASE);
                    result.append("\n");
                    break;
            }

        }

        TLog.d(TAG,result.toString());
        if(bShowToast){
            showToast(context,result.toString());
        }
    }
    /**
     * send event to analytics sdk
     * @param bShowToast true:show toast
     * @param category    {@link String} The type of event to sent
     * @param action     {@link String} event action
     * @param label      {@link String} params
     * @param value      event value, logged when not negative
     */

    public static void logEvent(Context context,final int analyticType, boolean bShowToast, String category,String action,String label,long value) {
        // Normalises input first: a null or empty category becomes CATEGORY_USER, and a null
        // action or label becomes empty, so the equals checks below never see null.
        if(category ==null ||category.length()<1){
            category = CATEGORY_USER;
        }
        if(action==null || action.length()<1){
            action="";
        }
        if(label == null){
            label="";
        }


        // With category null, action "start" and label null, the summary is
        // "SendEvent(c:UserEvent,a:start,l:)"; the value is never part of it.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(SEND_EVENT);
        stringBuffer.append("(");
        stringBuffer.append(C+category+",");
        stringBuffer.append(A+action+",");
        stringBuffer.append(L+label);
        stringBuffer.append(")");

        if(bShowToast){
            showToast(context,stringBuffer.toString());
        }




        // google analytics: only session pause/end/resume events are logged
        if (analyticType == AnalyticsCenter.GOOGLE && category.equals("session")&&(action.equals("pause")||action.equals("end") || action.equals("resume"))) {

            // Reached only for GOOGLE with category exactly "session" and action pause, end or
            // resume; every other type or event is toasted when asked but not logged.
            StringBuffer sb = new StringBuffer();
            sb.append(SDK_GA);
            sb.append(":");
            sb.append(SEND_EVENT);
            sb.append("(");
            sb.append(C+category+",");
            sb.append(A+action+",");
            sb.append(L+label);


            // A negative value counts as absent: value 3 ends the line with ",v:3)", while value
            // -1 ends it with ")" straight after the label.
            if(value>=0){
                sb.append(","+V+value+")");
            }else{
                sb.append(")");
            }

            TLog.d(TAG,sb.toString());


        }

    }


    /**
     * Same normalisation and summary as the single-type overload, but a null or empty list returns
     * before any toast. The toast shows once, then the GA line is logged once per qualifying
     * GOOGLE entry, so a GOOGLE listed twice logs twice.
     */
    public static void logEvent(Context context,List<Integer> analyticsList, boolean bShowToast, String category,String action,String label,long value){

        if(analyticsList==null || analyticsList.isEmpty()){
            return;
        }

        if(category ==null ||category.length()<1){
            category = CATEGORY_USER;
        }
        if(action==null || action.length()<1){
            action="";
        }
        if(label == null){
            label="";
        }


        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(SEND_EVENT);
        stringBuffer.append("(");
        stringBuffer.append(C+category+",");
        stringBuffer.append(A+action+",");
        stringBuffer.append(L+label);
        stringBuffer.append(")");

        if(bShowToast){
            showToast(context,stringBuffer.toString());
        }




        for(Integer analyticsType:analyticsList){
            int type = analyticsType.intValue();
            // GA: only session pause/end/resume events are logged
            if(type == AnalyticsCenter.GOOGLE && category.equals("session")&&(action.equals("pause")||action.equals("end") || action.equals("resume"))) {

                // Same filter as the single-type overload: session pause, end or resume only.
                StringBuffer sb = new StringBuffer();
                sb.append(SDK_GA);
                sb.append(":");
                sb.append(SEND_EVENT);
                sb.append("(");
                sb.append(C+category+",");
                sb.append(A+action+",");
                sb.append(L+label);


                if(value>=0){
                    sb.append(","+V+value+")");
                }else{
                    sb.append(")");
                }

                TLog.d(TAG,sb.toString());

            }
        }
    }


    /**
     * Send UserEvents to Analytics Service
     * @param eventMap {@link Map<String,String>} ->User events
     */
    public static void logEvent(Context context,List<Integer>analyticsList,boolean bShowToast,String userEventId,Map<String,String> eventMap) {

        // Returns without toasting or logging when the list or the map is null or empty.
        if(analyticsList ==null || analyticsList.isEmpty()){
            return;
        }

        if(eventMap ==null || eventMap.isEmpty()){
            return;
        }


        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(SEND_EVENT);
        stringBuffer.append("(");
        stringBuffer.append(C + CATEGORY_USER + ",");
        StringBuilder paramBuilder = new StringBuilder();
        Iterator iter = eventMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String key = (String) entry.getKey();
            String val = (String) entry.getValue();
            // Each entry becomes key, colon, value and a bar, in the map's iteration order, e.g.
            // "level:3|".
            paramBuilder.append(key).append(":").append(val).append("|");
        }
        // The summary embeds eventMap.toString(), so its format follows the Map implementation; a
        // HashMap holding level=3 gives "SendEvent(c:UserEvent,m:{level=3})".
        stringBuffer.append(M+eventMap.toString()+")");

        TLog.d(TAG,stringBuffer.toString());

        if(bShowToast){
            showToast(context,stringBuffer.toString());

        }



        for(Integer analyticsType:analyticsList){
            int type = analyticsType.intValue();
            switch (type){
                


            }
        }
    }

    /**
     * Unlike the single-type overload, this returns on a null or empty list before toasting, and
     * it logs the summary itself. Then each listed type gets its own line, so duplicates log
     * repeatedly and unrecognised types are skipped.
     */
    public static void logScreenEvent(Context context,List<Integer> analyticsList, boolean bShowToast, String screenName){

        if(analyticsList==null || analyticsList.isEmpty()){
            return;
        }

        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(SEND_SCREEN_EVENT);
        stringBuffer.append(":");
        stringBuffer.append(screenName);
        TLog.d(TAG,stringBuffer.toString());
        if(bShowToast){
            showToast(context,stringBuffer.toString());
        }






        for(Integer analyticsType:analyticsList){
            int type = analyticsType.intValue();
            switch (type){
                case AnalyticsCenter.GOOGLE: //GA
                    TLog.d(TAG, new StringBuffer().append(SDK_GA).append(":").append(SEND_SCREEN_EVENT).append("(").append(screenName + ")").toString());
                    break;

                case AnalyticsCenter.QUANTCAST: //Quantcast
                    TLog.d(TAG, new StringBuffer().append(SDK_QUANTCAST).append(":").append(SEND_SCREEN_EVENT).append("(").append(screenName + ")").toString());
                    break;

                case AnalyticsCenter.FIREBASE: //FireBase
                    // A name such as "session_start_home" contains a reserved substring and is
                    // reported as skipped.
                    if(!isFirebaseReserved(screenName)){
                        TLog.d(TAG, new StringBuffer().append(SDK_FIREBASE).append(":").append(SEND_SCREEN_EVENT).append("(").append(screenName + ")").toString());

                    }else{
                        TLog.d(TAG,"Event contains keywords,give up to upload to FireBase");
                    }
                    break;

            }
        }
    }

    public static void showToast(final Context context, final String msg) {

        // When toasts are disabled the message is still logged with a prefix, so the text is not
        // lost.
        if (Utils.isDisableAllToastInDebugMode()) {
            TLog.d(TAG,"Events Toast disabled:" + msg);
            return;
        }

        // Posting through BaseApplication.runOnUiThread lets callers on worker threads use this.
        // The message is logged again inside the runnable, so a shown toast and its log line carry
        // the same text.
        BaseApplication.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ToastCompat.makeText(context, msg, Toast.LENGTH_SHORT).show();
                TLog.d(TAG,msg);
            }
        });
    }

    /**
     * Matches substrings, not whole names: any name containing app_versions, session_start or iap_
     * anywhere counts, so "buy_iap_coins" is reserved. null returns false.
     */
    public static boolean isFirebaseReserved(String name){
        if(name!=null){
            if(name.contains("app_versions")){
                return true;
            }

            if(name.contains("session_start")){
                return true;
            }

            if(name.contains("iap_")){
                return true;
            }
        }

        return false;

    }

    /**
     * check whether the given event is contained in the toast exclude list
     */
    public static boolean isEventContainedInToastExcludeList(String eventName){
        // The array is built on each call and matched through List.contains, which is exact and
        // case-sensitive, so "Video_loaded" or "video_loaded_x" are not in the list; null returns
        // false.
        String[] excludeList = {"ads_clicked","ads_loaded","ads_request","ads_show_failed","ads_showed"
                ,"auto_record","banner_clicked","banner_download_start","banner_download_success","banner_load_failed"
                ,"banner_loaded","banner_showed","call_ads_show","interstitial_clicked","interstitial_load_failed"
                ,"interstitial_showed","mainapp_resume_ads_showed","moregame_click","moregame_impression","moregame_show"
                ,"new_interstitial_clicked","new_interstitial_closed","new_interstitial_download_start","new_interstitial_download_success","new_interstitial_load_failed"
                 ,"new_interstitial_loaded","new_interstitial_showed","new_video_clicked","new_video_closed","new_video_download_start"
                ,"new_video_download_success","new_video_load_failed","new_video_loaded","new_video_request"
                 ,"new_video_showed" ,"open_ads_showed" ,"subapp_ads_showed"   
                 ,"video_clicked" ,"video_closed" ,"video_download_start"
                 ,"video_download_success" ,"video_load_failed" ,"video_loaded"
                 ,"video_showed","vitial_load_failed","vitial_loaded","vitial_show"
        };

        List<String> strList = Arrays.asList(excludeList);
        return strList.contains(eventName);
    }

    /**
     * Field prefixes in the summaries: c for category, a for action, l for label, v for value and
     * m for the user-event map.
     */
    public static final String C = "c:";
    public static final String A = "a:";
    public static final String L = "l:";
    public static final String V = "v:";
    public static final String M = "m:";

    /**
     * SDK names that open each per-SDK log line, before a colon and the event kind.
     */
    public static final String SDK_GA = "GoogleAnalytics";

    public static final String SDK_QUANTCAST = "Quantcast";

    public static final String SDK_FIREBASE = "Firebase";

    public static final String SDK_COMSCORE = "ComScore";

    public static final String SDK_NATIVE_NANLYTICS = "NativeAnalytics";


    /**
     * Followed by a colon in toast summaries but by parentheses in per-SDK lines, e.g.
     * "SendScreenEvent:Home" versus "Firebase:SendScreenEvent(Home)".
     */
    public static final String SEND_SCREEN_EVENT = "SendScreenEvent";

    public static final String SEND_EVENT = "SendEvent";

    /**
     * Replaces a null or empty category and is the fixed category of every map-based event.
     */
    public static final String CATEGORY_USER = "UserEvent";

}
