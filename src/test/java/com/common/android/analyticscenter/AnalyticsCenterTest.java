/*
 * Tests that analytics calls from the launcher activity and from the analytics singletons reach
 * FirebaseAnalytics with the expected event names and bundles, recorded as strings by
 * FirebaseAnalyticsRecorder. setUp clears the recorder's static list and then builds the activity,
 * which builds the SDK; tearDown destroys the SDK so each test starts afresh. Most assertions
 * compare the whole list, so the order and number of calls matter as well as their content.
 */
package com.common.android.analyticscenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.common.android.base.BaseInternalManager;
import com.common.android.utils.MkSDK;
import com.zalranex.rainbow_icecream.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;

/**
 * The app's launcher builds the SDK, which starts the Firebase Analytics session; what the
 * SDK then hands the real FirebaseAnalytics is recorded by FirebaseAnalyticsRecorder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FirebaseAnalyticsRecorder.class, instrumentedPackages = "com.google.firebase.analytics")
public class AnalyticsCenterTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        // The recorder's list is static and outlives each test, so it is cleared before the
        // activity's own startup calls are recorded.
        FirebaseAnalyticsRecorder.calls.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        MkSDK.destroy();
    }

    /**
     * Builds a one-entry map for the map-taking send methods.
     */
    private static HashMap<String, String> map(String key, String value) {
        HashMap<String, String> m = new HashMap<>();
        m.put(key, value);
        return m;
    }

    @Test
    public void activityEventReachesFirebaseWithBuiltNameAndParams() {
        // Category and action are joined with an underscore, "game" and "level_up" giving
        // "game_level_up", while label and value go into the bundle.
        activity.onAnalytics("game", "level_up", "stage3", 5);
        assertEquals(Arrays.asList("game_level_up Bundle[{label=stage3, value=5}]"),
                FirebaseAnalyticsRecorder.calls);
    }

    @Test
    public void actionLabelAndMapSendsGoOutAsUserEvents() {
        // Both the action-label form and the map form are sent as "UserEvent_" plus the action; a
        // map is flattened into the label as key:value followed by "|", so coins 7 gives
        // "coins:7|".
        activity.onAnalytics("share", "ok");
        AnalyticsCenter.getInstace().sendEvent("bonus", map("coins", "7"));
        assertEquals(Arrays.asList("UserEvent_share Bundle[{label=ok}]",
                "UserEvent_bonus Bundle[{label=coins:7|}]"), FirebaseAnalyticsRecorder.calls);
    }

    @Test
    public void filteredCategoriesAndReservedNamesAreNotSent() {
        // Lowercase category "app" and action "iap_buy" are dropped; "App" with an empty label and
        // value -1 is sent with no bundle, which the recorder writes as "{}".
        activity.onAnalytics("app", "open", "x", -1);
        activity.onAnalytics("shop", "iap_buy", "x", -1);
        activity.onAnalytics("App", "open", "", -1);
        assertEquals(Arrays.asList("App_open {}"), FirebaseAnalyticsRecorder.calls);
    }

    @Test
    public void excludeListDropsItsEventsOnly() {
        // ads_loaded is on the default exclude list and is dropped, while level_start passes with
        // its map turned into a bundle.
        AnalyticsManager.getInstance().sendEventByMap("ads_loaded", map("level", "2"));
        AnalyticsManager.getInstance().sendEventByMap("level_start", map("level", "2"));
        assertEquals(Arrays.asList("level_start Bundle[{level=2}]"), FirebaseAnalyticsRecorder.calls);
    }

    @Test
    public void remoteExcludeListReplacesTheAssetOne() {
        // The saved remote list replaces the default one, so the outcome flips: level_start is now
        // dropped and ads_loaded is sent.
        BaseInternalManager.saveLocalValue("exclude_events", "{\"exclude_events\":[\"level_start\"]}");
        AnalyticsManager.getInstance().sendEventByMap("level_start", new HashMap<String, String>());
        AnalyticsManager.getInstance().sendEventByMap("ads_loaded", new HashMap<String, String>());
        assertEquals(Arrays.asList("ads_loaded Bundle[{}]"), FirebaseAnalyticsRecorder.calls);
    }

    @Test
    public void screensAndUserPropertiesReachFirebase() {
        AnalyticsCenter.getInstace().sendScreenEvent(activity, "menu");
        AnalyticsManager.getInstance().setUserProperties("tier", "gold");
        // Screen and user property calls reach Firebase only after the main looper runs; contains
        // is used because other calls may be in the list too.
        ShadowLooper.idleMainLooper();
        assertTrue(FirebaseAnalyticsRecorder.calls.contains("screen:menu"));
        assertTrue(FirebaseAnalyticsRecorder.calls.contains("property:tier=gold"));
    }

    @Test
    public void debugModeToastsInsteadOfSending() {
        // In debug mode a send shows a toast with the event and bundle text instead of calling
        // Firebase, so the list stays empty.
        AnalyticsManager.getInstance().setDebugMode(true);
        Bundle bundle = new Bundle();
        bundle.putString("level", "2");
        AnalyticsCenter.getInstace().sendEvent2Firebase("level_start", bundle);
        ShadowLooper.idleMainLooper();
        assertEquals("Send to firebase,event = level_start,bundle = Bundle[{level=2}]",
                ShadowToast.getTextOfLatestToast());
        assertTrue(FirebaseAnalyticsRecorder.calls.isEmpty());
    }
}
