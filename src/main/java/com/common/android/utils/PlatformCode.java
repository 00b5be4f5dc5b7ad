/*
 * Maps store codes to names and reads the app's store code from manifest meta-data. When the key
 * is missing or unreadable, it defaults to Google Play.
 */
package com.common.android.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * App store codes. 32 is Google Play, short name "gp", which goes into URLs and asset names.
 */
public class PlatformCode {

    public static final int GOOGLE_PLAY = 32;

    public static String getAppStoreNameByCode(int code) {
        if (code == GOOGLE_PLAY) {
            return "gp";
        }
        // Codes without a name pass through as decimal text, so 7 gives "7".
        return String.valueOf(code);
    }

    public static String getAppStoreShortNameByCode(int code) {
        // Gives the same result as getAppStoreNameByCode for every code.
        return getAppStoreNameByCode(code);
    }

    /**
     * The "PlatformCode" manifest meta-data; 32 when it is missing.
     */
    public static int getStoreCode(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                // Bundle.getInt also returns the default when the value is not an integer, for
                // example when it is stored as a string.
                return appInfo.metaData.getInt("PlatformCode", GOOGLE_PLAY);
            }
        } catch (Exception e) {
            // A failed package lookup, or a null context, lands here and falls back to
            // GOOGLE_PLAY.
            TLog.e("PlatformCode", "getStoreCode: " + e.getMessage());
        }
        return GOOGLE_PLAY;
    }

    public static String getAppStoreName(Context context) {
        return getAppStoreNameByCode(getStoreCode(context));
    }
}
