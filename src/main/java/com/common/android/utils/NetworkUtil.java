/*
 * Checks whether the device can reach the app's back end and drives the UI around that check. A
 * process-wide singleton holds the state. A check first asks ConnectivityManager for an active
 * network, then sends HTTPS GETs to up to two target URLs: the Firebase database URL read from
 * string resources and a fixed fallback URL. It records which one answered as the CDN type. Checks
 * run on worker threads or the shared scheduled pool and report back through a main-looper
 * Handler, which notifies the NetworkListener, shows or hides the LockMask loading view and pops a
 * settings dialog on failure. Window-focus changes from the host activity decide when a new check
 * starts.
 */
package com.common.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.common.android.R;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.common.android.listener.AnalyticsListener;
import com.common.android.view.LockMask;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import me.drakeet.support.toast.ToastCompat;

public class NetworkUtil implements Application.ActivityLifecycleCallbacks{
    private static final String   TAG = "NetworkUtil";
    /**
     * Applied to both the connect and read timeouts, so one probe can wait about 5 s to connect
     * plus 5 s to read, and a failed first URL followed by the fallback can take around 20 s in
     * all.
     */
    private static final int HTTP_TIME_OUT  = 5000;
    /**
     * Request code passed to startActivityForResult when the settings screen opens; it shares the
     * value 1000 with MSG_PRE_CHECK, but one is an activity request code and the other a Handler
     * message code, so they never meet.
     */
    public static final int REQ_CODE_SETTING = 1000;
    private static final int MSG_PRE_CHECK = 1000;
    private static final int MSG_POST_CHECK_AVALIABLE = 1001;
    private static final int MSG_POST_CHECK_NOT_AVALIABLE = 1002;
    private static NetworkUtil   instance                = null;
    private Activity             curActivity             = null;
    private Application          application;
    private Dialog               mDialog                 = null;
    private PopupWindow          loadingView             = null;
    private Timer                mTimer                  = null;
    /**
     * True while a check is pending or running. startCheckingDelay sets it before the delay, and
     * the worker threads set it too; only a finishing worker clears it. It also suppresses the Try
     * Again recheck and focus-triggered rechecks.
     */
    private boolean bChecking = false;
    /**
     * Result of the most recent completed check; false until the first one finishes.
     */
    private boolean bNetworkAvaliable = false;
    private Handler mHandler = null;
    private List<Activity> activities = new ArrayList<>();
    /**
     * Becomes true on the first successful check, or in handleWindowFocusChanged when a success is
     * already recorded, and moves the focus logic from the first-run branch to the recheck branch;
     * nothing in this class sets it back to false.
     */
    private boolean bFinishedCheckBeforeGame = false;
    /**
     * Gate read by handleWindowFocusChanged and registerReceiver; when false, focus changes start
     * no checks.
     */
    private boolean bAllowedToCheckNetwork = true;
    /**
     * When true, the Handler shows the LockMask before a check and closes it after either result.
     */
    private boolean bAllowedToShowLoadingView = false;
    private AnalyticsListener.NetworkListener networkListener;

    /**
     * Probe targets keyed by firebase_database_url and CLOUD_FLARE_URL, filled only in the
     * constructors; a key whose value came back empty is left out.
     */
    private Map<String,String> mTargetUrls = new HashMap<>();

    private Context mContext = null;

    /**
     * 0 when the Firebase database URL answered, 1 when only the fallback URL did; keeps its
     * previous value when both fail.
     */
    private int mCDNType = 0;


    /**
     * Adds an activity to the tracked list once; null or an already registered activity is
     * ignored. The most recently registered activity also becomes mContext.
     */
    public void registerActivity(Activity otherActivity){
        if(otherActivity == null){
            return;
        }
        if(activities == null){
            return;
        }

        if(activities.contains(otherActivity)){
            return;
        }else {
            TLog.d(TAG,"+++register activity = "+otherActivity);
            activities.add(otherActivity);
            mContext = otherActivity;
        }
    }

    public int getCDNType (){
        return mCDNType;
    }

    /**
     * Removes a tracked activity and sets mContext to null even when other activities are still
     * registered; null or unknown activities are ignored.
     */
    public void unregisterActivity(Activity otherActivity){
        if(otherActivity == null){
            return;
        }

        if(activities.isEmpty()){
            return;
        }

        if(activities.contains(otherActivity)){
            TLog.d(TAG,"---unregister activity = "+otherActivity);
            activities.remove(otherActivity);
            mContext = null;
        }else {
            return;
        }

    }

