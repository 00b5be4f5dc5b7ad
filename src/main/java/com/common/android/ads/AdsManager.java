/*
 * Central entry point that the app or a Unity bridge uses to drive ads. `setup` reads a bit mask
 * of ad types, switches on the per-type singletons (or their JNI counterparts off Android and
 * Unity) and sets `bInited`, which most other calls check first. Show, remove, position and size
 * calls go to the matching singleton through `getAdType`. Loaded banner and interstitial items are
 * cached in a first or second queue by index. Scheduled pool tasks, started by `startQueueTimer`
 * or `recoveryAds`, take each queue's head and drop it once `pickFromQueue` accepts. Listener
 * callbacks are sent to a Unity message listener as JSON strings; `interruptAds` and `recoveryAds`
 * stop and restart the whole scheduling.
 */
package com.common.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.common.android.ads.jni.BannerAdsJni;
import com.common.android.ads.jni.HouseInterstitialAdsJni;
import com.common.android.ads.jni.InterstitialAdsJni;
import com.common.android.ads.jni.RewardedAdsJni;
import com.common.android.ads.listener.ExtendedAdsListener;
import com.common.android.ads.platform.multiple.AdDFF;
import com.common.android.ads.platform.multiple.SingleBanner;
import com.common.android.ads.platform.multiple.SingleInterstitial;
import com.common.android.ads.platform.multiple.SingleRect;
import com.common.android.ads.platform.multiple.SingleReward;
import com.common.android.ads.platform.multiple.admobnative.AdmobNativeBridge;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.base.BaseInternalManager;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;
import com.common.android.utils.WebViewANRUtil;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provide an interface for other modules. This is alse adaption for unity3d
 */
public class AdsManager implements ExtendedAdsListener{

	private static final String TAG = "AdsManager";
	
	/**
	 * Ad-type bit flags. `setup` accepts several at once OR-ed together, for example AD_BANNER |
	 * AD_INTERSTITIAL = 1 | 4 = 5; the queue switches and `startQueueTimer` take a single flag.
	 */
	public static final int AD_BANNER = 1;
	public static final int AD_RECT = 1 << 1;
	public static final int AD_INTERSTITIAL = 1 << 2;
	public static final int AD_HOUSE_INTERSITIAL = 1 << 3;
	public static final int AD_REWARDED = 1 << 4;
	public static final int AD_NATIVEBANNER = 1 << 5;

	/**
	 * Lazily created singleton; `destroy` sets it back to null so the next `getInstance` builds a
	 * fresh, uninitialised manager.
	 */
	private static AdsManager instance = null;
	
	/**
	 * Set only by the deprecated constructor; the other methods fetch the application context from
	 * CustomActivityManager at call time.
	 */
	private Context context;
	private String gameObjName;
	/**
	 * Set by `setup`; until then `preloadAll`, `showAd`, `removeAd`, `initMediationAdsSDKs`,
	 * `recoveryAds` and `interruptAds` return at once.
	 */
	private boolean bInited = false;

	/**
	 * Handles of the fixed-rate tasks scheduled by the init*QueueTimer methods;
	 * `releaseTimerAndHandler` cancels them and sets them to null.
	 */
	private ScheduledFuture<?> mBannerQueue1Future;
	private ScheduledFuture<?> mBannerQueue2Future;
	private ScheduledFuture<?> mInterstitialQueue1Future;
	private ScheduledFuture<?> mInterstitialQueue2Future;
	private ScheduledFuture<?> mHouseInterstitialQueue1Future;
	private ScheduledFuture<?> mHouseInterstitialQueue2Future;
	private Timer mTimer;
	/**
	 * Purged, cancelled and cleared by `releaseTimerAndHandler` when not null.
	 */
	private Timer mBannerQueue1Timer;
	private Timer mBannerQueue2Timer;
	private Timer mInterstitialQueue1Timer;
	private Timer mInterstitialQueue2Timer;
	private Timer mHouseInterstitialQueue1Timer;
	private Timer mHouseInterstitialQueue2Timer;
	/**
	 * Main-thread handler created by `initHandler`; its message codes call the same queue handlers
	 * that the pool tasks use.
	 */
	private Handler mHandler;

	public UnityMessageListener getUnityMsgLister() {
		return unityMessageListener;
	}

	public void setUnityMsgLister(UnityMessageListener unityMsgLister) {
		this.unityMessageListener = unityMsgLister;
	}

	/**
	 * Receives the JSON messages built by the click, expand, collapse and reward callbacks; when
	 * null those callbacks only log.
	 */
	private UnityMessageListener unityMessageListener;
	
	/**
	 * First-queue lists, filled by `cacheToQueue` and drained one head per tick by the queue-1
	 * tasks; all changes go through synchronized methods because the ticks run on pool threads.
	 */
	private List<SingleBanner> cacheBannersQueue = new ArrayList<>();
	private List<SingleInterstitial> cacheInterstitialsQueue = new ArrayList<>();
	private List<SingleInterstitial> cacheHouseInterstitialsQueue = new ArrayList<>();
	private List<SingleReward> cacheRewardsQueue = new ArrayList<>();
	private List<SingleRect> cacheRectsQueue = new ArrayList<>();

	//These lists save the ads not belong to Queue1
	private List<SingleBanner> cacheBannersQueue2 = new ArrayList<>();
	private List<SingleInterstitial> cacheInterstitialsQueue2 = new ArrayList<>();
	private List<SingleInterstitial> cacheHouseInterstitialsQueue2 = new ArrayList<>();
	private List<SingleReward> cacheRewardsQueue2 = new ArrayList<>();
	private List<SingleRect> cacheRectsQueue2 = new ArrayList<>();

	/**
	 * While true, `showAd` refuses to show and the queue tasks are cancelled; only `interruptAds`
	 * and `recoveryAds` change it.
	 */
	private boolean mAdsInterrupted = false;

	private AdsRemoteConfig mAdsRemoteConfig = null;
	/**
	 * Queue tick periods in seconds, turned into milliseconds when scheduling; 10 means a first
	 * tick after 10000 ms and then one every 10000 ms.
	 */
	private int mBannerQ1Interval = 10;
	private int mBannerQ2Interval = 10;
	private int mInterstitialQ1Interval = 10;
	private int mInterstitialQ2Interval = 10;
	private int mQ1Q2Interval = 3;//ads request interval between Queue1 and Queue2

	/**
	 * Time in milliseconds of the last request per type; -1 means none yet, which `canDoAdsReq`
	 * always allows.
	 */
	private long mBannerLastReqTime = -1;
	private long mInterstitialLastReqTime = -1;
	private long mRectLastReqTime = -1;
	private long mRewardLastReqTime = -1;

	/**
	 * Makes `initMediationAdsSDKs` run its body at most once per manager instance.
	 */
	private boolean bInitedMediationAdsSDK = false;
	
