package com.common.android.analyticscenter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.common.android.base.BaseInternalManager;
import com.common.android.utils.MkSDK;
import com.zalranex.rainbow_icecream.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;

/**
 * J16: the app's launcher builds the SDK, which starts the Firebase Analytics session; events then
 * reach the real Firebase Analytics, observed through its own verbose log (tag "FA").
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsCenterTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        MkSDK.destroy();
    }

    /** Waits up to 5 s for Firebase to log an event whose text contains all the parts. */
    private static boolean firebaseLogged(String... parts) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FA")) {
                boolean all = item.msg.startsWith("Logging event");
                for (String p : parts) all &= item.msg.contains(p);
                if (all) return true;
            }
            try { Thread.sleep(50); } catch (InterruptedException e) { return false; }
        }
        return false;
    }

    @Test
    public void activityEventReachesFirebaseWithBuiltNameAndParams() {
        activity.onAnalytics("game", "level_up", "stage3", 5);
        assertTrue(firebaseLogged("game_level_up", "label=stage3", "value=5"));
    }

    @Test
    public void actionLabelAndMapSendsGoOutAsUserEvents() {
        activity.onAnalytics("share", "ok");
        HashMap<String, String> map = new HashMap<>();
        map.put("coins", "7");
        AnalyticsCenter.getInstace().sendEvent("bonus", map);
        assertTrue(firebaseLogged("UserEvent_share", "label=ok"));
        assertTrue(firebaseLogged("UserEvent_bonus", "label=coins:7|"));
    }

    @Test
    public void filteredCategoriesAndReservedNamesAreNotSent() {
        activity.onAnalytics("app", "open", "x", -1);
        activity.onAnalytics("shop", "iap_buy", "x", -1);
        activity.onAnalytics("App", "open", "x", -1);
        assertTrue(firebaseLogged("App_open"));
        assertFalse(firebaseLogged("app_open"));
        assertFalse(firebaseLogged("shop_iap_buy"));
    }

    @Test
    public void assetExcludeListDropsItsEventsOnly() {
        HashMap<String, String> params = new HashMap<>();
        params.put("level", "2");
        AnalyticsManager.getInstance().sendEventByMap("ads_loaded", params);
        AnalyticsManager.getInstance().sendEventByMap("level_start", params);
        assertTrue(firebaseLogged("level_start", "level=2"));
        assertFalse(firebaseLogged("ads_loaded"));
    }

    @Test
    public void remoteExcludeListReplacesTheAssetOne() {
        BaseInternalManager.saveLocalValue("exclude_events", "{\"exclude_events\":[\"level_start\"]}");
        HashMap<String, String> params = new HashMap<>();
        AnalyticsManager.getInstance().sendEventByMap("level_start", params);
        AnalyticsManager.getInstance().sendEventByMap("ads_loaded", params);
        assertTrue(firebaseLogged("ads_loaded"));
        assertFalse(firebaseLogged("level_start"));
    }
}
