/*
 * Robolectric tests of interstitial, house interstitial and rewarded ads driven through
 * AdsManager. Each test starts the launcher Activity, may feed a remote config parsed from JSON,
 * enables one ad type, preloads and advances the main looper. It then compares an ordered event
 * log written by Recorder or by the Unity message listener. tearDown turns ads events off, sets
 * the platform back to Android and destroys the SDK, since tests change these process-wide
 * settings.
 */
package com.common.android.ads;

import static com.common.android.Await.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.common.android.ads.listener.ExtendedAdsListener;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.platform.multiple.SingleInterstitial;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.utils.AppUtils;
import com.common.android.utils.MkSDK;
import com.zalranex.rainbow_icecream.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Full-screen ads from AdsManager and the facades, on the Mobile Ads stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenAdsTest {
    /**
     * One entry per callback in arrival order. Tests compare whole lists, so an extra or missing
     * callback fails them.
     */
    private final List<String> events = new ArrayList<>();
    private final AdsManager ads = AdsManager.getInstance();

    /** Records "event type[ id]"; the expanded event carries the shown ad unit. */
    private class Recorder implements ExtendedAdsListener {
        public void onAdsLoaded(AdType t) { events.add("loaded " + t.getValue()); }
        public void onAdsFailed(AdType t, AdsErrorCode e) { events.add("failed " + t.getValue() + " " + e); }
        public void onAdsExpanded(AdType t) { events.add("expanded " + t.getValue()); }
        public void onAdsCollapsed(AdType t) { events.add("collapsed " + t.getValue()); }
        public void onAdsClicked(AdType t) { events.add("clicked " + t.getValue()); }
        public void onRewarded(String item, int amount, boolean skipped) { events.add("rewarded " + item + " " + amount + " " + skipped); }
        /**
         * Casts the ad to SingleInterstitial, so a different ad object here fails the test with
         * ClassCastException.
         */
        public void onAdsExpandedWithInfo(AdType t, Object ad) { events.add("expanded " + t.getValue() + " " + ((SingleInterstitial) ad).getAdUnitId()); }
        /**
         * The other WithInfo callbacks record nothing, so each event appears once in the log.
         */
        public void onAdsLoadedWithInfo(AdType t, Object ad) { }
        public void onAdsFailedWithInfo(AdType t, AdsErrorCode e, Object ad) { }
        public void onAdsCollapsedWithInfo(AdType t, Object ad) { }
        public void onAdsClickedWithInfo(AdType t, Object ad) { }
    }

    @Before
    public void setUp() {
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        AdsMsg.disableAdsEvent();
        AppPlateform.setPlateform(AppPlateform.ANDROID);
        MkSDK.destroy();
    }

    private void remote(String json) {
        // Tests call this before setup(...), so the ids and timers from the JSON are set before
        // any unit is built.
        ads.setRemoteConfig(AppUtils.fromJson(json, AdsRemoteConfig.class));
    }

    @Test
    public void manifestInterstitialsPreloadApartShowInPriorityOrderAndReloadAfterClose() {
        ads.setup(AdsManager.AD_INTERSTITIAL, true);
        InterstitialAds.getInstance().setAdsListener(new Recorder());
        ads.preloadAll();
        idle(500);
        // After 500 ms of looper time only one interstitial (type 4) has loaded. The second load
        // appears only after the next 1000 ms.
        assertEquals(Arrays.asList("loaded 4"), events);
        idle(1000);
        assertTrue(ads.showAd(AdsManager.AD_INTERSTITIAL));
        idle(100);
        // Expected order: the two preloads, the show of the higher-priority unit, its close, and
        // then a reload.
        assertEquals(Arrays.asList("loaded 4", "loaded 4", "expanded 4 /0000/placeholder_interstitial",
                "collapsed 4", "loaded 4"), events);
    }

    @Test
    public void failedIdsFallThroughAndTheRemoteQueue1RuleRetriesOnlyItsOwn() throws Exception {
        // Phone ids from the remote config; only the 2nd id is in Queue1 (the phone used to read
        // the Pad ids here and fell back to the local rule, which retries the 1st).
        remote("{\"PHONE_INTERSTITIAL_IDS\":\"TT-a,MINTEGRAL-b,ADMOB-c\",\"INTERSTITIAL_IN_Q1\":\"2\","
                + "\"INTERSTITIAL_Q1_TIMER\":1,\"INTERSTITIAL_Q2_TIMER\":60}");
        ads.setup(AdsManager.AD_INTERSTITIAL, true);
        InterstitialAds.getInstance().setAdsListener(new Recorder());
        ads.preloadAll();
        idle(2500);
        // The ids are tried in listed order. The first two fail because no SDK handles their
        // prefix, and the third loads.
        assertEquals(Arrays.asList("failed 4 no ad SDK for vendor prefix TT-",
                "failed 4 no ad SDK for vendor prefix MINTEGRAL-", "loaded 4"), events);

        // About 1.5 s of real time lets the 1 s Queue1 timer fire once. Only the second id, listed
        // in INTERSTITIAL_IN_Q1, fails again. The first is not retried, and the loaded third is
        // left alone.
        Thread.sleep(1500);
        idle(10);
        assertEquals("failed 4 no ad SDK for vendor prefix MINTEGRAL-", events.get(3));
        assertEquals(4, events.size());

        assertTrue(ads.showAd(AdsManager.AD_INTERSTITIAL));
        idle(10);
        // The unit shown is the one that loaded, id c.
        assertTrue(events.contains("expanded 4 c"));
    }

    @Test
    public void aRepeatedIdMakesOneAdUnit() {
        // Spaces around ids, an empty entry and a repeated ADMOB-b give no extra units. That
        // leaves three: one failure for TT- and loads for ADMOB-b and the DFP- id.
        remote("{\"PHONE_INTERSTITIAL_IDS\":\"TT-a, ADMOB-b,,DFP-/1/c, ADMOB-b\"}");
        ads.setup(AdsManager.AD_INTERSTITIAL, true);
        InterstitialAds.getInstance().setAdsListener(new Recorder());
        ads.preloadAll();
        idle(4500);
        assertEquals(Arrays.asList("failed 4 no ad SDK for vendor prefix TT-", "loaded 4", "loaded 4"), events);
    }

    @Test
    public void houseInterstitialsFromCrossIdsWithoutTimerKeys() {
        // No *_TIMER keys: their -1 used to reach scheduleAtFixedRate, which threw.
        remote("{\"PHONE_INTERSTITIAL_CROSS_IDS\":\"DFP-/0000/house\"}");
        // House interstitials, logged as type 8, take their unit from
        // PHONE_INTERSTITIAL_CROSS_IDS.
        ads.setup(AdsManager.AD_HOUSE_INTERSITIAL, true);
        HouseInterstitialAds.getInstance().setAdsListener(new Recorder());
        ads.preloadAll();
        idle(100);
        assertTrue(ads.showAd(AdsManager.AD_HOUSE_INTERSITIAL));
        idle(100);
        assertEquals(Arrays.asList("loaded 8", "expanded 8 /0000/house", "collapsed 8", "loaded 8"), events);
        // Only house ads were set up, so the plain interstitial type has nothing to show.
        assertFalse(ads.showAd(AdsManager.AD_INTERSTITIAL));
    }

    @Test
    public void rewardedAdRewardsTheListenerAndUnity() {
        // Under UNITY3D, ad events reach the listener given to setUnityMsgLister as a method name
        // plus a JSON message. tearDown switches the platform back.
        AppPlateform.setPlateform(AppPlateform.UNITY3D);
        ads.setUnityMsgLister((obj, method, msg) -> events.add(method + " " + msg));
        ads.setup(AdsManager.AD_REWARDED, true);
        ads.preloadAll();
        idle(100);
        assertTrue(RewardedAds.getInstance().isPreloaded());
        assertTrue(ads.showAd(AdsManager.AD_REWARDED));
        idle(100);
        // Unity messages carry string values: ad type 16, 10 coins, and isskipped 0 for not
        // skipped.
        assertEquals(Arrays.asList("OnAdsExpanded {\"ad_type\":\"16\"}",
                "OnRewarded {\"item_name\":\"coins\",\"amount\":\"10\",\"isskipped\":\"0\"}",
                "OnAdsCollapsed {\"ad_type\":\"16\"}"), events);
        // Preloaded again right after the close, so another show can follow at once.
        assertTrue(RewardedAds.getInstance().isPreloaded());

        events.clear();
        RewardedAds.getInstance().setAdsListener(new Recorder());
        assertTrue(RewardedAds.getInstance().show());
        idle(100);
        // With a Recorder the same show reports skipped as false, plus a closing reload (loaded
        // 16) that the Unity messages did not list.
        assertEquals(Arrays.asList("expanded 16", "rewarded coins 10 false", "collapsed 16", "loaded 16"), events);
    }

    @Test
    public void interruptStopsShowingRecoveryRestoresItAndAdsMsgSwitchesEvents() {
        ads.setup(AdsManager.AD_INTERSTITIAL, true);
        ads.preloadAll();
        idle(2000);
        ads.interruptAds();
        // After interruptAds, showAd refuses until recoveryAds is called.
        assertFalse(ads.showAd(AdsManager.AD_INTERSTITIAL));
        ads.recoveryAds();
        // With ads events off the show still happens but sends no call_ads_show. Turning them back
        // on makes the next show send one, hence exactly 1.
        AdsMsg.disableAdsEvent();
        assertTrue(ads.showAd(AdsManager.AD_INTERSTITIAL));
        idle(100);
        AdsMsg.enableAdsEvent();
        assertTrue(ads.showAd(AdsManager.AD_INTERSTITIAL));
        assertEquals(1, callAdsShowSent());
    }

    /** "call_ads_show" events the SDK handed to Firebase Analytics (AnalyticsCenter logs each). */
    private static long callAdsShowSent() {
        // Counts log lines from ShadowLog, so it depends on that logged message text.
        return ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("Send to firebase,event = call_ads_show")).count();
    }
}
