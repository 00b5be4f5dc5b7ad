/*
 * Serves as one facade that a game shell calls for store links, rating, sharing, the privacy
 * dialog, user-data sync, notification settings, microphone blow detection and store version
 * checks. Most methods fetch the application context or top activity from CustomActivityManager on
 * each call and forward to another singleton such as SystemFunction, returning a fixed default
 * when that singleton is absent. Results go back to the host in one of three ways chosen by
 * AppPlateform: Java listener interfaces on plain Android, SystemFunction on the COCOS2DX
 * platform, and string messages through the Unity message listener to the game object named by
 * setGameObjectName. Picture-picker and notification-settings results arrive only through
 * handleActivityResult, and destroy tears down the helper singletons and drops the shared
 * instance.
 */
package com.common.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.auth.AuthHelper;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.common.android.beans.BlowingBean;
import com.common.android.datasync.DataBackupHelper;
import com.common.android.datasync.DataBackupSyncListener;
import com.common.android.datasync.DataBackupURLHelper;
import com.common.android.datasync.RestoreListener;
import com.common.android.iap.SSCIAPHelper;
import com.common.android.listener.InternalUnityMsgListener;
import com.common.android.moregame.MoreGames;
import com.common.android.moregame.moregameanimation.MoreGameAnimation;
import com.common.android.permission.PermissionHelper;
import com.common.android.permission.PermissionListener;
import com.common.android.system.Share;
import com.common.android.system.SystemFunction;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MkSDK;
import com.common.android.utils.NetworkUtil;
import com.common.android.utils.PlatformCode;
import com.common.android.utils.TLog;
import com.common.android.utils.UnityStackTrace;
import com.common.android.utils.Utils;
import com.common.android.utils.ZoneUtil;
import com.common.android.view.InnerWebViewActivity;
import com.common.android.view.LockMask;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton; its state is plain fields read and written from the UI thread and from
 * worker threads started here, and only stopCheckingMicrophone is synchronized.
 */
public class InternalInterfaceManager {
    /**
     * Request code passed to startActivityForResult by selectImageFromAlbum and matched in
     * handleActivityResult, so the host activity must forward its results there for a picked image
     * to be handled.
     */
    public static final int REQ_CODE_SELECT_PIC = 162;
    private static final String SDK_VERSION = "test-internal_sdk-android-lib-v1.0.10.1";
    private static final String TAG = "InternalManager";
    private static final String UNITY_TAG = "UnityInternalManager";
    private static final int BUFFER_SIZE = 8000;
    /**
     * Request code used when opening the system notification settings; handleActivityResult
     * matches it to store the notification state seen on return.
     */
    public static final int REQ_CODE_APP_NOTIFICATION = 163;
    /**
     * Created lazily by either getInstance overload and set back to null by destroy, so the next
     * getInstance call builds a fresh object with default field values.
     */
    private static InternalInterfaceManager instance = null;
    /**
     * Set only by the deprecated constructor; the no-argument path leaves it null, and most
     * methods instead look up the application context from CustomActivityManager on each call.
     */
    private Context context;
    /**
     * Only stored and returned here; the sync calls below do not consult it.
     */
    private boolean bAllowedUserDataSync = true;
    private UnityMessageListener unityMessageListener;
    private AppUpdateListener appUpdateListener;
    /**
     * Plain holder for a JSON string that other code sets and reads; nothing here parses it.
     */
    private String subAppsJson = null;
    /**
     * Target object for every Unity message sent from this class; while it is null, messages are
     * still sent with a null target except in the share-result path, which checks it.
     */
    private String gameObjectName;
    /**
     * Overwritten from local storage on every isRemoteDisableSubscription call, so a value given
     * to setRemoteDisableSubs lasts only until the next check.
     */
    private String remoteDisableSubs = null;

    private String moreGameJson = null;
    private ExecutorService cacheThreadPool = null;
    private ScheduledExecutorService scheduledThreadPool = null;

    /**
     * Used by the no-argument getInstance, which leaves the context field null.
     */
    private InternalInterfaceManager() {
    }

    /**
     * 保持和外部兼容
     *
     * @param context
     */
    @Deprecated
    private InternalInterfaceManager(Context context) {
        // An Activity is swapped for its application context so the long-lived singleton does not
        // keep a reference to a screen that may be destroyed.
        if (context instanceof Activity) {
            this.context = context.getApplicationContext();
        } else {
            this.context = context;
        }
    }

    /**
     * 保持和外部兼容
     *
     * @param context
     * @return
     */
    @Deprecated
    public static InternalInterfaceManager getInstance(Context context) {
        // Not synchronized; if an instance already exists the passed context is ignored, so a
        // context given after the no-argument overload has run never reaches the context field.
        if (instance == null) {
            instance = new InternalInterfaceManager(context);
        }
        return instance;
    }

    public static InternalInterfaceManager getInstance() {
        // Double-checked creation under the class lock so two threads racing on the first call
        // still get the same object.
        if (instance == null) {
            synchronized (InternalInterfaceManager.class) {
                if (instance == null) {
                    instance = new InternalInterfaceManager();
                }
            }
        }
        return instance;
    }

    public UnityMessageListener getUnityMessageListener() {
        return unityMessageListener;
    }

    public void setUnityMessageListener(UnityMessageListener unityMessageListener) {
        this.unityMessageListener = unityMessageListener;
    }

    public AppUpdateListener getAppUpdateListener() {
        return appUpdateListener;
    }

    public void setAppUpdateListener(AppUpdateListener appUpdateListener) {
        this.appUpdateListener = appUpdateListener;
    }

    /**
     * Plain flag that the host sets and reads; no method in this class checks it.
     */
    public boolean isLaunchBillingFlow() {
        return bLaunchBillingFlow;
    }

    public void setLaunchBillingFlow(boolean bLaunchBillingFlow) {
        this.bLaunchBillingFlow = bLaunchBillingFlow;
    }

    /**
     * @param gameObjectName
     */
    public void setGameObjectName(String gameObjectName) {
        // Must be set before any Unity callback is expected, since every message is addressed to
        // this name.
        this.gameObjectName = gameObjectName;
    }

    public String getGameObjectName() {
        return gameObjectName;
    }

    private NetworkCheckLister networkCheckLister;

    public NetworkCheckLister getNetworkCheckLister() {
        return networkCheckLister;
    }

    public void setNetworkCheckLister(NetworkCheckLister networkCheckLister) {
        this.networkCheckLister = networkCheckLister;
    }

    /**
     * Passes the context field through, which stays null when the instance came from the
     * no-argument getInstance.
     */
    public boolean isAllowedToCheckNetwork() {
        return NetworkUtil.getInstance(context).isAllowedToCheckNetwork();
    }

    public void setAllowedToCheckNetwork(boolean bAllowed) {
        NetworkUtil.getInstance(context).setAllowedToCheckNetwork(bAllowed);
    }

    /**
     * Does nothing, and never calls the listener, when NetworkUtil has no instance yet.
     */
    public void checkCDN(NetworkUtil.CDNCheckListener listener) {
        if (NetworkUtil.getInstance() != null) {
            NetworkUtil.getInstance().checkCDN(listener);
        }
    }

    public void doNewsBlast() {
        if (SystemFunction.getInstance() != null) {
            SystemFunction.getInstance().newsBlast();
        }
    }

    public void rateUs() {
        if (SystemFunction.getInstance() != null) {
            SystemFunction.getInstance().rateUs();
        }
    }

