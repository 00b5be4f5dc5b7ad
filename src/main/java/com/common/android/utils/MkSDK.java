/*
 * Connects an app's in-app billing, analytics, ads, remote configuration, more-games content and
 * user data sync to the engine it runs in: native Android, Cocos2d-x or Unity. A Builder writes
 * options into one instance, and build() runs init(). init() sets the engine type, starts billing
 * and analytics, registers the Unity listener and prepares native bridges, but it does not start
 * ads. preProcess(Activity) then checks privacy consent and the network and fetches configuration:
 * from Firebase Remote Config under a 15 s timer, from a China endpoint when isCN(), or from
 * cached values. Each config key goes through initConfigs(): remote_config brings up ads and
 * notifies the engine, and more_games loads the catalogue. Shared state is the static instance and
 * bSdkInited pair, plus BaseInternalManager's local key-value store, which keeps each non-empty
 * remote value for later offline starts.
 */
package com.common.android.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.common.android.InternalInterfaceManager;
import com.common.android.ads.AdsManager;
import com.common.android.ads.AdsRemoteConfig;
import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.platform.multiple.AdDFF;
import com.common.android.ads.platform.multiple.iconbanner.IconsBean;
import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.analyticscenter.AnalyticsManager;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.auth.AuthHelper;
import com.common.android.auth.AuthListener;
import com.common.android.base.BaseInternalManager;
import com.common.android.beans.AliYunRemoteConfig;
import com.common.android.beans.MainAppUrls;
import com.common.android.datasync.DataBackupSyncListener;
import com.common.android.iap.AndroidIAPListener;
import com.common.android.iap.IabResult;
import com.common.android.iap.OnCustomIabSetupFinishedListener;
import com.common.android.iap.SSCIAPHelper;
import com.common.android.listener.AnalyticsListener;
import com.common.android.listener.FileLoadListener;
import com.common.android.moregame.MoreGameBean;
import com.common.android.moregame.MoreGames;
import com.common.android.moregame.MoreGamesJni;
import com.common.android.permission.PermissionHelper;
import com.common.android.permission.PermissionJNI;
import com.common.android.system.SystemFunction;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

/**
 * Also serves as the analytics sink for the listener interfaces it implements: both onAnalytics
 * overloads and onAdsAnalytics pass events straight to AnalyticsCenter.
 */
public class MkSDK implements AnalyticsListener, AdsAnalyticsListener {
    
    private static final String TAG = "MkSDK";
    private Context context;
    /**
     * Supplies the package and store name to the China config fetch and the store-specific
     * more-games asset name. When it is null, the China fetch falls back to cached configs and the
     * asset name stays moregames.json.
     */
    private Application application = null;
    
    /**
     * 应用使用的平台(即: Unity3D, cocos2dx, native)
     */
    private int appPlatform = AppPlateform.ANDROID;
    
    /**
     * Google-Play, Huawei, Amazon, Microsoft, etc.
     */
    private int appStoreCode = PlatformCode.GOOGLE_PLAY;
    /**
     * -1 means unset. initAds() replaces it with its fixed default 31, and the same sentinel on
     * analyticsType is replaced with AnalyticsCenter.FIREBASE by initAnalytics().
     */
    private int adType = -1;
    private int analyticsType = -1;

    private boolean debugMode = false ;
    
    // IAP 是否测试阿尔法渠道订阅功能
    private boolean IapAlphaTest = false ;

    private boolean needRateUsDlg = false ;

    /**
     * initSDK() copies this into InternalInterfaceManager once, so changing it after build() does
     * not change that copy.
     */
    private boolean checkNetwork = true ;

    private boolean showCheckNetworkProgress = false;

    /**
     * Copied into InternalInterfaceManager by initSDK(); checkNetwork() later reads the manager's
     * copy to decide whether anonymous sign-in and data sync start.
     */
    private boolean needDataSync = false ;

    private boolean needIAP = true;
    private boolean needAds = true;
    private boolean needAnalytics = true;
    private boolean needCrashlytics = true;

    private boolean bFirstPreloadAds = true;

    /**
     * Set only by unityIsReady(). While it is false on Unity, the ads preload and the
     * network-ready notice are held back.
     */
    private boolean bUnityIsReady = false;
    /**
     * Passed to Firebase Remote Config as the minimum fetch interval. With 0, every
     * fetchAndActivate() goes to the backend instead of reusing a recent fetch.
     */
    private long cacheExpirationSeconds = 0;
    
    // 是否启用远程配置
    private boolean enableRemoteConfig = true;
    
    // 是否发送广告事件（默认：不发）
    private boolean enableAdsEvent = false;

    // remote config 是否超时
    private volatile boolean bFetchConfigTimeout = false;

    // 用于记录注册的 google billing skus 数据
    private String mSkusForGP = null;

    // 记录隐私政策是否同意
    private String keyPrivacy = "PrivacyAgreed";


    /**
     * Read by getInstance() and left in place by destroy(), so a later getInstance() revives the
     * same object.
     */
    private static MkSDK instance;
    /**
     * Guards init() against a second run. It becomes true on the first init(), and destroy() sets
     * it back to false so getInstance() can run a lazy init again.
     */
    private static boolean bSdkInited = false;
    /**
     * Created by initIAP() only for the Google Play store code with IAP enabled, and null
     * otherwise, so callers outside initIAP() test it for null first.
     */
    protected SSCIAPHelper mIAPHelper;

    /**
     * Handed out by registerUnityMessageListener() to the ads, internal, permission and billing
     * helpers, and to MoreGames when a Unity download starts.
     */
    private UnityMessageListener unityMessageListener;
    private InternalInterfaceManager.NetworkCheckLister networkCheckLister;

    /**
     * An Activity is swapped for its application context, so the singleton does not keep an
     * Activity alive. Assigning instance here lets getInstance() find the object before init() has
     * run, and each new MkSDK replaces the previous singleton.
     */
    protected MkSDK(Context context){
        if(context instanceof Activity){
            this.context = context.getApplicationContext();
        }else{
            this.context = context;
        }
        instance = this;
    }

    /**
     * Initialises lazily. If init() has not run yet, or destroy() has cleared the flag, but an
     * instance exists, that instance is initialised here with the options it already holds. With
     * no instance at all it throws.
     */
    public static MkSDK getInstance(){
        if(!bSdkInited){
            if(instance != null){
                instance.init();
            }else{
                throw new RuntimeException("MkSDK need to be initialized first!");
            }
        }
        return instance;
    }

    public int getAppPlatform() {
        return appPlatform;
    }

    /**
     * Also writes the global AppPlateform value at once, so isUnity3D() checks made by later
     * setter calls see the engine type before initSDK() sets it again.
     */
    public void setAppPlatform(int appPlatform) {
        this.appPlatform = appPlatform;
        AppPlateform.setPlateform(appPlatform);
    }