    public boolean isAllowedToCheckNetwork() {
        return bAllowedToCheckNetwork;
    }

    public void setAllowedToCheckNetwork(boolean bAllowedToCheckNetwork) {
        this.bAllowedToCheckNetwork = bAllowedToCheckNetwork;
    }

    public boolean isAllowedToShowLoadingView() {
        return bAllowedToShowLoadingView;
    }

    public void setAllowedToShowLoadingView(boolean bAllowedToShowLoadingView) {
        this.bAllowedToShowLoadingView = bAllowedToShowLoadingView;
    }

    public Activity getCurActivity(){
        return curActivity;
    }

    /**
     * Switches curActivity only to an activity already registered; the same activity, or any
     * activity while the list is empty, changes nothing. The old activity is unregistered before
     * curActivity changes so registerReceiver runs against the new one.
     */
    private void changeCurActivity(Activity otherActivity){
        if(curActivity == otherActivity){
            return;
        }

        if(activities.isEmpty()){
            return;
        }

        if(activities.contains(otherActivity)){
            unRegisterReceiver(curActivity);
            curActivity = otherActivity;
            TLog.d(TAG,"current activity = "+curActivity);
            registerReceiver();
        }else {
            return;
        }
    }

    /**
     * @param   context If an activity is passed, its application context is kept instead.
     */
    @Deprecated
    public static NetworkUtil getInstance(Context context) {
        // Lazy creation with double-checked locking; the context matters only on the first call,
        // and later calls return the existing instance whatever context they pass.
        if (instance == null) {
            synchronized (NetworkUtil.class) {
                if (instance == null) {
                    instance = new NetworkUtil(context);
                }
            }
        }
        return instance;
    }

    public static NetworkUtil getInstance() {
        // Same lazy creation without a context; the URLs are then resolved through
        // CustomActivityManager's application context, and if that is null the Firebase URL is
        // left out and only the fallback is probed.
        if (instance == null) {
            synchronized (NetworkUtil.class) {
                if (instance == null) {
                    instance = new NetworkUtil();
                }
            }
        }
        return instance;
    }

