/*
 * A process-wide singleton: setup creates it with the application context and a store code, and
 * getInstance returns null before setup. Dialog methods take the top activity from
 * CustomActivityManager, build on the UI thread, and return quietly when none is on top. Other
 * intents start from the application context, and a missing handler is only logged. The rated flag
 * is kept in SharedPreferences across restarts; the rate-dialog switch and the network flag last
 * only for the process.
 */
package com.common.android.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.common.android.R;
import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.PlatformCode;
import com.common.android.utils.TLog;
import com.common.android.utils.Utils;
import com.common.android.view.LockMask;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * System functions the game calls through InternalInterfaceManager: rate us, URLs, mail, dialogs,
 * toasts, the loading view, device facts and the cocos bridge.
 */
public class SystemFunction {
    private static final String TAG = "SystemFunction";
    private static final String PREFS = "SystemFunction";
    private static final String KEY_RATED = "Rated";
    private static SystemFunction instance;

    private final Context context;
    private final int platformCode;
    private boolean bNeedRateUsDlg = true;
    private boolean bNetworkIsReady = false;
    private AlertDialog rateUsDialog;

    private SystemFunction(Context context, int storeCode) {
        // Only the application context is kept, which is why every intent started through it needs
        // FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
        this.platformCode = storeCode;
    }

    public static SystemFunction setup(Context context, int storeCode) {
        // Later calls return the first instance and ignore their own context and store code.
        if (instance == null) {
            instance = new SystemFunction(context, storeCode);
        }
        return instance;
    }

    public static SystemFunction getInstance() {
        return instance;
    }

    public static void destroy() {
        if (instance != null) {
            // The rate dialog is dismissed first, so no dialog window stays attached after the
            // instance is dropped.
            instance.dismissRateUs();
            instance = null;
        }
    }

    /** Starts the cocos bridge; a missing native library is ignored, as in the ads Jni classes. */
    public void initNativeEnv() {
        try {
            // UnsatisfiedLinkError is an Error, so it needs this explicit catch. The message is
            // logged and the Java side carries on.
            nativeInit();
        } catch (UnsatisfiedLinkError e) {
            TLog.e(TAG, "No native library for the cocos bridge");
        }
    }

    public void notifyNetworkIsReady() {
        try {
            // Uses the same guard as initNativeEnv. The notice is dropped when the native side is
            // absent.
            nativeNotifyNetworkIsReady();
        } catch (UnsatisfiedLinkError e) {
            TLog.e(TAG, "No native library for the cocos bridge");
        }
    }

    /** The news blast has no service in this version. */
    public void newsBlast() {
        TLog.d(TAG, "newsBlast: no news service");
    }

    public int getPlatformCode() {
        return platformCode;
    }

    private SharedPreferences prefs() {
        // The preferences are looked up on each call, and Android caches the loaded file, so
        // repeated calls do not read it again.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isRate() {
        return prefs().getBoolean(KEY_RATED, false);
    }

    public void setNeedRateUsDlg(boolean bNeedRateUsDlg) {
        this.bNeedRateUsDlg = bNeedRateUsDlg;
    }