    public int getAppStoreCode() {
        return appStoreCode;
    }

    public void setAppStoreCode(int appStoreCode) {
        this.appStoreCode = appStoreCode;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }
    
    /**
     * When false, fetchRemoteConfigOrNot() skips both remote sources and applies only the cached
     * values.
     */
    public void enableRemoteConfig(boolean enable) {
        enableRemoteConfig = enable;
    }

    /**
     * Consulted only as the fallback in initConfigs(), when enable_ads_event has neither a remote
     * value nor a cached one.
     */
    public void enableAdsEvent(boolean enable) {
        enableAdsEvent = enable;
    }

    public boolean isNeedRateUsDlg() {
        return needRateUsDlg;
    }

    public void setNeedRateUsDlg(boolean needRateUsDlg) {
        this.needRateUsDlg = needRateUsDlg;
    }

    public boolean isCheckNetwork() {
        return checkNetwork;
    }

    public void setCheckNetwork(boolean checkNetwork) {
        this.checkNetwork = checkNetwork;
    }

    public boolean isNeedDataSync() {
        return needDataSync;
    }

    public void setNeedDataSync(boolean needDataSync) {
        this.needDataSync = needDataSync;
    }

    public int getAdType() {
        return adType;
    }
    
    public void setAdType(int adType) {
        this.adType = adType;
    }

    public int getAnalyticsType() {
        return analyticsType;
    }

    public void setAnalyticsType(int analyticsType) {
        this.analyticsType = analyticsType;
    }
    
    public boolean isIapAlphaTest() {
        return IapAlphaTest;
    }

    public boolean isNeedIAP() {
        return needIAP;
    }

    public void setNeedIAP(boolean needIAP) {
        this.needIAP = needIAP;
    }

    public boolean isNeedAds() {
        return needAds;
    }

    public void setNeedAds(boolean needAds) {
        this.needAds = needAds;
    }

    public boolean isNeedAnalytics() {
        return needAnalytics;
    }

    public void setNeedAnalytics(boolean needAnalytics) {
        this.needAnalytics = needAnalytics;
    }

    public boolean isNeedCrashlytics() {
        return needCrashlytics;
    }

    public void setNeedCrashlytics(boolean needCrashlytics) {
        this.needCrashlytics = needCrashlytics;
    }

    public void setIapAlphaTest(boolean iapAlphaTest) {
        IapAlphaTest = iapAlphaTest;
    }

    public boolean isShowCheckNetworkProgress() {
        return showCheckNetworkProgress;
    }

    public void setShowCheckNetworkProgress(boolean showCheckNetworkProgress) {
        this.showCheckNetworkProgress = showCheckNetworkProgress;
    }

    public Application getApplication() {
        return application;
    }

    /**
     * Hands the application to CustomActivityManager at once; init() hands it over again.
     */
    public void setApplication(Application application) {
        this.application = application;
        CustomActivityManager.getInstance().setApplication(this.application);
    }

    public UnityMessageListener getUnityMessageListener() {
        return unityMessageListener;
    }

    /**
     * Can also be called after init(). The listener then reaches mIAPHelper as well, if billing
     * was set up, because registration runs again right away.
     */
    public void setUnityMessageListener(UnityMessageListener unityMessageListener) {
        this.unityMessageListener = unityMessageListener;
        registerUnityMessageListener();
    }

    public SSCIAPHelper getIAPHelper() {
        return mIAPHelper;
    }

    public InternalInterfaceManager getInternalManager(){
        return InternalInterfaceManager.getInstance();
    }

    public void setAndroidDataSyncListener(InternalInterfaceManager.DataSyncListener androidDataSyncListener) {
        getInternalManager().setDataSyncListener(androidDataSyncListener);
    }
    
    /**
     * For engines other than native Android this only logs an error and still sets the listener.
     * With no billing helper, the listener is dropped without notice.
     */
    public void setAndroidNativeIapListener(AndroidIAPListener listener) {
        if (!AppPlateform.isAndroid()) {
            TLog.e(TAG, "Method [setAndroidNativeIapListener] is only apply for android native app!");
        }
        if (getIAPHelper() != null) {
            getIAPHelper().setAndroidIapListener(listener);
        }
    }

    /**
     * 初始化
     */
    private void init(){
        TLog.e(TAG, "MKSDK init call------");
        // A second init() throws. Calling build() on a second Builder before destroy() therefore
        // fails here, while getInstance() only calls init() when the flag is false.
        if(bSdkInited){
            throw new RuntimeException("MK SDK is already initialized! ");
        }
        bSdkInited=true;
        CustomActivityManager.getInstance().setApplication(application);
        initSDK();
    }

    /**
     * build() already runs init(), and the Builder's constructor has already made its MkSDK the
     * singleton, so a builder that was already built throws here.
     */
    public static void init(MkSDK.Builder builder){
        if(builder!=null){
            MkSDK.instance = builder.build();
        }else{
            throw new RuntimeException("Mk SDK can not be initialized, builder must not be null! ");
        }
    }

    /**
     * Builds with default options plus the application. Any other option must go through a
     * Builder, because init() runs inside build() before the caller could change anything.
     */
    public static void init(Context context, Application application){
        if(context !=null){
            MkSDK.instance = new MkSDK.Builder(context).setApplication(application).build();
        }else{
            throw new RuntimeException("Mk SDK can not be initialized, context must not be null ! ");
        }
    }

