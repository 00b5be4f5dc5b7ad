/*
 * Tests that the icon banner helper downloads a config's button image and per-app icons from a
 * local HTTP server, reports the outcome to its listener, and feeds a horizontal auto-scrolling
 * strip whose clicks open a store page. setUp builds the SDK with analytics on and registers a
 * listener that appends "loaded" or "failed" to a shared event list. tearDown destroys the helper,
 * the SDK and Glide and closes the server, so each test starts with fresh singletons. Each test
 * sets the config, calls download, waits on the event list, then builds the strip with showStrip
 * and clicks icons with clickIcon to check the started intent.
 */
package com.common.android.ads.promo;

import static com.common.android.LocalHttpServer.PNG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.common.android.Await;
import com.common.android.LocalHttpServer;
import com.common.android.R;
import com.common.android.ads.platform.multiple.iconbanner.AutoScrollRecyclerView;
import com.common.android.ads.platform.multiple.iconbanner.IconBannerAdapter;
import com.common.android.ads.platform.multiple.iconbanner.IconsBannerHelper;
import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.base.BaseInternalManager;
import com.common.android.utils.MkSDK;
import com.common.android.utils.PlatformCode;
import com.common.android.view.InnerWebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** The icon banner from the "custom_icon_banner" config to the strip and the store. */
@RunWith(RobolectricTestRunner.class)
public class IconBannerTest {
    private Application app;
    private LocalHttpServer server;
    /**
     * A CopyOnWriteArrayList, so the test thread can poll it in Await.until while the listener
     * appends from whatever thread the download ends on.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private IconsBannerHelper helper;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new LocalHttpServer();
        // Paths not otherwise served answer with the PNG bytes, so btn.png, a.png and b.png all
        // download as the same image; that is why each icon file's length is compared with
        // PNG.length.
        server.others = PNG;
        new MkSDK.Builder(app).appPlatform(AppPlateform.ANDROID).appStoreCode(PlatformCode.GOOGLE_PLAY).needIAP(false).needAds(false).needAnalytics(true)
                .needCrashlytics(false).checkNetwork(false).setApplication(app).build();
        // The click test finds "event = icon_banner_click" in ShadowLog, which relies on the
        // analytics debug mode set here.
        AnalyticsCenter.getInstace().setDebugMode(true);
        // The helper is a singleton; destory in tearDown drops it, so the next test's getInstance
        // builds a new one and the listener below is not stacked on an old instance.
        helper = IconsBannerHelper.getInstance(app);
        helper.setIconsBannerListener(new IconsBannerHelper.IconsBannerListener() {
            public void onAdsLoaded() { events.add("loaded"); }
            public void onAdsLoadFailed(String errorMsg) { events.add("failed"); }
        });
    }

    @After
    public void tearDown() {
        IconsBannerHelper.destory();
        MkSDK.destroy();
        Glide.tearDown();
        server.close();
    }

    /**
     * Builds an absolute URL on the local server, e.g. url("a.png") gives the server base followed
     * by "/a.png".
     */
    private String url(String name) {
        return server.url("/" + name);
    }