	/**
	 * Keeps the application context instead of an Activity, so the long-lived singleton does not
	 * hold on to an Activity.
	 */
	@Deprecated
	private AdsManager(Context _context) {
		if(_context instanceof  Activity){
			context = _context.getApplicationContext();
		}else{
			context = _context;
		}
	}

	private AdsManager(){

	}

	/**
	 * Only the first call's context is used; after the instance exists, later contexts are
	 * ignored.
	 */
	@Deprecated
	public static AdsManager getInstance(Context _context) {
		if (instance == null) {
			instance = new AdsManager(_context);
		}
		return instance;
	}

	/**
	 * Double-checked creation with no context; code on this path gets the context from
	 * CustomActivityManager when it needs one.
	 */
	public static AdsManager getInstance() {
		if (instance == null) {
			synchronized (AdsManager.class) {
				if(instance == null){
					instance = new AdsManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Returns the manifest meta-data value stored under the given key, or null when the key is
	 * empty or no application context is available yet.
	 */
	public String getAdAdapterName(String adapterClassName){
		if(!TextUtils.isEmpty(adapterClassName)){
			Context context = CustomActivityManager.getInstance().getApplicationContext();
			if(context != null){
				return AppUtils.getMetaData(context,adapterClassName);
			}
		}
		return null;
	}

	/**
	 * Scans the comma-separated app IDs from the remote config and returns the rest of the first
	 * entry that starts with the prefix, for example "x=1,y=2" with prefix "y=" gives "2"; null
	 * when there is no config, an empty prefix or list, or no match.
	 */
	public String parseAppIDFromRemote(String startsWith){
		AdsRemoteConfig config = this.getRemoteConfig();
		if(config != null){
			String appIDs = config.getAppIDs();
			if(!TextUtils.isEmpty(startsWith) && !TextUtils.isEmpty(appIDs)){
				String[] array = appIDs.split(",");
				if(array.length>0){
					for(String ss:array){
						if(ss.startsWith(startsWith)){
							return ss.substring(startsWith.length());
						}
					}
				}
			}
		}
		return null;
	}

	public AdsRemoteConfig getRemoteConfig() {
		return mAdsRemoteConfig;
	}

	public void setRemoteConfig(AdsRemoteConfig mAdsRemoteConfig) {
		this.mAdsRemoteConfig = mAdsRemoteConfig;
	}

	/**
	 * False for an empty value or one that still begins with the "Replace to" text, true for any
	 * other value.
	 */
	private boolean checkValueAvliable(String value){
		if(TextUtils.isEmpty(value)){
			return false;
		}
		if(value.startsWith("Replace to")){
			return false;
		}
		return true;
    }

	/**
	 * Runs only after `setup` and only once. The app ID comes from manifest meta-data and a
	 * non-empty remote value replaces it. The child-directed request configuration is applied
	 * before MobileAds.initialize is submitted to the thread pool, so setup comes first and the
	 * initialize call does not block the caller; the completion callback only logs the elapsed
	 * milliseconds.
	 */
	public void initMediationAdsSDKs(){
		if(bInitedMediationAdsSDK || !bInited){
			return;
		}
		final Context context = CustomActivityManager.getInstance().getApplicationContext();
		if(context == null){
			return;
		}
		AdsRemoteConfig config = AdsManager.getInstance().getRemoteConfig();
		String admobAppId = AppUtils.getMetaData(context,"ADMOB_APP_ID");
		if(config != null && !TextUtils.isEmpty(config.getAdmobAppID())){
			admobAppId = config.getAdmobAppID();
		}

		WebViewANRUtil.CallGetDefaultUserAgentMobileAdsInitialize(context);
		// init Admob Ads
		tagForChildAdsConfiguration();
		BaseInternalManager.getInstance().getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				final long time = System.currentTimeMillis();
				MobileAds.initialize(context,new OnInitializationCompleteListener() {
					@Override
					public void onInitializationComplete(InitializationStatus initializationStatus) {
						TLog.e(TAG,"onInitializationComplete:"+(System.currentTimeMillis() - time)+" ms");
					}
				});
			}
		});
		CustomActivityManager.getInstance().getMainActivity();

		// Set after the initialize task is only submitted, so a second call returns early even
		// while initialisation is still running.
		bInitedMediationAdsSDK = true;
	}
	
	/**
	 * For each flag present in the mask, the matching ad singleton gets the debug flag and is
	 * marked as initialised, e.g. mask 5 tests (5 & 1) == 1 for the banner and (5 & 4) == 4 for
	 * the interstitial. Under Unity the manager also registers itself as listener so that events
	 * reach Unity. Other platforms use the JNI singletons, which have no rect variant. `bInited`
	 * is set and the handler created whatever the mask.
	 */
	public void setup(int adtypes, boolean bDebugMode){
		if(AppPlateform.isAndroid() || AppPlateform.isUnity3D()) {
			if ((adtypes & AD_BANNER) == AD_BANNER) {
				BannerAds.getInstance().setDebugMode(bDebugMode);
				BannerAds.getInstance().setInited(true);
				if(AppPlateform.isUnity3D()){
					BannerAds.getInstance().setAdsListener(this);
				}
			}

			if ((adtypes & AD_RECT) == AD_RECT) {
				RectAds.getInstance().setDebugMode(bDebugMode);
				RectAds.getInstance().setInited(true);
				if(AppPlateform.isUnity3D()){
					RectAds.getInstance().setAdsListener(this);
				}
			}

			if ((adtypes & AD_INTERSTITIAL) == AD_INTERSTITIAL) {
				InterstitialAds.getInstance().setDebugMode(bDebugMode);
				InterstitialAds.getInstance().setInited(true);
				if(AppPlateform.isUnity3D()){
					InterstitialAds.getInstance().setAdsListener(this);
				}
			}

			if ((adtypes & AD_HOUSE_INTERSITIAL) == AD_HOUSE_INTERSITIAL) {
				HouseInterstitialAds.getInstance().setDebugMode(bDebugMode);
				HouseInterstitialAds.getInstance().setInited(true);
				if(AppPlateform.isUnity3D()){
					HouseInterstitialAds.getInstance().setAdsListener(this);
				}
			}

			if ((adtypes & AD_REWARDED) == AD_REWARDED) {
				RewardedAds.getInstance().setDebugMode(bDebugMode);
				RewardedAds.getInstance().setInited(true);
				if(AppPlateform.isUnity3D()){
					RewardedAds.getInstance().setAdsListener(this);
				}
			}
		}else{
			if ((adtypes & AD_BANNER) == AD_BANNER) {
				BannerAdsJni.getInstance().setDebugMode(bDebugMode);
				BannerAdsJni.getInstance().setInited(true);
			}

			if ((adtypes & AD_INTERSTITIAL) == AD_INTERSTITIAL) {
				InterstitialAdsJni.getInstance().setDebugMode(bDebugMode);
				InterstitialAdsJni.getInstance().setInited(true);
			}

			if ((adtypes & AD_HOUSE_INTERSITIAL) == AD_HOUSE_INTERSITIAL) {
				HouseInterstitialAdsJni.getInstance().setDebugMode(bDebugMode);
				HouseInterstitialAdsJni.getInstance().setInited(true);
			}

			if ((adtypes & AD_REWARDED) == AD_REWARDED) {
				RewardedAdsJni.getInstance().setDebugMode(bDebugMode);
				RewardedAdsJni.getInstance().setInited(true);
			}
		}
		bInited = true;
		initHandler();
	}

	/**
	 * Preloads each type whose singleton reports being initialised; the house interstitial is
	 * checked only for non-null, so it is preloaded even when `setup` did not enable it.
	 */
	public void preloadAll(){
		if(!bInited){
			return;
		}
		if (BannerAds.getInstance().isInited()) {
			BannerAds.getInstance().preload();
		}

		if (RectAds.getInstance().isInited()) {
			RectAds.getInstance().preload();
		}

		if (InterstitialAds.getInstance().isInited()) {
			InterstitialAds.getInstance().preload();
		}

		if (HouseInterstitialAds.getInstance() != null) {
			HouseInterstitialAds.getInstance().preload();
		}

		if (RewardedAds.getInstance().isInited()) {
			RewardedAds.getInstance().preload();
		}
	}

	/**
	 * @param adtype Should be one of the bellow:
	 * <p>AdsManager.AD_BANNER</p>
	 * <p>AdsManager.AD_INTERSTITIAL</p>
	 * <p>AdsManager.AD_HOUSE_INTERSITIAL</p>
	 * <p>AdsManager.AD_REWARDED</p>
	 */
	@Deprecated
	protected void preloadAd(int adtype){
		// `getAdType` maps the int to an AdType; an unknown value becomes AdTypeNone, which
		// matches no case and does nothing.
		AdType ad_Type = getAdType(adtype);
		switch (ad_Type) {
			case AdTypeBannerAds:
				if (BannerAds.getInstance() != null) {
					BannerAds.getInstance().preload();
				}
				break;

			case AdTypeRectAds:
				if (RectAds.getInstance() != null) {
					RectAds.getInstance().preload();
				}
				break;

			case AdTypeInterstitialAds:
				if (InterstitialAds.getInstance() != null) {
					InterstitialAds.getInstance().preload();
				}
				break;

			case AdTypeHouseInterstitialAds:
				if (HouseInterstitialAds.getInstance() != null) {
					HouseInterstitialAds.getInstance().preload();
				}
				break;
				
			case AdTypeRewardedAds:
				if (RewardedAds.getInstance() != null) {
					RewardedAds.getInstance().preload();
				}
				break;
		}
	}
	
	/**
	 * @param adtype Should be one of the bellow:
	 * <p>AdsManager.AD_BANNER</p>
	 * <p>AdsManager.AD_INTERSTITIAL</p>
	 * <p>AdsManager.AD_HOUSE_INTERSITIAL</p>
	 * <p>AdsManager.AD_REWARDED</p>
	 */
	public boolean showAd(int adtype) {
		if(!bInited){
			return false;
		}

		if(mAdsInterrupted) {
			TLog.w(TAG, "ads is interrupted, show failed");
			return false;
		}

		// Stays false for rect, native and unknown types, which have no case here.
		boolean result = false;
		AdType ad_Type = getAdType(adtype);
		switch (ad_Type) {
			case AdTypeBannerAds:
				if (BannerAds.getInstance() != null) {
					// Banner `show` returns nothing, so success is reported as soon as the call
					// returns.
					BannerAds.getInstance().show();
					result = true;
				}
				break;

			case AdTypeInterstitialAds:
				if (InterstitialAds.getInstance() != null) {
					result = InterstitialAds.getInstance().show();
				}
				break;

			case AdTypeHouseInterstitialAds:
				if (HouseInterstitialAds.getInstance() != null) {
					result = HouseInterstitialAds.getInstance().show();
				}
				break;
				
			case AdTypeRewardedAds:
				if (RewardedAds.getInstance() != null) {
					result = RewardedAds.getInstance().show();
				}
				break;
		}
		
		return result;
	}

	@Deprecated
	public void destory() {
		BannerAds.onDestroy();
		RectAds.onDestroy();
		InterstitialAds.onDestroy();
		HouseInterstitialAds.onDestroy();
		RewardedAds.onDestroy();
		AdmobNativeBridge.destroy();
	}

	/**
	 * @param ad_type
	 *            should be one of the bellow:
	 * <p>AdsManager.AD_BANNER</p>
	 * <p>AdsManager.AD_INTERSTITIAL</p>
	 * <p>AdsManager.AD_REWARDED</p>
	 */
	public void removeAd(int ad_type){
		// Only the banner is removed; the other types fall through to an empty case.
		if(!bInited){
			return;
		}
		AdType ad_Type = getAdType(ad_type);
		switch(ad_Type){
		case AdTypeBannerAds:
			if (BannerAds.getInstance() != null) {
				BannerAds.getInstance().remove();
			}
			break;
		case AdTypeInterstitialAds:
		case AdTypeHouseInterstitialAds:
		case AdTypeRewardedAds:
			break;
		}
	}
	
	@Deprecated
	protected void setHidden(int ad_type, boolean bHidden){
		AdType ad_Type = getAdType(ad_type);
		switch(ad_Type){
		case AdTypeBannerAds:
			if (BannerAds.getInstance() != null) {
				BannerAds.getInstance().setVisible(!bHidden);
			}
			break;
		case AdTypeInterstitialAds:
		case AdTypeHouseInterstitialAds:
		case AdTypeRewardedAds:
			break;
		}
	}
	/**
	 * @param ad_type
	 *            should be one of the bellow:
	 * <p>AdsManager.AD_BANNER</p>
	 * <p>AdsManager.AD_INTERSTITIAL</p>
	 * <p>AdsManager.AD_REWARDED</p>
	 * @param bannerType banner layout position
	 */
	public void setBannerPosition(int ad_type, int bannerType){
		// Only banners take a layout; the value is handed to BannerAds unchanged.
		AdType ad_Type = getAdType(ad_type);
		switch(ad_Type){
		case AdTypeBannerAds:
			if (BannerAds.getInstance() != null) {
				BannerAds.getInstance().setLayout(bannerType);
			}
			break;
		case AdTypeInterstitialAds:
		case AdTypeHouseInterstitialAds:
		case AdTypeRewardedAds:
			break;
		}
	}

	/**
	 * Sets an explicit banner position and does not check `bInited`.
	 */
	public void setBannerPositionXY(int x,int y){
		if(BannerAds.getInstance() != null){
			BannerAds.getInstance().setPosition(x,y);
		}
	}

	public void setBannerPositionY(int y){
		if(BannerAds.getInstance() != null){
			BannerAds.getInstance().setPositionVertical(y);
		}
	}
	/**
	 * @param ad_type
	 *            should be one of the bellow:
	 * <p>AdsManager.AD_BANNER</p>
	 * @return size
	 */
	public int getAdBannerWidth(int ad_type){
		// The ad_type argument is not read; the banner view width is always returned, or 0 without
		// a banner singleton.
		if(BannerAds.getInstance() != null){
			return BannerAds.getInstance().getAdViewWidth();
		}
		return 0;
	}
	/**
	 * @param ad_type
	 *            should be one of the bellow:
	 * <p>AdsManager.AD_BANNER</p>
	 * <p>AdsManager.AD_INTERSTITIAL</p>
	 * <p>AdsManager.AD_REWARDED</p>
	 * @return size
	 */
	public int getAdBannerHeight(int ad_type){
		// Same as the width getter: the argument is ignored and the banner height is returned.
		if(BannerAds.getInstance() != null){
			return BannerAds.getInstance().getAdViewHeight();
		}
		return 0;
	}
	/**
	 * @param ad_type
	 *            should be one of the bellow:
	 * <p>AdsManager.AD_BANNER</p>
	 * <p>AdsManager.AD_INTERSTITIAL</p>
	 * <p>AdsManager.AD_REWARDED</p>
	 * @return ad id
	 */
	public String getAdid(int ad_type){
		// Reads the ad id of the singleton's current item; the rewarded case reads no id, so it
		// returns "", and a null id is also turned into "".
		String adid = "";
		AdType ad_Type = getAdType(ad_type);
		switch(ad_Type){
		case AdTypeBannerAds:
			if (BannerAds.getInstance() != null) {
				adid = BannerAds.getInstance().mBanner.getAdId();
			}
			break;
		case AdTypeInterstitialAds:
			if (InterstitialAds.getInstance() != null) {
				adid = InterstitialAds.getInstance().mInterstitial.getAdId();
			}
			break;
		case AdTypeHouseInterstitialAds:
			if (HouseInterstitialAds.getInstance() != null) {
				adid = HouseInterstitialAds.getInstance().mInterstitial.getAdId();
			}
			break;
		case AdTypeRewardedAds:
			RewardedAds.getInstance();
			break;
		}
		
		return adid!=null?adid:"";
	}
	/**
	 * @param adType
	 *            should be one of the bellow:
	 * <p>AdsManager.AD_BANNER</p>
	 * <p>AdsManager.AD_INTERSTITIAL</p>
	 * <p>AdsManager.AD_REWARDED</p>
	 * @return the matching AdType, or AdTypeNone
	 */
	private AdType getAdType(int adType){
		// Compares the int against each AdType's `getValue()` in turn and returns the first match;
		// any value that matches none gives AdTypeNone.
		if(adType == AdType.AdTypeBannerAds.getValue()){
			return AdType.AdTypeBannerAds;
		}else if(adType == AdType.AdTypeInterstitialAds.getValue()){
			return AdType.AdTypeInterstitialAds;
		}else if(adType == AdType.AdTypeHouseInterstitialAds.getValue()){
			return AdType.AdTypeHouseInterstitialAds;
		}else if(adType == AdType.AdTypeRewardedAds.getValue()){
			return AdType.AdTypeRewardedAds;
		}else if(adType == AdType.AdTypeNativeAds.getValue()){
			return AdType.AdTypeNativeAds;
		}else if(adType == AdType.AdTypeNone.getValue()){
			return AdType.AdTypeNone;
		}else if(adType == AdType.AdTypeRectAds.getValue()){
			return AdType.AdTypeRectAds;
		}
		return AdType.AdTypeNone;
	}
	/**
	 * Only the banner has a refresh interval; the value goes to BannerAds as given.
	 */
	public void setRefreshInterval(int ad_type,int refresh){
		AdType ad_Type = getAdType(ad_type);
		switch(ad_Type){
		case AdTypeBannerAds:
			if (BannerAds.getInstance() != null) {
				BannerAds.getInstance().setRefreshInterval(refresh);
			}
			
			break;
		case AdTypeInterstitialAds:
		case AdTypeHouseInterstitialAds:
		case AdTypeRewardedAds:
			break;
		}
	}

	/**
	 * Name of the Unity game object that every message sent through the Unity listener is
	 * addressed to.
	 */
	public String getGameObjName() {
		return gameObjName;
	}

	public void setGameObjName(String gameObjName) {
		this.gameObjName = gameObjName;
	}
	
	/**
	 * Both static helpers pass the context straight to AppUtils.
	 */
	public static void registerContextForBanner(Context context){
		AppUtils.registerContextForBanner(context);
	}
	
	public static void unRegisterContextForBanner(Context context){
		AppUtils.unRegisterContextForBanner(context);
	}
	
	@Override
	public synchronized void onAdsLoaded(AdType adType) {
		TLog.d(TAG,"call back onAdsLoaded----"+adType);
	}
	
	@Override
	public synchronized void onAdsFailed(AdType adType, AdsErrorCode errorCode) {
		TLog.d(TAG,"call back onAdsFailed----"+adType);
	}
	
	@Override
	public synchronized void onAdsClicked(AdType adType) {
		TLog.d(TAG,"call back onAdsClicked----"+adType);
		if(unityMessageListener == null){
			return;
		}
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("ad_type", String.valueOf(adType.getValue()));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		String message = jsonObject.toString();
		unityMessageListener.sendMessage(getGameObjName(), "OnAdsClicked", message);
	}

	@Override
	public void onAdsClickedWithInfo(AdType adType, Object adObj) {

	}

	@Override
	public synchronized void onAdsCollapsed(AdType adType) {
		TLog.d(TAG," call back onAdsCollapsed----"+adType);
		if(unityMessageListener == null){
			return;
		}
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("ad_type", String.valueOf(adType.getValue()));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		String message = jsonObject.toString();
		unityMessageListener.sendMessage(getGameObjName(), "OnAdsCollapsed", message);
	}
	
	@Override
	public synchronized void onAdsExpanded(AdType adType) {
		TLog.d(TAG,"call back onAdsExpanded----"+adType);
		if(unityMessageListener == null){
			return;
		}
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("ad_type", String.valueOf(adType.getValue()));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		String message = jsonObject.toString();
		unityMessageListener.sendMessage(getGameObjName(), "OnAdsExpanded", message);
	}
	
	/**
	 * Sends the same OnAdsExpanded message, with an extra "ad_id" entry when the ad object yields
	 * a non-empty ad unit id.
	 */
	public void onAdsExpandedWithInfo(AdType adType, Object adObj){
		if(unityMessageListener == null){
			return;
		}
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("ad_type", String.valueOf(adType.getValue()));
			String adId = getAdIdFromAdObj(adObj);
			if(!TextUtils.isEmpty(adId)){
				jsonObject.put("ad_id",adId);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		String message = jsonObject.toString();
		unityMessageListener.sendMessage(getGameObjName(), "OnAdsExpanded", message);
	}

	public void onAdsLoadedWithInfo(AdType adType, Object adObj){

	}

	public void onAdsCollapsedWithInfo(AdType adType, Object adObj){

	}

	public void onAdsFailedWithInfo(AdType adType, AdsErrorCode errorCode, Object adObj){

	}
	
	@Override
	public synchronized void onRewarded(String rewardItem, int rewardAmount, boolean skipped) {
		TLog.d(TAG,"call back onRewarded----");
		if(unityMessageListener == null){
			return;
		}
		try{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("item_name", rewardItem);
			jsonObject.put("amount", String.valueOf(rewardAmount));
			jsonObject.put("isskipped", String.valueOf(skipped?1:0));
			String message = jsonObject.toString();
			unityMessageListener.sendMessage(getGameObjName(), "OnRewarded", message);
		}catch(JSONException e){
			e.printStackTrace();
		}
		
	}

	/**
	 * Only SingleBanner and SingleInterstitial carry an ad unit id here; any other object or null
	 * gives null.
	 */
	private String getAdIdFromAdObj(Object adObj){
		if(adObj != null){
			if(adObj instanceof SingleBanner){
				return ((SingleBanner)adObj).getAdUnitId();
			}else if(adObj instanceof SingleInterstitial){
				return ((SingleInterstitial)adObj).getAdUnitId();
			}
		}
		return null;
	}

	/**
	 * Destroys the ad singletons, cancels this instance's timers, tasks and handler messages, then
	 * clears the singleton so the next `getInstance` starts with `bInited` false.
	 */
	public static void destroy(){
		BannerAds.onDestroy();
		InterstitialAds.onDestroy();
		HouseInterstitialAds.onDestroy();
		RewardedAds.onDestroy();
		RectAds.onDestroy();

		if(instance != null){
			instance.releaseTimerAndHandler();
		}

		instance = null;
	}

	/**
	 * True when there is no remote config or the object is neither banner nor interstitial.
	 * Otherwise tablet or phone decides which id string is checked, and an interstitial of type 1
	 * uses the house ids instead of the normal ones.
	 */
	private boolean isRemoteIdNullOrEmpty(Object object){
		AdsRemoteConfig config = AdsManager.getInstance().getRemoteConfig();
		if(config == null) {
			return true;
		}
		Context context = CustomActivityManager.getInstance().getApplicationContext();
		if(object instanceof SingleBanner) {
			if(AppUtils.isTablet(context)){
				return TextUtils.isEmpty(config.getPadBannerIds());
			}else{
				return TextUtils.isEmpty(config.getPhoneBannerIds());
			}
		}else  if(object instanceof SingleInterstitial){
			if(((SingleInterstitial)object).getType() == 1){
				return AppUtils.isTablet(context) ? TextUtils.isEmpty(config.getPadHouseInterstitialIds()):TextUtils.isEmpty(config.getPhoneHouseInterstitialIds());
			}
			else{
				return  AppUtils.isTablet(context) ? TextUtils.isEmpty(config.getPadInterstitialIds()):TextUtils.isEmpty(config.getPhoneInterstitialIds());
			}
		}
		return true;
	}

	/**
	 * True when there is no remote config or the object is neither banner nor interstitial;
	 * otherwise reports whether the queue-1 index list for that kind is empty.
	 */
	private boolean isRemoteQueue1RuleNullOrEmpty(Object object){
		AdsRemoteConfig config = AdsManager.getInstance().getRemoteConfig();
		if(config == null) {
			return true;
		}
		if(object instanceof SingleBanner) {
			return config.getInQ1BannerIndexs().isEmpty();
		}else  if(object instanceof SingleInterstitial){
			if(((SingleInterstitial)object).getType() == 1){
				return config.getHouseInterstitialInQ1Indexs().isEmpty();
			}
			else{
				return config.getNormalInterstitialInQ1Indexs().isEmpty();
			}
		}
		return true;
	}

	/**
	 * The index is zero-based. Without remote ids the first half plus one go to queue 1:
	 * totalCount 5 gives 5/2+1 = 3, so indexes 0–2 join queue 1 and 3–4 queue 2. With remote ids
	 * the remote list holds one-based positions, so a list [1,3] puts indexes 0 and 2 in queue 1.
	 * Rect and reward objects keep the default true.
	 */
	private boolean canCacheInQueue1(int totalCount, int index, Object object) {
		boolean result = true;
		String logType = "Banner";
		if (object instanceof SingleInterstitial) {
			logType = ((SingleInterstitial) object).getType() == 1 ? "House" : "Interstitial";
		} else if (object instanceof SingleRect) {
			logType = "Rect";
		} else if (object instanceof SingleReward) {
			logType = "Reward";
		}

		if (isRemoteIdNullOrEmpty(object)) {
			// Integer division: totalCount 4 gives 4/2+1 = 3, so three of the four ads join queue
			// 1.
			result = index < totalCount / 2 + 1;//first half of ads will be in queue1
			TLog.d(AdsManager.class.getSimpleName(),"Local Queue Rule -> " + logType + " Local ID" + (index + 1) + (result ? " in Queue1 " : " in Queue2"));
		} else {
			// remote config decides which indexes go to queue1
			String remoteIdLabel = " Remote ID:";
			if (object instanceof SingleBanner) {
				List<Integer> queue1List = AdsManager.getInstance().getRemoteConfig().getInQ1BannerIndexs();
				result =  queue1List.contains(index + 1);
				TLog.d(AdsManager.class.getSimpleName(),"Remote Queue Rule ->" + logType + remoteIdLabel + ((SingleBanner) object).getAdUnitId() + ",index = " + (index + 1) + (result ? " in Queue1 " : " in Queue2"));
			} else if (object instanceof SingleInterstitial) {
				SingleInterstitial interstitial = ((SingleInterstitial) object);
				List<Integer> queue1List = interstitial.getType() == 1 ? AdsManager.getInstance().getRemoteConfig().getHouseInterstitialInQ1Indexs() : AdsManager.getInstance().getRemoteConfig().getNormalInterstitialInQ1Indexs();
				result =  queue1List.contains(index + 1);
				TLog.d(AdsManager.class.getSimpleName(),"Remote Queue Rule ->" + logType + remoteIdLabel + interstitial.getAdUnitId() + ",index = " + (index + 1) + (result ? " in Queue1 " : " in Queue2"));
			}
		}
		return result;
	}

	/**
	 * Only banners and interstitials are placed; any other object is ignored. Each item goes to
	 * queue 1 or queue 2 of its kind, and `contains` keeps an item from being added twice. Type 1
	 * interstitials use the house lists.
	 */
	public synchronized void cacheToQueue(int totalAdsCount, Object adLoadItemObj) {
		if (adLoadItemObj == null)
			return;

		if (adLoadItemObj instanceof SingleBanner) {
			SingleBanner bannerItem = ((SingleBanner) adLoadItemObj);
			if (canCacheInQueue1(totalAdsCount,bannerItem.getIndex(),adLoadItemObj)) {
				if (!cacheBannersQueue.contains(adLoadItemObj)) {
					cacheBannersQueue.add(bannerItem);
				}
			} else {
				if (!cacheBannersQueue2.contains(adLoadItemObj)) {
					cacheBannersQueue2.add(bannerItem);
				}
			}
		} else if (adLoadItemObj instanceof SingleInterstitial) {
			SingleInterstitial singleInterstitial = ((SingleInterstitial) adLoadItemObj);
			int index = singleInterstitial.getIndex();
			if(singleInterstitial.getType() == 1) {
				if (canCacheInQueue1(totalAdsCount,index,adLoadItemObj)) {
					if (!cacheHouseInterstitialsQueue.contains(adLoadItemObj)) {
						cacheHouseInterstitialsQueue.add(singleInterstitial);
					}
				} else {
					if (!cacheHouseInterstitialsQueue2.contains(adLoadItemObj)) {
						cacheHouseInterstitialsQueue2.add(singleInterstitial);
					}
				}
			}
			else{
				if (canCacheInQueue1(totalAdsCount,index,adLoadItemObj)) {
					if (!cacheInterstitialsQueue.contains(adLoadItemObj)) {
						cacheInterstitialsQueue.add(singleInterstitial);
					}
				} else {
					if (!cacheInterstitialsQueue2.contains(adLoadItemObj)) {
						cacheInterstitialsQueue2.add(singleInterstitial);
					}
				}
			}
		}
	}

	/**
	 * An item is removed from both queues of its kind, so the caller need not know which queue
	 * holds it; a house interstitial is told apart by type 1.
	 */
	public synchronized void removeFromQueue(Object adLoadItemObj){
		if (adLoadItemObj == null) {
			return;
		}
		
		if(adLoadItemObj instanceof SingleBanner) {
			if(cacheBannersQueue.contains(adLoadItemObj)) {
				cacheBannersQueue.remove(adLoadItemObj);
			}
			if(cacheBannersQueue2.contains(adLoadItemObj)) {
				cacheBannersQueue2.remove(adLoadItemObj);
			}
		}
		if (adLoadItemObj instanceof SingleInterstitial) {
			SingleInterstitial singleInterstitial = ((SingleInterstitial)adLoadItemObj);
			
			if(singleInterstitial.getType() != 1){
				if(cacheInterstitialsQueue.contains(adLoadItemObj)) {
					cacheInterstitialsQueue.remove(adLoadItemObj);
				}
				if(cacheInterstitialsQueue2.contains(adLoadItemObj)) {
					cacheInterstitialsQueue2.remove(adLoadItemObj);
				}
			}else {
				if(cacheHouseInterstitialsQueue.contains(adLoadItemObj)) {
					cacheHouseInterstitialsQueue.remove(adLoadItemObj);
				}	
				if(cacheHouseInterstitialsQueue2.contains(adLoadItemObj)) {
					cacheHouseInterstitialsQueue2.remove(adLoadItemObj);
				}
			}
			
		}

		if(adLoadItemObj instanceof SingleReward){
			if(cacheRewardsQueue.contains(adLoadItemObj)) {
				cacheRewardsQueue.remove(adLoadItemObj);
			}
			if(cacheRewardsQueue2.contains(adLoadItemObj)) {
				cacheRewardsQueue2.remove(adLoadItemObj);
			}
		}

		if(adLoadItemObj instanceof SingleRect){
			if(cacheRectsQueue.contains(adLoadItemObj)) {
				cacheRectsQueue.remove(adLoadItemObj);
			}
			if(cacheRectsQueue2.contains(adLoadItemObj)) {
				cacheRectsQueue2.remove(adLoadItemObj);
			}
		}
	}

	/**
	 * Allows a request if none has been made yet or at least mQ1Q2Interval seconds have passed,
	 * e.g. 3 requires 3000 ms since the last one.
	 */
	private boolean canDoAdsReq(long lastReqTime){
		return (lastReqTime == -1 || ((System.currentTimeMillis() - lastReqTime >= mQ1Q2Interval*1000)));
	}

	/**
	 * Called once per queue tick with that queue's head. In the background the item stays in place
	 * so a later tick retries it. An active item that `pickFromQueue` accepts is removed, which
	 * makes the next item the head. An inactive or refused item stays and blocks the queue until
	 * it changes.
	 */
	private void doBannerReq(SingleBanner bannerItem, int typeOfQueueId){
		if(bannerItem == null) return;
		if(CustomActivityManager.getInstance().isAppBackground()) {
			TLog.d("BannerLog", "App in background? " + "Queue_" + typeOfQueueId + "\'s timer keeps running to wait for Banner Ads resume!");
			return;
		}

		if(bannerItem.isActive()) {
			// ads request should be controlled by single ads,so we don't check it here
			if(bannerItem.pickFromQueue(typeOfQueueId)) {
				TLog.d("BannerLog", "Ad_" + (bannerItem.getIndex() + 1) + " is removed from queue_" + typeOfQueueId);
				removeFromQueue(bannerItem);
				return;
			}
			TLog.d("BannerLog", "Ad_" + (bannerItem.getIndex() + 1) + " can not be removed from queue_" + typeOfQueueId + ",since request was canceled!");
		}
	}

	private void doRewardReq(SingleReward rewardAdItem){
	}

	private void doRectReq(SingleRect rectAdItem){
	}

	/**
	 * Same flow as `doBannerReq`, with the log tag taken from the interstitial item.
	 */
	private void doInterstitialReq(SingleInterstitial interstitialItem,int typeOfQueueId){
		if(interstitialItem == null) return;
		String tag = SingleInterstitial.getLogTag(interstitialItem);

		if(CustomActivityManager.getInstance().isAppBackground()) {
			TLog.d(tag, "App in background? " + "Queue_" + typeOfQueueId + "\'s timer keeps running to wait for Interstitial Ads resume!");
			return;
		}

		if(interstitialItem.isActive()) {
			// ads request should be controlled by single ads,so we don't check it here
			if(interstitialItem.pickFromQueue(typeOfQueueId)){
				removeFromQueue(interstitialItem);
				TLog.d(tag,"Ad_" + (interstitialItem.getIndex() + 1) + " is removed from queue_"+typeOfQueueId);
				return;
			}
			TLog.d(tag,"Ad_" + (interstitialItem.getIndex() + 1) + " can not be removed from queue_"+typeOfQueueId+",since request was canceled!");
		}
	}

	/**
	 * Converts an interval in seconds to the first-run delay in milliseconds, e.g. 10 gives 10000.
	 */
	private long getFirstTime(int interval){
		return interval*1000;
	}



	/**
	 * The head of a queue, or null when it is empty. It is read under the lock that cacheToQueue
	 * and removeFromQueue hold, as the timers run on pool threads.
	 */
	private synchronized <T> T headOfQueue(List<T> queue) {
		return queue.isEmpty() ? null : queue.get(0);
	}

	/**
	 * Queue-1 dispatcher for banner-style ads, called by the scheduled tasks and the handler; the
	 * head is read under the lock, then handled outside it.
	 */
	private void handleBannerRequestInQueue(int adsType){
			switch (adsType){
			case AD_BANNER:
				doBannerReq(headOfQueue(cacheBannersQueue),1);
				break;

				case AD_RECT:
					doRectReq(headOfQueue(cacheRectsQueue));
					break;
			}



	}

	/**
	 * Queue-2 counterpart, passing queue id 2 so the item can tell which queue picked it.
	 */
	private void handleBannerRequestInQueue2(int adsType){
			switch (adsType){
			case AD_BANNER:
				doBannerReq(headOfQueue(cacheBannersQueue2),2);
				break;

			case AD_RECT:
				doRectReq(headOfQueue(cacheRectsQueue2));
				break;
			}
	}

	/**
	 * Queue-1 dispatcher for interstitials, house interstitials and rewards; both interstitial
	 * kinds share `doInterstitialReq`, each with its own list.
	 */
	private void handleInterstitialRequestInQueue(int adsType){
			switch (adsType){
			case AD_INTERSTITIAL:
				doInterstitialReq(headOfQueue(cacheInterstitialsQueue),1);
				break;

			case AD_HOUSE_INTERSITIAL:
				doInterstitialReq(headOfQueue(cacheHouseInterstitialsQueue),1);
				break;

				case AD_REWARDED:
					doRewardReq(headOfQueue(cacheRewardsQueue));
					break;
			}
	}

	/**
	 * Queue-2 counterpart of the interstitial dispatcher.
	 */
	private void handleInterstitialRequestInQueue2(int adsType){
			switch (adsType){
			case AD_INTERSTITIAL:
				doInterstitialReq(headOfQueue(cacheInterstitialsQueue2),2);
				break;

			case AD_HOUSE_INTERSITIAL:
				doInterstitialReq(headOfQueue(cacheHouseInterstitialsQueue2),2);
				break;

				case AD_REWARDED:
					doRewardReq(headOfQueue(cacheRewardsQueue2));
					break;
			}
	}

	/**
	 * Stops all queue scheduling: Timers are purged and cancelled, and scheduled tasks are
	 * cancelled with false, so a tick already running finishes but none start again. The listed
	 * pending handler messages are removed before the handler is dropped. Every field is set to
	 * null so `initHandler` and the init*QueueTimer methods can create new ones.
	 */
	private void releaseTimerAndHandler(){
		if(mBannerQueue1Timer != null){
			mBannerQueue1Timer.purge();
			mBannerQueue1Timer.cancel();
			mBannerQueue1Timer = null;
		}
		if(mBannerQueue2Timer != null){
			mBannerQueue2Timer.purge();
			mBannerQueue2Timer.cancel();
			mBannerQueue2Timer = null;
		}
		if(mInterstitialQueue1Timer != null){
			mInterstitialQueue1Timer.purge();
			mInterstitialQueue1Timer.cancel();
			mInterstitialQueue1Timer = null;
		}
		if(mInterstitialQueue2Timer != null){
			mInterstitialQueue2Timer.purge();
			mInterstitialQueue2Timer.cancel();
			mInterstitialQueue2Timer = null;
		}

		if(mBannerQueue1Future != null){
			mBannerQueue1Future.cancel(false);
			mBannerQueue1Future = null;
		}
		if(mBannerQueue2Future != null){
			mBannerQueue2Future.cancel(false);
			mBannerQueue2Future = null;
		}
		if(mInterstitialQueue1Future != null){
			mInterstitialQueue1Future.cancel(false);
			mInterstitialQueue1Future = null;
		}
		if(mInterstitialQueue2Future != null){
			mInterstitialQueue2Future.cancel(false);
			mInterstitialQueue2Future = null;
		}

		if(mHouseInterstitialQueue1Future != null){
			mHouseInterstitialQueue1Future.cancel(false);
			mHouseInterstitialQueue1Future = null;
		}

		if(mHouseInterstitialQueue2Future != null){
			mHouseInterstitialQueue2Future.cancel(false);
			mHouseInterstitialQueue2Future = null;
		}

		if(mHandler != null){
			mHandler.removeMessages(70002);
			mHandler.removeMessages(70003);
			mHandler.removeMessages(70004);
			mHandler.removeMessages(70005);
			mHandler = null;
		}
	}

	/**
	 * Each call schedules a new queue-1 and queue-2 task for the type and stores them in that
	 * type's future fields; other flags do nothing.
	 */
	public void startQueueTimer(int type){
		switch (type){
			case AD_BANNER:
				initBannerQueueTimer();
				break;
			case AD_INTERSTITIAL:
				initInterstitialQueueTimer();
				break;
			case AD_HOUSE_INTERSITIAL:
				initHouseInterstitialQueueTimer();
				break;
		}
	}


	/**
	 * Refreshes the intervals from the remote config just before scheduling. mQ1Q2Interval is
	 * copied as given, while a queue timer is only taken when positive, e.g. banner timer 1 = 15
	 * and timer 2 = -1 give ticks every 15 s and 10 s.
	 */
	private void initAllIntervalValues(){
		if(mAdsRemoteConfig != null){
			mQ1Q2Interval = mAdsRemoteConfig.getRequestTimeInterval();

			// A timer the remote config lacks reads -1: keep the current value then.
			if (mAdsRemoteConfig.getBannerQueueTimer1() > 0) mBannerQ1Interval = mAdsRemoteConfig.getBannerQueueTimer1();
			if (mAdsRemoteConfig.getBannerQueueTimer2() > 0) mBannerQ2Interval = mAdsRemoteConfig.getBannerQueueTimer2();

			if (mAdsRemoteConfig.getInterstitalQueueTimer1() > 0) mInterstitialQ1Interval = mAdsRemoteConfig.getInterstitalQueueTimer1();
			if (mAdsRemoteConfig.getInterstitalQueueTimer2() > 0) mInterstitialQ2Interval = mAdsRemoteConfig.getInterstitalQueueTimer2();
		}

	}
	/**
	 * Two independent fixed-rate tasks on the shared scheduled pool, each with a first delay equal
	 * to its period, so the first banner pick happens one full interval after scheduling.
	 */
	private void initBannerQueueTimer(){
		// banner timer queue1
		initAllIntervalValues();

		mBannerQueue1Future = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
			public void run() {
				handleBannerRequestInQueue(AD_BANNER);
			}
		}, getFirstTime(mBannerQ1Interval), mBannerQ1Interval * 1000, TimeUnit.MILLISECONDS);

		//banner timer queue2
		mBannerQueue2Future = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
			public void run() {
				handleBannerRequestInQueue2(AD_BANNER);
			}
		}, getFirstTime(mBannerQ2Interval), mBannerQ2Interval * 1000, TimeUnit.MILLISECONDS);
	}

	/**
	 * Same scheme for normal interstitials, using the interstitial intervals.
	 */
	private void initInterstitialQueueTimer() {
		// interstitial timer queues
		initAllIntervalValues();
		mInterstitialQueue1Future = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
			public void run() {
				handleInterstitialRequestInQueue(AD_INTERSTITIAL);
			}
		}, getFirstTime(mInterstitialQ1Interval), mInterstitialQ1Interval * 1000, TimeUnit.MILLISECONDS);
		mInterstitialQueue2Future = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
			public void run() {
				handleInterstitialRequestInQueue2(AD_INTERSTITIAL);
			}
		}, getFirstTime(mInterstitialQ2Interval), mInterstitialQ2Interval * 1000, TimeUnit.MILLISECONDS);
	}

	/**
	 * House interstitials reuse the normal interstitial intervals and have their own future
	 * fields.
	 */
	private void initHouseInterstitialQueueTimer()
	{
		initAllIntervalValues();
		mHouseInterstitialQueue1Future = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
			public void run() {
				handleInterstitialRequestInQueue(AD_HOUSE_INTERSITIAL);
			}
		}, getFirstTime(mInterstitialQ1Interval), mInterstitialQ1Interval * 1000, TimeUnit.MILLISECONDS);
		mHouseInterstitialQueue2Future = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
			public void run() {
				handleInterstitialRequestInQueue2(AD_HOUSE_INTERSITIAL);
			}
		}, getFirstTime(mInterstitialQ2Interval), mInterstitialQ2Interval * 1000, TimeUnit.MILLISECONDS);
	}

	/**
	 * Restarts scheduling for banners, interstitials and house interstitials together; used when
	 * ads are recovered.
	 */
	private void initTimers(){
		initBannerQueueTimer();
		initInterstitialQueueTimer();
		initHouseInterstitialQueueTimer();
	}

	/**
	 * Builds the handler only once, on the main looper, so its messages run the queue handlers on
	 * the UI thread. Codes 70002–70007 map in turn to banner queue 1 and 2, interstitial queue 1
	 * and 2, and house interstitial queue 1 and 2.
	 */
	private void initHandler(){
		if(mHandler == null) {
			mHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);

					switch (msg.what) {
						case 70002:
							handleBannerRequestInQueue(AD_BANNER);
							break;

						case 70003:
							handleBannerRequestInQueue2(AD_BANNER);
							break;

						case 70004:
							handleInterstitialRequestInQueue(AD_INTERSTITIAL);
							break;

						case 70005:
							handleInterstitialRequestInQueue2(AD_INTERSTITIAL);
							break;

						case 70006:
							handleInterstitialRequestInQueue(AD_HOUSE_INTERSITIAL);
							break;

						case 70007:
							handleInterstitialRequestInQueue2(AD_HOUSE_INTERSITIAL);
							break;
					}
				}
			};
		}
	}

	/**
	 * Acts only after `setup` and only if ads were interrupted: it clears the flag, rebuilds the
	 * handler, restarts all queue tasks, then lets each ad singleton resume its requests.
	 */
	public void recoveryAds(){
		if(!bInited){
			return;
		}

		if(mAdsInterrupted){
			mAdsInterrupted = false;

			initHandler();
			initTimers();
			BannerAds.getInstance().recoveryRequests();
			InterstitialAds.getInstance().recoveryRequests();
			HouseInterstitialAds.getInstance().recoveryRequests();
			RectAds.getInstance().recoveryRequests();
			RewardedAds.getInstance().recoveryRequests();
		}
	}

	/**
	 * Acts only after `setup` and only once per interruption: it sets the flag that makes `showAd`
	 * fail, cancels all queue scheduling, then tells each ad singleton to stop its requests.
	 */
	public void interruptAds(){
		if(!bInited){
			return;
		}

		if(!mAdsInterrupted){
			mAdsInterrupted = true;

			releaseTimerAndHandler();
			BannerAds.getInstance().interruptRequests();
			InterstitialAds.getInstance().interruptRequests();
			HouseInterstitialAds.getInstance().interruptRequests();
			RectAds.getInstance().interruptRequests();
			RewardedAds.getInstance().interruptRequests();
		}
	}

	public boolean isAdsInterrupted(){
		return mAdsInterrupted;
	}

	/**
	 * A stored "tag_for_child" JSON value, if it parses, wins. Otherwise the settings come from
	 * manifest meta-data, where exactly "true" sets the child-directed tag to TRUE and any other
	 * non-empty value sets FALSE, while missing entries keep AdDFF's defaults. The result is
	 * applied to every later MobileAds request.
	 */
	private void tagForChildAdsConfiguration(){
		String storedJson = BaseInternalManager.getLocalValue("tag_for_child");
		AdDFF config = null;
		if(!TextUtils.isEmpty(storedJson)){
			config = AppUtils.fromJson(storedJson,AdDFF.class);
		}

		if(config == null){
			config = new AdDFF();
			Context  context = CustomActivityManager.getInstance().getApplicationContext();
			if(context != null){
				String maxAdContentRating = AppUtils.getMetaData(context,"DFF_MaxAdContentRating");
				if(!TextUtils.isEmpty(maxAdContentRating)){
					config.setMaxAdContentRating(maxAdContentRating);
				}

				String enable = AppUtils.getMetaData(context,"DFF_TagForChildren");
				if( !TextUtils.isEmpty(enable)){
					if("true".equals(enable)){
						config.setTagForChildDirectedTreatment(AdDFF.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE);
					}else{
						config.setTagForChildDirectedTreatment(AdDFF.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE);
					}
				}
			}
		}

		TLog.i(TAG,"tagForChildAdsConfiguration:TAG_FOR_CHILD_DIRECTED_TREATMENT = "+config.getTagForChildDirectedTreatment()+" MAX_AD_CONTENT_RATING = "+config.getMaxAdContentRating());
		// Set max ad content rating
		RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
				.setTagForChildDirectedTreatment(config.getTagForChildDirectedTreatment())
				.setMaxAdContentRating(config.getMaxAdContentRating())
				.build();

		MobileAds.setRequestConfiguration(requestConfiguration);
	}
}
