/*
 * Static helpers the SDK shares. Two weak-keyed registries record which contexts asked for banner
 * or rect handling. Other helpers read manifest meta-data, convert JSON with one shared Gson,
 * check the device, open store links and split file names out of URLs. getString and isDebug reach
 * the app through CustomActivityManager, so they need its Application set first. openAppStore sets
 * that manager's ignore-resume flag before it launches anything.
 */
package com.common.android.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;

import com.google.gson.Gson;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class AppUtils {

    private static final String TAG = "AppUtils";

    private static final Gson GSON = new Gson();

    /**
     * Weak keys mean a registered Context that nothing else references drops out without being
     * unregistered, so the set never keeps an Activity alive. The synchronized wrapper guards add,
     * remove and contains across threads. Registering an equal context twice keeps one entry.
     */
    private static final Set<Context> bannerContexts =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Context, Boolean>()));
    /**
     * Same scheme as bannerContexts, kept separately, so a context can be in either registry, both
     * or neither.
     */
    private static final Set<Context> rectContexts =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Context, Boolean>()));

    public static void registerContextForBanner(Context context) {
        if (context != null) bannerContexts.add(context);
    }

    public static void unRegisterContextForBanner(Context context) {
        if (context != null) bannerContexts.remove(context);
    }

    /**
     * The lookup uses equals against whatever was registered, so only a context registered as this
     * same activity answers true. A registered application context never matches.
     */
    public static boolean isContextRegisteredForBanner(Activity activity) {
        return activity != null && bannerContexts.contains(activity);
    }

    public static void registerContextForRect(Context context) {
        if (context != null) rectContexts.add(context);
    }

    public static void unRegisterContextForRect(Context context) {
        if (context != null) rectContexts.remove(context);
    }

    public static boolean isContextRegisteredForRect(Activity activity) {
        return activity != null && rectContexts.contains(activity);
    }

    /**
     * The application meta-data value under key as a string; null when the key or the context is
     * missing.
     */
    public static String getMetaData(Context context, String key) {
        if (context == null || key == null) {
            return null;
        }
        try {
            // Without GET_META_DATA the returned ApplicationInfo has no metaData bundle, so every
            // key would read as missing.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                Object value = appInfo.metaData.get(key);
                if (value != null) {
                    // Non-string meta-data is turned into text. An integer 5 gives "5" and a
                    // boolean true gives "true", which is the form the "true".equals checks in
                    // Utils rely on.
                    return String.valueOf(value);
                }
            }
        } catch (Exception e) {
            // A failed package lookup or any other exception is logged, and the method falls
            // through to null like a missing key.
            TLog.e(TAG, "getMetaData: " + e.getMessage());
        }
        return null;
    }

    public static String getString(int resId) {
        // getApplicationContext returns null until CustomActivityManager.setApplication has run.
        return CustomActivityManager.getInstance().getApplicationContext().getString(resId);
    }

    public static boolean isDebug() {
        return Utils.isDebug(CustomActivityManager.getInstance().getApplicationContext());
    }

    /**
     * Gson; null when json is empty or does not parse.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return GSON.fromJson(json, clazz);
        } catch (Exception e) {
            // Malformed JSON is logged and becomes null, so callers see the same result for empty
            // input and for a parse failure.
            TLog.e(TAG, "fromJson: " + e.getMessage());
            return null;
        }
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static boolean isTablet(Context context) {
        if (context == null) {
            return false;
        }
        // The mask keeps only the size bits. LARGE and XLARGE pass and SMALL and NORMAL fail, so a
        // NORMAL-size phone gives false.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Test ads on Firebase Test Lab devices, which set the system setting "firebase.test.lab".
     */
    public static boolean isTestAds(Context context) {
        if (context == null) {
            return false;
        }
        // The constant is compared first so a device without the setting, where getString gives
        // null, reads as false.
        return "true".equals(Settings.System.getString(context.getContentResolver(), "firebase.test.lab"));
    }

    /**
     * Opens the url (a market:// link or a web page) in a new task; a market link with no store
     * app opens its Play web page. The next resume is then ignored (back from the store).
     */
    public static void openAppStore(Context context, String url) {
        if (context == null || url == null) {
            return;
        }
        // The flag is raised before the launch, so the resume that follows on return from the
        // store already sees it.
        CustomActivityManager.getInstance().setWillIgnoreResumeFlag(true);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is required to start an activity from a non-Activity context such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (url.startsWith("market://")) {
                Intent web = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/" + url.substring("market://".length())));
                web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(web);
                } catch (ActivityNotFoundException e2) {
                    TLog.e(TAG, "openAppStore: " + e2.getMessage());
                }
            } else {
                TLog.e(TAG, "openAppStore: " + e.getMessage());
            }
        }
    }

    public static float convertDpToPixel(float dp) {
        // Uses the system display density, so no context is needed. At density 2.0, 16 dp gives 32
        // px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Everything after the last '/'; "" for empty input.
     */
    public static String getFileNameFromUrl(String url) {
        if (url == null || url.isEmpty()) {
            return "";
        }
        // With no '/', lastIndexOf gives -1 and the whole string is returned. "a/b/c.png" gives
        // "c.png", and a trailing '/' gives "".
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * The file name's extension from its last '.', dot kept, lower-cased ("clip.MP4" gives
     * ".mp4"); "" when it has none.
     */
    public static String getFileExtFromUrl(String url) {
        String name = getFileNameFromUrl(url);
        int dot = name.lastIndexOf('.');
        if (dot == -1) {
            return "";
        }
        return name.substring(dot).toLowerCase();
    }
}
