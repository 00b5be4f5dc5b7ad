/*
 * Application base class that registers itself with CustomActivityManager on creation and offers a
 * static main-thread runner.
 */
package com.common.android.base.application;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.common.android.utils.CustomActivityManager;

/**
 * The app's Application builds on this.
 */
public class BaseApplication extends Application {

    /** Activity tracking starts with the app, so the launcher's own onCreate is seen. */
    @Override
    public void onCreate() {
        super.onCreate();
        CustomActivityManager.getInstance().setApplication(this);
    }

    /**
     * Posts the runnable to the main looper; callable from any thread.
     */
    public static void runOnUiThread(Runnable runnable) {
        // post always queues the runnable, so even on the main thread it runs later, not inline.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
