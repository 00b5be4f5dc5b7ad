/*
 * Gives the SDK one lazily built instance that holds two thread pools, plus static helpers that
 * read and write strings in a private preferences file. The pools belong to the instance, so
 * callers reach them through getInstance(). The value helpers are static and need only the
 * application that BaseApplication.onCreate registers with CustomActivityManager.
 */
package com.common.android.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.common.android.utils.CustomActivityManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The SDK's shared thread pools and its local values (SharedPreferences "Local").
 */
public class BaseInternalManager {

    private static final String LOCAL_PREFS = "Local";

    private static BaseInternalManager instance;

    /**
     * Unbounded cached pool: each task gets an idle or a new thread, so tasks run concurrently
     * with no ordering between them.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    private final ScheduledExecutorService scheduledThreadPool = Executors.newScheduledThreadPool(4);

    /**
     * synchronized ensures that the first calls from any threads build exactly one instance.
     */
    public static synchronized BaseInternalManager getInstance() {
        if (instance == null) {
            instance = new BaseInternalManager();
        }
        return instance;
    }

    public ExecutorService getThreadPool() {
        return threadPool;
    }

    public ScheduledExecutorService getScheduledThreadPool() {
        return scheduledThreadPool;
    }

    private static SharedPreferences getLocalPreferences() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        return context != null ? context.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE) : null;
    }

    /**
     * The stored value; "" when the key is unset or there is no application yet.
     */
    public static String getLocalValue(String key) {
        SharedPreferences preferences = getLocalPreferences();
        return preferences != null ? preferences.getString(key, "") : "";
    }

    public static void saveLocalValue(String key, String value) {
        SharedPreferences preferences = getLocalPreferences();
        if (preferences != null) {
            // apply() updates the in-memory values at once and writes them to disk in the
            // background.
            preferences.edit().putString(key, value).apply();
        }
    }
}
