/*
 * Robolectric tests of house (cross-promo) interstitials and of the promo creative rules, with the
 * ad document, images and videos served by LocalHttpServer. loadHouseAd points AdLoader's
 * SOURCE_SETTING property at the served document, builds the SDK with only house ads, pushes house
 * unit ids through the config step and waits for loaded or failed. showPromoScreen shows the ad
 * and builds the promo Activity from the recorded Intent. Later tests drive PromoAdCreativeManager
 * directly, without ads, to check rank picking, caching, download retries and install changes.
 * tearDown clears every singleton and property it touched.
 */
package com.common.android.ads.promo;

import static com.common.android.LocalHttpServer.PNG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;

import com.bumptech.glide.Glide;
import com.common.android.Await;
import com.common.android.LocalHttpServer;
import com.common.android.R;
import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.AdsManager;
import com.common.android.ads.HouseInterstitialAds;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.BaseInterstitial;
import com.common.android.ads.platform.multiple.promoad.PromoAdCreative;
import com.common.android.ads.platform.multiple.promoad.PromoAdCreativeManager;
import com.common.android.ads.platform.multiple.promoad.PromoAdStateListener;
import com.common.android.ads.platform.multiple.videonative.DfpCustomCrossAdBridge;
import com.common.android.ads.platform.multiple.videonative.DfpCustomCrossVideoInterstitialActivity;
import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.base.BaseInternalManager;
import com.common.android.utils.MD5Util;
import com.common.android.utils.MkSDK;
import com.common.android.utils.PlatformCode;
import com.google.android.gms.ads.AdLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Cross-promo full-screen ads from the custom-format ad to the promo screen, and its rules. */
@RunWith(RobolectricTestRunner.class)
public class CrossPromoTest {
    private Application app;
    private LocalHttpServer server;
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A static flag shared across tests, reset so one test's screen state cannot block showAd
        // in the next.
        BaseInterstitial.isAdsShowing = false;
        server = new LocalHttpServer();
        server.files.put("/p.png", PNG);
        // A few bytes are enough as the video file: tests only check that it is downloaded and
        // cached.
        server.files.put("/p.mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
    }

    @After
    public void tearDown() {
        // Cleared so no later test reads an ad document from this test's closed server.
        System.clearProperty(AdLoader.SOURCE_SETTING);
        PromoAdCreativeManager.releasePromoAdCreative(app.getPackageName());
        DfpCustomCrossAdBridge.destroy();
        HouseInterstitialAds.onDestroy();
        MkSDK.destroy();
        // Glide's singleton goes too, since each test has its own Application and server.
        Glide.tearDown();
        server.close();
    }

    String url(String path) {
        return server.url(path);
    }

    /**
     * Analytics, crash reporting, IAP and the network check are all off. With ads false the SDK is
     * built only for code that uses promo creatives directly.
     */
    private void startSdk(boolean ads) {
        new MkSDK.Builder(app).appPlatform(AppPlateform.ANDROID).appStoreCode(PlatformCode.GOOGLE_PLAY).needIAP(false).needAds(ads)
                .setAdTypes(AdsManager.AD_HOUSE_INTERSITIAL).needAnalytics(false).needCrashlytics(false)
                .checkNetwork(false).setApplication(app).build();
    }

    /** The config step's own entry, as a fetched value. */
    static void configStep(String key, String value) throws Exception {
        // Reflection reaches MkSDK's private initConfigs(String, String, int) to deliver a key and
        // value as if fetched, always with the same third argument.
        Method m = MkSDK.class.getDeclaredMethod("initConfigs", String.class, String.class, int.class);
        m.setAccessible(true);
        m.invoke(MkSDK.getInstance(), key, value, 1);
    }

    private File cached(String path) {
        // The expected cache file is the MD5 of the full URL plus the path's extension, in the
        // app's files dir, for example /p.png gives <md5>.png. A path without a dot makes
        // substring(-1) throw, so this is only used for paths with an extension.
        return new File(app.getFilesDir(), MD5Util.encodeByMD5(url(path)) + path.substring(path.lastIndexOf('.')));
    }

    private JSONObject promo(String bundleId, int rank, String image, String video) throws Exception {
        // A null image or video URL leaves that key out, because org.json's put with null removes
        // the mapping. That is how image-only promos are built.
        return new JSONObject().put("uuid", "u-" + bundleId).put("bundleId", bundleId).put("rank", rank)
                .put("type", DfpCustomPromo.FLAG_VITIAL).put("imageDownloadUrl", image).put("videoDownloadUrl", video)
                .put("imageClickUrl", "market://details?id=" + bundleId).put("videoClickUrl", "market://details?id=" + bundleId);
    }

