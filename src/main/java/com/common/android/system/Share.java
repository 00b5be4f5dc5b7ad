/*
 * Shares an image or video held in memory with one chosen social app, or offers to install that
 * app when the share cannot start. A single shared instance holds the Activity used for package
 * checks, starting activities and dialogs. shareImageTo and shareVideoTo write the bytes to a
 * timestamped file on external storage. They then send that file in a SEND intent aimed at the
 * app's package, and fall back to a store prompt when any step fails. An app code maps to a
 * package name, and codes with no package stop both the share and the prompt.
 */
package com.common.android.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.common.android.utils.TLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Share {
    private static final String TAG = "Share";

    private static final String AMZ_STORE_INSTAGRAM = "";
    private static final String AMZ_STORE_TWITTER = "";
    private static final String AMZ_STORE_PINTEREST = "";
    private static final String AMZ_STORE_EMAIL = "";
    private static final String AMZ_STORE_MESSAGES = "";

    private static final String GP_STORE_INSTAGRAM = "";
    private static final String GP_STORE_TWITTER = "";
    private static final String GP_STORE_PINTEREST = "";
    private static final String GP_STORE_EMAIL = "";
    private static final String GP_STORE_MESSAGES = "";
    
    /**
     * One instance for the process; its Activity reference is replaced on each getInstance call
     * with a non-null Activity.
     */
    private static Share instance = null;

    private Activity mActivity = null;

    /**
     * Values passed as appCode to the share methods. They only select a case in getShareAppsPkg
     * and the subject extra.
     */
    public static final int SHARE_APP_CODE_INSTAGRAM = 1;
    public static final int SHARE_APP_CODE_TWITTER = 3;
    public static final int SHARE_APP_CODE_PINTEREST = 5;
    public static final int SHARE_APP_CODE_EMAIL = 4;
    public static final int SHARE_APP_CODE_MESSAGES = 6;

    /**
     * Private so that getInstance is the only way to build an instance.
     */
    private Share(Activity act) {
        if (act == null || !(act instanceof Activity)) {
            throw new IllegalArgumentException("Share initalization needs activity.");
        }
        mActivity = act;
    }

    /**
     * Only the first call builds the instance; later calls with an Activity make it the one shares
     * run through, so an Activity that was destroyed and recreated is not kept. A null Activity on
     * that first call throws IllegalArgumentException.
     */
    public static Share getInstance(Activity act) {
        if (instance == null) {
            instance = new Share(act);
        } else if (act != null) {
            instance.mActivity = act;
        }

        return instance;
    }

    /**
     * Any failure to start the share falls back to the install prompt: an app that is not
     * installed, no file, or no matching activity. A code with no package shows no prompt.
     */
    public void shareImageTo(int appCode, final byte[] buff, final String text, final String subject) {
        if (!startImageShareActivity(appCode, buff, text, subject)) {
            showSetupClintDlg(appCode);
        }
    }

    /**
     * Same fallback as shareImageTo, but sends an mp4 file with a video type.
     */
    public void shareVideoTo(int appCode, final byte[] buff, final String text, final String subject) {
        if (!startVideoShareActivity(appCode, buff, text, subject)) {
            showSetupClintDlg(appCode);
        }
    }

    /**
     * Returns true only after the activity was started. Each earlier stop, such as no package, not
     * installed, no file or no activity, returns false so the caller can prompt.
     */
    private boolean startVideoShareActivity(int appCode, byte[] buff, String text, String subject) {
        String appPkg = getShareAppsPkg(appCode);
        if (appPkg == null) {
            return false;
        }

        // Null when the package is not installed: the launch intent is only the installed check,
        // the file goes to that package in a SEND, whose stream Android grants the receiver.
        if (mActivity.getPackageManager().getLaunchIntentForPackage(appPkg) == null) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("video/*");

        // A new file is written on every call, even if an earlier share used the same bytes.
        File f = createShareFile("/share", "mp4", buff);
        if (f != null) {
            // The read-permission flag lets the target app open the URI without holding storage
            // permission itself.
            Uri uri = SystemFunction.getUriForFile(mActivity, f);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_TEXT, text);

            // The subject is added only for the email code.
            if (appCode == SHARE_APP_CODE_EMAIL) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }

            // Fixing the package skips the chooser. If that app has no SEND activity for this
            // type, ActivityNotFoundException follows and the method returns false.
            intent.setPackage(getShareAppsPkg(appCode));

            try {
                // Any result is delivered to the Activity's onActivityResult with request code
                // 161.
                mActivity.startActivityForResult(intent, 161);
            } catch (ActivityNotFoundException e) {
                TLog.e(TAG, "Activtiy not found, appCode = " + appCode);
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Same steps as startVideoShareActivity, with an image type and a jpg file.
     */
    private boolean startImageShareActivity(int appCode, byte[] buff, String text, String subject) {
        String appPkg = getShareAppsPkg(appCode);
        if (appPkg == null) {
            return false;
        }

        if (mActivity.getPackageManager().getLaunchIntentForPackage(appPkg) == null) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("image/*");

        File f = createShareFile("/share", "jpg", buff);
        if (f != null) {
            Uri uri = SystemFunction.getUriForFile(mActivity, f);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_TEXT, text);

            if (appCode == SHARE_APP_CODE_EMAIL) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }

            intent.setPackage(getShareAppsPkg(appCode));

            try {
                mActivity.startActivityForResult(intent, 161);
            } catch (ActivityNotFoundException e) {
                TLog.e(TAG, "Activtiy not found, appCode = " + appCode);
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Codes without a package return before any UI work, because there is no store page to open.
     * The dialog is built inside runOnUiThread so the share methods may be called off the main
     * thread.
     */
    private void showSetupClintDlg(final int appCode) {
        if (getShareAppsPkg(appCode) == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);

                alertDialogBuilder.setMessage("No Client App detected. Go to download now?");
                alertDialogBuilder.setPositiveButton("Yes, Get it",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Uri uri = Uri.parse("market://details?id=" + getShareAppsPkg(appCode));
                                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                                try {
                                    // With no store app to handle the market URI, the exception is
                                    // swallowed and nothing further is shown.
                                    mActivity.startActivity(goToMarket);
                                } catch (ActivityNotFoundException e) {
                                }

                            }
                        });
                // A null listener lets the negative button simply dismiss the dialog.
                alertDialogBuilder.setNegativeButton("No, thanks",
                        null);

                alertDialogBuilder.show();
            }
        });
    }

    /**
     * Writes the bytes to the external storage root plus path, for example "/share" and "jpg" give
     * <root>/share/<yyyyMMddHHmmss>.jpg. Returns null if the file cannot be written in full.
     */
    private File createShareFile(String path, final String ext, final byte[] imageData) {
        File f = null;
        BufferedOutputStream bos = null;
        try {
            File sd = Environment.getExternalStorageDirectory();

            File dir = new File(sd.getAbsolutePath()+path);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // Names have second resolution, 14 digits plus the extension. Two shares in the same
            // second get the same name, and the later write replaces the earlier file.
            String filename = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "." + ext;

            f = new File(dir, filename);

            FileOutputStream fos = new FileOutputStream(f);
            bos = new BufferedOutputStream(fos);
            // A null array throws here and the catch returns null. An empty array produces an
            // empty file, which is still returned.
            bos.write(imageData);
        } catch (Exception e) {
            e.printStackTrace();
            f = null;
        } finally {
            // Flush and close run in finally so a partial write is still closed. If either fails,
            // null is returned even when the write itself succeeded.
            if (bos != null){
                try {
                    bos.flush();
                    bos.close();
                } catch (Exception e) {
                    f = null;
                }
            }
        }

        return f;
    }

    /**
     * Codes without a case, including EMAIL and MESSAGES, give null, which callers treat as a
     * failed start with no install prompt.
     */
    private String getShareAppsPkg(int appCode) {
        // Only codes 1, 3 and 5 have a package here.
        String result = null;
        switch (appCode) {
            case SHARE_APP_CODE_INSTAGRAM:
                result = "com.instagram.android";
                break;
            case SHARE_APP_CODE_TWITTER:
                result = "com.twitter.android";
                break;
            case SHARE_APP_CODE_PINTEREST:
                result = "com.pinterest";
                break;
        }

        return result;
    }
}
