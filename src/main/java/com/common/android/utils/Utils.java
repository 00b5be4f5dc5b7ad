/*
 * Device, build and file checks used around the SDK. File helpers read in 8 KB chunks and report
 * failure as null or false rather than throwing. The two toast switches read manifest meta-data
 * through AppUtils.getMetaData and CustomActivityManager's application context.
 */
package com.common.android.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

    private static final String TAG = "Utils";

    /**
     * Whether the app is a debuggable build.
     */
    public static boolean isDebug(Context context) {
        if (context == null) {
            return false;
        }
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean checkPlayServices(Context context) {
        try {
            // Only SUCCESS counts. Statuses such as missing or outdated services, and any
            // exception, give false.
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                    == ConnectionResult.SUCCESS;
        } catch (Exception e) {
            TLog.e(TAG, "checkPlayServices: " + e.getMessage());
            return false;
        }
    }

    public static boolean checkNetwork(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // This is null when there is no default network, which reads as offline.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The file's text as UTF-8; null when it cannot be read.
     */
    public static String readJsonFile(String path) {
        // try-with-resources closes the file on every path.
        try (InputStream is = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Bytes are decoded once at the end, so a multi-byte character split across two chunks
            // stays whole.
            return out.toString("UTF-8");
        } catch (Exception e) {
            TLog.e(TAG, "readJsonFile: " + e.getMessage());
            return null;
        }
    }

    public static boolean copyFile(File src, File dest) {
        if (src == null || dest == null || !src.exists()) {
            return false;
        }
        // FileOutputStream truncates an existing dest, and both streams are closed even when
        // copying fails.
        try (InputStream is = new FileInputStream(src); OutputStream os = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) {
                os.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            TLog.e(TAG, "copyFile: " + e.getMessage());
            return false;
        }
    }

    /**
     * Whether the file decodes as an image with a size.
     */
    public static boolean isValidBitmap(String path) {
        if (path == null) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read and no pixels are allocated. When decoding fails, outWidth and
        // outHeight stay -1, so the check gives false.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    /**
     * Manifest meta-data "DisableAdsEventToast" true: ads events are logged, not toasted, in debug
     * mode.
     */
    public static boolean isDisableAdsEventToastInDebugMode() {
        // Only the text "true" turns the switch on, which is also what a boolean meta-data value
        // becomes through getMetaData.
        return "true".equals(AppUtils.getMetaData(
                CustomActivityManager.getInstance().getApplicationContext(), "DisableAdsEventToast"));
    }

    /**
     * Manifest meta-data "DisableAllToast" true: debug-mode toasts are only logged.
     */
    public static boolean isDisableAllToastInDebugMode() {
        return "true".equals(AppUtils.getMetaData(
                CustomActivityManager.getInstance().getApplicationContext(), "DisableAllToast"));
    }
}
