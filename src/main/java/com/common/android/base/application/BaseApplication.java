package com.common.android.base.application;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

/**
 * The app's Application builds on this.
 */
public class BaseApplication extends Application {

    /**
     * Posts the runnable to the main looper; callable from any thread.
     */
    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
