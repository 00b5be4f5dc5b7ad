/*
 * Reads manifest meta-data through the application context held by CustomActivityManager. With no
 * context every setting reads as null, which makes the sandbox check false.
 */
package com.common.android.realname.utils;

import android.content.Context;

import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;

/**
 * The real-name settings come from the app's manifest meta-data: "RealNameSandbox" (true in a
 * build that verifies against the sandbox service) and "AliApiCode" (the app code the
 * verification service knows the app by).
 */
public class RealNameUtils {

    public static boolean isSandboxForRealNameVerify() {
        // The comparison ignores case, so "TRUE" also counts. A missing value gives false.
        return "true".equalsIgnoreCase(getSetting("RealNameSandbox"));
    }

    public static String getAliApiCode() {
        return getSetting("AliApiCode");
    }

    static String getSetting(String key) {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        return context == null ? null : AppUtils.getMetaData(context, key);
    }
}