    /** The game's strip: the helper's result in an auto-scrolling list, a click sent back to the helper. */
    private AutoScrollRecyclerView showStrip() {
        // setup() drives the activity to resumed so the strip can be attached and laid out.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AutoScrollRecyclerView strip = new AutoScrollRecyclerView(host);
        strip.setLayoutManager(new LinearLayoutManager(host, LinearLayoutManager.HORIZONTAL, false));
        // The adapter takes the helper's result at this moment, so showStrip must run after
        // download has reported.
        IconBannerAdapter adapter = new IconBannerAdapter(host, helper.getIconsReultBean());
        // The adapter position is passed straight to the helper, which chooses between the store
        // app and the in-app web page.
        adapter.setOnItemClickListener((v, index) -> helper.clickedIconWithIndexInfo(index));
        strip.setAdapter(adapter);
        // Full width and a fixed 200px height give the RecyclerView room to measure and create
        // children.
        host.setContentView(strip, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
        // Runs the posted layout pass; without it the strip would have no children for the tests
        // to count or click.
        ShadowLooper.idleMainLooper();
        return strip;
    }

    /**
     * Three image URLs in all (button plus two app icons), which is where the expected three
     * server hits come from.
     */
    private String config() {
        return "{\"btn_img\":\"" + url("btn.png") + "\",\"apps\":["
                + "{\"icon\":\"" + url("a.png") + "\",\"icon_name\":\"a\",\"bundle_id\":\"com.example.a\"},"
                + "{\"icon\":\"" + url("b.png") + "\",\"icon_name\":\"b\",\"bundle_id\":\"com.example.b\"}]}";
    }

    /**
     * Clicks the icon view in the strip child at that visible position, lets posted work run, and
     * returns the next activity started on the application, or null if none was.
     */
    private Intent clickIcon(AutoScrollRecyclerView strip, int child) {
        strip.getChildAt(child).findViewById(R.id.icon).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void iconsDownloadBindOnePerAppAndAClickOpensTheStore() throws Exception {
        // The config must be in place under "custom_icon_banner" before download reads it.
        CrossPromoTest.configStep("custom_icon_banner", config());
        helper.download();
        // Polls every 50ms for up to 6000ms.
        assertTrue(Await.until(() -> events.contains("loaded"), 6000, 50));
        // One request for the button image and one per app icon.
        assertEquals(3, server.hits());
        assertTrue(new File(helper.getButtonImagePath()).exists());
        List<String> icons = helper.getIconsPath();
        assertEquals(2, icons.size());
        for (String path : icons) {
            assertEquals(PNG.length, new File(path).length());
        }

        AutoScrollRecyclerView strip = showStrip();
        // More children than the two apps shows the list repeats its items, so child positions
        // wrap through the apps in order.
        assertTrue(strip.getChildCount() > 2);

        // No store app: the in-app web page; the icons repeat in app order along the strip.
        String referrer = "&referrer=utm_source%3Diconbanner%26utm_medium%3D" + app.getPackageName() + "%26utm_campaign%3D";
        // With apps a then b repeating, child 1 is app b, so the expected id and campaign are both
        // "b".
        Intent web = clickIcon(strip, 1);
        assertEquals(InnerWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.b" + referrer + "b", web.getStringExtra("KEY_URL"));
        // Any log line with the click event is enough; the loop does not stop at the first match.
        boolean sent = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            sent |= item.msg.contains("event = icon_banner_click");
        }
        assertTrue(sent);

        // Child 2 wraps back to the first app, so this is app a's market URI.
        String market = "market://details?id=com.example.a" + referrer + "a";
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.applicationInfo = new ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = "com.android.vending";
        // Registers a resolver for exactly this intent, so the helper finds a store app and
        // launches it instead of the web page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(market)), store);
        Intent play = clickIcon(strip, 2);
        assertEquals(market, play.getDataString());
        assertEquals("com.android.vending", play.getComponent().getPackageName());

        strip.start();
        // Advancing the main looper by 160ms lets the scroller's posted steps run; any positive
        // offset shows the strip moved.
        ShadowLooper.idleMainLooper(160, TimeUnit.MILLISECONDS);
        assertTrue(strip.computeHorizontalScrollOffset() > 0);
        // Stops the scrolling so it posts no more work after the test.
        strip.stop();
    }

    @Test
    public void noConfigReportsTheFailureAndTheEmptyStripStillLaysOut() {
        // No config was saved, so download reports failure at once; the event list is checked with
        // no wait and must hold exactly one "failed".
        helper.download();
        assertEquals("[failed]", events.toString());
        AutoScrollRecyclerView strip = showStrip();
        // Even with no result, the adapter still gives the strip children to lay out.
        assertTrue(strip.getChildCount() > 0);
    }

    @Test
    public void anEmptyConfigFallsBackToTheIconsOfTheLastDownload() throws Exception {
        CrossPromoTest.configStep("custom_icon_banner", config());
        helper.download();
        assertTrue(Await.until(() -> events.contains("loaded"), 6000, 50));

        // Later the config comes back empty.
        BaseInternalManager.saveLocalValue("custom_icon_banner", "");
        events.clear();
        helper.download();
        // "loaded" is reported with no wait, because the icons come from the earlier download.
        assertEquals("loaded", events.get(0));
        assertEquals(2, helper.getIconsPath().size());
        // The second icon file from the first download is still on disk at full size.
        assertEquals(PNG.length, new File(helper.getIconsPath().get(1)).length());
    }
}
