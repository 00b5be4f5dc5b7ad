/*
 * Warms up the WebView provider off the main thread before ads initialise.
 */
package com.common.android.utils;

import android.content.Context;
import android.webkit.WebSettings;

import com.common.android.base.BaseInternalManager;

public class WebViewANRUtil {

    /**
     * Loads the WebView provider on a worker thread by asking for the default user agent, so the
     * Mobile Ads initialisation that follows does not load it on the main thread.
     */
    public static void CallGetDefaultUserAgentMobileAdsInitialize(final Context context) {
        if (context == null) {
            return;
        }
        // The task is handed to BaseInternalManager's thread pool and the method returns at once.
        // Nothing here orders it against the later initialisation.
        BaseInternalManager.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    WebSettings.getDefaultUserAgent(context);
                } catch (Throwable t) {
                    TLog.e("WebViewANRUtil", "getDefaultUserAgent: " + t.getMessage());
                }
            }
        });
    }
}