    /** Serves the custom-format ad's document, then lets the config step set up and preload one house ad. */
    private Activity loadHouseAd(String id, JSONObject customAd) throws Exception {
        server.files.put("/ad.json", customAd.toString().getBytes("UTF-8"));
        // Set before startSdk so the house ad's load fetches this served document.
        System.setProperty(AdLoader.SOURCE_SETTING, url("/ad.json"));
        startSdk(true);
        // A plain resumed Activity for the ad to be shown over.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        HouseInterstitialAds.getInstance().setAdsListener(new AdsListener() {
            public void onAdsLoaded(AdType t) { events.add("loaded"); }
            public void onAdsFailed(AdType t, AdsErrorCode e) { events.add("failed"); }
            public void onAdsExpanded(AdType t) { events.add("expanded"); }
            public void onAdsCollapsed(AdType t) { events.add("collapsed"); }
            public void onAdsClicked(AdType t) { events.add("clicked"); }
        });
        // Phone and pad keys get the same id, so the test does not depend on the screen class. The
        // 60-second timers keep retries out of the test's time window.
        configStep("remote_config", new JSONObject().put("PHONE_INTERSTITIAL_CROSS_IDS", id)
                .put("PAD_INTERSTITIAL_CROSS_IDS", id).put("INTERSTITIAL_Q1_TIMER", 60)
                .put("INTERSTITIAL_Q2_TIMER", 60).put("REQUEST_TIME_INTERVAL", 60).toString());
        // Waits up to 6 s of real time while moving the looper clock 50 ms per round. Either
        // outcome ends the wait, and each test asserts which one it expects.
        assertTrue(Await.until(() -> events.contains("loaded") || events.contains("failed"), 6000, 50));
        return host;
    }

    private ActivityController<DfpCustomCrossVideoInterstitialActivity> showPromoScreen(String unitId) {
        // Robolectric records the started Intent instead of launching it, so the test builds the
        // promo Activity from that Intent itself.
        assertTrue(AdsManager.getInstance().showAd(AdsManager.AD_HOUSE_INTERSITIAL));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DfpCustomCrossVideoInterstitialActivity.class.getName(), intent.getComponent().getClassName());
        // The unit id extra is the configured id between the prefix's dash and the '|' suffix:
        // DFP_CUSTOM_PROMO-/6499/proj-house|fmt1 gives /6499/proj-house.
        assertEquals(unitId, intent.getStringExtra(DfpCustomCrossVideoInterstitialActivity.UNIQUE_ID_KEY));
        return Robolectric.buildActivity(DfpCustomCrossVideoInterstitialActivity.class, intent).setup();
    }

    @Test
    public void promoCreativeLoadsShowsVideoThenImageAndReportsClickAndClose() throws Exception {
        JSONArray promos = new JSONArray().put(promo("com.example.promo", 1, url("/p.png"), url("/p.mp4")));
        loadHouseAd("DFP_CUSTOM_PROMO-/6499/proj-house|fmt1", new JSONObject().put("promo_json", promos.toString()));
        assertEquals("[loaded]", events.toString());
        // The image is cached in full under cached()'s name. The video only has to exist.
        assertEquals(PNG.length, cached("/p.png").length());
        assertTrue(cached("/p.mp4").exists());

        ActivityController<DfpCustomCrossVideoInterstitialActivity> screen = showPromoScreen("/6499/proj-house");
        Activity act = screen.get();
        assertEquals(View.VISIBLE, act.findViewById(R.id.videoAdsContainer).getVisibility());
        // The close button stays hidden while the video plays and appears after 4500 ms of looper
        // time.
        assertEquals(View.GONE, act.findViewById(R.id.close).getVisibility());
        assertTrue(events.contains("expanded"));
        ShadowLooper.idleMainLooper(4500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, act.findViewById(R.id.close).getVisibility());

        act.findViewById(R.id.videoAdsContainer).performClick();
        // The store link gets the project id as a suffix. The unit's last segment proj-house gives
        // proj, the part before its dash, so the link ends "-proj".
        assertEquals("market://details?id=com.example.promo-proj", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(events.contains("clicked"));

        act.findViewById(R.id.close).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Closing the video switches to the static image, whose own close finishes the Activity.
        assertEquals(View.VISIBLE, act.findViewById(R.id.staicAdsContainer).getVisibility());
        act.findViewById(R.id.imageClose).performClick();
        assertTrue(act.isFinishing());
        screen.pause().stop().destroy();
        // collapsed is the last event once the Activity is destroyed.
        assertEquals("collapsed", events.get(events.size() - 1));
    }

    @Test
    public void imageNativeAdOpensItsTargetWithTheProjectId() throws Exception {
        // target_txt holds one link per line, and the image ad is expected to open the second
        // line.
        loadHouseAd("DFP_IMAGE_NATIVE-/6499/proj-inter|fmt2", new JSONObject().put("image_url", url("/p.png"))
                .put("target_txt", "market://details?id=com.example.v\nmarket://details?id=com.example.img"));
        assertEquals("[loaded]", events.toString());

        imageOnlyScreenOpens("/6499/proj-inter", "market://details?id=com.example.img-proj");
    }

    /** An image alone shows after its short slide-in, and a tap on it opens target. */
    private void imageOnlyScreenOpens(String unitId, String target) {
        Activity act = showPromoScreen(unitId).get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, act.findViewById(R.id.staicAdsContainer).getVisibility());
        // Shown alone, the image keeps its own close button hidden at this point.
        assertEquals(View.GONE, act.findViewById(R.id.imageClose).getVisibility());
        act.findViewById(R.id.staicAdsContainer).performClick();
        assertEquals(target, shadowOf(app).getNextStartedActivity().getDataString());
        // Exactly these three events, since nothing is closed in this check.
        assertEquals("[loaded, expanded, clicked]", events.toString());
    }

    @Test
    public void unitIdsWithoutProjectIdAndFilesWithoutExtensionShowAndOpenTheBareTarget() throws Exception {
        // The image URL has no file extension and must still load and show.
        server.files.put("/img", PNG);
        loadHouseAd("DFP_IMAGE_NATIVE-/6499/projinter|fmt2", new JSONObject().put("image_url", url("/img"))
                .put("target_txt", "market://details?id=com.example.v\nmarket://details?id=com.example.img"));
        // projinter has no dash, so the link carries no project suffix.
        imageOnlyScreenOpens("/6499/projinter", "market://details?id=com.example.img");
    }

    @Test
    public void imageOnlyPromoOfAUnitWithoutProjectIdShowsAndOpensTheBareTarget() throws Exception {
        JSONArray promos = new JSONArray().put(promo("com.example.promo", 1, url("/p.png"), null));
        loadHouseAd("DFP_CUSTOM_PROMO-/6499/projhouse|fmt1", new JSONObject().put("promo_json", promos.toString()));
        imageOnlyScreenOpens("/6499/projhouse", "market://details?id=com.example.promo");
    }

    @Test
    public void nativeAdWhoseAssetsCannotBeDownloadedFailsItsLoad() throws Exception {
        // The video is a 404. The load reports failed after a single request, with no retry within
        // the wait.
        loadHouseAd("DFP_VIDEO_NATIVE-/6499/proj-v|fmt3", new JSONObject().put("video_url", url("/gone.mp4")));
        assertEquals("[failed]", events.toString());
        assertEquals(1, server.hits("/gone.mp4"));
    }

    @Test
    public void promoWhoseFilesAreGoneClosesThroughTheErrorPathUnseen() throws Exception {
        JSONArray promos = new JSONArray().put(promo("com.example.promo", 1, url("/p.png"), url("/p.mp4")));
        loadHouseAd("DFP_CUSTOM_PROMO-/6499/proj-house|fmt1", new JSONObject().put("promo_json", promos.toString()));
        // Both cached files are removed after loading, so the show must take the missing-file
        // path.
        assertTrue(cached("/p.png").delete() && cached("/p.mp4").delete());

        ActivityController<DfpCustomCrossVideoInterstitialActivity> screen = showPromoScreen("/6499/proj-house");
        // Within 300 ms of looper time the screen finishes, clears the showing flag, and reports
        // neither expanded nor collapsed.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        assertFalse(BaseInterstitial.isAdsShowing);
        assertFalse(events.contains("expanded") || events.contains("collapsed"));
    }

    private void installed(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        // Registers pkg as answering the installed-app action, so the creative treats pkg as
        // installed.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.ssc.moki.internal.AppInstalledAction"), info);
    }

    @Test
    public void pickingTakesTheLowestRankWithAnAppNotInstalledAndSkipsMissingRanks() throws Exception {
        startSdk(false);
        installed("com.example.installed");
        // Rank 1 holds this app itself and an installed app, rank 2 holds c and d, and rank 5
        // holds e.
        String json = new JSONArray().put(promo(app.getPackageName(), 1, url("/p.png"), null))
                .put(promo("com.example.installed", 1, url("/p.png"), null))
                .put(promo("com.example.c", 2, url("/c.png"), null)).put(promo("com.example.d", 2, url("/d.png"), null))
                .put(promo("com.example.e", 5, url("/e.png"), null)).toString();
        String key = app.getPackageName();
        PromoAdCreativeManager manager = PromoAdCreativeManager.getInstance();
        manager.handlePromoAdCreativeJson(key, "/6499/proj-house", json, null);
        PromoAdCreative creative = manager.getPromoAdCreativeByKey(key);
        // Handling the same JSON again for the key keeps the existing creative.
        manager.handlePromoAdCreativeJson(key, "/6499/proj-house", json, null);
        assertSame(creative, manager.getPromoAdCreativeByKey(key));

        for (int i = 0; i < 10; i++) {
            // Both rank-1 promos are excluded, one as this app and one as installed, so the lowest
            // available rank is 2. Asking for rank 1 also yields rank 2, so a rank with nothing
            // available is passed over. Ten rounds make sure this is not chance.
            assertEquals(2, creative.pickAvailableDfpCustomPromo().getRank());
            assertEquals(2, creative.pickAvailableDfpCustomPromoByRank(1).getRank());
        }
        // Excluding c and d empties rank 2, so the pick moves past the unused ranks 3 and 4 to e
        // at rank 5.
        assertEquals("com.example.e", creative.pickAvailableDfpCustomPromoByRank(2, "com.example.c", "com.example.d").getBundleId());

        // Read again within the day with one more promo: the saved cache holds each promo once.
        creative.initDataFromJson(key, new JSONArray(json).put(promo("com.example.f", 6, url("/f.png"), null)).toString(), "/6499/proj-house");
        assertEquals(5, new JSONObject(BaseInternalManager.getLocalValue(key)).getJSONArray("cachedData").length());

        // Releasing another package keeps this one's entry.
        manager.handlePromoAdCreativeJson("com.example.other", "/6499/other-house", json, null);
        PromoAdCreativeManager.releasePromoAdCreative("com.example.other");
        assertSame(creative, PromoAdCreativeManager.getInstance().getPromoAdCreativeByKey(key));
    }

    @Test
    public void failedDownloadIsRetriedThreeTimesThenAnotherPromoIsPicked() throws Exception {
        startSdk(false);
        String json = new JSONArray().put(promo("com.example.bad", 1, url("/bad.png"), url("/bad.mp4")))
                .put(promo("com.example.good", 2, url("/p.png"), null)).toString();
        AtomicReference<DfpCustomPromo> downloaded = new AtomicReference<>();
        PromoAdCreativeManager manager = PromoAdCreativeManager.getInstance();
        manager.handlePromoAdCreativeJson(app.getPackageName(), "/6499/proj-house", json, new PromoAdStateListener() {
            public void onPromoAdAssetDownloaded(DfpCustomPromo promo) { downloaded.set(promo); }
            public void onPromoAdChanged(DfpCustomPromo promo) { }
            public void onPromoAdUpdated(DfpCustomPromo promo) { }
        });
        // Starts picking and downloading. The listener then receives the promo whose assets
        // finished downloading.
        manager.getPromoAdCreativeByKey(app.getPackageName()).checkCurrentPromoAdIsChanged();
        assertTrue(Await.until(() -> downloaded.get() != null, 6000, 50));

        assertEquals("com.example.good", downloaded.get().getBundleId());
        assertTrue(downloaded.get().isAvailableForShow());
        // Each missing file is requested four times, the first try plus three retries, before the
        // rank-2 promo is picked.
        assertEquals(4, server.hits("/bad.png"));
        assertEquals(4, server.hits("/bad.mp4"));
    }

    @Test
    public void aDownloadEndingAfterThePromoChangedLeavesTheNewPromoAlone() throws Exception {
        startSdk(false);
        String json = new JSONArray().put(promo("com.example.a", 1, url("/gone.png"), null))
                .put(promo("com.example.b", 2, url("/p.png"), null)).toString();
        List<String> downloaded = new CopyOnWriteArrayList<>();
        PromoAdCreativeManager manager = PromoAdCreativeManager.getInstance();
        manager.handlePromoAdCreativeJson(app.getPackageName(), "/6499/proj-house", json, new PromoAdStateListener() {
            public void onPromoAdAssetDownloaded(DfpCustomPromo promo) { downloaded.add(promo.getBundleId()); }
            public void onPromoAdChanged(DfpCustomPromo promo) { }
            public void onPromoAdUpdated(DfpCustomPromo promo) { }
        });
        PromoAdCreative creative = manager.getPromoAdCreativeByKey(app.getPackageName());
        // Drains the main-thread tasks queued so far, so the idle check below sees only new work.
        ShadowLooper.idleMainLooper();
        creative.checkCurrentPromoAdIsChanged();
        // A's download has failed, its result waiting on the main thread, when app A gets installed.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        installed("com.example.a");
        // With a installed, the current promo moves to b while a's failure result is still queued.
        creative.updateAppInstalledState();
        assertTrue(Await.until(() -> !downloaded.isEmpty(), 6000, 50));

        assertEquals("com.example.b", downloaded.get(0));
        // a's late failure is not counted against b, whose failure counter stays 0.
        assertEquals(0, creative.getCurrentDfpCustomPromo().getDownloadFailedCounter());
    }
}
