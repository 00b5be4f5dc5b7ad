/*
 * Exercises the more-games feature with images served by a LocalHttpServer. It checks which images
 * are fetched, where they are cached, which config is kept as the last one, and what the store
 * click and the screen do. startSdk builds MkSDK with IAP, ads, analytics, crashlytics and the
 * network check off, and registers the listener that logs the three notices; configStep then
 * starts a load the way the SDK's config step does. config() builds the JSON the feature reads,
 * and cachePath() gives the file it is expected to write for a URL. tearDown destroys MkSDK,
 * MoreGames and Glide and closes the server, so no instance or cached state carries into the next
 * test.
 */
package com.common.android.moregame;

import static com.common.android.LocalHttpServer.PNG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.common.android.Await;
import com.common.android.InternalInterfaceManager;
import com.common.android.LocalHttpServer;
import com.common.android.R;
import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.base.BaseInternalManager;
import com.common.android.utils.AppUtils;
import com.common.android.utils.MD5Util;
import com.common.android.utils.MkSDK;
import com.common.android.utils.PlatformCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** More games from the config step to the game's paths, the store and the screen. */
@RunWith(RobolectricTestRunner.class)
public class MoreGamesTest {
    private Application app;
    private LocalHttpServer server;
    /**
     * Polled by Await.until while image work finishes elsewhere, hence the copy-on-write list.
     */
    private final List<String> notices = new CopyOnWriteArrayList<>();
    private final MoreGameListener listener = new MoreGameListener() {
        public void onMoreGameIconDowloaded() { notices.add("downloaded"); }
        public void onMoreGameDidAppeared() { notices.add("appeared"); }
        public void onMoreGameDidDisappeared() { notices.add("disappeared"); }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new LocalHttpServer();
        // Given the PNG bytes through others; tests compare cached file lengths with PNG.length
        // and count requests with hits().
        server.others = PNG;
    }

    @After
    public void tearDown() {
        MkSDK.destroy();
        if (MoreGames.getInstance() != null) {
            MoreGames.getInstance().destroy();
        }
        // Clears Glide's singleton so that a following test does not reuse its state.
        Glide.tearDown();
        server.close();
    }

    private void startSdk(int platform, UnityMessageListener unity) {
        MkSDK.Builder builder = new MkSDK.Builder(app).appPlatform(platform).appStoreCode(PlatformCode.GOOGLE_PLAY)
                .needIAP(false).needAds(false).needAnalytics(false).needCrashlytics(false)
                .checkNetwork(false).setApplication(app);
        // Only UNITY3D tests pass a message listener; ANDROID tests pass null and leave it unset.
        if (unity != null) {
            builder.setUnityMessageListener(unity);
        }
        builder.build();
        MoreGames.getInstance(app, PlatformCode.GOOGLE_PLAY).setListener(listener);
    }

    /** The config step's own entry for a fetched (type 1) or local/cached (type 2) value. */
    private void configStep(String value, int type) throws Exception {
        // Looked up by its exact parameter types (String, String, int), so a signature change
        // fails here at run time rather than at compile time.
        Method m = MkSDK.class.getDeclaredMethod("initConfigs", String.class, String.class, int.class);
        m.setAccessible(true);
        // Always keyed more_games; tests passing type 2 give a null value and let the feature find
        // its JSON itself.
        m.invoke(MkSDK.getInstance(), "more_games", value, type);
    }

    private String url(String name) {
        return server.url("/" + name);
    }

    private String config(String btn, String... icons) {
        StringBuilder apps = new StringBuilder();
        for (int i = 0; i < icons.length; i++) {
            // config("btn.png", "a.png", "b.png") yields btn_img at the server's /btn.png and two
            // apps: /a.png with icon_name n0 and bundle_id com.example.g0, then /b.png with n1 and
            // com.example.g1; the i == 0 check keeps a leading comma out of the array.
            apps.append(i == 0 ? "" : ",").append("{\"icon\":\"").append(url(icons[i]))
                    .append("\",\"icon_name\":\"n").append(i).append("\",\"bundle_id\":\"com.example.g").append(i).append("\"}");
        }
        return "{\"btn_img\":\"" + url(btn) + "\",\"apps\":[" + apps + "]}";
    }