    @Deprecated
    public void registerSkusForIAP(String skuIds) {
        mSkusForGP = skuIds;
    }

 
    /**
     * Billing needs three things to start: IAP enabled, the Google Play store code and a GpIapKey
     * entry in the manifest. The SKU list is applied later, from the setup callback or from a
     * remote config fetch.
     */
    private void initIAP() {
        if (!isNeedIAP()) {
            TLog.w(TAG, "MkSDK: IAP is disabled, return");
            return;
        }
        // Any store code other than Google Play leaves mIAPHelper null.
        if (getAppStoreCode() == PlatformCode.GOOGLE_PLAY) {
            SSCIAPHelper.platformCode = getAppStoreCode();
            // The helper exists from this point even if the key check below returns early. For
            // that reason the remote config paths test getGPBillingKey() as well as mIAPHelper
            // before they push SKUs.
            mIAPHelper = new SSCIAPHelper(context);
            mIAPHelper.setDebugMode(isDebugMode());

            String base64EncodedPublicKey = getGPBillingKey();
            // Without the key, setup stops before initIAP(), and no setup listener is attached.
            if (TextUtils.isEmpty(base64EncodedPublicKey)) {
                TLog.w("SSCIAPHelper", "'GpIapKey' 是必需的配置，否则无法正确初始化 Google-Play Billing sdk");
                return;
            } else {
                mIAPHelper.initIAP();
                mIAPHelper.setPublicKey(base64EncodedPublicKey);
            }
  
            // Once setup reports success, the SKUs are configured from the cached iap_config value
            // that initConfigs() saved from an earlier remote fetch. If that value is empty, the
            // bundled iap-config.json asset is used instead. If both are missing, nothing is
            // configured.
            mIAPHelper.setSetupBillingListener(new OnCustomIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        TLog.i("SSCIAPHelper", "=======Billing support==========");
                        String local_json = BaseInternalManager.getLocalValue("iap_config");
                        if (TextUtils.isEmpty(local_json)) {
                            local_json = loadLocalJsonFromAssets("iap-config.json");
                            TLog.i("SSCIAPHelper", "iap-config 来自工程内置文件");
                        } else {
                            TLog.i("SSCIAPHelper", "iap-config 来自项目上次的缓存");
                        }
                        if (local_json != null) {
                            TLog.i("SSCIAPHelper", "=======configSkus onIabSetupFinished ==========");
                            mIAPHelper.configSkus(local_json);
                        }

                    } else {
                        TLog.i("SSCIAPHelper", "=======Billing unsupported======");
                    }
                }
            });
        }
    }

    /**
     * Called from initConfigs() when remote_config is applied, not from initSDK(), so ads start
     * only once remote or cached ad settings are known. An unset adType is stored back into the
     * field as 31 before setup.
     */
    private void initAds() {
        AdsManager adsManager = AdsManager.getInstance();
        if (!isNeedAds()) {
            TLog.w(TAG, "MkSDK: Ads is disabled, return");
            return;
        }
        if (getAdType() == -1) {
            adType = 31;
        }
        adsManager.setup(adType, isDebugMode());
    }

    /**
     * Runs during init(). The store code is passed as the analytics platform, and startSession()
     * gets the resolved type.
     */
    private void initAnalytics() {
        AnalyticsCenter analyticsCenter = AnalyticsCenter.getInstace();
        if (!isNeedAnalytics()) {
            TLog.w(TAG, "MkSDK: Analytics is disabled, return");
            return;
        }
        if (getAnalyticsType() == -1) {
            analyticsType = AnalyticsCenter.FIREBASE;
        }
        analyticsCenter.setDebugMode(isDebugMode());
        analyticsCenter.setPlateform(getAppStoreCode());
        analyticsCenter.startSession(context, analyticsType);
    }


    /**
     * The order matters. The engine type is set first because registerUnityMessageListener() and
     * setupNativeEnvironment() branch on it, and initIAP() runs before both so they find
     * mIAPHelper. The network and data-sync flags are copied into shared managers here, so setters
     * called after build() do not reach them.
     */
    private void initSDK() {
        printSDKInitInfo();

        AppPlateform.setPlateform(getAppPlatform());
        initIAP();
        registerUnityMessageListener();
        initAnalytics();

        InternalInterfaceManager.getInstance().setAllowedToCheckNetwork(isCheckNetwork());
        InternalInterfaceManager.getInstance().setAllowedUserDataSync(isNeedDataSync());
        NetworkUtil.getInstance().setAllowedToShowLoadingView(isShowCheckNetworkProgress());
        setupNativeEnvironment();
    }

    private void printSDKInitInfo(){
        TLog.w(TAG, "=================================");
        TLog.w(TAG, (isNeedAds()?"Enabled ":"Disabled ")+"Ads SDK!");
        TLog.w(TAG, (isNeedAnalytics()?"Enabled ":"Disabled ")+"Analytics SDK!");
        TLog.w(TAG, (isNeedCrashlytics()?"Enabled ":"Disabled ")+"Crashlytics SDK!");
        TLog.w(TAG, "=================================");
    }

    /**
     * Runs its body only in the China region or when Google Play services are available; otherwise
     * native bridges, more games and the app icon save are skipped. On Cocos2d-x it sets up the
     * JNI side for system functions, billing and permissions. On other engines it sets up system
     * functions without a native environment and gives PermissionHelper a null context.
     */
    public void setupNativeEnvironment() {
        if (InternalInterfaceManager.getInstance().isCN() || Utils.checkPlayServices(context)) {
            if (AppPlateform.isCocos2dx()) {
                SystemFunction.setup(context, getAppStoreCode()).initNativeEnv();
                if (mIAPHelper != null) {
                    mIAPHelper.initNativeEnv();
                }
                PermissionJNI.setup();
            } else {
                SystemFunction.setup(context, getAppStoreCode());
                PermissionHelper.getInstance().setContext(null);
            }
            initMoreGames();
            InternalInterfaceManager.getInstance().saveAppIcon();
        }
    }

    /**
     * Does nothing unless the engine is Unity. It runs from the setter and again from initSDK();
     * the second run comes after initIAP(), so the billing helper also gets the listener.
     * AnalyticsManager.getInstance() is called only to create that singleton.
     */
    private void registerUnityMessageListener() {
        if (AppPlateform.isUnity3D()) {

            AdsManager.getInstance().setUnityMsgLister(unityMessageListener);
            InternalInterfaceManager.getInstance().setUnityMessageListener(unityMessageListener);
            AnalyticsManager.getInstance();
            PermissionHelper.getInstance().setUnityMessageListener(unityMessageListener);
            if (mIAPHelper != null) {
                mIAPHelper.setUnityMessageListener(unityMessageListener);
            }
        }
    }

    /**
     * Reads the GpIapKey string from the application's manifest meta-data. It returns null when
     * the entry is absent or the package lookup fails.
     */
    public String getGPBillingKey() {
        String base64EncodedPublicKey = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            base64EncodedPublicKey = appInfo.metaData.getString("GpIapKey");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return base64EncodedPublicKey;
    }

   
    /**
     * Must be called after init() and from an Activity, since it starts the config and data-sync
     * chain. The consent dialog is skipped when the stored privacy value is "yes" or the store
     * name is "gp". Otherwise the dialog's first button ends the process with status 1, and the
     * second continues and stores "yes" so the dialog does not appear again.
     */
    public void preProcess(final Activity activity) {
        if (!checkSDKInited()) {
            throw new RuntimeException("MkSDK is not initialized! ");
        }
        if ("yes".equals(BaseInternalManager.getLocalValue(keyPrivacy)) || "gp".equals(getInternalManager().getAppStoreName())) {
            this.checkNetwork(activity);
        } else {
            InternalInterfaceManager.getInstance().showPrivacyDialog(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.exit(1);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkNetwork(activity);
                    // 记录已同意隐私政策
                    BaseInternalManager.saveLocalValue(keyPrivacy, "yes");
                }
            });
        }
    }
    
    public static boolean checkSDKInited() {
        return bSdkInited;
    }

    @Override
    public void onAnalytics(String event, String val) {
        AnalyticsCenter.getInstace().sendEvent(event, val);
    }

    @Override
    public void onAnalytics(String category, String action, String label, long value) {
        AnalyticsCenter.getInstace().sendEvent(category, action, label, value);
    }

    /**
     * A null or empty map sends nothing. A non-empty map must hold non-null Category, Action and
     * Label entries, and the event is sent with the value -1.
     */
    @Override
    public void onAdsAnalytics(HashMap<String, Object> params) {
        if (params != null && !params.isEmpty()) {
            String category = params.get("Category").toString();
            String action = params.get("Action").toString();
            String label = params.get("Label").toString();
            AnalyticsCenter.getInstace().sendEvent(category, action, label, -1L);
        }
    }

    /**
     * Falls back to GOOGLE_PLAY only when the package lookup fails. A missing PlatformCode entry
     * reads as 0, because Bundle.getInt defaults to 0.
     */
    public static int getPlatformCode(Context context) {
        int platformCode = PlatformCode.GOOGLE_PLAY;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            platformCode = appInfo.metaData.getInt("PlatformCode");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return platformCode;
    }

    /**
     * Returns true when the package lookup fails or when DebugMode is set to true. A missing
     * DebugMode entry reads as false, because Bundle.getBoolean defaults to false.
     */
    public static boolean getDebugMode(Context context) {
        boolean debug = true;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            debug = appInfo.metaData.getBoolean("DebugMode");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return debug;
    }

    /**
     * With checking allowed, the work waits for NetworkUtil to report a connection. A check that
     * finds no network leaves the listener in place, so a later successful check still proceeds.
     * After success the listener is cleared, so the config fetch and sign-in run once per
     * registration. With checking not allowed, both start at once.
     */
    private void checkNetwork(final Activity activity) {
        if (NetworkUtil.getInstance().isAllowedToCheckNetwork()) {
            NetworkUtil.getInstance().setNetworkListener(
                    new AnalyticsListener.NetworkListener() {
                        @Override
                        public void onPreCheck(NetworkUtil networkUtil) {}

                        @Override
                        public void onPostCheck(NetworkUtil networkUtil, boolean bNetworkAvaliable) {
                            if(bNetworkAvaliable){
                                // 有网（已连上）的情况下，才加载以下信息并展示
                                fetchRemoteConfigOrNot();
                                if (InternalInterfaceManager.getInstance().isAllowedUserDataSync()) {
                                    signInAnonymous(activity);
                                }
                                NetworkUtil.getInstance().setNetworkListener(null);
                            }
                        }
                    });
        } else {
            fetchRemoteConfigOrNot();
            if (InternalInterfaceManager.getInstance().isAllowedUserDataSync()) {
                signInAnonymous(activity);
            }
        }
    }

    /**
     * Data sync starts only after anonymous sign-in succeeds. A failed sign-in skips sync and does
     * not retry.
     */
    private void signInAnonymous(final Activity activity) {
        AuthHelper.getInstance().signInAnonymously(new AuthListener() {
            @Override
            public void onSignInSuccess() {
                tryDataSyncPermissions(activity);
            }

            @Override
            public void onSignInFailed() {}
        });
    }

    /**
     * The finish listener is installed before userDataSync() starts, so even a sync that finishes
     * quickly reaches notifyDataSyncStatus2GameEngine().
     */
    private void doDataSync() {
        InternalInterfaceManager.getInstance().setDataBackupSyncListener(
                new DataBackupSyncListener() {
                    @Override
                    public void onSyncFinished() {
                        notifyDataSyncStatus2GameEngine();
                    }
                });
        InternalInterfaceManager.getInstance().userDataSync();
    }

    private void tryDataSyncPermissions(Activity activity) {
        doDataSync();
    }

    /**
     * Preloads all ad types through AdsManager. It is reached only through
     * loadAdsAndNotifyNetWorkStatus2GameEngine(), which on Unity waits for the engine.
     */
    private void loadAds() {
        AdsManager.getInstance().preloadAll();
        bFirstPreloadAds = false;
    }

    /**
     * Creates the more-games component for the current engine: the MoreGames singleton for native
     * and Unity, and the JNI bridge for Cocos2d-x. An unknown engine value sets up nothing.
     */
    private void initMoreGames() {
        int plateform = AppPlateform.getPlateform();
        switch (plateform) {
            case AppPlateform.ANDROID:
                MoreGames.getInstance(context, getAppStoreCode());
                break;
            case AppPlateform.COCOS2DX:
                MoreGamesJni.setup(context, getAppStoreCode());
                break;
            case AppPlateform.UNITY3D:
                MoreGames.getInstance(context, getAppStoreCode());
                break;
            default:
                break;
        }
    }

    /**
     * loadType comes from initMoreGameConfig(): 1 means local or cached JSON, 2 means remote.
     * Unity gets its listener attached first, so download results reach the engine.
     */
    private void loadMoreGames(int loadType) {
        int plateform = AppPlateform.getPlateform();
        switch (plateform) {
            case AppPlateform.ANDROID:
                MoreGames.getInstance(context, getAppStoreCode()).download(loadType);
                break;
            case AppPlateform.COCOS2DX:
                MoreGamesJni.getInstance().download(loadType);
                break;
            case AppPlateform.UNITY3D:
                MoreGames.getInstance(context).setUnityMessageListener(unityMessageListener);
                MoreGames.getInstance(context, getAppStoreCode()).download(loadType);
                break;
            default:
                break;
        }
    }

    /**
     * Null or empty user data is sent as an empty string, so the engine receives a non-null value
     * on every path.
     */
    private void notifyDataSyncStatus2GameEngine() {
        String userData = InternalInterfaceManager.getInstance().getUserData();
        if (TextUtils.isEmpty(userData)) {
            userData = "";
        }
        if (AppPlateform.isUnity3D()) {
            if (bUnityIsReady) {
                InternalInterfaceManager.getInstance().notifyDataSync(userData);
            }else{
                InternalInterfaceManager.getInstance().notifyDataSync(userData);

            }
        } else {
            InternalInterfaceManager.getInstance().notifyDataSync(userData);
        }
    }
    
    /** 加载阿里云上的更多游戏配置信息，并保存到本地。
     * @param configLoadListener 下载结果监听器
     */
    private void loadAliCloudMoreGamesConfig(final FileLoadListener configLoadListener) {
        // Needs a context for the package name and files directory. Without one it returns at
        // once, and the listener is never called.
        if (context == null) {
            return;
        }
        TLog.i(TAG, "China area, loading more games config from ali yun");
        // The path includes the package name, so each app fetches its own moregames.json.
        String url = "https://moregame-cdn.sdk-vendor.example/gp/json/" + context.getPackageName() + "/moregames.json";
        final File targetDirFile = context.getFilesDir();
        if (!targetDirFile.exists()) {
            targetDirFile.mkdirs();
        }
        // The request runs on the shared thread pool, so listener callbacks arrive off the calling
        // thread.
        BaseInternalManager.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Any earlier moregames.json in the files directory is deleted before the request
                // is made.
                File targetFile = new File(targetDirFile.getAbsolutePath() + "/moregames.json");
                if (targetFile.exists()) {
                    targetFile.delete();
                }
                try {
                    URL urlObj = new URL(url);
                    HttpsURLConnection httpsURLConnection = (HttpsURLConnection) urlObj.openConnection();
                    httpsURLConnection.setDoOutput(false);
                    httpsURLConnection.setRequestMethod("GET");
                    int responseCode = httpsURLConnection.getResponseCode();
                    // Only status 200 is handled. Any other status saves nothing, loads nothing
                    // and calls no listener method; an empty body is treated the same way.
                    if (responseCode == 200) {
                        InputStream is = httpsURLConnection.getInputStream();
                        StringBuilder json = new StringBuilder();
                        BufferedReader br = new BufferedReader(new InputStreamReader(is));
                        String line;
                        while ((line = br.readLine()) != null) {
                            json.append(line);
                        }
                        is.close();
                        String result = json.toString();
                        if (!TextUtils.isEmpty(result)) {
                            TLog.d(TAG, "fetch ali moregame json = " + result);
                            // Saved under more_games, the same key that initMoreGameConfig(1)
                            // fills from local sources. The catalogue is then loaded as remote
                            // type 2.
                            BaseInternalManager.saveLocalValue("more_games", result);
                            initMoreGameConfig(2);
                            TLog.e(TAG, "download success,ali:" + url);
                            if (configLoadListener != null) {
                                configLoadListener.onFileLoadedSuccess(targetFile.getAbsolutePath());
                            }
                        }
                    }
                } catch (MalformedURLException e) {
                    // A malformed URL or an I/O failure falls back to the local or cached
                    // catalogue (type 1) before the failure is reported to the listener.
                    e.printStackTrace();
                    TLog.e(TAG, "download failed,ali:" + url);
                    initMoreGameConfig(1);
                    if (configLoadListener != null) {
                        configLoadListener.onFileLoadFailed(e);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    TLog.e(TAG, "download failed,ali:" + url);
                    initMoreGameConfig(1);
                    if (configLoadListener != null) {
                        configLoadListener.onFileLoadFailed(e);
                    }
                }
            }
        });
    }
    
    /**
     * Reads a whole asset as UTF-8, sizing the buffer from available() and reading once. It
     * returns null when the asset cannot be opened or read, for example when no file of that name
     * is bundled.
     */
    public String loadLocalJsonFromAssets(String fileName) {
        String json = null;
        try {
            AssetManager am = context.getAssets();
            InputStream is = am.open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * 更多游戏，配置
     * @param moreGameLoadType 1: local fetch, 2: remote fetch 
     */
    private void initMoreGameConfig(int moreGameLoadType) {
        // Type 1 fills more_games from LastMoreGameJson when that is cached, and otherwise from a
        // bundled asset. Type 2 expects the caller to have stored the remote JSON under more_games
        // already. Either way, loadMoreGames() then runs with the same type.
        if (moreGameLoadType == 1) {
            String last_more_game_str = BaseInternalManager.getLocalValue("LastMoreGameJson");
            String moregames_json_str = null;
            if (TextUtils.isEmpty(last_more_game_str)) {
                //fetch local json
                String local_config_file = "moregames.json";
                // The store-specific name needs the application. For a non-Google-Play store whose
                // name is foo, the asset read is moregames-foo.json; in every other case it is
                // moregames.json.
                if (this.application != null) {
                    if (PlatformCode.getStoreCode(this.application) != PlatformCode.GOOGLE_PLAY) {
                        String store = PlatformCode.getAppStoreName(this.application);
                        local_config_file = "moregames-" + store + ".json";
                    }
                }
                moregames_json_str = loadLocalJsonFromAssets(local_config_file);
                if (!TextUtils.isEmpty(moregames_json_str)) {
                    BaseInternalManager.saveLocalValue("more_games", moregames_json_str);
                    TLog.d(TAG, "Force to read project's more games json :" + local_config_file);
                } else {
                    // If the asset is missing, more_games keeps whatever it held before, and the
                    // load below still goes ahead.
                    Log.e(TAG, "Parse local more games json failed");
                }
            } else {
                //fetch last cache json
                moregames_json_str = last_more_game_str;
                BaseInternalManager.saveLocalValue("more_games", moregames_json_str);
            }
        }
        if (AppUtils.isDebug()) {
            String json = BaseInternalManager.getLocalValue("more_games");
            TLog.d(TAG, (moreGameLoadType == 1 ? "From Local" : "From Remote") + " moregame.json = " + json);
        }
        loadMoreGames(moreGameLoadType);
    }
    
    /**
     * 国内（isCN）从阿里云下载远程配置
     */
    private void fetchRemoteConfigFromAliYun() {
        // Without an application there is no package or store name to build the URL, so cached
        // configs are applied instead.
        if(application != null) {
            String packageName = application.getPackageName();
            String versionName =   getInternalManager().getAppCurrentVersion();
            String store = PlatformCode.getAppStoreName(getApplication());
            if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(versionName) && !TextUtils.isEmpty(store)) {
                // The t query value is the current time in milliseconds, so each request URL
                // differs from the previous one. The path is store/package/version.json, so each
                // store and app version has its own config.
                String url = "https://remote-config-cdn.sdk-vendor.example/android/json/" + store + "/" + packageName + "/" + versionName + ".json?t=" + System.currentTimeMillis();
                TLog.i(TAG, "fetchRemoteConfigFromAliYun: URL = " + url);
                String cachedConfigPath = context.getFilesDir().getAbsolutePath();
                if (!TextUtils.isEmpty(url)) {
                    String configName = versionName + ".json";
                    // The file is downloaded to the files directory under the app version name.
                    // For versionName 2.3 it is saved as 2.3.json.
                    final String path = cachedConfigPath + File.separator + configName;
                    final File cachedFile = new File(path);
                    // The previous download is deleted, so onDownloadComplete() reads only the
                    // file from this run.
                    if (cachedFile.exists()) {//delete cached file
                        Log.e(TAG, "fetchRemoteConfigFromAliYun: File is deleted");
                        cachedFile.delete();
                    }
                    if (!cachedFile.exists()) {
                        TLog.d(TAG, "fetchRemoteConfigFromAliYun: File downloading,url:" + url);
                        PRDownloader.download(url, cachedConfigPath, configName)
                                .build()
                                .start(new OnDownloadListener() {
                                    @Override
                                    public void onDownloadComplete() {
                                        // The file is read whole as UTF-8. A read failure leaves
                                        // json null, which falls through to cached configs below.
                                        String json = null;
                                        try {
                                            InputStream is = new FileInputStream(cachedFile);
                                            int size = is.available();
                                            byte[] buffer = new byte[size];
                                            is.read(buffer);
                                            is.close();
                                            json = new String(buffer, "UTF-8");
                                        } catch (IOException ex) {
                                            ex.printStackTrace();
                                        }
                                        if (!TextUtils.isEmpty(json)) {
                                            TLog.i(TAG, "fetchRemoteConfigFromAliYun: json=" + json);
                                            // A JSON parse that yields null also falls back to
                                            // cached configs.
                                            AliYunRemoteConfig config = AppUtils.fromJson(json, AliYunRemoteConfig.class);
                                            if (config != null) {
                                                // Object fields are serialised back to JSON and
                                                // applied as remote (type 1). A missing object is
                                                // applied as type 2, so its cached value is used.
                                                AdDFF dff = config.tagForChild;
                                                if (dff != null) {
                                                    initConfigs("tag_for_child", AppUtils.toJson(dff), 1);
                                                } else {
                                                    initConfigs("tag_for_child", null, 2);
                                                }
                                                // remote_config is applied second, after
                                                // tag_for_child. Applying it starts ads and sends
                                                // the network-ready notice before the remaining
                                                // keys.
                                                AdsRemoteConfig adsRemoteConfig = config.remoteConfig;
                                                if (adsRemoteConfig != null) {
                                                    initConfigs("remote_config", AppUtils.toJson(adsRemoteConfig), 1);
                                                } else {
                                                    initConfigs("remote_config", null, 2);
                                                }
                                                // String fields go in as type 1 even when they are
                                                // null. initConfigs() then treats the string as
                                                // empty and uses the cached value for that key.
                                                String enableAdsEvent = config.enableAdsEvent;
                                                initConfigs("enable_ads_event", enableAdsEvent, 1);
                                                MainAppUrls mainAppUrls = config.mainAppUrls;
                                                if (mainAppUrls != null) {
                                                    initConfigs("main_app_urls", AppUtils.toJson(mainAppUrls), 1);
                                                } else {
                                                    initConfigs("main_app_urls", null, 2);
                                                }
                                                String disableSubscription = config.disableSubscription;
                                                initConfigs("disable_subscription", disableSubscription, 1);
                                                // A present catalogue leads to a remote-type load. A
                                                // missing one maps to type 2, which initConfigs()
                                                // turns into a local load.
                                                MoreGameBean moreGames = config.moreGames;
                                                if (moreGames != null) {
                                                    initConfigs("more_games", AppUtils.toJson(moreGames), 1);
                                                } else {
                                                    initConfigs("more_games", null, 2);
                                                }
                                                String commonKey = config.commonKey;
                                                initConfigs("common_key", commonKey, 1);
                                                // common_key1 through common_key10 are each cached
                                                // through initConfigs()'s default branch; a null
                                                // entry keeps its cached value.
                                                for (int i = 1; i <= 10; i++) {
                                                    String commonKeyI = "common_key" + i;
                                                    String commonKeyIValue = config.getCommonKeyByIndex(i);
                                                    initConfigs(commonKeyI, commonKeyIValue, 1);
                                                }
                                                IconsBean customIconBanner = config.customIconBanner;
                                                // When the banner is absent, this key is skipped
                                                // entirely, so its cached value is neither read nor
                                                // rewritten.
                                                if (customIconBanner != null) {
                                                    initConfigs("custom_icon_banner", AppUtils.toJson(customIconBanner), 1);
                                                }
                                                String excludeEvents = config.excludeEvents;
                                                initConfigs("exclude_events", excludeEvents, 1);
                                                // iap-config
                                                String iapConfig = config.iapConfig;
                                                initConfigs("iap_config", iapConfig, 1);
                                                // SKUs are pushed again only when IAP is enabled, a
                                                // billing key exists and the helper was created,
                                                // mirroring the Firebase path.
                                                if (needIAP && !TextUtils.isEmpty(MkSDK.getInstance().getGPBillingKey()) &&
                                                        mIAPHelper != null) {
                                                    TLog.i("SSCIAPHelper", "=======configSkus fetched Aliyun remote iap config ==========");
                                                    mIAPHelper.configSkus(iapConfig);
                                                }
                                            } else {
                                                initLocalOrCachedConfigs();
                                            }
                                        } else {
                                            initLocalOrCachedConfigs();
                                        }
                                    }

                                    @Override
                                    public void onError(com.downloader.Error downloadError) {
                                        // A failed download applies cached configs first, then
                                        // logs the server message when there is one.
                                        initLocalOrCachedConfigs();
                                        if (downloadError != null) {
                                            TLog.e(TAG, "fetchRemoteConfigFromAliYun, " + downloadError.getServerErrorMessage());
                                        }
                                    }
                                });
                    }
                }
            } else {
                TLog.e(TAG, "fetchRemoteConfigFromAliYun Failed, parameters error!!");
                initLocalOrCachedConfigs();
            }
        } else {
            initLocalOrCachedConfigs();
        }
    }

    /**
     * Picks the config source: cached values only when remote config is disabled, the China
     * endpoint when isCN(), and Firebase Remote Config otherwise.
     */
    private void fetchRemoteConfigOrNot() {
        if (!enableRemoteConfig) {
            initLocalOrCachedConfigs();
            return;
        }
        if (InternalInterfaceManager.getInstance().isCN()) {
            fetchRemoteConfigFromAliYun();
            return;
        }
        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(cacheExpirationSeconds).build();
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // A 15000 ms timer races the fetch. If it fires first, it sets bFetchConfigTimeout and
        // applies cached configs on the Timer's own thread; the fetch result then only refreshes
        // the cache for the next start.
        long delay = 15 * 1000;
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                TLog.i(TAG, " remote time out, use local config");
                bFetchConfigTimeout = true;
                initLocalOrCachedConfigs();
            }
        }, delay);
        // Completion cancels the timer, so a fetch that finishes within 15 s prevents the cached
        // fallback.
        firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                timer.cancel();
                if (task.isSuccessful()) {
                    // After a timeout the values are only cached, not applied, because
                    // initLocalOrCachedConfigs() has already started ads and more games once.
                    if (bFetchConfigTimeout) {
                        TLog.i(TAG, "Fetched successfully after time out(10s),cache value directly");
                        cacheFetchedValueAfterTimeout(firebaseRemoteConfig);
                    } else {
                        // getString() returns an empty string for a key with no remote value, and
                        // initConfigs() then falls back to that key's cached value.
                        String tagForChild = firebaseRemoteConfig.getString("tag_for_child");
                        initConfigs("tag_for_child", tagForChild, 1);
                        // remote_config is applied before the later keys, so ads start before more
                        // games and the IAP config are handled.
                        String remote_config = firebaseRemoteConfig.getString("remote_config");
                        initConfigs("remote_config", remote_config, 1);
                        String enableAdsEventValue = firebaseRemoteConfig.getString("enable_ads_event");
                        initConfigs("enable_ads_event", enableAdsEventValue, 1);
                        String test_lab = firebaseRemoteConfig.getString("test_lab");
                        initConfigs("test_lab", test_lab, 1);
                        String main_app_urls = firebaseRemoteConfig.getString("main_app_urls");
                        initConfigs("main_app_urls", main_app_urls, 1);
                        String disable_subscription = firebaseRemoteConfig.getString("disable_subscription");
                        initConfigs("disable_subscription", disable_subscription, 1);
                        String moreGameString = firebaseRemoteConfig.getString("more_games");
                        initConfigs("more_games", moreGameString, 1);
                        String common_key = firebaseRemoteConfig.getString("common_key");
                        initConfigs("common_key", common_key, 1);
                        for (int i = 1; i <= 10; i++) {
                            String commonKeyI = "common_key" + i;
                            String commonValue = firebaseRemoteConfig.getString(commonKeyI);
                            initConfigs(commonKeyI, commonValue, 1);
                        }
                        String customIconBannerStr = firebaseRemoteConfig.getString("custom_icon_banner");
                        initConfigs("custom_icon_banner", customIconBannerStr, 1);
                        // for exclude events
                        String excludeStr = firebaseRemoteConfig.getString("exclude_events");
                        initConfigs("exclude_events", excludeStr, 1);
                        // iap-config
                        String iapConfig= firebaseRemoteConfig.getString("iap_config");
                        initConfigs("iap_config", iapConfig, 1);
                        // The raw iap_config string reaches configSkus() only when IAP is enabled,
                        // a billing key exists and the helper was created.
                        if (needIAP && !TextUtils.isEmpty(MkSDK.getInstance().getGPBillingKey()) &&
                                mIAPHelper != null){
                            TLog.i("SSCIAPHelper", "=======configSkus fetched remote iap config ==========");
                            mIAPHelper.configSkus(iapConfig);
                        }
                    }
                } else if (!bFetchConfigTimeout) {
                    TLog.i(TAG, " remote failed, use local config ");
                    initLocalOrCachedConfigs();
                }
            }
        });
    }

    /**
     * Writes values without applying them; an empty string keeps the cached value, as in
     * initConfigs(). enable_ads_event is read with getLong and turned into a string: a remote 1 is
     * stored as "1", which initConfigs() treats as enabled. Any other number is stored as a
     * non-empty string and takes the disable branch, not the local-default branch.
     */
    private void cacheFetchedValueAfterTimeout(FirebaseRemoteConfig firebaseRemoteConfig) {
        cacheIfNotEmpty("remote_config", firebaseRemoteConfig.getString("remote_config"));
        BaseInternalManager.saveLocalValue("enable_ads_event", firebaseRemoteConfig.getLong("enable_ads_event") + "");
        cacheIfNotEmpty("test_lab", firebaseRemoteConfig.getString("test_lab"));
        cacheIfNotEmpty("main_app_urls", firebaseRemoteConfig.getString("main_app_urls"));
        cacheIfNotEmpty("disable_subscription", firebaseRemoteConfig.getString("disable_subscription"));
        cacheIfNotEmpty("more_games", firebaseRemoteConfig.getString("more_games"));
        cacheIfNotEmpty("common_key", firebaseRemoteConfig.getString("common_key"));
        cacheIfNotEmpty("custom_icon_banner", firebaseRemoteConfig.getString("custom_icon_banner"));
        cacheIfNotEmpty("tag_for_child", firebaseRemoteConfig.getString("tag_for_child"));
    }

    /**
     * An empty remote string leaves the previous cached value unchanged.
     */
    private void cacheIfNotEmpty(String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            BaseInternalManager.saveLocalValue(key, value);
        }
    }

    /**
     * 使用本地缓存的配置进行初始化
     */
    private void initLocalOrCachedConfigs() {
        // Each key is applied as type 2 with a null value, so initConfigs() reads its cached
        // value. remote_config comes first, so ads start before more games load. tag_for_child,
        // the common keys, custom_icon_banner, exclude_events and iap_config are not touched here.
        initConfigs("remote_config", null, 2);
        initConfigs("enable_ads_event", null, 2);
        initConfigs("test_lab", null, 2);
        initConfigs("main_app_urls", null, 2);
        initConfigs("disable_subscription", null, 2);
        initConfigs("more_games", null, 2);
    }

    /**
     * @param type 1: remote, 2: local/cache
     */
    private void initConfigs(String key, String value, int type) {
        // An empty value means the cached value for this key is used. A non-empty value is cached
        // first, so the next offline start reuses it. jsonValue is what the switch acts on, and it
        // is null when nothing was ever cached.
        String jsonValue;
        if (TextUtils.isEmpty(value)) {
            jsonValue = BaseInternalManager.getLocalValue(key);
            TLog.d(TAG, "Local/Cached config: key = " + key + ",value = " + jsonValue);
        } else {
            BaseInternalManager.saveLocalValue(key, value);
            jsonValue = value;
            TLog.d(TAG, "Remote config: key = " + key + ",value = " + value);
        }
        switch (key) {
            case "remote_config":
                // Before init() no ad setup runs, and no network-ready notice is sent.
                if(!checkSDKInited()){
                    return;
                }
                AdsRemoteConfig adsRemoteConfig  = null;
                // An empty value gives a null AdsRemoteConfig, which is still handed to
                // AdsManager.
                if(!TextUtils.isEmpty(jsonValue)){
                    adsRemoteConfig = AppUtils.fromJson(jsonValue, AdsRemoteConfig.class);
                }
                if(isNeedAds()) {
                    initAds();
                    AdsManager.getInstance().setRemoteConfig(adsRemoteConfig);
                    AdsManager.getInstance().initMediationAdsSDKs();
                }else{
                    TLog.w(TAG, "MkSDK: Ads is disabled, return");
                }
                // Runs whether ads are enabled or not, so the engine still gets the network-ready
                // notice.
                loadAdsAndNotifyNetWorkStatus2GameEngine();
                break;
            case "more_games":
                // The config type maps to the load type: cached (2) becomes a local load (1), and
                // remote (1) becomes a remote load (2). For example, an empty Firebase more_games
                // string reads the cached JSON but still goes in as type 1, so it loads as type 2.
                initMoreGameConfig(type == 2 ? 1 : 2);
                break;
            case "enable_ads_event":
                // Only the exact string "1" enables ad events. An empty value defers to the
                // enableAdsEvent builder option, and anything else, such as "0" or "true",
                // disables them.
                if ("1".equals(jsonValue)) {
                    AdsMsg.enableAdsEvent();
                    TLog.d(TAG, "Enable ads event");
                } else if (TextUtils.isEmpty(jsonValue)) {
                    if (enableAdsEvent) {
                        AdsMsg.enableAdsEvent();
                        TLog.d(TAG, "Local Enable ads event");
                    } else {
                        AdsMsg.disableAdsEvent();
                        TLog.d(TAG, "Local Disable ads event1");
                    }
                } else {
                    AdsMsg.disableAdsEvent();
                    TLog.d(TAG, "Disable ads event2");
                }
                break;
            // These keys are only cached by the code above; nothing else in this class reads them.
            case "test_lab":
            case "main_app_urls":
            case "disable_subscription":
                // do nothing
                break;
            default:
                // Other keys are written back with the value just chosen, which is either the
                // remote value or the cached one.
                BaseInternalManager.saveLocalValue(key, jsonValue);
                break;
        }
    }

    /**
     * Records network readiness in InternalInterfaceManager first, so unityIsReady() can tell
     * later that this step was reached. On Unity, the preload and the notice wait for
     * bUnityIsReady; other engines get both at once.
     */
    private void loadAdsAndNotifyNetWorkStatus2GameEngine() {
        TLog.d(TAG, "Unity:loadAdsAndNotifyNetWorkStatus2GameEngine");
        InternalInterfaceManager.getInstance().setNetworkIsReady(true);
        if (AppPlateform.isUnity3D()) {
            if (bUnityIsReady) {
                loadAds();
                InternalInterfaceManager.getInstance().notifyNetworkStatus(true);
            }
        } else {
            loadAds();
            InternalInterfaceManager.getInstance().notifyNetworkStatus(true);
        }
    }
    
    /**
     * Replays what was held back while Unity was not ready: the ads preload and network notice if
     * network readiness is already recorded, then the data-sync notice if user data has synced. If
     * the network is not ready yet, loadAdsAndNotifyNetWorkStatus2GameEngine() acts when it runs.
     */
    private void unityIsReady() {
        TLog.e(TAG, "Unity Engine Called unityIsReady");
        bUnityIsReady = true;
        if (InternalInterfaceManager.getInstance().isNetworkIsReady()) {
            loadAdsAndNotifyNetWorkStatus2GameEngine();
            if (InternalInterfaceManager.getInstance().isUserDataSynced()) {
                notifyDataSyncStatus2GameEngine();
            }
        }
    }

    /**
     * 需要在 Activity#onActivityResult 中调用
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper sees each result first, when one exists, and InternalInterfaceManager
        // then gets the same result.
        if (mIAPHelper != null) {
            mIAPHelper.handleActivityResult(requestCode, resultCode, data);
        }
        InternalInterfaceManager.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * 释放整个MK-SDK，引用的任何资源
     */
    public static void destroy() {
        // Tears down the shared managers and clears bSdkInited but keeps instance. The next
        // getInstance() therefore calls init() on the same object again, with the options it
        // already holds.
        TLog.d("MKSDK", "releasing MK SDK..... ");
        InternalInterfaceManager.destroy();
        AnalyticsCenter.destroy();
        AnalyticsManager.destroy();
        PermissionHelper.destroy();
        AdsManager.destroy();
        CustomActivityManager.destroy();

        bSdkInited = false;
    }

    /**
     * @return SDK的版本号
     */
    public static  String getPublicLibsVersion(){
        return "1.0.1";
    }

    /**
     * Each option is written straight into the one MkSDK made by the constructor, which also makes
     * it the singleton. build() runs init(), so every option must be set before build(), and
     * calling build() twice throws because init() refuses a second run.
     */
    public static class Builder{
        private MkSDK sdk;

        public Builder(Context context){
            sdk = new MkSDK(context);
        }

        public MkSDK.Builder appPlatform(int appPlatform) {
            sdk.setAppPlatform(appPlatform);
            return this;
        }

        public MkSDK.Builder appStoreCode(int appStoreCode) {
            sdk.setAppStoreCode(appStoreCode);
            return this;
        }

        public MkSDK.Builder debugMode(boolean debugMode) {
            sdk.setDebugMode(debugMode);
            return this;
        }
        
        public MkSDK.Builder enableAdsEvent(boolean enable) {
            sdk.enableAdsEvent(enable);
            return this;
        }
        
        public MkSDK.Builder enableRemoteConfig(boolean enable) {
            sdk.enableRemoteConfig(enable);
            return this;
        }

        public MkSDK.Builder checkNetwork(boolean checkNetwork) {
            sdk.setCheckNetwork(checkNetwork);
            return this;
        }

        public MkSDK.Builder needRateUsDialog(boolean needRateUsDlg) {
            sdk.setNeedRateUsDlg(needRateUsDlg);
            return this;
        }

        public MkSDK.Builder needDataSync(boolean needDataSync) {
            sdk.setNeedDataSync(needDataSync);
            return this;
        }

        public MkSDK.Builder needShowNetwrokCheckingProgress(boolean bNeed) {
            sdk.setShowCheckNetworkProgress(bNeed);
            return this;
        }

        public MkSDK.Builder setAdTypes(int adTypes) {
            sdk.setAdType(adTypes);
            return this;
        }

        public MkSDK.Builder setAnalyticTypes(int analyticPlatforms) {
            sdk.setAnalyticsType(analyticPlatforms);
            return this;
        }
        
        @Deprecated
        public MkSDK.Builder alphaTest(boolean iapAlphaTest) {
            sdk.setIapAlphaTest(iapAlphaTest);
            return this;
        }

        public MkSDK.Builder needIAP(boolean bNeedIAP) {
            sdk.setNeedIAP(bNeedIAP);
            return this;
        }

        public MkSDK.Builder needAds(boolean bNeedAds) {
            sdk.setNeedAds(bNeedAds);
            return this;
        }

        public MkSDK.Builder needAnalytics(boolean bNeedAnalytics) {
            sdk.setNeedAnalytics(bNeedAnalytics);
            return this;
        }

        public MkSDK.Builder needCrashlytics(boolean bNeedCrashlytics) {
            sdk.setNeedCrashlytics(bNeedCrashlytics);
            return this;
        }

        @Deprecated
        public MkSDK.Builder registerSkus(String skuIds) {
            sdk.registerSkusForIAP(skuIds);
            return this;
        }

        /**
         * registerUnityMessageListener() checks AppPlateform.isUnity3D(), so appPlatform() must
         * come earlier in the chain. mIAPHelper is still null here; build() registers the
         * listener again once initIAP() has made it.
         */
        public MkSDK.Builder setUnityMessageListener(UnityMessageListener unityMessageListener) {
            sdk.setUnityMessageListener(unityMessageListener);
            return this;
        }

        public MkSDK.Builder setApplication(Application application) {
            sdk.setApplication(application);
            return this;
        }

        public MkSDK build(){
            sdk.init();
            return sdk;
        }
    }
}