    /**
     * 如果为GP渠道商店且API >= 21, 弹出应用内评分;
     * 否则进入商店详情页
     */
    public void rateUsInApp() {
        // Does nothing at all when SystemFunction has no instance; every non-Google-Play store
        // code goes straight to the store page.
        if (SystemFunction.getInstance() != null) {
            if (SystemFunction.getInstance().getPlatformCode() == PlatformCode.GOOGLE_PLAY) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    SystemFunction.getInstance().rateUsInApp();
                } else {
                    SystemFunction.getInstance().rateUsInAppStore();
                }
            } else {
                SystemFunction.getInstance().rateUsInAppStore();
            }
        }
    }

    /**
     * Falls back to the Google Play code when SystemFunction is absent, and the two name getters
     * below likewise fall back to "gp".
     */
    public int getAppStoreCode() {
        if (SystemFunction.getInstance() != null) {
            return SystemFunction.getInstance().getPlatformCode();
        }
        return PlatformCode.GOOGLE_PLAY;
    }

    public String getAppStoreName() {
        if (SystemFunction.getInstance() != null) {
            return PlatformCode.getAppStoreNameByCode(SystemFunction.getInstance().getPlatformCode());
        }
        return "gp";
    }

    public String getAppStoreShortName() {
        if (SystemFunction.getInstance() != null) {
            return PlatformCode.getAppStoreShortNameByCode(SystemFunction.getInstance().getPlatformCode());
        }
        return "gp";
    }

    /**
     * 获取隐私协议地址
     *
     * @return
     */
    public String getPrivacyUrl() {
        // The URL comes from a manifest meta-data key read through the top activity; an empty or
        // missing value, or no top activity, yields the built-in default. The two getters below
        // work the same way with their own keys.
        String url = getUrlByKey("PrivacyURL");
        if (!TextUtils.isEmpty(url)) {
            return url;
        }
        return "https://www.publisher.example/privacy-policy-of-china";
    }

    /**
     * 获取服务协议地址
     *
     * @return
     */
    public String getTermOfUseUrl() {
        String url = getUrlByKey("TermOfUseURL");
        if (!TextUtils.isEmpty(url)) {
            return url;
        }

        return "https://www.publisher.example/terms-of-use-cn";
    }

    /**
     * 获取联系方式地址
     *
     * @return
     */
    public String getContactUsUrl() {
        String url = getUrlByKey("ContactUsURL");
        if (!TextUtils.isEmpty(url)) {
            return url;
        }

        return "https://www.publisher.example/contact-us-cn";
    }

    /**
     * Returns an empty string rather than null when no activity is on top, which the callers treat
     * the same as a missing meta-data value.
     */
    private String getUrlByKey(String key) {
        Activity activity = CustomActivityManager.getInstance().getTopActivity();
        if (activity != null) {
            return AppUtils.getMetaData(activity, key);
        }

        return "";
    }

    public void dissmissRateUs() {
        if (SystemFunction.getInstance() != null) {
            SystemFunction.getInstance().dismissRateUs();
        }
    }

    public boolean isRated() {
        if (SystemFunction.getInstance() != null) {
            return SystemFunction.getInstance().isRate();
        }
        return false;
    }

    public void openUrl(String url) {
        if (SystemFunction.getInstance() != null) {
            SystemFunction.getInstance().openUrl(url);
        }
    }

    public void sendMailByIntent(String _subject, String _contextBody) {
        if (SystemFunction.getInstance() != null) {
            SystemFunction.getInstance().sendMailByIntent(_subject, _contextBody);
        }
    }

    public void popAlertDialog(
            final String message) {
        if (SystemFunction.getInstance() != null) {
            SystemFunction.getInstance().popAlertDialog(message);
        }
    }

    /**
     * 展示隐私协议对话框
     *
     * @param cancelClickListener cancel按钮监听
     * @param okClickListener     ok按钮监听
     */
    public void showPrivacyDialog(final View.OnClickListener cancelClickListener, final View.OnClickListener okClickListener) {
        // The dialog needs an activity window, so with no top activity nothing is shown and
        // neither listener is ever called.
        final Activity topActivity = CustomActivityManager.getInstance().getTopActivity();
        if (topActivity == null) {
            return;
        }

        // Views are built and shown on the UI thread; the activity was captured beforehand, so the
        // dialog attaches to whichever activity was on top at call time.
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(topActivity, R.style.StackedAlertDialogStyle);
                View mAlertDialogView = LayoutInflater.from(topActivity).inflate(R.layout.dlg_layout_privacy, null);

                // 确认、取消按钮
                final TextView mTtOKButton = mAlertDialogView.findViewById(R.id.btnOK);
                final TextView mTtCancelButton = mAlertDialogView.findViewById(R.id.btnCancel);
                TextView mTtDesc = mAlertDialogView.findViewById(R.id.dialog_content);
                TextView mTtTitle = mAlertDialogView.findViewById(R.id.dialog_title);

                TextView mTtPrivacyUrl = mAlertDialogView.findViewById(R.id.dialog_privacy);
                TextView mTtTermsUrl = mAlertDialogView.findViewById(R.id.dialog_term_of_use);

                // 设置标题 + 内容
                String title = String.format(AppUtils.getString(R.string.privacy_dlg_title), getAppName());
                // The title and content strings are format patterns filled with the app label, and
                // newlines are stripped from the content and link strings so each renders as
                // continuous text.
                String desc = String.format(AppUtils.getString(R.string.privacy_dlg_content), getAppName()).replace("\n", "");
                // The link texts are format patterns given an empty argument, so any placeholder
                // in them becomes empty.
                String privacyUrl = String.format(AppUtils.getString(R.string.privacy_dlg_url), "").replace("\n", "");

                mTtTitle.setText(title);
                mTtDesc.setText(desc);
                mTtPrivacyUrl.setText(privacyUrl);
                mTtPrivacyUrl.setPaintFlags(mTtPrivacyUrl.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                String termsUrl = String.format(AppUtils.getString(R.string.termofuse_dlg_url), "").replace("\n", "");
                mTtTermsUrl.setText(termsUrl);
                mTtTermsUrl.setPaintFlags(mTtPrivacyUrl.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                mAlertDialogBuilder.setView(mAlertDialogView);
                // Not cancelable, so back presses and outside taps do nothing; only the two
                // buttons close the dialog.
                mAlertDialogBuilder.setCancelable(false);

                final AlertDialog mDialog = mAlertDialogBuilder.create();
                mDialog.show();

                Bundle bundle = new Bundle();
                // Logs a "privacy_popup" event each time the dialog appears; the buttons log
                // "privacy_click" with choice "exit" or "agree".
                AnalyticsCenter.getInstace().sendEvent2Firebase("privacy_popup", bundle);

                mTtCancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putCharSequence("choice", "exit");
                        AnalyticsCenter.getInstace().sendEvent2Firebase("privacy_click", bundle);

                        // The dialog is dismissed before the caller's listener runs, and the
                        // cancel event is sent first while the agree event is sent after the
                        // listener, so a listener that throws stops only the agree event.
                        mDialog.dismiss();
                        if (cancelClickListener != null) {
                            cancelClickListener.onClick(mTtCancelButton);
                        }
                    }
                });

                mTtOKButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mDialog.dismiss();
                        if (okClickListener != null) {
                            okClickListener.onClick(mTtOKButton);
                        }

                        Bundle bundle = new Bundle();
                        bundle.putCharSequence("choice", "agree");
                        AnalyticsCenter.getInstace().sendEvent2Firebase("privacy_click", bundle);
                    }
                });

                mTtPrivacyUrl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the page in the in-app web view and leaves the dialog showing, so
                        // the user can return and still choose.
                        openUrlInAPP(getPrivacyUrl());
                    }
                });

                mTtTermsUrl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openUrlInAPP(getTermOfUseUrl());
                    }
                });
            }
        });
    }

    public void makeToast(final String toast) {
        if (SystemFunction.getInstance() != null) {
            SystemFunction.getInstance().makeToast(toast);
        }
    }

    /**
     * Null, not an empty string, when SystemFunction is absent.
     */
    public String getSdCardPath() {
        if (SystemFunction.getInstance() != null) {
            return SystemFunction.getInstance().getSdCardPath();
        }
        return null;
    }

    /**
     * Opens the store detail page for this app's own package name; nothing happens without a
     * registered application context.
     */
    public void go2MarketDetail() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return;
        }
        if (SystemFunction.getInstance() != null) {
            String packageName = context.getApplicationInfo().packageName;
            SystemFunction.getInstance().go2MarketDetail(packageName);
        }
    }

    public void sendEmailAndAssetPic(final String _subject, final String _contextBody, final String picName) {
        if (SystemFunction.getInstance() != null) {
            SystemFunction.getInstance().sendEmailAndAssetPic(_subject, _contextBody, picName);
        }
    }

    public void sendEmailAndFilePic(final String _subject, final String _contextBody, final String picName) {
        if (SystemFunction.getInstance() != null) {
            SystemFunction.getInstance().sendEmailAndFilePic(_subject, _contextBody, picName);
        }
    }

    public boolean checkNetworkAvailable() {
        if (SystemFunction.getInstance() != null) {
            return SystemFunction.getInstance().checkNetworkAvailable();
        }
        return false;
    }

    public boolean isTablet() {
        if (SystemFunction.getInstance() != null) {
            return SystemFunction.getInstance().isTablet();
        }
        return false;
    }

    /**
     * 获取AppIcon保存的路径
     *
     * @return
     */
    public String getAppIconPath() {
        // Finds the icon only after saveAppIcon has written it; before that, without a context, or
        // when the external files directory is unavailable, the result is an empty string.
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return "";
        }

        // getExternalFilesDir can return null when external storage is unavailable; the resulting
        // NullPointerException is caught here and the method falls through to the empty result.
        try {
            String path = context.getExternalFilesDir("AppIcon").getAbsolutePath();
            File appIconFile = new File(path, "appicon.png");
            if (appIconFile.exists()) {
                return appIconFile.getAbsolutePath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * appName
     *
     * @return String
     */
    public String getAppName() {
        // Reads the label the package manager shows for this app; returns an empty string without
        // a context or if the package lookup fails.
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return "";
        }
        String packageName = context.getApplicationInfo().packageName;
        PackageManager pm = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = pm.getApplicationInfo(packageName, 0);
            CharSequence label = pm.getApplicationLabel(applicationInfo);
            return label.toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * A BitmapDrawable's own bitmap is returned directly; any other drawable, such as a vector or
     * adaptive icon, is painted onto a new bitmap at its intrinsic size.
     */
    private Bitmap getBitmapFromDrawable(final Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // Bitmap.createBitmap throws for a drawable with no positive intrinsic size; saveAppIcon's
        // outer catch absorbs that and no icon is written.
        final Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable
                .getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bmp;
    }

    /**
     * 保存当前应用的icon
     */
    public void saveAppIcon() {
        // The package name is read on the calling thread, and loading, rendering and writing the
        // icon run on the shared thread pool, so the file appears some time after this returns.
        final Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return;
        }
        final String packageName = context.getApplicationInfo().packageName;

        // All failures inside, including a missing package, an unavailable external directory or a
        // failed write, are only logged; no result is reported to the caller.
        BaseInternalManager.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                PackageManager pm = context.getPackageManager();
                try {
                    ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
                    Drawable drawable = info.loadIcon(pm);
                    String path = context.getExternalFilesDir("AppIcon").getAbsolutePath();

                    Bitmap bm = getBitmapFromDrawable(drawable);
                    if (bm != null) {
                        File appPath = new File(path);
                        if (!appPath.exists()) {
                            appPath.mkdirs();
                        }
                        File appIconFile = new File(path, "appicon.png");
                        File partFile = new File(path, "appicon.png.part");
                        FileOutputStream fout = null;
                        // The PNG is written to a side file and renamed over the icon once whole,
                        // so getAppIconPath never names a half-written file. PNG is lossless, so
                        // the quality argument of 100 has no effect.
                        try {
                            fout = new FileOutputStream(partFile);
                            bm.compress(Bitmap.CompressFormat.PNG, 100, fout);
                            fout.close();
                            partFile.renameTo(appIconFile);
                            TLog.d(TAG, "AppIcon was saved successfully!!!!!!");
                        } catch (IOException e) {
                            Log.e(TAG, "AppIcon Error:" + e.getMessage());
                            if (fout != null) {
                                try {
                                    fout.close();
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                            }

                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Returns 0 when SystemFunction is absent, so a caller that divides by the scale must check
     * for that.
     */
    public float densityScale() {
        if (SystemFunction.getInstance() != null) {
            return SystemFunction.getInstance().densityScale();
        }
        return 0;
    }

    public void endSession() {
        if (SystemFunction.getInstance() != null) {
            SystemFunction.getInstance().endSession();
        }
    }

    public void refreshDCIM(String path) {
        if (SystemFunction.getInstance() != null) {
            SystemFunction.getInstance().refreshDCIM(path);
        }
    }

    /**
     * Returns -1 when SystemFunction is absent.
     */
    public int listAssetFiles(String path) {
        if (SystemFunction.getInstance() != null) {
            return SystemFunction.getInstance().listAssetFiles(path);
        }
        return -1;
    }

    /**
     * Shows the more-games view with the bounce animation, using the ordinal of the enum value as
     * its code.
     */
    public void showMoreGame() {
        Context _context = CustomActivityManager.getInstance().getApplicationContext();
        if (_context != null && MoreGames.getInstance(_context) != null) {
            MoreGames.getInstance(_context).show(MoreGameAnimation.MGAT_BOUNCE.ordinal(), null);
        }
    }

    /**
     * @param _requestCode
     * @param _resultCode
     * @param data
     */
    public void handleActivityResult(int _requestCode, int _resultCode, Intent data) {
        // Entry point for activity results; the host must pass every result here, and request
        // codes other than 161, 162 and 163 are ignored.
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        // Request 161 reports a share as successful with share_type "0" to the Unity listener that
        // the game gave MkSDK. It reports only when that listener and the game object name are both
        // set. The result code is not checked.
        if (_requestCode == 161) {
            // share success
            int shareType = 0;
            if (getUnityMessageListener() != null && gameObjectName != null) {
                JSONObject json = new JSONObject();
                try {
                    json.put("share_type", String.valueOf(shareType));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String content = json.toString();
                getUnityMessageListener().sendMessage(gameObjectName, "OnShareSuccessed", content);
            }

        } else if (_requestCode == REQ_CODE_SELECT_PIC) {
            // Only request code 162 reaches this call, and the picture handler checks it again
            // itself.
            handlePictureResult(context, _requestCode, _resultCode, data);
        } else if (_requestCode == REQ_CODE_APP_NOTIFICATION) {
            /**
             * 系统支持程度和用户通知权限决定最后结果
             */
            updateUserNotificationStatus(isSystemNotificationAvailable());
        }
    }

    /**
     * Needs a top activity; without one the share request is dropped silently, and the video
     * variant below behaves the same way.
     */
    public void shareImageTo(int appCode, byte[] data, String msg, String subject) {
        Activity activity = CustomActivityManager.getInstance().getTopActivity();
        if (activity != null) {
            Share.getInstance(activity).shareImageTo(appCode, data, msg, subject);
        }
    }

    public void shareVideoTo(int appCode, byte[] data, String msg, String subject) {
        Activity activity = CustomActivityManager.getInstance().getTopActivity();
        if (activity != null) {
            Share.getInstance(activity).shareVideoTo(appCode, data, msg, subject);
        }
    }

    /**
     * 控制是否需要提示用户给APP打分
     * @param bNeedRateUsDlg
     */
    public void setNeedRateUsDlg(boolean bNeedRateUsDlg) {
        if (SystemFunction.getInstance() != null) {
            SystemFunction.getInstance().setNeedRateUsDlg(bNeedRateUsDlg);
        }
    }

    public void showNetworkAlertDlg() {
        if (SystemFunction.getInstance() != null) {
            SystemFunction.getInstance().showNetworkAlertDialog();
        }
    }

    public void goNetworkSetting() {
        if (SystemFunction.getInstance() != null) {
            SystemFunction.getInstance().goNetworkSettingDirectly();
        }
    }

    public void setNetworkIsReady(boolean isReady) {
        if (SystemFunction.getInstance() != null) {
            SystemFunction.getInstance().setNetworkIsReady(isReady);
        }
    }

    public boolean isNetworkIsReady() {
        if (SystemFunction.getInstance() != null) {
            return SystemFunction.getInstance().isNetworkIsReady();
        }
        return false;
    }

    public boolean isResumedFromInAppActivity() {
        if (SystemFunction.getInstance() != null) {
            return SystemFunction.getInstance().isResumedFromInAppActivity();
        }
        return false;
    }

    public void showLoadingView() {
        if (SystemFunction.getInstance() != null) {
            SystemFunction.getInstance().showLoadingView();
        }
    }

    public void closeLoadingView() {
        if (SystemFunction.getInstance() != null) {
            SystemFunction.getInstance().closeLoadingView();
        }
    }

    /**************************************
     ************ 网络状态相关 ***************
     *************************************/
    public interface NetworkCheckLister{
        void onNetworkIsReady();
    }
    /**
     * Only a ready status is delivered; a not-ready status, or a platform other than the three
     * handled, produces no callback.
     */
    public void notifyNetworkStatus(boolean isReady) {
        int plateform = AppPlateform.getPlateform();
        switch (plateform) {
            case AppPlateform.COCOS2DX: 
                if (isReady && SystemFunction.getInstance() != null) {
                    SystemFunction.getInstance().notifyNetworkIsReady();
                }
                break;
            case AppPlateform.ANDROID: 
                if (isReady && this.getNetworkCheckLister() != null) {
                    this.getNetworkCheckLister().onNetworkIsReady();
                }
                break;
            case AppPlateform.UNITY3D: 
                if (isReady && this.getUnityMessageListener() != null) {
                    //"OnNetworkIsReady" as the Method name in unity c# code. 
                    this.getUnityMessageListener().sendMessage(this.getGameObjectName(), "OnNetworkIsReady", "");
                }
                break;
        }
    }

    /**
     * 1-java/native平台, 通知数据同步完成
     * 2-unity平台, 则发服务数据给unity
     *
     * @param cloudServiceValue
     */
    public void notifyDataSync(String cloudServiceValue) {
        // On plain Android the payload is dropped and only the finished callback fires; on Unity
        // the payload goes to the game as the message argument; other platforms get nothing.
        int plateform = AppPlateform.getPlateform();
        switch (plateform) {
            case AppPlateform.ANDROID: 
                if (this.dataSyncListener != null) {
                    this.dataSyncListener.onDataSyncFinished();
                }
                break;
            case AppPlateform.UNITY3D: 
                //"OnUserDataIsReady" as the Method name in unity c# code.
                if (getUnityMessageListener() != null) {
                    getUnityMessageListener().sendMessage(this.getGameObjectName(), "OnUserDataIsReady", cloudServiceValue);
                }
                break;
        }
    }

    /**
     * Tears down the helper singletons first, then stops any microphone capture, and finally
     * clears the shared instance so later calls start from a new object.
     */
    public static void destroy() {
        SystemFunction.destroy();
        NetworkUtil.destroy();
        DataBackupURLHelper.destroy();
        DataBackupHelper.destroy();

        LockMask.destroy();
        AuthHelper.destroy();

        if (MoreGames.getInstance() != null) {
            MoreGames.getInstance().destroy();
        }

        if (SSCIAPHelper.getInstance() != null) {
            SSCIAPHelper.getInstance().destory();
        }

        // Stops and releases any AudioRecord before the instance is dropped, so the recording
        // worker sees the cleared flag and exits.
        if (instance != null) {
            instance.stopCheckingMicrophone();
        }

        // Listeners, the game object name and other fields are lost with the old instance and must
        // be set again on the next one.
        instance = null;
    }

    /**********************************************************************************
     ************************************* 数据同步相关 *********************************
     **********************************************************************************/
    public boolean isAllowedUserDataSync() {
        // Only stores the permission flag; userDataSync and the other sync calls run regardless of
        // its value.
        return bAllowedUserDataSync;
    }

    /**
     * @param bSync
     */
    public void setAllowedUserDataSync(boolean bSync) {
        this.bAllowedUserDataSync = bSync;
    }

    /**
     * 设置数据同步监听（同步开始、成功、失败）
     *
     * @param listener
     */
    public void setDataBackupSyncListener(DataBackupSyncListener listener) {
        // NetworkUtil's CDN type picks the backend on every call: type 1 uses DataBackupURLHelper
        // and any other type uses DataBackupHelper. A listener set here lands on only one of them,
        // so the type must not change between setup and sync.
        if (NetworkUtil.getInstance().getCDNType() == 1) {
            DataBackupURLHelper.getInstance().setSyncListener(listener);
        } else {
            DataBackupHelper.getInstance().setSyncListener(listener);
        }
    }

    /**
     * 设置数据恢复监听
     *
     * @param restoreListener
     */
    public void setDataRestoreListener(RestoreListener restoreListener) {
        if (NetworkUtil.getInstance().getCDNType() == 1) {
            DataBackupURLHelper.getInstance().setRestoreListener(restoreListener);
        } else {
            DataBackupHelper.getInstance().setRestoreListener(restoreListener);
        }
    }

    /**
     * Receives the finished callback only on the plain Android platform, via notifyDataSync.
     */
    private DataSyncListener dataSyncListener;

    public void setDataSyncListener(DataSyncListener listener) {
        this.dataSyncListener = listener;
    }

    /**
     * Each sync method below routes through the same CDN-type check, so they all reach whichever
     * backend that type selects at the time of the call.
     */
    public void userDataSync() {
        if (NetworkUtil.getInstance().getCDNType() == 1) {
            DataBackupURLHelper.getInstance().dataSync();
        } else {
            DataBackupHelper.getInstance().dataSync();
        }
    }

    public boolean isUserDataSynced() {

        if (NetworkUtil.getInstance().getCDNType() == 1) {
            return DataBackupURLHelper.getInstance().isSynced();
        } else {
            return DataBackupHelper.getInstance().isSynced();
        }
    }

    /**
     * Returns the content held by the selected backend; use isUserDataSynced first to know whether
     * that content has been synced.
     */
    public String getUserData() {
        if (NetworkUtil.getInstance().getCDNType() == 1) {
            return DataBackupURLHelper.getInstance().getContentValues();
        } else {
            return DataBackupHelper.getInstance().getContentValues();
        }
    }

    public String getAccount() {
        if (NetworkUtil.getInstance().getCDNType() == 1) {
            return DataBackupURLHelper.getInstance().getCurrentAccount();
        } else {
            return DataBackupHelper.getInstance().getCurrentAccount();
        }
    }

    public String getUserId() {
        if (NetworkUtil.getInstance().getCDNType() == 1) {
            return DataBackupURLHelper.getInstance().getUserID();
        } else {
            return DataBackupHelper.getInstance().getUserID();
        }
    }

    public boolean isAccountLoggedin() {
        if (NetworkUtil.getInstance().getCDNType() == 1) {
            return DataBackupURLHelper.getInstance().isAccountLoggedin();
        } else {
            return DataBackupHelper.getInstance().isAccountLoggedin();
        }
    }

    /**
     * 添加/切换账户接口
     */
    public void goAddAccountSetting() {
        if (NetworkUtil.getInstance().getCDNType() == 1) {
            DataBackupURLHelper.getInstance().goAccountSetting();
        } else {
            DataBackupHelper.getInstance().goAccountSetting();
        }
    }

    /**
     * 更新cloudService服务
     */
    public void updateUserData(String value) {
        if (NetworkUtil.getInstance().getCDNType() == 1) {
            DataBackupURLHelper.getInstance().updateContent(value);
        } else {
            DataBackupHelper.getInstance().updateContent(value);
        }
    }

    /**
     * 提供给Unity层使用
     *
     * @param userid
     */
    public void dataManualRestore(String userid) {

        // A restore listener that forwards success and failure to Unity is installed only when the
        // selected backend has none, so a listener set earlier through setDataRestoreListener
        // takes over and Unity then gets no restore messages.
        if (NetworkUtil.getInstance().getCDNType() == 1) {
            if (DataBackupURLHelper.getInstance().getRestoreListener() == null) {
                DataBackupURLHelper.getInstance().setRestoreListener(new RestoreListener() {
                    @Override
                    public void onRestoreSuccess() {
                        if (getUnityMessageListener() != null) {
                            getUnityMessageListener().sendMessage(getGameObjectName(), "OnRestoreUserDataSuccessfully", "");
                        }
                    }

                    @Override
                    public void onRestoreFailed(final String reason) {
                        if (getUnityMessageListener() != null) {
                            getUnityMessageListener().sendMessage(getGameObjectName(), "OnRestoreUserDataFailed", reason);
                        }
                    }
                });
            }

            // Runs the restore after the listener check, so the forwarding listener is in place
            // before any result arrives.
            DataBackupURLHelper.getInstance().dataManualRestore(userid);

        } else {
            if (DataBackupHelper.getInstance().getRestoreListener() == null) {
                DataBackupHelper.getInstance().setRestoreListener(new RestoreListener() {
                    @Override
                    public void onRestoreSuccess() {
                        if (getUnityMessageListener() != null) {
                            getUnityMessageListener().sendMessage(getGameObjectName(), "OnRestoreUserDataSuccessfully", "");
                        }
                    }

                    @Override
                    public void onRestoreFailed(final String reason) {
                        if (getUnityMessageListener() != null) {
                            getUnityMessageListener().sendMessage(getGameObjectName(), "OnRestoreUserDataFailed", reason);
                        }
                    }
                });
            }

            DataBackupHelper.getInstance().dataManualRestore(userid);
        }
    }

    public interface DataSyncListener {
        void onDataSyncFinished();
    }

    /**
     * Intent action that checkAppInstalled queries on API 30 and above; only apps declaring an
     * activity for this action can be found that way.
     */
    private static final String ACTION_MOKI_APP_INSTALLED = "com.ssc.moki.internal.AppInstalledAction";
    /**
     * Loudness threshold for a blow on API 26 and below; see the value computation in
     * blowingCandles.
     */
    private static final int MIN_VALUE = 3500;
    private AudioRecord audioRecord;
    private long audioRecordCurrentTime;
    private InternalUnityMsgListener internalUnityMsgListener;
    private int audioRecordBufferSize = 20 / 2 * 10;
    private long audioRecordLastTime = -1;
    /**
     * Capture rate used both for the minimum buffer size and for the AudioRecord itself, so the
     * two always match.
     */
    private static int SAMPLE_RATE_IN_HZ = 8000;
    private Object mLock;
    private AudioRecord mAudioRecord;
    /**
     * Volatile so the recording worker sees a stop requested from another thread; it is cleared by
     * stopCheckingMicrophone.
     */
    private volatile boolean bBlowing = false;


    public void inAppMsgTriggerEvent(String eventName) {
    }
    private boolean bFIAMListenerRegistered = false;

    private void registerFIAMListeners() {
    }

    /**
     * Preferences file holding the user-level notification toggle under the key "Toggle".
     */
    private static final String notificationPref = "NotificationStatus";
    /**
     * Replaced by the AudioRecord minimum buffer size before each capture; the worker reads that
     * many bytes per pass.
     */
    private int bufferSize = 100;
    private boolean bRunning = false;
    private MediaRecorder mediaRecorder = null;

    /**
     * Opens the URL in InnerWebViewActivity, passing it under the extra "KEY_URL"; empty URLs and
     * a missing context are ignored.
     */
    public void openUrlInAPP(String url) {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (!TextUtils.isEmpty(url) && context != null) {
            Intent intent = new Intent();
            // Required because the activity is started from the application context rather than
            // from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("KEY_URL", url);
            intent.setClass(context, InnerWebViewActivity.class);
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The picked image comes back through handleActivityResult under request code 162, which the
     * host must forward.
     */
    public void selectImageFromAlbum() {
        Activity activity = CustomActivityManager.getInstance().getTopActivity();
        if (activity != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_PICK);
            intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            activity.startActivityForResult(intent, REQ_CODE_SELECT_PIC);
        }
    }

    /**
     * Every path reports exactly one "OnPickImageFinished" message to Unity, when a listener is
     * set, with a JSON "path" that is empty on cancel or on any failure.
     */
    private void handlePictureResult(final Context context, int _requestCode, int _resultCode, final Intent data) {
        if (_requestCode == REQ_CODE_SELECT_PIC) {
            if (_resultCode == Activity.RESULT_OK) {
                final Activity topActivity = CustomActivityManager.getInstance().getTopActivity();
                if (topActivity != null) {
                    // Covers the current screen while the image is decoded; the mask is closed on
                    // the UI thread once the worker finishes, success or not.
                    LockMask.getInstance().showMask(topActivity, -1000, 153);
                }

                // Querying, decoding and writing run on a new thread, so the Unity message is sent
                // from that thread rather than the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String filePath = "";
                        try {
                            Uri uri = data.getData();
                            String[] proj = {MediaStore.Images.Media.DATA};

                            // 通过媒体库查询所选图片
                            Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
                            String srcPath;
                            try {
                                // Takes the first row of the media query; a null cursor or a
                                // missing data column ends in an exception caught below, giving an
                                // empty path.
                                cursor.moveToFirst();

                                // 获得图片路径所在列的索引值
                                int column_index = cursor.getColumnIndex(proj[0]);
                                // 最后根据索引值获取图片路径
                                srcPath = cursor.getString(column_index);
                            } finally {
                                cursor.close();
                            }
                            // A bounds-only decode reads the image size without allocating pixels,
                            // so the sample size can be chosen before the real decode.
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(srcPath, options);

                            // 设置最大宽高 最大只取2048*2048的数据。
                            int maxW = 2048;
                            int maxH = 2048;
                            int scale = 1;
                            int scaleW = Math.round(options.outHeight / (float) maxW);
                            int scaleH = Math.round(options.outWidth / (float) maxH);
                            // The smaller of the two rounded ratios is used. For 6000 by 4500,
                            // round(4500/2048) = 2 and round(6000/2048) = 3, so scale is 2; for
                            // 4000 by 3000 the ratios are 1 and 2, so scale is 1 and the image is
                            // decoded at full size.
                            scale = Math.min(scaleW, scaleH);

                            // 这里真正取值
                            options.inJustDecodeBounds = false;
                            // BitmapFactory treats a sample size below 1 as 1, which covers images
                            // under about 1024 pixels where both ratios round to 0, and rounds
                            // other values down to a power of two, so 3 acts as 2.
                            options.inSampleSize = scale;
                            Bitmap bm = BitmapFactory.decodeFile(srcPath, options);
                            if (bm != null) {
                                File picturesDir = context.getExternalFilesDir("Pictures");
                                // Without an app-specific external directory there is nowhere to
                                // write; throwing sends control to the catch, which leaves the
                                // path empty.
                                if (picturesDir == null) {
                                	throw new IOException("No external files dir");
                                }
                            	if (!picturesDir.exists()) {
                            		picturesDir.mkdirs();
                            	}
                                File pictureFile = new File(picturesDir.getAbsolutePath() + "/" + "selected.png");
                                // Each pick replaces the single file "selected.png", so a path
                                // reported earlier now points at the newest image.
                                if (pictureFile.exists()) {
                                	pictureFile.delete();
                                } else {
                                	pictureFile.createNewFile(); //如果文件不存在,创建文件
                                }
                                
                                FileOutputStream fout = new FileOutputStream(pictureFile);
                                // 将压缩采样后的图片保存为PNG
                                boolean saved = bm.compress(Bitmap.CompressFormat.PNG, 100, fout);
                                fout.close();
                                
                                // The path is reported only when compress succeeded; a failed
                                // encode leaves it empty even though the file may exist.
                                if (saved) {
                                    filePath = pictureFile.getAbsolutePath();
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // The mask is closed before Unity is told, and closeMask is called even
                        // when no mask was shown because there was no top activity.
                        BaseApplication.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LockMask.getInstance().closeMask();
                            }
                        });

                        // Sent from the worker thread with the saved path or an empty string; if
                        // the listener is null the result is dropped.
                        if (getUnityMessageListener() != null) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("path", filePath);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            String text = jsonObject.toString();
                            TLog.d(UNITY_TAG, "Selected pic = " + text);
                            getUnityMessageListener().sendMessage(getGameObjectName(), "OnPickImageFinished", text);
                        }
                    }
                }).start();
            } else {
                // A cancelled or failed pick reports an empty path straight away, on the calling
                // thread, without showing the mask.
                if (getUnityMessageListener() != null) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("path", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String text = jsonObject.toString();
                    TLog.d(UNITY_TAG, "Selected pic = " + text);
                    getUnityMessageListener().sendMessage(getGameObjectName(), "OnPickImageFinished", text);
                }
            }
        }
    }

    public interface AppUpdateListener {
        void OnUpgradeApp(boolean needUpgrade);
    }

    /**
     * Plain flag behind isLaunchBillingFlow and setLaunchBillingFlow; nothing in this class reads
     * it.
     */
    private boolean bLaunchBillingFlow = false;

    //==========================
    //用户在进入GP商店查看详情页时有主动退出,点击back键后直接返回
    //回到游戏后,跳过SDK的resume-logic
    //==========================
    public boolean checkIsIgnoreResume() {
        // The ignore flag is one-shot: reading it as set clears it, so only the first resume after
        // returning from the store is skipped.
        if (CustomActivityManager.getInstance().isIgnoreResume()) {
            CustomActivityManager.getInstance().setWillIgnoreResumeFlag(false);
            if (MoreGames.getInstance() != null) {
                MoreGames.getInstance().notifyMoreGamesClosed();
                TLog.d(TAG, "Maybe clicked more game btn,Back From GP,return resume-logic");
            }
            return true;
        }
        return false;
    }

    public String getMoreGameJson() {
        return moreGameJson;
    }

    public void setMoreGameJson(String json) {
        this.moreGameJson = json;
    }

    public String getSubAppsJson() {
        return subAppsJson;
    }

    public void setSubAppsJson(String json) {
        this.subAppsJson = json;
    }

    public String getMainAppDynamicUrls() {
        return BaseInternalManager.getLocalValue("main_app_urls") ;
    }

    public String getCommonKeyValue() {
        return BaseInternalManager.getLocalValue("common_key") ;
    }

    public String getCommonKeyValueByIndex(int index) {
        // Indexes 1 to 10 pick "common_key" plus the number, so 3 reads "common_key3"; 0,
        // negatives and values over 10 read plain "common_key".
        if (index > 0 && index <= 10) {
            return BaseInternalManager.getLocalValue("common_key" + index) ;
        }
        return BaseInternalManager.getLocalValue("common_key");
    }

    public boolean isRemoteDisableSubscription(int subscriptionPos) {
        // The comma-separated flag list is reread from local storage on every call and replaces
        // the field.
        remoteDisableSubs = BaseInternalManager.getLocalValue("disable_subscription");
        if (TextUtils.isEmpty(remoteDisableSubs)) {
            return false;
        }
        String[] split = remoteDisableSubs.split(",");
        
        // Negative positions and positions past the last flag log an error and report not
        // disabled. For "0,1,0", position 3 fails this test while positions 0 to 2 pass.
        if (subscriptionPos > 0 && subscriptionPos >= split.length || subscriptionPos < 0) {
            Log.e(TAG, "<<<Can not find the Specified subscription location, are you sure you have been pass an available Index =  " + subscriptionPos + " >>>");
            return false;
        }

        if (split.length > 0) {
            String value = split[subscriptionPos];
            TLog.d(TAG, "Check subscription index config: pos=" + subscriptionPos + ",value = " + value);
            // Only the exact text "1" marks a subscription as disabled, so for "0,1,0" position 1
            // returns true and positions 0 and 2 return false; spaces around a flag make it false.
            return "1".equals(value);
        }
        return false;
    }

    /**
     * @param remoteDisableSubs
     */
    @Deprecated
    public void setRemoteDisableSubs(String remoteDisableSubs) {
        // The stored value lasts only until isRemoteDisableSubscription reloads the field from
        // local storage.
        this.remoteDisableSubs = remoteDisableSubs;
    }

    /**
     * 判断当前设备是否位于中国
     *
     * @return
     */
    public boolean isCN() {
        // When the device sets its time zone automatically, the decision rests on the zone ID
        // matching one of the listed China zones; otherwise, and when there is no context, it
        // rests on ZoneUtil's country code being "CN".
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            boolean autoTimeZone = ZoneUtil.isAutoTimeZone(context);
            if (autoTimeZone) { //当前设备支持【通过运营商网络自动设置时区】
                String timeZoneID = TimeZone.getDefault().getID();
                TLog.i(TAG, "isCN: 当前设备支持【通过运营商网络自动设置时区】-->>timeZoneID=" + timeZoneID);
                return "Asia/Shanghai".equals(timeZoneID)
                        || "Asia/Chongqing".equals(timeZoneID)
                        || "Asia/Chungking".equals(timeZoneID)
                        || "Asia/Harbin".equals(timeZoneID)
                        || "Asia/Beijing".equals(timeZoneID)
                        || "Asia/Urumqi".equals(timeZoneID)
                        || "PRC".equals(timeZoneID)
                        || "CTT".equals(timeZoneID);
            } else {
                TLog.i(TAG, "isCN:当前设备不支持【通过运营商网络自动设置时区】-->>getCountryCode()=" + getCountryCode());
                return getCountryCode().equals("CN");
            }
        }
        TLog.i(TAG, "isCN:context == null,运行异常-->>getCountryCode()=" + getCountryCode());
        return getCountryCode().equals("CN");
    }

    /**
     * Writes an empty string under the key instead of removing it, and apply saves asynchronously;
     * a registered application context is required, since the result is used without a check.
     */
    public static void cleanLocalValuce(String key){
        CustomActivityManager.getInstance().getApplicationContext().getSharedPreferences("Local",
                Context.MODE_PRIVATE).edit().putString(key, "").apply();
    }

    public String getCountryCode() {
        return ZoneUtil.getCountryCode();
    }


    //开始吹蜡烛，获取麦克风以及检测音频
    public void startToCheckMicrophone() {
        // Every outcome reaches Unity as a "MicrophoneStatusInfo" message: FAILED with code 0 when
        // no activity is on top, FAILED with code -1 when recording is refused, and otherwise the
        // results of blowingCandles.
        Activity activity = CustomActivityManager.getInstance().getTopActivity();
        if (activity == null) {
            Log.e(TAG, "Activity is null, exception!");
            sendBlowingResult(new BlowingBean("FAILED", 0, "Activity is null, exception!"));
            return;
        }
        String[] recordPermissions = new String[]{Manifest.permission.RECORD_AUDIO};
        // Capture starts only from the grant callback, so nothing records until the RECORD_AUDIO
        // permission is held.
        PermissionHelper.getInstance().requestPermission(activity, new PermissionListener() {
            @Override
            public void onPermissionGranted(String... permissions) {
                //允许录音权限
                InternalInterfaceManager.this.blowingCandles();
            }

            @Override
            public void onPermissionDenied() {
                //拒绝录音权限，直接发送失败 code == -1
                BlowingBean bean = new BlowingBean("FAILED", -1, "PermissionDenied");
                // A refusal sends the failure and starts no recorder.
                sendBlowingResult(bean);
            }
        }, recordPermissions);
    }


    /**
     * Accumulates 10 per loop pass to track roughly a second of passes without a blow; it is never
     * reset when capture starts, so a count left from an earlier session carries over.
     */
    private int mVolumeCounter = 0;
    /**
     * Net count of blow passes: it rises on a loud pass, falls on a quiet one with a floor of 0,
     * and reaching 3 counts as a blow. The sequence blow, blow, quiet, blow, blow gives 1, 2, 1,
     * 2, 3.
     */
    private int mValideBlowCounter = 0;

    private void blowingCandles() {
        // A call while a recorder exists does nothing, so only one capture loop runs at a time;
        // stopCheckingMicrophone clears the recorder so a later call can start again.
        if (mAudioRecord == null) {
            // Mono 16-bit capture at 8000 Hz; the minimum buffer size is used both for the
            // recorder and for each read.
            int bSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            bufferSize = bSize;

            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bSize);

            bBlowing = true;
            // The worker keeps its own reference: stopCheckingMicrophone may release and clear
            // mAudioRecord from another thread while the loop runs.
            final AudioRecord record = mAudioRecord;
            BaseInternalManager.getInstance().getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    int i;
                    int bufferReadResult;
                    // Taking the same lock as stopCheckingMicrophone and rechecking the flag keeps
                    // the worker from starting a recorder that a stop has already released.
                    synchronized (InternalInterfaceManager.this) {
                        if (bBlowing) record.startRecording();
                    }
                    // Sized from the minimum buffer size; the loop reads raw bytes, not 16-bit
                    // samples.
                    byte[] buffer = new byte[bufferSize];
                    while (bBlowing) {
                        try {
                            // A 10 ms pause per pass, matched by the +10 added to mVolumeCounter,
                            // so 100 passes are treated as about one second, not counting the time
                            // spent reading.
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        bufferReadResult = record.read(buffer, 0, bufferSize);

                        int sumVolume = 0;

                        // Sums the squares of every byte in the buffer, including bytes left from
                        // an earlier pass when a read returns fewer bytes than the buffer holds.
                        for (i = 0; i < buffer.length; i++) {
                            sumVolume += (buffer[i] * buffer[i]);
                        }

                        // Mean square per byte read; the +1 keeps a zero-length read from dividing
                        // by zero. A sum of 32000 over 319 bytes gives 32000 / 320 = 100.
                        int value = sumVolume / (bufferReadResult + 1) ;
                        TLog.d("Blowing", "value = " + value);
                        // Advances on every pass but resets only in the quiet branches, so a
                        // steady run of blows does not trigger the periodic volume report.
                        mVolumeCounter += 10;

                        // Above API 26 a value strictly between 0 and 100 counts as a blow; on API
                        // 26 and below a blow needs a value above 3500. On a quiet pass, once
                        // mVolumeCounter reaches 1000, an "OK" message carries the current value.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                            if (value < 100 && value > 0) {//有动作,mValideBlowCounter + 1
                                mValideBlowCounter++;
                            } else {//Nothing,mValideBlowCounter -1
                                mValideBlowCounter--;
                                if (mValideBlowCounter < 0) {
                                    mValideBlowCounter = 0;
                                }
                                //1s 都没有检测到有效吹气，就发送一次当前音量
                                if (mVolumeCounter >= 1000) {
                                    mVolumeCounter = 0;
                                    BlowingBean bean = new BlowingBean("OK", value, "");
                                    sendBlowingResult(bean);
                                }
                            }
                        }else {//API <= 26
                            // Older-API test: a value of 3600 counts as a blow, while 3500 or less
                            // lowers the blow count.
                            if (value > MIN_VALUE) {//有动作,mValideBlowCounter + 1
                                mValideBlowCounter++;
                            } else {//Nothing,mValideBlowCounter -1
                                mValideBlowCounter--;
                                if (mValideBlowCounter < 0) {
                                    mValideBlowCounter = 0;
                                }
                                //1s 都没有检测到有效吹气，就发送一次当前音量
                                if (mVolumeCounter >= 1000) {
                                    mVolumeCounter = 0;
                                    BlowingBean bean = new BlowingBean("OK", value, "");
                                    sendBlowingResult(bean);
                                }
                            }
                        }

                        //达到3次，判断吹过蜡烛了，发送结果
                        if (mValideBlowCounter >= 3) {
                            // The count is reset before reporting, so a later capture session
                            // starts from zero blows.
                            mValideBlowCounter = 0;
                            BlowingBean bean = new BlowingBean("BLOWED", value, "");
                            sendBlowingResult(bean);
                            // Stopping from inside the loop clears the flag, so the loop ends
                            // after this pass and the recorder is released.
                            stopCheckingMicrophone();
                        }
                    }
                }
            });
        }
    }

    /**
     * Synchronized with the worker's start step; safe to call when nothing is recording, and the
     * worker holds its own reference to the recorder.
     */
    public synchronized void stopCheckingMicrophone() {
        bBlowing = false;
        if (mAudioRecord != null) {
            if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                mAudioRecord.stop();
            }
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }

    /**
     * The bean is serialized with Gson and sent as the "MicrophoneStatusInfo" message; with no
     * Unity listener the result is dropped. Blow results are sent from the worker thread.
     */
    private void sendBlowingResult(BlowingBean blowingBean) {
        if (blowingBean == null) {
            return;
        }
        Gson gson = new Gson();
        String json = gson.toJson(blowingBean);
        if (getUnityMessageListener() != null && !TextUtils.isEmpty(json)) {
            getUnityMessageListener().sendMessage(getGameObjectName(), "MicrophoneStatusInfo", json);
        }
    }

    /**************************
     * 已安装APP包名列表
     *
     **************************/
    private List<String> mPackages = new ArrayList<>();

    /**
     * Runs on the calling thread and notifies the listener when done; without a context it returns
     * early and the listener is never called.
     */
    public void queryInstalledPackages(InstalledPkgListener listener) {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return;
        }
        long startTime = System.currentTimeMillis();

        // A new list replaces the old one instead of clearing it, so a list returned earlier by
        // getPackages keeps its old contents.
        mPackages = new ArrayList<>();
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);
            //只保留非系统应用
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                // Skips package names already collected; the contains check scans the list, so the
                // cost grows with the square of the number of apps.
                if (!mPackages.contains(packageInfo.packageName)) {
                    mPackages.add(packageInfo.packageName);
                }
            }
        }

        // Called after the list is filled and before the timing log, so getPackages is ready
        // inside the callback.
        if (listener != null) {
            listener.onQueryFinished();
        }

        TLog.i(TAG, "queryInstalledPackages 总数:" + packages.size() + " 耗时:" + (System.currentTimeMillis() - startTime) + " ms");

    }

    /**
     * Returns the live list of the last query, or an empty list before any query has run.
     */
    public List<String> getPackages() {
        return mPackages;
    }

    public interface InstalledPkgListener {
        void onQueryFinished();
    }

    /** 在判断是否安装的时候，分两种情况处理
     *  1.Android 11+ 通过查询响应ACTION_MOKI_APP_INSTALLED的Activity
     *  2.Android 11- 通过getPackageInfo
     */
    public boolean checkAppInstalled(String packageName) {
        // Null or empty names return false before the context is looked at.
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }

        if (context == null) {
            return false;
        }

        long startTime = System.currentTimeMillis();
        PackageManager pm = context.getPackageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {//如果API >= 30
            boolean exist = false;

            // On API 30 and above, only apps with an activity for this action are visible to the
            // query, so an installed app that declares none reports false.
            Intent installedIntent = new Intent(ACTION_MOKI_APP_INSTALLED);
            List<ResolveInfo> infoList = pm.queryIntentActivities(installedIntent, 0);
            for (ResolveInfo resolveInfo : infoList) {
                String targetPackageName = resolveInfo.activityInfo.packageName;
                Log.d(TAG,"1.Android 11+, checkAppInstalled: 遍历 ResolveInfo list, matched package name:" + targetPackageName);
                if (packageName.equals(targetPackageName)) {
                    exist = true;
                    TLog.i(TAG,"1.Android 11+, checkAppInstalled:"+packageName+" is installed! " + "耗时：" + (System.currentTimeMillis() - startTime) + "ms");
                    return exist;
                }
            }
        } else {
            try {
                // Below API 30 a direct package lookup decides; a missing package throws
                // NameNotFoundException, which is logged and falls through to false.
                PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                if (packageInfo != null) {
                    TLog.i(TAG, "2.Android 11-, checkAppInstalled:" + packageName + " is installed! " + "耗时：" + (System.currentTimeMillis() - startTime) + "ms");
                }

                return packageInfo != null;
            } catch (PackageManager.NameNotFoundException e) {
                TLog.e(TAG, "2.Android 11-, checkAppInstalled :" + packageName + " is NOT installed! " + "耗时：" + (System.currentTimeMillis() - startTime) + "ms");
            }
        }
        TLog.i(TAG, "checkAppInstalled," + "总耗时：" + (System.currentTimeMillis() - startTime) + "ms");
        return false;
    }

    @Deprecated
    public static String getVersion(){
        return "InternalSDK:" + SDK_VERSION;
    }
    
    public void recordUnityException(String errorCode, String message, String stackTraceMessage) {

        // Nothing is recorded while MkSDK has Crashlytics turned off.
        if (!MkSDK.getInstance().isNeedCrashlytics()) {
            TLog.w(TAG,"MkSDK: Crashlytics is disabled, return");
            return;
        }

        String errorMsg = errorCode + ":" + message;
        Exception exception = new Exception(errorMsg);
        // The Unity stack text is turned into frames; when none parse, the exception is not
        // recorded at all.
        List<Map<String, String>> traceList = UnityStackTrace.parseStackTraceString(stackTraceMessage);
        if (traceList.isEmpty()) {
            return;
        }
        StackTraceElement[] stackTraceArr = new StackTraceElement[traceList.size()];
        for (int i = 0; i < stackTraceArr.length; i++) {
            Map<String, String> frame = traceList.get(i);
            String clazz = frame.get("class");
            String method = frame.get("method");
            String file = frame.get("file");
            // A frame whose line value is missing or not numeric makes parseInt throw, which
            // leaves this method and nothing is recorded.
            int line = Integer.parseInt(frame.get("line"));
            stackTraceArr[i] = new StackTraceElement(clazz, method, file, line);
        }
        exception.setStackTrace(stackTraceArr);
        // The synthetic exception carries "errorCode:message" as its message and the Unity frames
        // as its stack, so reports group by those frames rather than by this Java method.
        FirebaseCrashlytics.getInstance().recordException(exception);
    }

    public int getFreeSpace() {
        // Measures the shared external storage root; the newer long getters are used from API 18,
        // and the int getters before that.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize;
        long blockAvailable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            blockAvailable = stat.getAvailableBlocksLong();
        } else {
            blockSize = stat.getBlockSize();
            blockAvailable = stat.getAvailableBlocks();
        }

        // Bytes are converted to whole megabytes, rounding down: 262144 free blocks of 4096 bytes
        // give 1073741824 bytes, which is 1024 MB.
        int MBAvailable = (int) (blockSize * blockAvailable / 1024 / 1024);
        TLog.e("FreeSpace", "Available MB : " + MBAvailable);
        return MBAvailable;
    }
    
    /**
     * 判断是否为调试包
     */
    public boolean isDebug(){
        return Utils.isDebug(CustomActivityManager.getInstance().getApplicationContext());
    }

    /**
     * 检测系统通知权限状态
     */
    public boolean isSystemNotificationAvailable() {
        // Reports enabled when no context is registered, so callers see notifications as available
        // in that case.
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return true;
        }
        
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        boolean areNotificationsEnabled = manager.areNotificationsEnabled();
        TLog.i("TAG", "Sys notification status = " + areNotificationsEnabled);
        return areNotificationsEnabled;
    }

    /**
     * 跳转至系统通知设置界面
     */
    public void goNotificationSetting() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return;
        }
        Intent intent = new Intent();
        // Above API 25 the settings screen reads the package from the platform extra; from API 21
        // to 25 it gets the "app_package" and "app_uid" extras; earlier versions open the general
        // app details screen.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {//大于7.1
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getApplicationInfo().packageName);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//大于5.0[Lollipop]
            // Same settings action as above, but with the extra names used before API 26.
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", context.getApplicationInfo().packageName);
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + context.getApplicationInfo().packageName));
        }
        try {
            Activity activity = CustomActivityManager.getInstance().getTopActivity();
            if (activity != null) {
                // Started for result with code 163 so that handleActivityResult stores the system
                // state once the user returns; with no top activity nothing opens, and a launch
                // failure is only logged.
                activity.startActivityForResult(intent, REQ_CODE_APP_NOTIFICATION);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取用户层通知开关状态，未设置时取系统层状态
     *
     */
    public boolean getUserNotificationStatus() {
        // A registered application context is required, since it is used without a check.
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences(notificationPref, Context.MODE_PRIVATE);
        // Until a value has been stored, the current system state is returned; after that, the
        // stored value wins even if the system setting changes.
        boolean toggle = preferences.getBoolean("Toggle", isSystemNotificationAvailable());
        return toggle;
    }

    private void updateUserNotificationStatus(boolean isEnable) {
        // Only the return from notification settings calls this, so the stored toggle mirrors the
        // system state seen at that moment.
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(notificationPref, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("Toggle", isEnable);
        edit.apply();
    }

    public void enableNotification() {
        // Opens settings only when notifications are off at the system level; otherwise it does
        // nothing and stores nothing.
        if (!isSystemNotificationAvailable()) {
            goNotificationSetting();
        }
    }

    public void disableNotificaton() {
        // Always opens the settings screen, and the stored toggle is updated only when the user
        // comes back from it.
        goNotificationSetting();
    }

    /**
     * 获取app版本信息的正则表达式
     */
    private String regexAboutAppVersion = "<div[^>]*?>Current\\sVersion</div><span[^>]*?>(.*?)><div[^>]*?>(.*?)><span[^>]*?>(.*?)</span>";


    /**
     * 获取元信息
     *
     * @param context
     * @param key     String
     * @return String
     */
    public static String getMetaData(Context context, String key) {
        // Reads a manifest meta-data entry through GET_META_DATA and returns it as a string, or
        // null when the key is absent or the package lookup fails.
        String value = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object metaValue = applicationInfo.metaData.get(key);
            if (metaValue != null) {
                value = metaValue.toString();
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return value;
    }

    /**
     * 正则表达式格式化
     *
     * @param regSeg string
     * @param srcStr string
     * @return string
     */
    private String getAppVersionInfoFromString(String regSeg, String srcStr) {
        try {
            // Compiled on each call; a bad pattern is caught below and gives null.
            Pattern pattern = Pattern.compile(regSeg);
            if (pattern == null) {
                return null;
            }
            Matcher matcher = pattern.matcher(srcStr);
            if (matcher != null && matcher.find()) {
                // Returns capture group 1 of the first match only, so a pattern used here needs at
                // least one group.
                return matcher.group(1);
            }
        } catch (PatternSyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * app current version
     *
     * @return String
     */
    public String getAppCurrentVersion() {
        // Returns the manifest versionName, or null without a context or when the lookup fails.
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null){
            return null;
        }
        String packageName = context.getApplicationInfo().packageName;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                return packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 通知APP是否需要更新
     *
     * @param bNewVersion
     */
    private void notifiyAppUpdate(boolean bNewVersion) {
        // On plain Android the result goes to the AppUpdateListener; on Unity it is sent as the
        // text "true" or "false"; other platforms get nothing.
        int plateform = AppPlateform.getPlateform();
        switch (plateform) {
            case AppPlateform.ANDROID:
                if (getAppUpdateListener() != null) {
                    getAppUpdateListener().OnUpgradeApp(bNewVersion);
                }
                break;
            case AppPlateform.UNITY3D: 
                if (getUnityMessageListener() != null) {
                    String msg = bNewVersion ? "true" : "false";
                    getUnityMessageListener().sendMessage(getGameObjectName(),"OnNeedUpgradeVersion", msg);
                }
                break;
        }
    }

    private boolean isNewVersion(String currentVersion, String newVersion) {
        // Both versions must be non-null, since null throws; checkAppVersion calls this only after
        // checking that neither is empty.
        if (currentVersion == null || newVersion == null) {
            throw new RuntimeException("version can not be null");
        }
        // Versions are split on dots and compared part by part.
        String[] currVerArr = currentVersion.split("\\.");
        String[] newerVerArr = newVersion.split("\\.");
        int minLen = Math.min(currVerArr.length, newerVerArr.length);
        // A shorter part counts as the smaller number, and parts of equal length compare as text:
        // for "1.9" against "1.10" the second parts have lengths 1 and 2, so diff is -1 and "1.10"
        // is newer.
        int diff = 0;
        //获取最小长度值
        for (int i = 0; i < minLen; i++) {
            //主版本-子版本-编译版本 arr长度
            diff = currVerArr[i].length() - newerVerArr[i].length();
            if (diff != 0) {
                //长度不相同，直接获取差值退出判断
                break;
            } else { //长度相同的情况下，比较每一项的value
                // For parts of equal length, text order matches numeric order because the digits
                // line up: "2" against "1" gives a positive diff, so "2.0" is not older than
                // "1.9".
                diff = currVerArr[i].compareTo(newerVerArr[i]);
                if (diff != 0) {
                    // 每一项value不相同，获取value比较差值
                    break;
                }
            }
        }
        // 如果0-min部分value相同，则以version数组长度最大的为准
        diff = (diff != 0) ? diff : currVerArr.length - newerVerArr.length;
        
        // When the shared parts are equal the part count decides, so "1.2" against "1.2.1" gives 2
        // - 3 = -1 and the store version is newer.
        boolean bNewVersion = diff < 0;
        //currentVersion < newVersion 才是最新版本
        return bNewVersion;
    }

    /**
     * 比较GP商店版本与当前版本，通知是否需要更新
     */
    public void checkAppVersion() {
        // The store page is fetched on a new thread, and the update result is delivered from that
        // thread.
        final Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null){
            return;
        }
        // A failed fetch, a failed parse or an unknown local version is reported as no update
        // needed rather than as an error.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String packageName = context.getApplicationInfo().packageName;
                String baseUrl = "https://play.google.com/store/apps/details?id=";
                String storeUrl = baseUrl + packageName;

                String strPlayVersion = getPlayStoreAppVersion(storeUrl);
                String currentVersion = getAppCurrentVersion();
                if (!TextUtils.isEmpty(strPlayVersion) && !TextUtils.isEmpty(currentVersion)) {
                    if (isNewVersion(currentVersion, strPlayVersion)) {
                        notifiyAppUpdate(true);
                    } else {
                        notifiyAppUpdate(false);
                    }
                } else {
                    notifiyAppUpdate(false);
                }

                TLog.d(UNITY_TAG, "App version in GP store = " + strPlayVersion);
            }
        }).start();
    }

    public String getPlayStoreAppVersion(String playStoreUrl) {
        // Returns null when the URL is malformed or no connection can be opened.
        URL url = null;
        URLConnection connection = null;
        BufferedReader in = null;
        try {
            url = new URL(playStoreUrl);
            connection = url.openConnection();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (connection == null) {
            return null;
        }
        // Ten-second connect and read timeouts bound how long the checking thread can wait.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setDoOutput(false);
        // A desktop browser user agent is sent with the request, so the page is fetched as it
        // would be for a desktop browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6");
        StringBuilder result = new StringBuilder();
        try {
            in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));
            String inputLine;
            // Lines are joined without separators, so the patterns below, whose dot does not match
            // newlines, can match across the page's original line breaks.
            while ((inputLine = in.readLine()) != null) {
                result.append(inputLine);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing runs even when opening the stream failed; any exception from close is
                // caught and printed here.
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String inputStr = result.toString();
        // A read that failed part way still leaves the text collected so far, which is parsed like
        // a full page.
        String tmp = getAppVersionInfoFromString(regexAboutAppVersion, inputStr);
        if (tmp == null) {
            return null;
        }
        // Two-stage match: the first pattern pulls the fragment following the "Current Version"
        // label, and this second pattern takes the text between its htlgb marker and the closing
        // tag, or null when either stage finds nothing.
        tmp = getAppVersionInfoFromString("htlgb\">([^<]*)</s", tmp);
        return tmp;
    }
}