    private String cachePath(String url) {
        // The file a URL's image is expected to be cached in: the MD5 of the full URL plus .png
        // under the app's files directory, so the same URL always maps to the same file.
        return new File(app.getFilesDir(), MD5Util.encodeByMD5(url) + ".png").getAbsolutePath();
    }

    @Test
    public void fetchedConfigDownloadsImagesForUnity() throws Exception {
        final List<String> unity = new CopyOnWriteArrayList<>();
        startSdk(AppPlateform.UNITY3D, (obj, method, msg) -> unity.add(method));
        // The icons repeat a.png, so three icon entries share two distinct URLs.
        configStep(config("btn.png", "a.png", "b.png", "a.png"), 1);
        // Waits for both the finish message and the saved last JSON, which by then must hold this
        // config with its b.png URL.
        assertTrue(Await.until(() -> unity.contains("OnMoreGameDownloadImagesFinished")
                && BaseInternalManager.getLocalValue(MoreGames.KEY_LAST_MOREGAME_JSON).contains(url("b.png")), 10000));

        MoreGames mg = MoreGames.getInstance();
        assertEquals(3, server.hits()); // button and the two distinct icons
        assertEquals(cachePath(url("btn.png")), mg.getButtonImagePath());
        List<String> icons = mg.getIconsPath();
        assertEquals(3, icons.size());
        // The repeated icon keeps its place in the list and points at the same cached file as its
        // first use.
        assertEquals(icons.get(0), icons.get(2));
        for (String p : icons) {
            // Every cached file holds exactly the bytes the server served.
            assertTrue(new File(p).length() == PNG.length);
        }
    }

    @Test
    public void cachedConfigMapsFilesWithoutNetworkDespiteSharedIcons() throws Exception {
        startSdk(AppPlateform.ANDROID, null);
        // Only the saved last config exists, and it names a.png twice; no image file was ever
        // written, yet the paths are still mapped.
        BaseInternalManager.saveLocalValue(MoreGames.KEY_LAST_MOREGAME_JSON, config("btn.png", "a.png", "a.png"));
        configStep(null, 2);
        assertTrue(Await.until(() -> notices.contains("downloaded"), 10000));

        // Nothing is requested from the server for a cached config.
        assertEquals(0, server.hits());
        assertEquals(cachePath(url("btn.png")), MoreGames.getInstance().getButtonImagePath());
        // getIconsPathForUntiy3D joins the icon paths with commas and keeps the duplicate.
        assertEquals(cachePath(url("a.png")) + "," + cachePath(url("a.png")),
                MoreGames.getInstance().getIconsPathForUntiy3D());
    }

    @Test
    public void noConfigUsesTheAsset() throws Exception {
        startSdk(AppPlateform.ANDROID, null);
        // With no saved config at all, the feature reads the bundled moregames.json asset.
        configStep(null, 2);
        assertTrue(Await.until(() -> notices.contains("downloaded"), 10000));

        String asset = MkSDK.getInstance().loadLocalJsonFromAssets("moregames.json");
        // The asset's text is also saved under more_games.
        assertEquals(asset, BaseInternalManager.getLocalValue("more_games"));
        MoreGameBean bean = AppUtils.fromJson(asset, MoreGameBean.class);
        assertEquals(cachePath(bean.btn_img), MoreGames.getInstance().getButtonImagePath());
    }

    @Test
    public void failedDownloadFallsBackToAssetThenToLastJson() throws Exception {
        startSdk(AppPlateform.ANDROID, null);
        MoreGames mg = MoreGames.getInstance();
        String asset = MkSDK.getInstance().loadLocalJsonFromAssets("moregames.json");
        // The asset's button URL, whose cache path is the one expected after the first fallback.
        String assetBtn = AppUtils.fromJson(asset, MoreGameBean.class).btn_img;
        // Each cache path is a directory that cannot be replaced, so the copy fails.
        for (String name : new String[] {"blocked1.png", "blocked2.png"}) {
            assertTrue(new File(cachePath(url(name)), "x").mkdirs());
        }

        // download() reads the config saved under more_games; with no last JSON yet, the failure
        // falls back to the asset, and the asset then becomes the last JSON.
        BaseInternalManager.saveLocalValue("more_games", config("blocked1.png"));
        mg.download(MoreGames.LOAD_REMOTE);
        assertTrue(Await.until(() -> cachePath(assetBtn).equals(mg.getButtonImagePath())
                && asset.equals(BaseInternalManager.getLocalValue(MoreGames.KEY_LAST_MOREGAME_JSON)), 10000));

        // Once a last JSON exists, a failed download falls back to it instead of to the asset, so
        // the button path becomes last.png's cache path.
        BaseInternalManager.saveLocalValue(MoreGames.KEY_LAST_MOREGAME_JSON, config("last.png", "a.png"));
        BaseInternalManager.saveLocalValue("more_games", config("blocked2.png"));
        mg.download(MoreGames.LOAD_REMOTE);
        assertTrue(Await.until(() -> cachePath(url("last.png")).equals(mg.getButtonImagePath()), 10000));

        // Empty image URLs fail like a download and take the same fallback.
        BaseInternalManager.saveLocalValue(MoreGames.KEY_LAST_MOREGAME_JSON, config("last2.png", "a.png"));
        BaseInternalManager.saveLocalValue("more_games", "{\"btn_img\":\"\",\"apps\":[{\"icon\":\"\"}]}");
        mg.download(MoreGames.LOAD_REMOTE);
        assertTrue(Await.until(() -> cachePath(url("last2.png")).equals(mg.getButtonImagePath()), 10000));
    }

