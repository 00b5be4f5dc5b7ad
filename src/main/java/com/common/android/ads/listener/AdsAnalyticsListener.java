/*
 * Receives one analytics event as a map of named parameters.
 */
package com.common.android.ads.listener;

import java.util.HashMap;

public interface AdsAnalyticsListener {
    void onAdsAnalytics(HashMap<String, Object> params);
}
