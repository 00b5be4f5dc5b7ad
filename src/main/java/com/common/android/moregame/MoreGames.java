/*
 * Manages a cross-promotion "more games" panel. It reads a JSON config that lists a button image
 * and a set of app icons, then maps each image URL to a cache file in the app's files directory.
 * In local mode those paths are used as given; in remote mode the images are downloaded on a
 * ten-thread pool through Glide. Download callbacks fill a shared result bean. Once the button
 * image and enough icons are present, listeners and an optional Unity receiver are told on the UI
 * thread and the config is saved as the last good JSON. A missing config or any failed image falls
 * back to that saved JSON or to a bundled asset chosen by store.
 */
package com.common.android.moregame;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.analyticscenter.AnalyticsManager;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.AppUtils;
import com.common.android.utils.MD5Util;
import com.common.android.utils.MkSDK;
import com.common.android.utils.PlatformCode;
import com.common.android.utils.TLog;
import com.common.android.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a process-wide singleton and as its own ImageLoadListener, so every image task queued by
 * downLoadImage reports back into onSuccess or onFail here.
 */
public class MoreGames implements ImageLoadListener {
	private static final String TAG = "MoreGames";
	/*
	 * MoreGames 广告类型
	 */
	public static final int LOAD_LOCAL = 1; // json file local storage
	public static final int LOAD_REMOTE = 2; // json file from server request
	/*
	 * 返回更多游戏广告的数据
	 */
	public static final String STR_DOMIN = "ServerBaseUrl"; // add
															// domin
	public static final String TAG_BTN_IMG = "btn_img"; // data
	public static final String TAG_APP = "app"; // data
	public static final String TAG_SECONDARY_BTN_IMG = "secondary_btn_img"; // data
	public static final String TAG_DEFAULT_APP_ICON = "default_app_icon";

	/**
	 * Results of getPicType; the jpg, png, gif and bmp values also serve as the suffixes that
	 * isPicFormatRight compares against the file path.
	 */
	public static final String TYPE_GIF = "gif";
	public static final String TYPE_JPG = "jpg";
	public static final String TYPE_PNG = "png";
	public static final String TYPE_BMP = "bmp";
	public static final String TYPE_UNKNOWN = "unknown";

	/*
	 * 统计 event
	 */
	public static final String MORE_GAME_EVENT_SHOW = "moregame_show";// 打开moregames界面的事件
	public static final String MORE_GAME_EVENT_IMPRESSION = "moregame_impression";// moregames 每个图片展示
	public static final String MORE_GAME_EVENT_CLICK = "moregame_click";// 点击更多游戏
	/**
	 * Parameter keys filled from the clicked or shown app in sendMoreGameEvent.
	 */
	public static final String MORE_GAME_EVENT_PARAM_ICON = "icon";
	public static final String MORE_GAME_EVENT_PARAM_STORE_ID = "store_id";
	public static final String MORE_GAME_EVENT_PARAM_SHOW = "show";

	/**
	 * default platform
	 */
	protected static int mPlatform = PlatformCode.GOOGLE_PLAY;

	/* Cache StringBuilder */
	protected static StringBuilder Cache_StringBuilder = new StringBuilder();
	/**
	 * An Activity is swapped for its application context so the long-lived singleton keeps no
	 * Activity; the cache directory comes from the SDK's application, not from the given context.
	 */
	protected MoreGames(Context context) {
		if (context instanceof Activity) {
			mContext = context.getApplicationContext();
		} else {
			mContext = context;
		}
		dirFile = MkSDK.getInstance().getApplication().getApplicationContext()
				.getFilesDir();
	}

	/**
	 * Same as the one-argument constructor, but also overwrites the static platform code.
	 */
	protected MoreGames(Context context, int platformCode) {
		if (context instanceof Activity) {
			mContext = context.getApplicationContext();
		} else {
			mContext = context;
		}
		dirFile = MkSDK.getInstance().getApplication().getApplicationContext()
				.getFilesDir();
		mPlatform = platformCode;
	}