    @Test
    public void clickOpensStoreAndReturnSendsDisappear() throws Exception {
        startSdk(AppPlateform.ANDROID, null);
        // Debug mode makes analytics events show up in the log that ShadowLog collects, which is
        // how the click event is detected below.
        AnalyticsCenter.getInstace().setDebugMode(true);
        BaseInternalManager.saveLocalValue(MoreGames.KEY_LAST_MOREGAME_JSON, config("btn.png", "a.png", "b.png"));
        configStep(null, 2);

        // Index 1 is the second app, so the store link carries bundle id com.example.g1 and a
        // moregame referrer.
        MoreGames.getInstance().clickedMoreGameButton(1);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertTrue(store.getDataString().startsWith("market://details?id=com.example.g1&referrer=utm_source%3Dmoregame"));
        boolean sent = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // ORs over every log entry, so the event may sit anywhere in the log.
            sent |= item.msg.contains("event = moregame_click");
        }
        assertTrue(sent);
        assertTrue(notices.contains("appeared"));

        // The return from the store is checked through checkIsIgnoreResume(), which answers true
        // and sends the disappeared notice.
        assertTrue(InternalInterfaceManager.getInstance().checkIsIgnoreResume());
        assertTrue(notices.contains("disappeared"));
    }

    @Test
    public void showOpensScreenWithIconsSendsTheirImpressionsAndClosingNotifies() throws Exception {
        startSdk(AppPlateform.ANDROID, null);
        AnalyticsCenter.getInstace().setDebugMode(true);
        BaseInternalManager.saveLocalValue(MoreGames.KEY_LAST_MOREGAME_JSON, config("btn.png", "a.png", "b.png"));
        configStep(null, 2);
        List<String> files = new ArrayList<>(MoreGames.getInstance().getIconsPath());
        files.add(MoreGames.getInstance().getButtonImagePath());
        // Each icon path and the button path get real PNG bytes, so the screen can load every
        // image.
        for (String p : files) {
            try (OutputStream os = new FileOutputStream(p)) {
                os.write(PNG);
            }
        }

        InternalInterfaceManager.getInstance().showMoreGame();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MoreGamesActivityForJNI.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("an", -1));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(notices.contains("appeared"));

        ActivityController<MoreGamesActivityForJNI> controller =
                Robolectric.buildActivity(MoreGamesActivityForJNI.class, intent).setup();
        MoreGamesActivityForJNI screen = controller.get();
        ViewGroup icons = screen.findViewById(R.id.more_games_icons);
        // One child per app in the config.
        assertEquals(2, icons.getChildCount());
        List<String> impressions = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains("event = moregame_impression")) {
                impressions.add(item.msg);
            }
        }
        // One impression per shown icon, logged in list order with its icon_name and bundle id.
        assertEquals(2, impressions.size());
        assertTrue(impressions.get(0).contains("n0") && impressions.get(0).contains("com.example.g0"));
        assertTrue(impressions.get(1).contains("n1") && impressions.get(1).contains("com.example.g1"));
        icons.getChildAt(1).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().contains("id=com.example.g1"));

        // Cleared first so the close can be shown to add exactly one notice.
        notices.clear();
        screen.findViewById(R.id.more_games_close).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("[disappeared]", notices.toString());
    }
}
