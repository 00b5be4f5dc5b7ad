package com.common.android.analyticscenter;

import android.util.Log;
import com.common.android.utils.MkSDK;
import com.zalranex.rainbow_icecream.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ProbeTmpTest {
    @Test
    public void probe() throws Exception {
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        ShadowLog.setLoggable("FA-SVC", Log.VERBOSE);
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET","android.permission.ACCESS_NETWORK_STATE","android.permission.WAKE_LOCK");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.onAnalytics("game", "level_up", "stage3", 5);
        System.out.println("PROBE inited=" + AnalyticsCenter.getInstace().mIsFireBaseInited + " dbg=" + AnalyticsCenter.getInstace().mIsDubug + " fa=" + AnalyticsCenter.getInstace().mFirebaseAnalytics);
        com.google.firebase.analytics.FirebaseAnalytics.getInstance(a).logEvent("probe_evt", null);
        for (int i = 0; i < 100; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(100); }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println("PROBE " + item.type + " " + item.tag + ": " + item.msg + (item.throwable != null ? " T=" + item.throwable : ""));
        }
        MkSDK.destroy();
    }
}