    @Deprecated
    private NetworkUtil(Context context) {
        if(context instanceof Activity){

            mContext = context.getApplicationContext();
        }else {
            mContext = context;
        }
        registerReceiver();
        initHandler();
        // URL lookup is wrapped so an exception there still leaves an instance with a working
        // Handler, just with fewer target URLs.
        try {
            String firebaseDatabaseUrl = parseTargetFirebaseDbUrl();
            if(!TextUtils.isEmpty(firebaseDatabaseUrl)){
                mTargetUrls.put("firebase_database_url",firebaseDatabaseUrl);
            }
            String cdnUrl = parseCloundFlareUrl();
            if(!TextUtils.isEmpty(cdnUrl)){
                mTargetUrls.put("CLOUD_FLARE_URL",cdnUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The Handler exists before any check can be started on this instance, and the two URLs are
     * resolved once here and never refreshed.
     */
    private NetworkUtil() {
        registerReceiver();
        initHandler();
        String firebaseDatabaseUrl = parseTargetFirebaseDbUrl();
        if(!TextUtils.isEmpty(firebaseDatabaseUrl)){
            mTargetUrls.put("firebase_database_url",firebaseDatabaseUrl);
        }
        String cdnUrl = parseCloundFlareUrl();
        if(!TextUtils.isEmpty(cdnUrl)){
            mTargetUrls.put("CLOUD_FLARE_URL",cdnUrl);
        }
    }







    /**
     * Creates the main-looper Handler once; every check result is routed through it so listener
     * callbacks, the loading view and dialogs run on the UI thread whichever thread the check ran
     * on.
     */
    private void initHandler(){
        if(mHandler == null){
            mHandler = new Handler(Looper.getMainLooper()){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    switch (msg.what){
                        case MSG_PRE_CHECK:
                            if(getNetworkListener() != null){
                                getNetworkListener().onPreCheck(NetworkUtil.this);
                            }

                            if(isAllowedToShowLoadingView()){
                                showLoadingView();
                            }

                            break;
                        // Failure path: the settings dialog is requested first, then the listener
                        // hears false and the loading view is closed.
                        case MSG_POST_CHECK_NOT_AVALIABLE:
                            showInitFlowSettingDlg();
                            if(getNetworkListener() != null){
                                getNetworkListener().onPostCheck(NetworkUtil.this,false);
                            }

                            if(isAllowedToShowLoadingView()){
                                closeLoadingView();
                            }

                            break;
                        // Success path marks the first-run check as done and dismisses any
                        // settings dialog still on screen.
                        case MSG_POST_CHECK_AVALIABLE:
                            if(getNetworkListener() != null){
                                getNetworkListener().onPostCheck(NetworkUtil.this,true);
                            }
                            bFinishedCheckBeforeGame = true;
                            closeAlertDlg();
                            if(isAllowedToShowLoadingView()){
                                closeLoadingView();
                            }
                            break;
                    }

                }
            };
        }
    }

    public void setNetworkListener(AnalyticsListener.NetworkListener listener){
        this.networkListener = listener;
    }

    public AnalyticsListener.NetworkListener getNetworkListener(){
        return networkListener;
    }

    private void registerReceiver() {

        if(!isAllowedToCheckNetwork()){
            return;
        }
    }

    private void unRegisterReceiver(Activity activity) {
    }

    /**
     * Drops the singleton along with its activities, Handler and context. Worker threads still
     * running read mHandler again before posting and skip the post when it is null. The next
     * getInstance call builds a fresh instance.
     */
    public static void destroy() {
        if (instance != null) {
            instance.activities.clear();
            instance.mHandler = null;
            instance.mContext = null;
            instance = null;
        }
    }

    public void closeLoadingView() {
        LockMask.getInstance().closeMask();
    }

    /**
     * The dialog's context is a ContextWrapper around the Activity, hence the getBaseContext
     * unwrap; the dialog is dismissed only while that Activity is alive. Activity.isDestroyed
     * exists only from API 17, so below that an Activity-backed dialog is not dismissed here. The
     * reference is dropped in every case so the next popupNetworkSetting builds a new dialog.
     */
    public void closeAlertDlg() {
        if(mDialog != null){
            if(mDialog.isShowing()){
                Context context = ((ContextWrapper) mDialog.getContext()).getBaseContext();
                if(context instanceof Activity){

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                        Activity activity = (Activity) context;
                        if(activity.isFinishing() || activity.isDestroyed()){
                            //acitivity is finishing , do not need to dismiss
                        }else {
                            mDialog.dismiss();
                        }
                    }
                }else {
                    mDialog.dismiss();
                }
            }
            mDialog = null;
        }
    }

    /**
     * Covers whichever activity is on top now rather than curActivity; with no top activity
     * nothing is shown.
     */
    public void showLoadingView() {
        Activity currentActiviy = CustomActivityManager.getInstance().getTopActivity();
        if(currentActiviy != null){
            LockMask.getInstance().showMask(currentActiviy,-999,0);
        }
    }

    /**
     * Picks the settings screen from the active connection: data roaming settings for mobile,
     * Wi-Fi settings for Wi-Fi or when no network is active; any other connection type keeps the
     * empty Intent created first.
     */
    public void goOpenOrCloseNetwork() {

        final Activity topActivity = CustomActivityManager.getInstance().getTopActivity();
        if(topActivity == null){
            return;
        }
        ConnectivityManager connMgr = (ConnectivityManager) topActivity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nwInfo = connMgr.getActiveNetworkInfo();
        Intent intent = new Intent();
        if (nwInfo != null) {
            switch (nwInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE: // 手机网络设置界面
                    intent = new Intent(
                            Settings.ACTION_DATA_ROAMING_SETTINGS);
                    break;
                case ConnectivityManager.TYPE_WIFI: // 无限设置界面
                    intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    break;
                default:

            }
        } else {
            intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        }

        // A device without a matching settings activity throws ActivityNotFoundException, which is
        // reported as a toast posted to the UI thread.
        try {
            topActivity.startActivityForResult(intent, REQ_CODE_SETTING);
        }catch (ActivityNotFoundException ex){
            BaseApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastCompat.makeText(topActivity,topActivity.getResources().getString(R.string.launch_setting_failed),Toast.LENGTH_SHORT).show();
                }
            });

        }

    }

    /**
     * alert dlg for first run
     */
    public synchronized void showInitFlowSettingDlg(){
        // Strings are read on the calling thread, which may be the Handler's main thread or
        // another, while the dialog itself is always built on the UI thread.
        final Context context = CustomActivityManager.getInstance().getApplicationContext();
        final String title = context.getResources().getString(R.string.network_dlg_title3);
        final String msg   = context.getResources().getString(R.string.network_dlg_msg3);
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                popupNetworkSetting(true,title,msg);
            }
        });
    }

    /**
     * alert dlg for game base  BTN_TRY_AGAIN
     */
    public synchronized void showSettingDlg() {
        // Same flow as showInitFlowSettingDlg with different title and message strings; both pass
        // true, so the Try Again button is always offered.
        final Context context = CustomActivityManager.getInstance().getApplicationContext();
        final String title = context.getResources().getString(R.string.network_dlg_title2);
        final String msg = context.getResources().getString(R.string.network_dlg_msg1);
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                popupNetworkSetting(true,title,msg);
            }
        });


    }

    /**
     * Builds the non-cancelable network dialog on the top activity. A call while the dialog is
     * already showing returns early, so repeated failures do not stack dialogs. cancel decides
     * whether the Try Again button is added.
     */
    private void popupNetworkSetting(boolean cancel,String title , String message){

        Activity activity = CustomActivityManager.getInstance().getTopActivity();
        if(activity == null){
            return;
        }
        if(mDialog != null){
            //已经弹出了设置界面
            if(mDialog.isShowing()){
                return;
            }

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.StackedAlertDialogStyle);

        //获取布局
        View contentView = LayoutInflater.from(activity).inflate(R.layout.dlg_layout,null);
        TextView dialogTitle = contentView.findViewById(R.id.dialog_title);
        TextView dialogTContent = contentView.findViewById(R.id.dialog_content);
        dialogTitle.setText(title);
        dialogTContent.setText(message);

        builder.setView(contentView);
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getResources().getString(R.string.network_dlg_settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goOpenOrCloseNetwork();
                dialog.dismiss();
                mDialog = null;
            }
        });
        if(cancel){
            builder.setNegativeButton(activity.getResources().getString(R.string.network_dlg_try_again), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Try Again rechecks after 3000 ms, but only when no check is pending or
                    // running, so pressing it mid-check starts nothing new.
                    dialog.dismiss();
                    mDialog = null;
                    if(bChecking){
                        TLog.i(TAG, "Network is checking !");
                        return;
                    }
                    startCheckingDelay(3*1000);
                }
            });
        }

        // mDialog is set before show so closeAlertDlg and the early return above can see it.
        mDialog = builder.create();
        if(mDialog.isShowing()){
            return;
        }
        mDialog.show();
        TLog.d(TAG,"pop dialog = "+mDialog);
    }

    /**
     * <p> only check network usability
     */
    public boolean checkNetworkAvailable() {

        // Blocking network I/O, so callers run it off the main thread as the checking methods do.
        // With no active network it answers false without any request; otherwise the answer is
        // whether a target URL replied 200.
        if(isNetworkHasSingal()){
            return requestTargetServer(null);
        }else {
            return false;
        }
    }

    /**
     * Receives mCDNType after checkCDN's probe, called on that probe's worker thread rather than
     * the UI thread.
     */
    public interface CDNCheckListener{
        void cdnChecked(int cdnType);
    }

    /**
     * Runs only the two-URL probe on a new thread, skipping the connectivity check and the Handler
     * messages. The listener is not called when the URL map is empty or a URL cannot be parsed.
     */
    public void checkCDN(final CDNCheckListener cdnCheckListener){
        new Thread(new Runnable() {
            @Override
            public void run() {

                requestTargetServer(cdnCheckListener);

            }
        }).start();
    }


    /**
     * Returns true only on HTTP 200; a redirect, error status, timeout or a non-HTTPS URL (the
     * cast fails) all give false, and the connection is closed in every case.
     */
    private boolean checkUrl(URL url){
        HttpsURLConnection httpsURLConnection = null;
        try {
            httpsURLConnection = (HttpsURLConnection) url
                    .openConnection();
            httpsURLConnection.setReadTimeout(HTTP_TIME_OUT); // 设置读取流的等待时间
            httpsURLConnection.setConnectTimeout(HTTP_TIME_OUT); // 设置连接主机超时时间

            httpsURLConnection.setRequestMethod("GET");
            httpsURLConnection.setRequestProperty("accept", "*/*");
            httpsURLConnection.setRequestProperty("connection",
                    "Keep-Alive"); // 维持长连接
            int responseCode = httpsURLConnection.getResponseCode();
            if (responseCode != 200) {
                TLog.e(TAG,"responseCode is not 200 ... ");
                return false;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (httpsURLConnection != null) {
                httpsURLConnection.disconnect();
            }
        }
    }

    /**
     * Tries the Firebase database URL first and contacts the fallback only when that fails or is
     * missing. Example: Firebase times out and the fallback returns 200, so mCDNType becomes 1 and
     * true is returned; if Firebase returns 200, the fallback is never contacted and mCDNType is
     * 0.
     */
    private boolean requestTargetServer(CDNCheckListener cdnCheckListener){

        if(mTargetUrls == null){
            return false;
        }

        if(mTargetUrls.isEmpty()){
            return false;
        }


        try {

            String firebaseDatabaseUrl = mTargetUrls.get("firebase_database_url");
            if(TextUtils.isEmpty(firebaseDatabaseUrl)){
                TLog.e(TAG,"Firebase Database url is null,are you sure it is no need?");
            }
            // A missing Firebase URL short-circuits to false without a request, sending the check
            // straight to the fallback.
            Boolean checkRes = !TextUtils.isEmpty(firebaseDatabaseUrl) && checkUrl(new URL(firebaseDatabaseUrl));
            if(!checkRes){
                String cloudFlareUrl = mTargetUrls.get("CLOUD_FLARE_URL");
                if(TextUtils.isEmpty(cloudFlareUrl)){
                    TLog.e(TAG,"CloudFlare url is null,are you sure it is no need?");
                }
                checkRes = checkUrl(new URL(cloudFlareUrl));
                if(checkRes){
                    mCDNType = 1;
                }
            }else {
                mCDNType = 0;
            }


           // The listener is told mCDNType even when both probes failed, in which case it gets the
           // previous value.
           if(cdnCheckListener != null){
               cdnCheckListener.cdnChecked(mCDNType);
           }

            return checkRes;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Resolves a string resource named firebase_database_url by name in the running app's package
     * rather than through R. A missing resource gives id 0, getString then throws, and the result
     * is null.
     */
    private String parseTargetFirebaseDbUrl(){
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if(context == null){
            return null;
        }

        try {

            String packageName = context.getApplicationInfo().packageName;
            String keyName = "firebase_database_url";
            int id = context.getResources().getIdentifier(keyName, "string", packageName);
            return context.getResources().getString(id);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    private String parseCloundFlareUrl(){
        // Fixed HTTPS URL used as the fallback probe target.
        return "https://firebase-storage.example/v0/b/YOUR_PROJECT_ID.appspot.com/o/file1.txt?alt=media&token=YOUR_ACCESS_TOKEN";
    }



    /**
     * Runs one full check on a new thread, bracketed by the pre-check and result messages so the
     * loading view and listener see both ends. mHandler is read again after the blocking check
     * because destroy may have cleared it meanwhile.
     */
    public synchronized void checkingWithUI(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                TLog.d(TAG, "Start checking with UI .....");
                bChecking = true;
                Handler handler = mHandler;
                if(handler != null){
                    handler.sendEmptyMessage(MSG_PRE_CHECK);
                }

                bNetworkAvaliable = checkNetworkAvailable();
                handler = mHandler;
                if(!bNetworkAvaliable){
                    if(handler != null){
                        handler.sendEmptyMessage(MSG_POST_CHECK_NOT_AVALIABLE);
                    }

                }else {
                    if(handler != null){
                        handler.sendEmptyMessage(MSG_POST_CHECK_AVALIABLE);
                    }

                }

                bChecking = false;

            }
        }).start();

    }

    /**
     * Same as checkingWithUI without the pre-check message, so no loading view appears, but a
     * failure still pops the settings dialog through the Handler.
     */
    public synchronized void checkingWithoutUI(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                TLog.d(TAG, "Start checking without UI .....");
                bChecking = true;
                bNetworkAvaliable = checkNetworkAvailable();
                Handler handler = mHandler;
                if(!bNetworkAvaliable){
                    if(handler != null){
                        handler.sendEmptyMessage(MSG_POST_CHECK_NOT_AVALIABLE);
                    }

                }else {
                    if(handler != null){
                        handler.sendEmptyMessage(MSG_POST_CHECK_AVALIABLE);
                    }

                }

                bChecking = false;

            }
        }).start();

    }


    /**
     * Marks a check as pending and posts the pre-check at once. After delayTime ms it hands
     * checkingWithUI to the UI thread, which starts its own worker and posts a second pre-check.
     * The run is skipped if bChecking has been cleared by the time the delay ends.
     */
    public synchronized void startCheckingDelay(final long delayTime) {
        bChecking = true;
        if (mHandler != null) {
            mHandler.sendEmptyMessage(MSG_PRE_CHECK);
        }

        BaseInternalManager.getInstance().getScheduledThreadPool().schedule(new Runnable() {
            @Override
            public void run() {
                if (bChecking) {
                    BaseApplication.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TLog.d(TAG,"Checking when time on");
                            checkingWithUI();
                        }
                    });
                }

            }
        }, delayTime, TimeUnit.MILLISECONDS);


    }

    /**
     * True when the system reports an active, available network; this does not prove the internet
     * is reachable, which is why the URL probe follows.
     */
    private boolean isNetworkHasSingal(){
        ConnectivityManager connectivityManager = (ConnectivityManager) CustomActivityManager.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if(info == null || !info.isAvailable()){
            return false;
        }else {
            return true;

        }
    }

    /**
     * Runs the system ping command and treats exit status 0 as success; result only feeds the log
     * line in finally.
     */
    private boolean ping() {
        String result = null;
        try {
            String ip = "8.8.8.8";// ping 的地址，可以换成任何一种可靠的外网
            TLog.d(TAG, "start to ping ,ip = " + ip);
            Process process = Runtime.getRuntime().exec("ping -c 3 -w 100 " + ip);// ping网址3次
            int status = process.waitFor();
            if (status == 0) {
                result = "success";
                return true;
            } else {
                result = "failed";
            }
        } catch (IOException e) {
            result = "IOException";
        } catch (InterruptedException e) {
            result = "InterruptedException";
        } finally {
            TLog.d(TAG, "ping result = " + result);
        }
        return false;
    }

    /**
     * Called on the host activity's window focus changes to decide when to recheck. Before the
     * first success, a recorded success marks the first-run check done and a running check is left
     * alone; otherwise a check starts at once. Afterwards, a good state or running check needs
     * nothing. A lost state is rechecked after 3000 ms without signal, or at once with signal.
     * Example: a fresh instance's first focus has both flags false, so startCheckingDelay(0) runs.
     */
    public void handleWindowFocusChanged(boolean hasFocus) {


        if(!isAllowedToCheckNetwork()){
            return;
        }
        if (hasFocus) {

            TLog.d(TAG,"------handleWindowFocusChanged:bFinishedCheckBeforeGame = "+bFinishedCheckBeforeGame+",bNetworkAvaliable = "
            +bNetworkAvaliable+",bChecking = "+bChecking+" ---------");

            if(!bFinishedCheckBeforeGame){
                if(bNetworkAvaliable || bChecking){
                    // Only a recorded success ends the first-run phase; while a check runs this
                    // stores false and leaves the outcome to the Handler.
                    bFinishedCheckBeforeGame = bNetworkAvaliable;
                    return;
                }

                // Any old Timer is cancelled before a new check is scheduled.
                if(mTimer != null){
                    mTimer.cancel();
                    mTimer = null;
                }

                startCheckingDelay(0);
                return;
            }else {

                if(bNetworkAvaliable || bChecking){
                    return;
                }
                if(mTimer != null){
                    mTimer.cancel();
                    mTimer = null;
                }


                if(!isNetworkHasSingal()){
                    TLog.d(TAG,"------network does not have singal,try to check network after 3000 ms---------");
                    startCheckingDelay(3*1000);
                }else {
                    TLog.d(TAG,"------network has singal,try to check network right now!---------");
                    startCheckingDelay(0);
                }


                return;
            }

        }
    }

    /**
     * Of the lifecycle callbacks only onActivityResumed has a body, and it only logs; none of them
     * change the tracked activities or the check state.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        TLog.d(TAG,"onActivityResumed = "+activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public void clear() {
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
