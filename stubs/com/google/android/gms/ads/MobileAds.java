/*
 * Stand-in for Google Mobile Ads (play-services-ads), not the real library: play-services-ads is
 * not served here. An ad service stand-in with no network and no creatives: initialisation
 * completes at once; loads complete on the main thread with an ad; show() reports the ad shown,
 * then dismissed (a rewarded ad grants its reward between the two). Only the members the SDK calls.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (listener != null) {
            // The listener runs synchronously, before initialize returns. The real SDK reports
            // completion later.
            listener.onInitializationComplete(new InitializationStatus());
        }
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }
}
