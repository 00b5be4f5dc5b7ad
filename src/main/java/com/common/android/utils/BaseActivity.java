/*
 * Connects each subclass screen to shared app services. onCreate registers the activity with
 * AppUtils for banner and rect use, and onDestroy unregisters it, so the two must stay paired.
 * Analytics callbacks from app code and ads are forwarded to the AnalyticsCenter singleton.
 * Permission results, activity results and focus changes go to shared singletons after the
 * superclass has handled them.
 */
package com.common.android.utils;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.listener.AnalyticsListener;
import com.common.android.permission.PermissionHelper;

import java.util.HashMap;

/**
 * Application basic Activity
 * 
 */
public abstract class BaseActivity extends AppCompatActivity implements AnalyticsListener, AdsAnalyticsListener {

    private final static String TAG = "BaseActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.registerContextForBanner(this);
        AppUtils.registerContextForRect(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This mirrors the registration in onCreate; without it, the destroyed activity would stay
        // registered in AppUtils.
        AppUtils.unRegisterContextForBanner(this);
        AppUtils.unRegisterContextForRect(this);
    }

    @Override
    public void onAnalytics(String eventName, String eventContent) {
        AnalyticsCenter.getInstace().sendEvent(eventName, eventContent);
    }

    @Override
    public void onAnalytics(String category, String action, String label, long value) {
        AnalyticsCenter.getInstace().sendEvent(category, action, label, value);
    }

    @Override
    public void onAdsAnalytics(HashMap<String, Object> args) {
        // A null or empty map sends nothing. A non-empty map must hold Category, Action and Label,
        // because a missing key gives null and toString then throws NullPointerException.
        if (args == null || args.isEmpty())
            return;
        String category = args.get("Category").toString();
        String action = args.get("Action").toString();
        String label = args.get("Label").toString();
        // Ad events carry no numeric value, so -1 is sent in its place.
        AnalyticsCenter.getInstace().sendEvent(category, action, label, -1L);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        TLog.d(TAG, "-----onRequestPermissionsResult-------");
        // Results also go to the shared PermissionHelper; requestCode is not passed on.
        PermissionHelper.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // app处理PermissionHelper请求权限的回调
        PermissionHelper.getInstance().checkPermissionsGranted(requestCode, resultCode, data);
        // PermissionHelper, NetworkUtil and MkSDK each receive every result, in that order,
        // whatever the requestCode.
        NetworkUtil.getInstance().handleActivityResult(requestCode, resultCode, data);
        MkSDK.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only NetworkUtil is told about focus changes.
        NetworkUtil.getInstance().handleWindowFocusChanged(hasFocus);
    }
}
