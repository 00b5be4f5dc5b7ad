/*
 * Loads an icon banner: a JSON config listing apps and a button image is read from local storage,
 * and each image is cached in the app files directory under a name made from the MD5 of its URL.
 * download() queues one background fetch per image, and onSuccess gathers the cached paths into
 * the shared IconsReultBean. Once the button and every app icon are present, it saves the config
 * as the last complete one and tells the listener. With no current config, that saved config is
 * parsed instead and its paths are rebuilt from the cache without network. Clicks open the app's
 * store page, and impressions and clicks are sent as analytics events.
 */
package com.common.android.ads.platform.multiple.iconbanner;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.common.android.InternalInterfaceManager;
import com.common.android.analyticscenter.AnalyticsManager;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.common.android.moregame.AppsBean;
import com.common.android.moregame.ImageLoadListener;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MD5Util;
import com.common.android.utils.MkSDK;
import com.common.android.utils.PlatformCode;
import com.common.android.utils.TLog;
import com.common.android.utils.Utils;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class IconsBannerHelper implements ImageLoadListener {
	/**
	 * Created lazily by getInstance and cleared by destroy or destory, after which the next
	 * getInstance builds a fresh helper with empty results.
	 */
	protected static IconsBannerHelper instance;

	protected Context mContext;
	/**
	 * 默认平台为32
	 */
	protected static int mPlatform = PlatformCode.GOOGLE_PLAY;

	private static final String TAG = "IconBanner";
	private static final String extMoreGameUrlReferrer = "&referrer=utm_source%3Diconbanner%26utm_medium%3D";
	private static final String extMoreGameUrlCampaign = "%26utm_campaign%3D";
	/**
	 * Rebuilt on every click, so it only ever holds the suffix for the most recent click.
	 */
	private String extMoreGameUrl = null;

	/**
	 * 来源标签
	 */
	public static final int LOAD_LOCAL = 1;// 表示是本地配置的Icons
	public static final int LOAD_REMOTE = 2;// 远程下发的配置信息。

	/**
	 * 1:表示本地配置的，2：远程下发的配置信息。
	 */
	private int mLoadType = LOAD_REMOTE;

	/**
	 * Replaced by download and by parseWithLocal; isFinishedIconDownload compares the stored icons
	 * against its app count.
	 */
	protected IconsBean mIconsBean = null;
	/**
	 * A fresh object is made at the start of each download or local parse, so paths from an
	 * earlier config are dropped.
	 */
	protected IconsReultBean iconsReultBean = new IconsReultBean();

	private File dirFile = null;
	private final String MOREGAME_PICTURE_CONFIG = "MOREGAME_PICTURE_CONFIG";
	private final String JSON = "json";
	private SharedPreferences sharedPreferences = null;
	private String mUrl = null;

	/**
	 * 下载图片的类型标签，用作存入IconsReultBean时的区分。
	 */
	public static final String TAG_APP = "app";
	/**
	 * These tags route each finished image in onSuccess to its field; download uses only the
	 * button and app tags, with index -1 for the button.
	 */
	public static final String TAG_BTN_IMG = "btn_img";
	public static final String TAG_DEFAULT_APP_ICON = "default_app_icon";
	public static final String TAG_SECONDARY_BTN_IMG = "secondary_btn_img";

	// 请求图片失败的情况下异常采用的num(默认值)
	private Integer mExceptionIndex = 0;
	public static final String KEY_LAST_MOREGAME_JSON = "LastMoreGameJson";
	/**
	 * Holds the JSON of the last config whose images all arrived; exceptionNotify falls back to
	 * it.
	 */
	private static final String KEY_LAST_ICON_BANNER_JSON = "LastIconBannerJson";

	/**
	 * 是否从GP返回。
	 */
	private boolean bBackFromGP = false;

	public static final String ICON_BANNER_EVENT_IMPRESSION = "icon_banner_impression";//图标曝光事件
	public static final String ICON_BANNER_EVENT_CLICK = "icon_banner_click";//图标点击事件
	public static final String ICON_BANNER_EVENT_SHOW = "icon_banner_show";//第二按钮展示事件

	public static final String MORE_GAME_EVENT_PARAM_SHOW = "show";
	public static final String MORE_GAME_EVENT_PARAM_ICON = "icon";
	public static final String MORE_GAME_EVENT_PARAM_STORE_ID = "store_id";

	/**
	 * isPicFormatRight accepts a cached file only when its path ends with one of these names.
	 */
	public static final String TYPE_GIF = "gif";
	public static final String TYPE_UNKNOWN = "unknown";
	public static final String TYPE_BMP = "bmp";
	public static final String TYPE_PNG = "png";
	public static final String TYPE_JPG = "jpg";



	private String gameObjName;
	private UnityMessageListener unityMessageListener;


	public IconsReultBean getIconsReultBean() {
		return iconsReultBean;
	}

	/**
	 *
	 * @param context
	 *            上下文，一般都是传递当前的Activity对象
	 */
	protected IconsBannerHelper(Context context) {
		// 如果传递是当前的上下文是Activity，通过getApplicationContext方法，返回一个应用的上下文Context
		// application context 的生命周期伴随着应用一样长
		// activity context 会伴随着activity的销毁而销毁
		if (context instanceof Activity) {
			// Because this is the application context, starting an activity from it needs
			// FLAG_ACTIVITY_NEW_TASK, which the click handler adds.
			mContext = context.getApplicationContext();
		} else {
			mContext = context;
		}

		// Context.getFilesDir()
		// 该方法通常返回一个File，它表示当前应用程序的数据区。
		// 通过该方法可以获取当前应用程序的files目录的路径。

		dirFile = MkSDK.getInstance().getApplication().getApplicationContext().getFilesDir();
	}

	/**
	 * The context only matters on the first call; later calls return the existing helper whatever
	 * context they pass.
	 */
	public static IconsBannerHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (IconsBannerHelper.class) {

				if (instance == null) {
					instance = new IconsBannerHelper(context);
				}
			}
		}
		return instance;
	}

	/**
	 * onAdsLoadFailed can fire once per failed image, so a listener may hear several failures for
	 * one download.
	 */
	public interface IconsBannerListener {
		public void onAdsLoaded();

		public void onAdsLoadFailed(String errorMsg);

	}

	private IconsBannerListener mIconsBannerListener;

	public IconsBannerListener getIconsBannerListener() {
		return mIconsBannerListener;
	}

	public void setIconsBannerListener(IconsBannerListener iconsBannerListener) {
		mIconsBannerListener = iconsBannerListener;
	}

	public static int getPlatform() {
		return mPlatform;
	}

	/**
	 * Static, so the value is shared by every helper and survives destroy.
	 */
	public static void setPlatform(int platform) {
		IconsBannerHelper.mPlatform = platform;
	}

	public boolean isBackFromGP() {
		return bBackFromGP;
	}

	public void setBackFromGP(boolean bBackFromGP) {
		this.bBackFromGP = bBackFromGP;
	}

	/**
	 * The index must lie within the current app list, as get throws otherwise; with no config or
	 * no apps nothing is sent.
	 */
	public void moreGameIconChanged(int index) {
		if (mIconsBean != null && mIconsBean.apps != null && !mIconsBean.apps.isEmpty()) {
			AppsBean appsBean = mIconsBean.apps.get(index);
			//通知服务器图标展示事件
			sendIconBannerEvent(ICON_BANNER_EVENT_IMPRESSION, appsBean);
		}
	}

	/**
	 * Impression and click events carry the app's icon name and store id; any other name, the show
	 * event included, is sent with an empty map.
	 */
	private void sendIconBannerEvent(String eventName, AppsBean appsBean) {
		HashMap<String, String> params = new HashMap<String, String>();
		if (ICON_BANNER_EVENT_IMPRESSION.equals(eventName) ||
				ICON_BANNER_EVENT_CLICK.equals(eventName)) {
			params.put(MORE_GAME_EVENT_PARAM_ICON, appsBean.icon_name);
			params.put(MORE_GAME_EVENT_PARAM_STORE_ID, appsBean.bundle_id);
		} else if (ICON_BANNER_EVENT_SHOW.equals(eventName)) {

		}
		AnalyticsManager.getInstance().sendEventByMap(eventName, params);
	}

	/**
	 * Sends the click event, then opens the app's store page; the index follows the same range
	 * rule as moreGameIconChanged.
	 */
	public void clickedIconWithIndexInfo(int index) {
		if (mIconsBean != null && mIconsBean.apps != null && !mIconsBean.apps.isEmpty()) {
			AppsBean appsBean = mIconsBean.apps.get(index);
			sendIconBannerEvent(ICON_BANNER_EVENT_CLICK, appsBean);
			// With package com.example.game and icon_name abc this yields
			// &referrer=utm_source%3Diconbanner%26utm_medium%3Dcom.example.game%26utm_campaign%3Dabc,
			// appended to both links below.
			extMoreGameUrl = extMoreGameUrlReferrer + mContext.getPackageName() + extMoreGameUrlCampaign + appsBean.icon_name;
			TLog.d(TAG, "More game ext = " + extMoreGameUrl);

			// Only logged; the link is still built and opened with an empty campaign value.
			if (TextUtils.isEmpty(appsBean.icon_name)) {
				Log.e(TAG, "icon index = " + index + " icon_name is null");
			}

			String findUrl = "market://details?id=" + appsBean.bundle_id + extMoreGameUrl;
			TLog.d(TAG, "Clicked TO Martket, url = " + findUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(findUrl));

			// Try Google play
			PackageManager pkgMan = mContext.getPackageManager();
			// Of all activities that handle the market link, only the Play Store package is taken;
			// other handlers are passed over.
			List<ResolveInfo> googlePlayApps = pkgMan.queryIntentActivities(intent, 0);
			boolean found = false;
			for (ResolveInfo resInfo : googlePlayApps) {
				if (resInfo.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
					String packageName = resInfo.activityInfo.applicationInfo.packageName;
					String className = resInfo.activityInfo.name;
					found = true;
					ComponentName componentName = new ComponentName(packageName, className);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Pinning the component means the system opens the Play Store directly instead
					// of offering a chooser.
					intent.setComponent(componentName);
					CustomActivityManager.getInstance().setWillIgnoreResumeFlag(true);
					mContext.startActivity(intent);
					break;
				}
			}

			// Try browser
			if (!found) {
				String googleUrl = "https://play.google.com/store/apps/details?id=" + appsBean.bundle_id + extMoreGameUrl;
				TLog.d(TAG, "Clicked TO Browser, url = " + googleUrl);
				InternalInterfaceManager.getInstance().openUrlInAPP(googleUrl);
			}
		}
	}

	/**
	 * Complete means a button path is set and the icon map holds exactly one entry per app;
	 * mIconsBean must already be parsed. With three apps and icons 0 and 2 stored, the size 2
	 * differs from 3, so the result is false.
	 */
	private boolean isFinishedIconDownload() {

		if (iconsReultBean == null) {
			return false;
		}

		if (TextUtils.isEmpty(iconsReultBean.buttonImagePath)) {
			return false;
		}

		if (iconsReultBean.IconsPath == null || iconsReultBean.IconsPath.isEmpty() || iconsReultBean.IconsPath.size() != mIconsBean.apps.size()) {
			return false;
		}

		return true;
	}

	/**
	 * Rebuilds the result from a saved config without downloading: http URLs map to the same cache
	 * path download would use, and other values are kept as given paths.
	 */
	private void parseWithLocal(String jsonMessage) {

		if (TextUtils.isEmpty(jsonMessage)) {
			// 没有内容就没有必要做任何的配置了。
			return;
		}

		// 本地默认配置的数据先解析。这时候的加载类型是本地加载的。
		mIconsBean = AppUtils.fromJson(jsonMessage, IconsBean.class);

		iconsReultBean = new IconsReultBean();
		// Local mode makes the path getters skip their file-existence checks; only this method
		// assigns mLoadType, so it stays local from then on.
		mLoadType = LOAD_LOCAL;

		// 按钮图片
		if (mIconsBean.btn_img.startsWith("http")) {
			iconsReultBean.buttonImagePath = parseUrlToFilePath(mIconsBean.btn_img);
		} else {
			iconsReultBean.buttonImagePath = mIconsBean.btn_img;
		}

		// 生成ApplicationImage IconsPaths
		iconsReultBean.IconsPath.clear();
		for (int i = 0; i < mIconsBean.apps.size(); i++) {
			final AppsBean appsBean = mIconsBean.apps.get(i);
			// Keys are the app indices 0 to n-1, the same keys onSuccess uses, so getIconsPath
			// reads them back in order.
			if (appsBean.icon.startsWith("http")) {
				iconsReultBean.IconsPath.put(i, parseUrlToFilePath(appsBean.icon));
			} else {
				// 兼容内部配置
				iconsReultBean.IconsPath.put(i, appsBean.icon);
			}
		}

		// Unlike onSuccess, a complete local parse notifies without saving the config again.
		if (isFinishedIconDownload()) {
			notifyUpdateUI();
			if (getIconsBannerListener() != null) {
				getIconsBannerListener().onAdsLoaded();
			}
		}

	}

	/**
	 * Fetches run in parallel on the pool, so onSuccess and onFail arrive in any order from worker
	 * threads.
	 */
	public void download() {

		String json = BaseInternalManager.getLocalValue("custom_icon_banner");

		if (!TextUtils.isEmpty(json)) {

			mIconsBean = AppUtils.fromJson(json, IconsBean.class);
			// A fresh result keeps isFinishedIconDownload false until this round's button and
			// every icon are stored again.
			iconsReultBean = new IconsReultBean();

			downLoadImage(mContext, mIconsBean.btn_img, TAG_BTN_IMG, -1, this);

			for (int i = 0; i < mIconsBean.apps.size(); i++) {
				final AppsBean appsBean = mIconsBean.apps.get(i);
				downLoadImage(mContext, appsBean.icon, TAG_APP, i, this);
			}
		} else {
			//需要重新处理本地配置。
			exceptionNotify();
			onFail(new Exception("custom_icon_banner is empty"));
		}
	}

	private void downLoadImage(final Context context, final String url, final String tag, final int fileIndex, final ImageLoadListener imageListener) {
		BaseInternalManager.getInstance().getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				// The path depends only on the URL, so the same URL always maps to the same file
				// and a later run finds it.
				final File file = new File(parseUrlToFilePath(url));

				if(file.exists()){
					// A cached file is reused only if its leading bytes match the type its suffix
					// names; otherwise it is deleted and fetched again.
					if(isPicFormatRight(file.getAbsolutePath())){
						imageListener.onSuccess(tag,fileIndex,file);
						TLog.e(TAG, "file already exists:" + file.getAbsolutePath());
						return;
					}else{
						TLog.e(TAG, "file is alreday existed,maybe not a picture or the suffix is wrong!!");
						file.delete();
					}
				}
				try {
					// Blocks this worker until Glide returns its own cached file, which is then
					// copied to the path derived from the URL so later runs find it there. A failed
					// copy is reported as a failure.
					File result = Glide.with(context)
							.asFile()
							.load(url)
							.submit()
							.get();
					if(Utils.copyFile(result,file) && imageListener != null){
						imageListener.onSuccess(tag,fileIndex,file);
						TLog.e(TAG, "download success:" + file.getAbsolutePath());
					} else if (imageListener != null) {
						imageListener.onFail(new IOException("copy failed: " + file.getAbsolutePath()));
					}
				} catch (Exception e) {

					if (imageListener != null) {

						TLog.e(TAG, "download failed:" + e.getMessage());

						imageListener.onFail(e);
					}

				}
			}
		});
	}

	/**
	 * 获取图片后缀
	 * 
	 * @param srcExt
	 * @return
	 */
	private String getExt(String srcExt) {

		// Receives the text from the URL's last dot and keeps a known image suffix in lower case:
		// .PNG?v=2 gives .png, while .webp, or a dot in the host as in .com/icon, gives an empty
		// suffix.
		if (TextUtils.isEmpty(srcExt)) {
			return "";
		}

		String exts = srcExt.toLowerCase();

		if (exts.startsWith(".png")) {
			return ".png";
		} else if (exts.startsWith(".jpeg")) {
			return ".jpeg";
		} else if (exts.startsWith(".jpg")) {
			return ".jpg";
		}

		return "";
	}

	/**
	 * 将URL解析为本地缓存路径。
	 * 
	 * @param url
	 *            Http Url链接
	 * @return
	 */
	private String parseUrlToFilePath(String url) {
		// Returns null for an empty URL or when no files directory is known.
		if (TextUtils.isEmpty(url) || dirFile == null) {
			return null;
		}

		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}

		String fileName = MD5Util.encodeByMD5(url);

		String realPath = null;

		int index = url.lastIndexOf('.');

		if (index != -1) {
			//根据URL判断当前文件的类型
			String ext = getExt(url.substring(index));

			realPath = dirFile.getAbsolutePath() + File.separator + fileName + ext;
		} else {
			//根据URL判断文件的类型失败。
			realPath = dirFile.getAbsolutePath() + File.separator + fileName;
		}

		return realPath;
	}

	/**
	 * Only logs on the UI thread; listeners are told separately by the callers.
	 */
	private void notifyUpdateUI() {

		BaseApplication.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				TLog.d(TAG, "IconDowloaded 下载完成");

			}
		});
	}

	/**
	 * Reads keys 0 to size-1, so a gap drops icons: with keys 0 and 2 stored the size is 2, key 1
	 * is absent and only the path for 0 is returned. Remote paths whose file has vanished are
	 * skipped too.
	 */
	public ArrayList<String> getIconsPath() {
		TLog.d(TAG, "getIconsPath is call ");
		ArrayList<String> iconsPaths = new ArrayList<String>();
		if (iconsReultBean.IconsPath != null && iconsReultBean.IconsPath.size() > 0) {
			iconsPaths = new ArrayList<String>();
			for (int i = 0; i < iconsReultBean.IconsPath.size(); i++) {
				String iconPath = iconsReultBean.IconsPath.get(i);
				if (!TextUtils.isEmpty(iconPath)) {
					if (mLoadType == LOAD_LOCAL) {
						iconsPaths.add(iconPath);
					} else {
						// 远程下发加载的时候判断下图标是否存在
						File file = new File(iconPath);
						if (file.exists()) {
							iconsPaths.add(iconPath);
						}
					}

				}

			}
		}

		TLog.i(TAG, "IconsPaths:" + iconsPaths);
		return iconsPaths;
	}

	/**
	 * Local paths are returned unchecked and remote ones only if the file exists; the empty
	 * string, never null, means no image.
	 */
	public String getButtonImagePath() {
		String buttonImagePath = iconsReultBean.buttonImagePath;
		TLog.d(TAG, "getButtonImagePath is called , value: " + buttonImagePath);
		if (!TextUtils.isEmpty(buttonImagePath)) {
			// 当前是本地加载的情况下。不检查文件是否存在。

			if (mLoadType == LOAD_LOCAL) {
				return buttonImagePath;
			} else {
				if (new File(buttonImagePath).exists()) {
					return buttonImagePath;
				}
			}
		}

		return "";
	}

	@Deprecated
	public String getDefaultAppIconPath() {
		// Same rules as the button path; only an image tagged default_app_icon fills this, and
		// download requests none.
		String defaultAppIconPath = iconsReultBean.defaultAppIconPath;
		TLog.d(TAG, "getDefaultAppIconPath is called , value: " + defaultAppIconPath);
		if (!TextUtils.isEmpty(defaultAppIconPath)) {
			// 当前是本地加载的情况下。不检查文件是否存在。

			if (mLoadType == LOAD_LOCAL) {
				return defaultAppIconPath;
			} else {
				if (new File(defaultAppIconPath).exists()) {
					return defaultAppIconPath;
				}
			}
		}

		return "";
	}

	/*************************	unity3d接口相关	***************************/
	/**
	 * 获取listener
	 * @return
	 */
	public UnityMessageListener getUnityMessageListener() {
		return unityMessageListener;
	}

	public void setUnityMessageListener(UnityMessageListener unityMessageListener) {
		this.unityMessageListener = unityMessageListener;
	}

	/**
	 * 游戏对象实例名称。
	 * @return
	 */
	public String getGameObjName() {
		return gameObjName;
	}

	public void setGameObjName(String gameObjName) {
		this.gameObjName = gameObjName;
	}

	/**
	 * 以逗号拼接的图标路径。
	 * @return
	 */
	public String getIconsPathForUntiy3D() {
		// Joins paths with commas for Unity: [a, b] first gives a,b, with a trailing comma, which
		// is then cut to leave a,b; no icons give the empty string.
		ArrayList<String> icons = getIconsPath();
		String result = "";
		if (icons != null && !icons.isEmpty()) {
			for (String path : icons) {
				result = result + path + ",";
			}

			if (result.endsWith(",")) {
				result = result.substring(0, result.lastIndexOf(","));
			}
		}

		return result;
	}


	/*************************	unity3d接口相关	***************************/

	/**
	 * 将图片转为圆角。
	 * 
	 * @param bitmap
	 * @param pixels
	 *            圆角半径
	 * @return
	 */
	public Bitmap getRoundRectBitmap(Bitmap bitmap, int pixels) {

		try {
			// A black rounded rectangle of the source size is drawn first, then the source with
			// SRC_IN, so its pixels survive only inside that shape and the corners stay
			// transparent. pixels is both corner radii; on any exception the input is returned
			// unrounded.
			Bitmap roundRectBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(roundRectBitmap);
			Paint paint = new Paint();
			Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			RectF rectF = new RectF(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
			/* 去锯齿 */
			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(Color.BLACK);
			canvas.drawRoundRect(rectF, pixels, pixels, paint);// 以矩形画，图片中的样子
			/* 去白 */
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			/* 载入图片并切割 */
			canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, paint);
			return roundRectBitmap;

		} catch (Exception e) {
			e.printStackTrace();

			return bitmap;
		}
	}


	/**
	 * Two lower-case hex digits per byte, zero-padded: bytes 0x0A and 0xFF give 0aff, the mask
	 * turning signed -1 into 255 first. Null or empty input gives null.
	 */
	public static String bytesToHexString(byte[] src){
		StringBuilder stringBuilder = new StringBuilder();
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	/**
	 * Reads up to four bytes, zeros staying where a short read leaves them, and checks the
	 * signatures for jpg, png, gif and bmp in that order, first match winning; the stream is
	 * closed here, so callers cannot reuse it.
	 */
	public static String getPicType(FileInputStream is){
		//读取图片文件流的前四个字节
		byte[] buffer = new byte[4];
		try {
			is.read(buffer, 0, buffer.length);
			String hex = bytesToHexString(buffer).toUpperCase();
			// contains rather than startsWith, so a signature may match anywhere in the eight hex
			// digits.
			if(hex.contains("FFD8FF")){
				return TYPE_JPG;
			}else if(hex.contains("89504E47")){
				return TYPE_PNG;
			}else if(hex.contains("47494638")){
				return TYPE_GIF;
			}else if(hex.contains("424D")){
				return TYPE_BMP;
			}else{
				return TYPE_UNKNOWN;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return TYPE_UNKNOWN;
		}finally {
            if(is != null){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
	}

	/**
	 * True only when the detected type is known and the path ends with its name, e.g. <md5>.png
	 * holding PNG bytes; a missing file gives false.
	 */
	public static boolean isPicFormatRight(String fullPath){
		try {
			String typeStr = getPicType(new FileInputStream(new File(fullPath)));
			if(typeStr == null || typeStr.equals(TYPE_UNKNOWN)){
				return false;
			}else{
				return fullPath.endsWith(typeStr);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Clears only the static reference; code still holding the old helper keeps using it.
	 */
	public void destroy() {
		instance = null;
	}

	@Override
	public synchronized void onSuccess(String tag, int index, File targetFile) {
		final String imagePath = targetFile.getAbsolutePath();
		if (tag.equals(TAG_BTN_IMG)) {
			iconsReultBean.buttonImagePath = imagePath;
		}

		if (tag.equals(TAG_DEFAULT_APP_ICON)) {
			iconsReultBean.defaultAppIconPath = imagePath;
		}

		if (tag.equals(TAG_SECONDARY_BTN_IMG)) {
			iconsReultBean.smallButtonImagePath = imagePath;
		}

		if (tag.equals(TAG_APP)) {
			if (iconsReultBean.IconsPath == null) {
				iconsReultBean.IconsPath = new ConcurrentHashMap<Integer, String>();
			}
			iconsReultBean.IconsPath.put(index, imagePath);
		}

		if (isFinishedIconDownload()) {
			notifyUpdateUI();

			// Saving only after every image is cached lets exceptionNotify later rebuild the same
			// paths from the cache.
			String iconsJson = new GsonBuilder().create().toJson(mIconsBean);
			TLog.i(TAG, "UPDATE LAST JSON = " + iconsJson);
			BaseInternalManager.saveLocalValue(KEY_LAST_ICON_BANNER_JSON, iconsJson);

			if (getIconsBannerListener() != null) {
				getIconsBannerListener().onAdsLoaded();
			}

		}
	}

	@Override
	public void onFail(Exception err) {
		if(getIconsBannerListener() != null){
			getIconsBannerListener().onAdsLoadFailed(err.getMessage());//失败进行异常处理。
		}
	}

	/**
	 * The counter is 1 while the fallback parse runs and 0 afterwards, so a call arriving during
	 * that parse is skipped.
	 */
	private void exceptionNotify() {
		synchronized (mExceptionIndex) {

			if (mExceptionIndex == 0) {

				mExceptionIndex += 1;
				// 重新进行解析下配置
				// The config of the last complete download, whose files are cached.
				final String localConfig = BaseInternalManager.getLocalValue(KEY_LAST_ICON_BANNER_JSON);
				parseWithLocal(localConfig);
				mExceptionIndex -= 1;
			}
		}
	}

	/**
	 * 生命周期的销毁方法。
	 */
	public static void destory() {
		// Same effect as destroy, but callable without a helper.
		instance = null;
	}

}