	@Deprecated
	private synchronized String requestMoreGameData() {
		final StringBuilder url = new StringBuilder();
		if (TextUtils.isEmpty(mUrl)) {
			return null;
		}
		url.setLength(0);
		url.append(mUrl);

		String output = null;
		HttpsURLConnection connection = null;
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		try {
			TLog.d(TAG, "icon url:" + url.toString());
			connection = (HttpsURLConnection) new URL(url.toString())
					.openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("GET");

			if (200 != connection.getResponseCode()) {
				return null;
			}
			br = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
			while ((output = br.readLine()) != null) {
				sb.append(output);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}

	@Deprecated
	public void init() {
		sharedPreferences = mContext.getSharedPreferences(
				"MOREGAME_PICTURE_CONFIG", Context.MODE_PRIVATE);

		new Thread(new Runnable() {
			@Override
			public void run() {
				final String newJson = requestMoreGameData();
				String oldJson = sharedPreferences.getString(JSON, "");
				if (!TextUtils.isEmpty(newJson)
						&& (!newJson.equals(oldJson) || TextUtils.isEmpty(oldJson))) {
					TLog.d(TAG, "new json:" + newJson);
					sharedPreferences.edit().putString(JSON, newJson).apply();

					moreGameBean = parseJson(newJson);

				} else {
					TLog.d(TAG, "old json:" + oldJson);
					moreGameBean = parseJson(oldJson);
				}
				downLoadIcon(moreGameBean);
			}
		}).start();
	}

	@Deprecated
	public void show(int animation, HashMap<String, String> params) {
		Intent intent = new Intent(mContext, MoreGamesActivityForJNI.class);
		int orientation = 0;
		intent.putExtra("or", orientation);
		intent.putExtra("an", animation);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
		notifyMoreGamesShowed();
	}

	@Deprecated
	public void show(int animation) {
		show(animation, null);
	}

	@Deprecated
	protected static void cleanStringCache() {
		Cache_StringBuilder.delete(0, Cache_StringBuilder.length());
	}

	/**
	 * Double-checked creation of the singleton; a later call with a different context returns the
	 * existing instance unchanged.
	 */
	public static MoreGames getInstance(Context context) {
		if (instance == null) {
			synchronized (MoreGames.class) {
				if (instance == null) {
					instance = new MoreGames(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Returns null and logs an error if no instance exists yet, so one of the context-taking
	 * variants must run first.
	 */
	public static MoreGames getInstance() {
		if (instance == null) {
			TLog.e(TAG, "MoreGames is not inited");
			return null;
		} else {
			return instance;
		}
	}

	/**
	 * platformCode takes effect only if this call creates the instance; an existing instance keeps
	 * the current platform.
	 */
	public static MoreGames getInstance(Context context, int platformCode) {
		if (instance == null) {
			instance = new MoreGames(context, platformCode);
		}
		return instance;
	}

	public static int getPlatform() {
		return mPlatform;
	}

	public static void setPlatform(int platform) {
		MoreGames.mPlatform = platform;
	}

	public boolean isBackFromGP() {
		return bBackFromGP;
	}

	public void setBackFromGP(boolean bBackFromGP) {
		this.bBackFromGP = bBackFromGP;
	}

	/**
	 * Impression and click events carry the app's icon_name and bundle_id, so appsBean must be
	 * non-null for those types. A show event, or any other type, is sent with an empty map.
	 */
	private void sendMoreGameEvent(String moreGameType, AppsBean appsBean) {
		HashMap<String, String> params = new HashMap<String, String>();
		if (MORE_GAME_EVENT_IMPRESSION.equals(moreGameType)
				|| MORE_GAME_EVENT_CLICK.equals(moreGameType)) {
			params.put(MORE_GAME_EVENT_PARAM_ICON, appsBean.icon_name);
			params.put(MORE_GAME_EVENT_PARAM_STORE_ID, appsBean.bundle_id);
		} else if (MORE_GAME_EVENT_SHOW.equals(moreGameType)) {

		}
		AnalyticsManager.getInstance().sendEventByMap(moreGameType, params);
	}

	/**
	 * index points into the full apps list and must be in range, or get throws. Nothing happens
	 * when the config or its app list is missing or empty.
	 */
	public void clickedMoreGameButton(int index) {

		if (moreGameBean != null && moreGameBean.apps != null
				&& !moreGameBean.apps.isEmpty()) {
			AppsBean appsBean = moreGameBean.apps.get(index);
			sendMoreGameEvent(MORE_GAME_EVENT_CLICK, appsBean);

			/* ext info for moregames */
			extMoreGameUrl = extMoreGameUrl1 + appsBean.icon_name;
			/* add more info */
			String btnImg = moreGameBean.btn_img;
			// The prefix is the button image's file name up to its first underscore. For btn_img
			// ".../abc_btn.png" the suffix becomes "...dino-abc". With no underscore, the whole
			// file name, extension included, is appended.
			if (!TextUtils.isEmpty(btnImg)) {
				String btnImgFileName = btnImg.substring(btnImg
						.lastIndexOf("/") + 1);
				if (!TextUtils.isEmpty(btnImgFileName)) {
					String[] arrays = btnImgFileName.split("_");
					if (arrays != null && arrays.length > 0) {
						String prefix = arrays[0];
						extMoreGameUrl = extMoreGameUrl + "-" + prefix;
					}
				}
			}
			TLog.d(TAG, "More game ext = " + extMoreGameUrl);
			if (TextUtils.isEmpty(appsBean.icon_name)) {
				Log.e(TAG, "icon index = " + index + " icon_name is null");
			}

			String url = "market://details?id=" + appsBean.bundle_id
					+ extMoreGameUrl;
			TLog.d(TAG, "Clicked TO Martket, url = " + url);
			AppUtils.openAppStore(mContext, url);

			// A click is reported to listeners as the panel appearing, which also sends the
			// cross_promotion analytics event.
			notifyMoreGamesShowed();
		}
	}

	/**
	 * Loading counts as done only when the button image path is set and there are at least as many
	 * downloaded paths as filtered apps (local mode maps every app, duplicates included). moreGameBean must already be set whenever moreGamesReultBean is not
	 * null.
	 */
	private boolean isFinishedIconDownload() {
		if (null == moreGamesReultBean) {
			return false;
		}
		
		if (!TextUtils.isEmpty(moreGamesReultBean.buttonImagePath)
				&& moreGamesReultBean.DownloadedIconsPath != null 
				&& !moreGamesReultBean.DownloadedIconsPath.isEmpty() 
				&& moreGamesReultBean.DownloadedIconsPath.size() >= moreGameBean.getFilterApps().size()) {
			return true;
		}

		return false;
	}

	/**
	 * Builds a fresh result bean straight from the JSON without downloading. http URLs become
	 * their cache file paths, and other values are used as given. Both icon maps get every app,
	 * keyed by its position in the full list. btn_img, apps and every icon must be non-null, since
	 * each is dereferenced. When the completion check passes, listeners are told and this JSON is
	 * saved as the last good one.
	 */
	private void parseWithLocal(String jsonInfo) {
		if (!TextUtils.isEmpty(jsonInfo)) {
			moreGameBean = AppUtils.fromJson(jsonInfo, MoreGameBean.class);
			moreGamesReultBean = new MoreGamesReultBean();
			// LOAD_LOCAL makes the getters return these paths without checking the files exist,
			// since nothing here downloads them.
			mLoadType = LOAD_LOCAL;
			if (moreGameBean.btn_img.startsWith("http")) {
				moreGamesReultBean.buttonImagePath = parseUrlToFilePath(moreGameBean.btn_img);
			} else {
				moreGamesReultBean.buttonImagePath = moreGameBean.btn_img;
			}
			moreGamesReultBean.IconsPath.clear();
			moreGamesReultBean.DownloadedIconsPath.clear();
			for (int i = 0; i < moreGameBean.apps.size(); i++) {
				String icon = moreGameBean.apps.get(i).icon;
				if (icon.startsWith("http")) {
					moreGamesReultBean.IconsPath.put(i,
							parseUrlToFilePath(icon));
					moreGamesReultBean.DownloadedIconsPath.put(i,
							parseUrlToFilePath(icon));
				} else {
					moreGamesReultBean.IconsPath.put(i, icon);
					moreGamesReultBean.DownloadedIconsPath.put(i, icon);
				}
			}

			if (isFinishedIconDownload()) {
				notifyUpdateUI();
				TLog.i(TAG, "UPDATE LAST JSON = " + jsonInfo);
				BaseInternalManager.saveLocalValue(
						KEY_LAST_MOREGAME_JSON, jsonInfo);
			}
		}
	}

	public void download(int loadType) {
		// Records the mode, plus the start time used for the cost log in onSuccess. The config
		// comes from the SDK's stored value under "more_games"; if that is empty, control goes
		// straight to the fallback in exceptionNotify.
		mLoadType = loadType;
		time = System.currentTimeMillis();
		String json = BaseInternalManager.getLocalValue("more_games");
		if (!TextUtils.isEmpty(json)) {
			// Parsed here even in LOAD_LOCAL, where parseWithLocal parses the same text again and
			// replaces this bean.
			moreGameBean = AppUtils.fromJson(json, MoreGameBean.class);
			if (loadType == LOAD_LOCAL) {
				parseWithLocal(json);
			} else {
				// A new result bean discards paths from any earlier run. IconsPath gets the
				// expected cache path for every app at once, so getIconsPath can already list
				// icons whose files exist before their tasks finish.
				moreGamesReultBean = new MoreGamesReultBean();
				moreGamesReultBean.DownloadedIconsPath.clear();
				moreGamesReultBean.IconsPath.clear();
				for (int i = 0; i < moreGameBean.apps.size(); i++) {
					String icon = moreGameBean.apps.get(i).icon;
					if (icon.startsWith("http")) {
						moreGamesReultBean.IconsPath.put(i,
								parseUrlToFilePath(icon));
					} else {
						moreGamesReultBean.IconsPath.put(i,
								icon);
					}
				}
				
				/* add new more Main picture */
				downLoadImage(mContext, moreGameBean.btn_img, TAG_BTN_IMG, -1, MoreGames.this);
				
				/* app icons */
				for (int i = 0; i < moreGameBean.getFilterApps().size(); i++) {
					downLoadImage(mContext, moreGameBean.getFilterApps().get(i).icon,
							MoreGames.TAG_APP, i, MoreGames.this);
				}
			}

		} else {
			exceptionNotify();
		}
	}

	/**
	 * Queues one fetch on the shared pool. A cached file whose header matches its suffix is
	 * reported at once; a mismatching one is deleted and fetched again. Glide downloads to its own
	 * file, which is then copied to the MD5-named path, and a failed copy or any exception goes to
	 * onFail. Callbacks run on a pool thread, not the UI thread.
	 */
	private void downLoadImage(final Context context,
			final String url, final String tag, final int index,
			final ImageLoadListener listener) {
		// destroy shuts this pool down and sets it to null, so the next download creates a new
		// one.
		if (fixedThreadPool == null) {
			fixedThreadPool = Executors.newFixedThreadPool(10);
		}
		fixedThreadPool.execute(new Runnable() {

			@Override
			public void run() {
				TLog.e(TAG, Thread.currentThread().getName());
				String path = parseUrlToFilePath(url);
				if (path == null) {
					listener.onFail(new FileNotFoundException("no image url"));
					return;
				}
				File file = new File(path);
				if (file.exists()) {
					if (isPicFormatRight(file.getAbsolutePath())) {
						listener.onSuccess(tag, index, file);
						TLog.e(TAG, "file already exists:"
								+ file.getAbsolutePath());
						return;
					} else {
						TLog.e(TAG,
								"file is alreday existed,maybe not a picture or the suffix is wrong!!");
						file.delete();
					}
				}
				try {
					// submit().get() blocks this pool thread until Glide has the file or fails, so
					// at most ten downloads run at once.
					File temp = Glide.with(context).asFile().load(url).submit()
							.get();
					if (Utils.copyFile(temp, file)) {
						if (null != listener) {
							listener.onSuccess(tag, index, file);
							TLog.e(TAG, "download success:"
									+ file.getAbsolutePath());
						}
					} else {
						throw new IOException("copy failed: " + file.getAbsolutePath());
					}
				} catch (Exception e) {
					if (null != listener) {
						TLog.e(TAG, "download failed:" + e.getMessage());
						listener.onFail(e);
					}
				}
			}
		});

	}

	/**
	 * Expects the text from a URL's last dot onward and keeps only a recognised image extension at
	 * its start, lowercased. Example: ".PNG?v=2" gives ".png", while ".webp" gives "", so such
	 * files are cached with no suffix.
	 */
	private String getExt(String key) {
		if (TextUtils.isEmpty(key)) {
			return "";
		}
		String fileName = key.toLowerCase();
		if (fileName.startsWith(".png")) {
			return ".png";
		} else if (fileName.startsWith(".jpeg")) {
			return ".jpeg";
		} else if (fileName.startsWith(".jpg")) {
			return ".jpg";
		}
		return "";
	}

	private String parseUrlToFilePath(final String url) {
		if (TextUtils.isEmpty(url) || dirFile == null)
			return null;
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		String name = MD5Util.encodeByMD5(url);
		String path;
		int endIndex = url.lastIndexOf('.');
		if (endIndex != -1) {
			String ext = url.substring(endIndex);
			String extHouzhui = getExt(ext);
			path = dirFile.getAbsolutePath() + File.separator + name
					+ extHouzhui;
		} else {
			path = dirFile.getAbsolutePath() + File.separator + name;
		}

		return path;
	}

	/**
	 * Posts to the UI thread, so listeners and the Unity bridge are called there even when
	 * completion is found on a pool thread. The Unity message is sent only under Unity3D with a
	 * listener set.
	 */
	private void notifyUpdateUI() {
		BaseApplication.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TLog.d(TAG, "MoreGameIconDowloaded 下载完成");

				if (listener != null) {
					listener.onMoreGameIconDowloaded();
				}
				if (AppPlateform.isUnity3D() && unityMessageListener != null) {
					unityMessageListener.sendMessage(getGameObjName(),
							"OnMoreGameDownloadImagesFinished",
							"icons download finished");
				}
			}
		});
	}

	/**
	 * Walks IconsPath by keys 0 to size-1, so its entries must be keyed contiguously from zero.
	 * Empty values are skipped, and in remote mode so are paths whose file is not on disk yet. The
	 * result can be shorter than the app list, with later icons shifted forward.
	 */
	public ArrayList<String> getIconsPath() {
		TLog.d(TAG, "getIconsPath is call ");
		ArrayList<String> paths = new ArrayList<String>();
		if (moreGamesReultBean.IconsPath != null
				&& moreGamesReultBean.IconsPath.size() > 0) {
			paths = new ArrayList<String>();
			for (int i = 0; i < moreGamesReultBean.IconsPath.size(); i++) {
				String iconPath = moreGamesReultBean.IconsPath.get(i);
				if (!TextUtils.isEmpty(iconPath)) {
					if (mLoadType == LOAD_LOCAL) {
						paths.add(iconPath);
					} else {
						File icon = new File(iconPath);
						if (icon.exists()) {
							paths.add(iconPath);
						}
					}
				}
			}
		}
		TLog.i(TAG, "IconsPaths:" + paths);
		return paths;
	}

	public void setListener(MoreGameListener listener) {
		this.listener = listener;
	}

	/**
	 * index is the shown icon's position among the filtered apps, as the icons were downloaded.
	 */
	public void moreGameIconChanged(int index) {
		if (moreGameBean != null && moreGameBean.apps != null && index < moreGameBean.getFilterApps().size()) {
			sendMoreGameEvent(MORE_GAME_EVENT_IMPRESSION, moreGameBean.getFilterApps().get(index));
		}
	}

	/**
	 * Returns "" when no path is known or, in remote mode, when the file is not on disk, so
	 * callers test for empty rather than null.
	 */
	public String getButtonImagePath() {
		String path = moreGamesReultBean.buttonImagePath;

		TLog.d(TAG, "getButtonImagePath is called , value: " + path);
		if (!TextUtils.isEmpty(path)) {
			if (mLoadType == LOAD_LOCAL) {
				return path;
			} else {
				File buttonImagePath = new File(path);
				if (buttonImagePath.exists()) {
					return path;
				}
			}
		}
		return "";
	}

	@Deprecated
	public String getDefaultAppIconPath() {
		String path = moreGamesReultBean.defaultAppIconPath;

		TLog.d(TAG, "getDefaultAppIconPath is called , value: " + path);
		if (!TextUtils.isEmpty(path)) {
			if (mLoadType == LOAD_LOCAL) {
				return path;
			} else {
				File defaultAppIconPath = new File(path);
				if (defaultAppIconPath.exists()) {
					return path;
				}
			}
		}
		return "";
	}

	@Deprecated
	public String getFirstAppIconPath() {
		String path = null;

		if (moreGamesReultBean.IconsPath != null
				&& moreGamesReultBean.IconsPath.size() > 0) {
			path = moreGamesReultBean.IconsPath.get(0);
		}

		TLog.d(TAG, "getFirstAppIconPath is called , value: " + path);
		if (!TextUtils.isEmpty(path)) {
			if (mLoadType == LOAD_LOCAL) {
				return path;
			} else {
				File firstAppIconPath = new File(path);
				if (firstAppIconPath.exists()) {
					return path;
				}
			}
		}
		return "";
	}

	@Deprecated
	public String getSmallButtonImagePath() {
		String path = moreGamesReultBean.smallButtonImagePath;

		TLog.d(TAG, "getSmallButtonImagePath is called , value: " + path);
		if (!TextUtils.isEmpty(path)) {
			if (mLoadType == LOAD_LOCAL) {
				return path;
			} else {

				File smallButtonImagePath = new File(path);
				if (smallButtonImagePath.exists()) {
					return path;
				}
			}
		}
		return "";
	}

	public UnityMessageListener getUnityMessageListener() {
		return unityMessageListener;
	}

	public void setUnityMessageListener(
			UnityMessageListener unityMessageListener) {
		this.unityMessageListener = unityMessageListener;
	}

	public String getGameObjName() {
		return gameObjName;
	}

	public void setGameObjName(String gameObjName) {
		this.gameObjName = gameObjName;
	}

	/**
	 * Joins getIconsPath with commas for the Unity side. Example: [a.png, b.png] gives
	 * "a.png,b.png", and an empty list gives "".
	 */
	public String getIconsPathForUntiy3D() {
		ArrayList<String> iconsPath = getIconsPath();
		String iconsPathForUnity = "";
		if (iconsPath != null && !iconsPath.isEmpty()) {
			Iterator<String> it = iconsPath.iterator();
			while (it.hasNext()) {
				String path = it.next();
				iconsPathForUnity += path + ",";
			}
			// Drops the single trailing comma added after the last path.
			if (iconsPathForUnity.endsWith(",")) {
				iconsPathForUnity = iconsPathForUnity.substring(0,
						iconsPathForUnity.lastIndexOf(","));
			}

		}
		return iconsPathForUnity;
	}

	/**
	 * Draws a black rounded rectangle, with roundPixels as both corner radii, on a transparent
	 * ARGB_8888 bitmap of the same size. It then draws the source with SRC_IN, so only pixels
	 * inside the rounded shape keep the source colours. On any exception the original bitmap is
	 * returned unchanged.
	 */
	public Bitmap getRoundRectBitmap(Bitmap bm, int roundPixels) {
		try {
			Bitmap bitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			final Paint paint = new Paint();

			final Rect rect = new Rect(0, 0, bm.getWidth(), bm.getHeight());

			final RectF rectF = new RectF(new Rect(0, 0, bm.getWidth(), bm
					.getHeight()));

			paint.setAntiAlias(true);
			// Clears to fully transparent so the corners outside the rounded rectangle stay
			// transparent after SRC_IN.
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(Color.BLACK);
			canvas.drawRoundRect(rectF, roundPixels, roundPixels, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bm, new Rect(0, 0, bm.getWidth(), bm.getHeight()),
					rect, paint);

			return bitmap;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return bm;
	}

	/**
	 * Produces lowercase hex, two digits per byte. Masking with 0xFF turns negative bytes into 0
	 * to 255, and a leading zero pads single digits. Example: {0x89, 0x0A} gives "890a". Returns
	 * null for null or empty input.
	 */
	public static String bytesToHexString(byte[] src) {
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
	 * Reads up to four header bytes and matches their hex against the signature the code pairs
	 * with each type, testing in the order shown. A file shorter than four bytes leaves zero bytes
	 * in the header. Always closes the stream it was given, and returns unknown on a read error.
	 */
	public static String getPicType(FileInputStream fis) {
		byte[] header = new byte[4];
		try {
			fis.read(header, 0, header.length);
			// Upper-cased because bytesToHexString produces lowercase, while the signatures here
			// are written in uppercase.
			String fileType = bytesToHexString(header).toUpperCase();
			if (fileType.contains("FFD8FF")) {
				return TYPE_JPG;
			} else if (fileType.contains("89504E47")) {
				return TYPE_PNG;
			} else if (fileType.contains("47494638")) {
				return TYPE_GIF;
			} else if (fileType.contains("424D")) {
				return TYPE_BMP;
			} else {
				return TYPE_UNKNOWN;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (null != fis) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return TYPE_UNKNOWN;
	}

	/**
	 * This is true only when the type sniffed from the header equals the path's suffix (a jpg
	 * header also matches ".jpeg"). A png header in "x.png" passes, but the same bytes in "x.jpg"
	 * fail and the cached file is deleted and fetched again.
	 */
	public static boolean isPicFormatRight(String path) {
		try {
			// getPicType closes this stream; a file that cannot be opened gives false.
			FileInputStream fis = new FileInputStream(new File(path));
			String picType = getPicType(fis);
			if (picType != null && !picType.equals(TYPE_UNKNOWN)) {
				if (path.endsWith(picType) || (TYPE_JPG.equals(picType) && path.endsWith(".jpeg"))) {
					return true;
				}

			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return false;

	}

	/**
	 * Tells the Unity bridge (only under Unity3D), then the Java listener, then always sends the
	 * cross_promotion/moregame analytics event; show and clickedMoreGameButton both call it.
	 */
	public void notifyMoreGamesShowed() {

		if (AppPlateform.isUnity3D() && unityMessageListener != null) {
			unityMessageListener.sendMessage(getGameObjName(),
					"OnMoreGameDidAppear", "more game appeared");
		}
		if (listener != null) {
			listener.onMoreGameDidAppeared();
		}
		// analytices
		TLog.d(TAG, "show more game web page and send event by analytics");
		AnalyticsCenter.getInstace().sendEvent("cross_promotion",
				"moregame", null, -1L);
	}

	/**
	 * Counterpart of notifyMoreGamesShowed for closing, without an analytics event.
	 */
	public void notifyMoreGamesClosed() {
		if (AppPlateform.isUnity3D()) {
			if (unityMessageListener != null) {
				unityMessageListener.sendMessage(getGameObjName(),
						"OnMoreGameDidDisappear", "more game disappeared");
			}
		}
		if (listener != null) {
			listener.onMoreGameDidDisappeared();
		}
	}

    /**
     * 销毁资源
     */
	public void destroy(){

		if(fixedThreadPool != null){
			fixedThreadPool.shutdown();
		}
		fixedThreadPool = null ;
		instance = null; //清空单例
	}

	@Override
	public void onSuccess(final String tag, int index, File file) {
		final String path = file.getAbsolutePath();
		if (tag.equals(TAG_BTN_IMG)) {
			moreGamesReultBean.buttonImagePath = path;
		}
		if (tag.equals(TAG_DEFAULT_APP_ICON)) {
			moreGamesReultBean.defaultAppIconPath = path;

		}
		if (tag.equals(TAG_SECONDARY_BTN_IMG)) {
			moreGamesReultBean.smallButtonImagePath = path;

		}
		if (tag.equals(TAG_APP)) {
			// Recreates the map if it is null, using a concurrent map because several pool threads
			// may put into it at once.
			if (moreGamesReultBean.DownloadedIconsPath == null) {
				moreGamesReultBean.DownloadedIconsPath = new ConcurrentHashMap<Integer, String>();
			}
			moreGamesReultBean.DownloadedIconsPath.put(index, path);
		}
		if (isFinishedIconDownload()) {
			notifyUpdateUI();
			Gson gson = new GsonBuilder().create();
			String iconsJson = gson.toJson(moreGameBean);
			TLog.i(TAG, "UPDATE LAST JSON = " + iconsJson);
			BaseInternalManager.saveLocalValue(
						KEY_LAST_MOREGAME_JSON, iconsJson);
			
			long nowTime = System.currentTimeMillis();
			TLog.i(TAG, "Download time cost = " + (nowTime - time));
		}
	}

	@Override
	public void onFail(Exception ex) {
		exceptionNotify();
		
	}

	/**
	 * Loads a fallback config in local mode: the last JSON saved after a complete load or, if
	 * there is none, the bundled asset for the device's store. The body runs only when the counter
	 * reads zero; the counter is raised while the body runs and lowered after.
	 */
	private void exceptionNotify(){
		synchronized (mExceptionIndex) {
			if (mExceptionIndex.intValue() == 0) {
				mExceptionIndex++;
				String json = BaseInternalManager
						.getLocalValue(KEY_LAST_MOREGAME_JSON);
				if (TextUtils.isEmpty(json)) {
					String moreGameJSONFileName = null;
					if (mContext !=null){
						// Any store code other than GOOGLE_PLAY selects "moregames-<store name>.json";
						// GOOGLE_PLAY selects "moregames.json". Without a context no asset is tried.
						if(PlatformCode.getStoreCode(mContext) != PlatformCode.GOOGLE_PLAY){
							moreGameJSONFileName = "moregames-"+PlatformCode.getAppStoreName(mContext)+".json";
						}else{
							moreGameJSONFileName = "moregames.json";
						}
					}
					if(!TextUtils.isEmpty(moreGameJSONFileName)){
						TLog.i(TAG, "localMoreGameJsonFileName:"+moreGameJSONFileName);
						// The asset is parsed in local mode, so its values are used as paths or
						// mapped to cache paths without downloading; an empty string from the
						// loader makes parseWithLocal do nothing.
						String moreGameJsonString = MkSDK.getInstance().loadLocalJsonFromAssets(moreGameJSONFileName);
						parseWithLocal(moreGameJsonString);
					}
				} else {
					// A saved JSON is the bean as serialized after a complete load, so its http
					// URLs map to the cache files fetched then.
					parseWithLocal(json);
				}
				mExceptionIndex--;
			}
			
		}
	}
	
	@Deprecated
	private void registerMoreGamesActionReceiver() {
		MoreGameActionBroadcastReceiver receiver = new MoreGameActionBroadcastReceiver();
		IntentFilter filter = new IntentFilter(
				MoreGameActionBroadcastReceiver.ACTION_MOREAPPS_DISMISS);
		filter.addAction(MoreGameActionBroadcastReceiver.ACTION_MOREAPPS_DISPLAY);
		if (mContext != null) {
			mContext.registerReceiver(receiver, filter);
		}
	}

	@Deprecated
	private MoreGameBean parseJson(String jsonStr) {
		if (TextUtils.isEmpty(jsonStr)) {
			return null;
		}
		MoreGameBean moreGameBean = new MoreGameBean();
		try {
			JSONObject object = new JSONObject(jsonStr);
			moreGameBean.btn_img = object.getString("btn_img");
			TLog.i("parseJson------>", "btn_img: " + moreGameBean.btn_img);
			moreGameBean.apps = parseJsonAppBean(object.getJSONArray("apps"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return moreGameBean;
	}

	@Deprecated
	private MoreGamesReultBean parseToReult(MoreGameBean moreGameBean) {
		MoreGamesReultBean reultBean = new MoreGamesReultBean();
		reultBean.buttonImagePath = parseUrlToFilePath(moreGameBean.btn_img);
		if (moreGameBean.apps != null) {
			int size = moreGameBean.apps.size();
			for (int i = 0; i < size; i++) {
				reultBean.IconsPath.put(i,
						parseUrlToFilePath(moreGameBean.apps.get(i).icon));
			}
		}
		return reultBean;
	}

	@Deprecated
	private ArrayList<AppsBean> parseJsonAppBean(JSONArray apps) {
		ArrayList<AppsBean> appsBeen = new ArrayList<AppsBean>();
		try {
			AppsBean appsBean;
			for (int i = 0; i < apps.length(); i++) {
				JSONObject appsJson = apps.getJSONObject(i);
				appsBean = new AppsBean();
				appsBean.bundle_id = appsJson.getString("bundle_id");
				appsBean.icon = appsJson.getString("icon");
				appsBeen.add(appsBean);
				TLog.i("parseJson-app----->", "bundle_id: "
						+ appsBean.bundle_id);
				TLog.i("parseJson-app----->", "icon: " + appsBean.icon);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return appsBeen;
	}

	@Deprecated
	private void downLoadIcon(MoreGameBean moreGameBean) {
		if (moreGameBean == null) {
			return;
		}
		List<Thread> listTh = new ArrayList<Thread>();
		if (!TextUtils.isEmpty(moreGameBean.btn_img)) {
			Thread threadBtn = new Thread(new DownloadThread(
					moreGameBean.btn_img, TAG_BTN_IMG, -1));
			listTh.add(threadBtn);

		}
		for (int i = 0; i < moreGameBean.apps.size(); i++) {
			AppsBean appsBean = moreGameBean.apps.get(i);
			if (appsBean != null && !TextUtils.isEmpty(appsBean.icon)) {
				listTh.add(new Thread(new DownloadThread(appsBean.icon, TAG_APP, i)));
			}
		}

		for (int i = 0; i < listTh.size(); i++) {
			listTh.get(i).start();
		}
	}

	/**
	 * Runs on the download threads under this object's lock, so path updates and the completion
	 * check from different threads do not interleave.
	 */
	@Deprecated
	private void downloadCallback(boolean result, final String path,
			final String tag, final int index) {
		// Listeners are notified only once the button image and a non-empty path for every app are
		// all present.
		synchronized (this) {
			synchronized (this) {
				TLog.d(TAG, "isSuccess: " + result + " tag: " + tag
						+ " localPath: " + path + " index:" + index);
				if (result && !TextUtils.isEmpty(tag) && !TextUtils.isEmpty(path)) {
					if (tag.equals(TAG_BTN_IMG) && index < 0) {
						moreGamesReultBean.buttonImagePath = path;
					}
					if (tag.equals(TAG_DEFAULT_APP_ICON) && index < 0) {
						moreGamesReultBean.defaultAppIconPath = path;
						
					}
					if (tag.equals(TAG_SECONDARY_BTN_IMG) && index < 0) {
						moreGamesReultBean.smallButtonImagePath = path;
						
					}
					if (tag.equals(TAG_APP) && index >= 0) {
						if(moreGamesReultBean.IconsPath == null){
							moreGamesReultBean.IconsPath = new ConcurrentHashMap<Integer, String>();
						} 
						moreGamesReultBean.IconsPath.put(index, path);
						
					}
					
				}
				if (TextUtils.isEmpty(moreGamesReultBean.buttonImagePath)
						|| moreGamesReultBean.IconsPath == null|| moreGamesReultBean.IconsPath.size() != moreGameBean.apps.size()) {
					return;
				}
				// notify only when every icon path is present
				boolean notify = false;
				for (Map.Entry<Integer, String> data : moreGamesReultBean.IconsPath
						.entrySet()) {
					if (TextUtils.isEmpty(data.getValue())) {
						notify = false;
						break;
					}
					notify = true;
				}
				if (notify) {
					notifyUpdateUI();
				}

			}

		}
	}

	/**
	 * Created lazily by downLoadImage and cleared by destroy.
	 */
	private ExecutorService fixedThreadPool = null;

	/**
	 * Rebuilt on each click from the referrer prefix, the icon name and the button-image prefix.
	 */
	private String extMoreGameUrl = null;
	/**
	 * URL-encoded referrer: %3D is '=' and %26 is '&', so the store receives
	 * utm_source=moregame&utm_medium=moregame&utm_campaign=<icon>.
	 */
	private static final String extMoreGameUrl1 = "&referrer=utm_source%3Dmoregame%26utm_medium%3Dmoregame%26utm_campaign%3D";
	private static final String extMoreGameUrl2 = "%26utm_campaign%3D";

	/**
	 * Created by the getInstance variants when null and cleared by destroy.
	 */
	protected static MoreGames instance;
	protected Context mContext;
	/**
	 * Cache directory for images, fixed at construction from the SDK's application.
	 */
	private File dirFile = null;

	/**
	 * Key for the last config that finished loading; exceptionNotify prefers it over the bundled
	 * asset.
	 */
	public static final String KEY_LAST_MOREGAME_JSON = "LastMoreGameJson";
	/**
	 * Decides whether the path getters trust paths as given (LOCAL) or require the file to exist
	 * (REMOTE). It stays REMOTE until download or the fallback sets it.
	 */
	private int mLoadType = LOAD_REMOTE;
	
	protected int downloadFlag ;
	protected MoreGameListener listener = null;
	@Deprecated
	private String mUrl = null ;

	private String testUrl = "http://10.0.18.5:6789/more/android_amazon_magicalpony_paid/?platform=33&top="; //amazon
	private String testIosUrl = "https://services.example/more/sampleapp/en-US/00000000-0000-0000-0000-000000000000/?model=iPhone_Simulator&sysVer=9.0&bundleVer=1.4&bundleID=com.example.sampleapp&title=&v=2&top=&landscape=1"; //ios 

	private final String MOREGAME_PICTURE_CONFIG = "MOREGAME_PICTURE_CONFIG";
	private final String JSON = "json";
	/**
	 * Set by init before its thread starts; that thread reads and writes the stored JSON through
	 * it.
	 */
	private SharedPreferences sharedPreferences = null;

	/**
	 * Config parsed from JSON; read by clicks, impressions and the completion check.
	 */
	protected MoreGameBean moreGameBean = null;
	/**
	 * Holds the resolved paths; replaced by a new bean at the start of each load.
	 */
	protected MoreGamesReultBean moreGamesReultBean = new MoreGamesReultBean();
	private String gameObjName;
	private UnityMessageListener unityMessageListener;

	/**
	 * Start time of the last download call, used for the cost log in onSuccess.
	 */
	long time = 0;
	private boolean bBackFromGP =false;
	
	/**
	 * Nonzero while the fallback in exceptionNotify is running.
	 */
	private Integer mExceptionIndex = 0;

	@Deprecated
	public void refreshIcons() {
	}

	/**
	 * Older downloader: fetches over HTTPS with a five-second connect timeout, decodes the body
	 * into a Bitmap and re-encodes it to the cache path. Every outcome is reported through
	 * downloadCallback.
	 */
	@Deprecated
	class DownloadThread implements Runnable {
		private String url = "";
		private String tag = "";
		private int index = -1;
		/**
		 * Same values as the outer class's tags, so either set works with downloadCallback.
		 */
		public static final String TAG_BTN_IMG = "btn_img";
		public static final String TAG_APP = "app";
		public static final String TAG_SECONDARY_BTN_IMG = "secondary_btn_img";
		public static final String TAG_DEFAULT_APP_ICON = "default_app_icon";

		public DownloadThread(String url, String tag, int index) {
			this.url = url;
			this.tag = tag;
			this.index = index;
		}

		@Override
		public void run() {
			File file = new File(parseUrlToFilePath(url));

			// A cached file is reused only when its header matches its suffix; otherwise it is
			// deleted and downloaded again.
			if (file.exists()) {
				if(isPicFormatRight(file.getAbsolutePath())){
					TLog.i(TAG,
							"file : " + file.getName() + ", "
									+ "has been downloaded, return.");
					downloadCallback(true, file.getAbsolutePath(), tag, index);
					return;
				}else{
					TLog.e(TAG, "file is alreday existed,maybe not a picture or the suffix is wrong!!");
					file.delete();
					
				}

			}

			InputStream inStream;
			try {
				if (url == null || url.length() <= 0) {

					downloadCallback(false, null, tag, index);
					TLog.w(TAG, "run: DownloadThread error url is null");
					return;
				}
				// The cast requires an https URL; an http URL throws here and is reported as a
				// failure.
				HttpsURLConnection conn = (HttpsURLConnection) new URL(url)
						.openConnection();
				conn.setConnectTimeout(5000);
				conn.setRequestMethod("GET");
				if (conn.getResponseCode() != 200) {
					downloadCallback(false, null, tag, index);
					TLog.w(TAG,
							"run: DownloadThread exception "
									+ "errorCode : " + conn.getResponseCode());
					return;
				}
				inStream = conn.getInputStream();
			} catch (Exception e) {
				downloadCallback(false, null, tag, index);
				TLog.w(TAG, "run: DownloadThread Exception : " + e.getMessage());
				e.printStackTrace();
				return;
			}

			try {
				// The saved file is a fresh encoding of the decoded image rather than the
				// downloaded bytes. A body that does not decode is reported as a failure.
				Bitmap bmp = BitmapFactory.decodeStream(inStream);
				if (bmp != null) {

					BufferedOutputStream writer = new BufferedOutputStream(
							new FileOutputStream(file));

					// The saved format follows the file suffix, PNG when it is neither jpg nor jpeg.
					// Quality 80 matters only for JPEG, since PNG ignores it.
					if (file.getName().endsWith("png")) {
						TLog.d(TAG, file.getName()
								+ ">>pic will be saved as png ");
						bmp.compress(Bitmap.CompressFormat.PNG, 80, writer);
					} else if (file.getName().endsWith("jpg") || file.getName().endsWith("jpeg")) {
						TLog.d(TAG, file.getName()
								+ ">>pic will be saved as jpg ");
						bmp.compress(Bitmap.CompressFormat.JPEG, 80, writer);
					} else {
						bmp.compress(Bitmap.CompressFormat.PNG, 80, writer);
					}
					writer.flush();
					writer.close();
					bmp = null;
				} else {
					throw new IOException("decode failed: " + url);
				}

			} catch (Exception e) {

				downloadCallback(false, null, tag, index);
				TLog.w(TAG,
						"run: DownloadThread save file IOException : "
								+ e.getMessage());
				e.printStackTrace();
				return;
			}
			downloadCallback(true, file.getAbsolutePath(), tag, index);
		}
	}

	/**
	 * Receives the more-apps display and dismiss broadcasts and forwards them
	 * to the listeners.
	 */
	@Deprecated
	private class MoreGameActionBroadcastReceiver extends BroadcastReceiver {

		public static final String ACTION_MOREAPPS_DISMISS = "com.chartboost.MORE_APPS.DISMISS";
		public static final String ACTION_MOREAPPS_DISPLAY = "com.chartboost.MORE_APPS.DISPLAY";

		@Override
		public void onReceive(Context context, Intent intent) {
			// The dismiss branch does what notifyMoreGamesClosed does, and the display branch what
			// notifyMoreGamesShowed does, analytics event included.
			if (ACTION_MOREAPPS_DISMISS.equals(intent.getAction())) {
				if (AppPlateform.isUnity3D() && unityMessageListener != null) {
					unityMessageListener.sendMessage(getGameObjName(),
							"OnMoreGameDidDisappear", "more game disappeared");
				}
				if (listener != null) {
					listener.onMoreGameDidDisappeared();
				}
			} else if (ACTION_MOREAPPS_DISPLAY.equals(intent.getAction())) {
				if (AppPlateform.isUnity3D() && unityMessageListener != null) {
					unityMessageListener.sendMessage(getGameObjName(),
							"OnMoreGameDidAppear", "more game appeared");
				}
				if (listener != null) {
					listener.onMoreGameDidAppeared();
				}
				// analytices
				TLog.d(TAG, "show more game web page and send event by analytics");
				AnalyticsCenter.getInstace().sendEvent("cross_promotion",
						"moregame", null, -1L);
			}
		}
	}
}