    /** Asks the player to rate the app, unless the dialog is turned off or the app is rated. */
    public void rateUs() {
        final Activity activity = CustomActivityManager.getInstance().getTopActivity();
        // The dialog is skipped when there is no activity, when setNeedRateUsDlg(false) has turned
        // it off, or when the rated flag is stored.
        if (activity == null || !bNeedRateUsDlg || isRate()) {
            return;
        }
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is kept in a field so that dismissRateUs and destroy can close it.
                // The negative button only closes it, leaving the rated flag unset.
                rateUsDialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.rate_us_title)
                        .setMessage(R.string.rate_us_msg)
                        .setPositiveButton(R.string.rate_us_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Google Play builds go to the in-app review flow; every other
                                // store code opens a store page.
                                if (platformCode == PlatformCode.GOOGLE_PLAY) {
                                    rateUsInApp();
                                } else {
                                    rateUsInAppStore();
                                }
                            }
                        })
                        .setNegativeButton(R.string.rate_us_later, null)
                        .create();
                rateUsDialog.show();
            }
        });
    }

    public void dismissRateUs() {
        if (rateUsDialog != null && rateUsDialog.isShowing()) {
            rateUsDialog.dismiss();
        }
        // The reference is cleared even when the dialog is not showing, so a later dismiss does
        // nothing.
        rateUsDialog = null;
    }

    /** Play in-app review; when the review flow cannot be had, the store page opens. */
    public void rateUsInApp() {
        final Activity activity = CustomActivityManager.getInstance().getTopActivity();
        if (activity == null) {
            rateUsInAppStore();
            return;
        }
        final ReviewManager manager = ReviewManagerFactory.create(activity);
        manager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo info = task.getResult();
                // The rated flag is stored once the flow is launched. The app does not learn
                // whether a review was written, so it does not wait for that.
                manager.launchReviewFlow(activity, info);
                prefs().edit().putBoolean(KEY_RATED, true).apply();
            } else {
                TLog.w(TAG, "In-app review unavailable: " + task.getException());
                rateUsInAppStore();
            }
        });
    }

    public void rateUsInAppStore() {
        // The flag is stored before the page opens, so it is set even when no store or browser can
        // show the page.
        prefs().edit().putBoolean(KEY_RATED, true).apply();
        go2MarketDetail(context.getPackageName());
    }

    /** Opens the store page of packageName in the store app, else in the browser. */
    public void go2MarketDetail(String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no app handles the market scheme, the same intent is pointed at the store's web
        // page, keeping its flags.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        startActivity(intent);
    }

    public void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void startActivity(Intent intent) {
        // This is the shared launcher. Any exception, such as a missing handler, is logged, so
        // callers never see it.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            TLog.e(TAG, "No activity for " + intent + ": " + e.getMessage());
        }
    }

    private Intent mailIntent(String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // This MIME type limits the chooser to apps that accept mail messages.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public void sendMailByIntent(String subject, String body) {
        // ACTION_SENDTO with a bare mailto: URI lets only mail apps answer, and no recipient is
        // filled in.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /** Mails the asset picName, copied to the cache first so that a mail app can read it. */
    public void sendEmailAndAssetPic(String subject, String body, String picName) {
        // Only the last name part of picName is kept, so a/x.png and b/x.png both copy to
        // mail/x.png.
        File file = new File(context.getCacheDir(), "mail/" + new File(picName).getName());
        try (InputStream in = context.getAssets().open(picName)) {
            // The result of mkdirs is not checked. If the folder is still missing, opening the
            // output stream fails and is caught below.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                // Copies in 8 KB steps until read returns -1 at end of stream.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (Exception e) {
            TLog.e(TAG, "Asset " + picName + " not copied: " + e.getMessage());
            // A failed copy sends no mail at all.
            return;
        }
        sendEmailAndFilePic(subject, body, file.getAbsolutePath());
    }

    public void sendEmailAndFilePic(String subject, String body, String picPath) {
        Intent intent = mailIntent(subject, body);
        // A content URI is used because other apps cannot read the cache folder. The read grant
        // flag lets the chosen mail app open it.
        intent.putExtra(Intent.EXTRA_STREAM, getUriForFile(context, new File(picPath)));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser is started from the application context too, so it needs
        // FLAG_ACTIVITY_NEW_TASK of its own.
        startActivity(Intent.createChooser(intent, subject).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** A content URI for a file the app owns, through the app's FileProvider. */
    public static Uri getUriForFile(Context context, File file) {
        // The authority is the package name plus .fileprovider. It must match the app's declared
        // provider, and the file must lie in one of that provider's paths. Otherwise FileProvider
        // throws, and the exception reaches the caller of sendEmailAndFilePic.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public void popAlertDialog(final String message) {
        final Activity activity = CustomActivityManager.getInstance().getTopActivity();
        if (activity == null) {
            return;
        }
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // OK only closes the dialog, and nothing is reported back to the caller.
                new AlertDialog.Builder(activity).setMessage(message)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        });
    }

    public void makeToast(final String toast) {
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The application context lets the toast show even when no activity is on top.
                Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showLoadingView() {
        final Activity activity = CustomActivityManager.getInstance().getTopActivity();
        if (activity != null) {
            LockMask.getInstance().showMask(activity, -999, 0);
        }
    }

    /** The engine calls this from its own thread; the mask is removed on the UI thread. */
    public void closeLoadingView() {
        // On the main thread the mask closes immediately instead of after the tasks already
        // queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            LockMask.getInstance().closeMask();
        } else {
            BaseApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LockMask.getInstance().closeMask();
                }
            });
        }
    }

    public String getSdCardPath() {
        // Returns the root of primary shared storage. The path is returned whether or not that
        // storage is mounted.
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public boolean checkNetworkAvailable() {
        return Utils.checkNetwork(context);
    }

    public void showNetworkAlertDialog() {
        final Activity activity = CustomActivityManager.getInstance().getTopActivity();
        if (activity == null) {
            return;
        }
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.network_dlg_title2)
                        .setMessage(R.string.network_dlg_msg1)
                        .setPositiveButton(R.string.network_dlg_settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                goNetworkSettingDirectly();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null).show();
            }
        });
    }

    public void goNetworkSettingDirectly() {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        // Started from the application context through the logging startActivity, like the other
        // intents here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void setNetworkIsReady(boolean isReady) {
        // This setter only changes the flag; it does not call notifyNetworkIsReady.
        this.bNetworkIsReady = isReady;
    }

    public boolean isNetworkIsReady() {
        return bNetworkIsReady;
    }

    public boolean isTablet() {
        return AppUtils.isTablet(context);
    }

    public float densityScale() {
        // Logical density is 1.0 at mdpi and 2.0 at xhdpi, so 10 dp is 20 px on an xhdpi screen.
        return context.getResources().getDisplayMetrics().density;
    }

    public void endSession() {
        AnalyticsCenter.getInstace().endSession();
    }

    /** Asks the media scanner to add the file at path to the gallery. */
    public void refreshDCIM(String path) {
        // With no MIME type the scanner goes by the file extension. With no callback the scan
        // finishes in the background unseen.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /** The number of entries in the assets folder path, or -1 when it cannot be listed. */
    public int listAssetFiles(String path) {
        try {
            // Counts the names one level deep, files and folders together. An empty or missing
            // folder gives 0; -1 comes only from an exception.
            String[] files = context.getAssets().list(path);
            return files == null ? -1 : files.length;
        } catch (Exception e) {
            return -1;
        }
    }

    public boolean isResumedFromInAppActivity() {
        Activity activity = CustomActivityManager.getInstance().getTopActivity();
        // Returns false when no activity is on top; otherwise CustomActivityManager decides.
        return activity != null && CustomActivityManager.getInstance().resumeFromInAppActivity(activity);
    }

    private static native void nativeInit();

    private static native void nativeNotifyNetworkIsReady();
}
