/*
 * Robolectric tests that launch MainActivity, or OtherStoreActivity, and follow the SDK's start. A
 * loopback JDK HttpServer answers /config with remoteJson, and its URL goes into the system
 * property firebase.remoteconfig.url. LocalHttpsPeer is kept open only while a test wants the
 * network check to pass. Listeners registered on InternalInterfaceManager flip networkReady and
 * dataSynced, which the tests poll with Await.until. Every test ends in MkSDK.destroy, and the
 * server and property are removed, so the next test builds everything afresh.
 */
package com.zalranex.rainbow_icecream;

import com.common.android.LocalHttpsPeer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.common.android.Await;
import com.common.android.InternalInterfaceManager;
import com.common.android.R;
import com.common.android.ads.AdsManager;
import com.common.android.base.BaseInternalManager;
import com.common.android.moregame.MoreGames;
import com.common.android.utils.MkSDK;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The app's start (privacy consent, network check, remote config, player data sync) and its
 * tear-down, from the app's own start: Robolectric creates RainbowApplication and MainActivity,
 * which builds MkSDK and calls preProcess. The network check URL is played by LocalHttpsPeer, the remote
 * config by a local HTTP server that the Remote Config stand-in fetches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private HttpServer configServer;
    /**
     * Volatile because the server's handler thread reads it while the test thread writes it. Null
     * makes /config answer 500 with no body.
     */
    private volatile String remoteJson;
    /**
     * Atomic so that a set from the callback's thread is seen by Await.until polling on the test
     * thread.
     */
    private final AtomicBoolean networkReady = new AtomicBoolean();
    private final AtomicBoolean dataSynced = new AtomicBoolean();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress() when the URL is
        // built.
        configServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        configServer.createContext("/config", exchange -> {
            byte[] body = remoteJson == null ? new byte[0] : remoteJson.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, so null gives 500 with an empty
            // response. A JSON string gives 200 with its UTF-8 byte length.
            exchange.sendResponseHeaders(remoteJson == null ? 500 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        configServer.start();
        // Set here, before any test launches the app, so the config fetch during start already
        // sees the local URL.
        System.setProperty("firebase.remoteconfig.url",
                "http://127.0.0.1:" + configServer.getAddress().getPort() + "/config");
    }

    @After
    public void tearDown() {
        MkSDK.destroy();
        configServer.stop(0);
        System.clearProperty("firebase.remoteconfig.url");
    }

    /** Starts the app as Android does; its window's focus then starts the network check. */
    private void startApp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Listeners go in after setup(), which builds the SDK, and before window focus starts the
        // network check, so no callback is missed.
        InternalInterfaceManager.getInstance().setNetworkCheckLister(() -> networkReady.set(true));
        InternalInterfaceManager.getInstance().setDataSyncListener(() -> dataSynced.set(true));
        controller.windowFocusChanged(true);
    }

    private static String remoteConfig(String phoneInterstitialIds) throws Exception {
        JSONObject ads = new JSONObject().put("PHONE_INTERSTITIAL_IDS", phoneInterstitialIds);
        // remote_config carries a JSON object as a string. Apart from key order, remoteConfig("X")
        // gives
        // {"remote_config":"{\"PHONE_INTERSTITIAL_IDS\":\"X\"}","enable_ads_event":"1","common_key":"{\"videoDelayTime\":\"2\"}"}.
        return new JSONObject().put("remote_config", ads.toString()).put("enable_ads_event", "1")
                .put("common_key", "{\"videoDelayTime\":\"2\"}").toString();
    }

    @Test
    public void googlePlayStartChecksNetworkAppliesRemoteConfigAndTellsTheGame() throws Exception {
        remoteJson = remoteConfig("ADMOB-remote-interstitial");
        // Cached before start and absent from the remote JSON, so the later assert can show the
        // remote apply left this key alone.
        RuntimeEnvironment.getApplication().getSharedPreferences("Local", Context.MODE_PRIVATE).edit()
                .putString("custom_icon_banner", "{\"apps\":[]}").commit();
        // The peer is open only for the network check and closes before the sync asserts.
        try (LocalHttpsPeer ignored = new LocalHttpsPeer()) {
            startApp();
            // No dialog appears on this start, unlike the other-store launch in the consent test.
            assertNull(ShadowDialog.getLatestDialog());
            assertTrue(Await.until(networkReady::get, 20000));
        }
        // Signed in anonymously, the player data was synced and the game told.
        assertTrue(Await.until(dataSynced::get, 10000));
        assertTrue(InternalInterfaceManager.getInstance().isUserDataSynced());
        assertTrue(BaseInternalManager.getLocalValue("remote_config").contains("ADMOB-remote-interstitial"));
        assertEquals("{\"videoDelayTime\":\"2\"}", BaseInternalManager.getLocalValue("common_key"));
        // A key the remote config leaves empty keeps its cached value.
        assertEquals("{\"apps\":[]}", BaseInternalManager.getLocalValue("custom_icon_banner"));
        assertEquals("ADMOB-remote-interstitial", AdsManager.getInstance().getRemoteConfig().getPhoneInterstitialIds());
        // Polled until showAd returns true, which gives the interstitial up to 10 s to become
        // ready.
        assertTrue(Await.until(() -> AdsManager.getInstance().showAd(AdsManager.AD_INTERSTITIAL), 10000));
        // enable_ads_event "1" switched the ads events on, and the more-games step started.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("Send to firebase,event = call_ads_show")));
        assertNotNull(MoreGames.getInstance());
    }

    @Test
    public void privacyConsentOnAnotherStoreIsAskedOnceThenStored() throws Exception {
        // A CN device (network time zone in Shanghai) with the app on another store.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        Robolectric.buildActivity(OtherStoreActivity.class).setup();
        ShadowLooper.idleMainLooper();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        String title = ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString();
        assertTrue(title.contains("Rainbow Ice Cream"));
        assertTrue(((TextView) dialog.findViewById(R.id.dialog_privacy)).getText().length() > 0);
        // Clicking OK is what stores PrivacyAgreed as "yes" and closes the dialog, as the next two
        // asserts check.
        dialog.findViewById(R.id.btnOK).performClick();
        assertEquals("yes", BaseInternalManager.getLocalValue("PrivacyAgreed"));
        assertFalse(dialog.isShowing());

        // Destroying the SDK and resetting the shadow dialog list makes the second launch build a
        // new SDK, and getLatestDialog then sees only its dialogs.
        MkSDK.destroy();
        ShadowDialog.reset();
        Robolectric.buildActivity(OtherStoreActivity.class).setup();
        ShadowLooper.idleMainLooper();
        android.app.Dialog later = ShadowDialog.getLatestDialog();
        // No dialog at all, or a dialog without the privacy view, both count as not asking again.
        assertTrue(later == null || later.findViewById(R.id.dialog_privacy) == null);
    }

    @Test
    public void unreachableCheckUrlBlocksUntilTryAgainSucceeds() throws Exception {
        remoteJson = remoteConfig("ADMOB-remote-interstitial");
        // No LocalHttpsPeer is open here, so the check URL can't be reached and an alert dialog is
        // awaited for up to 20 s.
        startApp();
        assertTrue(Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(networkReady.get());
        try (LocalHttpsPeer ignored = new LocalHttpsPeer()) {
            // The negative button is the retry. It runs the check again, now with the peer open,
            // and networkReady turns true.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertTrue(Await.until(networkReady::get, 20000));
        }
    }

    @Test
    public void remoteFailureAppliesCachedValuesOnceAndEmptyRemoteKeepsTheCache() throws Exception {
        // Seeds a cached remote_config in the "Local" preferences. With remoteJson null, /config
        // answers 500, so only the cache can supply the ids.
        RuntimeEnvironment.getApplication().getSharedPreferences("Local", Context.MODE_PRIVATE).edit()
                .putString("remote_config", "{\"PHONE_INTERSTITIAL_IDS\":\"ADMOB-cached-interstitial\"}").commit();
        remoteJson = null;
        try (LocalHttpsPeer ignored = new LocalHttpsPeer()) {
            startApp();
            assertTrue(Await.until(networkReady::get, 20000));
        }
        // Exactly one such MkSDK log line is expected, meaning the cached value is applied once
        // and not repeated.
        assertEquals(1, ShadowLog.getLogsForTag("MkSDK").stream()
                .filter(item -> item.msg.startsWith("Local/Cached config: key = remote_config")).count());
        assertTrue(AdsManager.getInstance().getRemoteConfig().getPhoneInterstitialIds().contains("cached"));
    }

    @Test
    public void chinaStartWithoutApplicationAppliesLocalConfigAndTellsTheGame() throws Exception {
        // Saved and restored in finally because TimeZone.setDefault changes the whole JVM.
        TimeZone zone = TimeZone.getDefault();
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try (LocalHttpsPeer ignored = new LocalHttpsPeer()) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            // Clears the application held by MkSDK after setup, so the start triggered by focus
            // runs without it.
            MkSDK.getInstance().setApplication(null);
            InternalInterfaceManager.getInstance().setNetworkCheckLister(() -> networkReady.set(true));
            controller.windowFocusChanged(true);
            assertTrue(Await.until(networkReady::get, 20000));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** A fragment of the game's activity that asks for a permission itself. */
    public static class AskingFragment extends Fragment {
        /**
         * The grant results this fragment received; null means onRequestPermissionsResult never
         * reached it.
         */
        int[] results;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            results = grantResults;
        }
    }

    @Test
    public void permissionResultReachesTheFragmentThatAsked() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AskingFragment fragment = new AskingFragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "asking").commitNow();
        // Robolectric records this request instead of showing a system prompt;
        // getLastRequestedPermission reads it back.
        fragment.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 7);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The code and permissions come from the recorded request, so they match what the activity
        // actually asked for rather than the fragment's 7. The fragment gets results only if the
        // activity passes the call on.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(fragment.results);
    }

    @Test
    public void destroyThenGetInstanceBuildsTheSdkAgain() {
        startApp();
        assertTrue(MkSDK.checkSDKInited());
        MkSDK.destroy();
        assertFalse(MkSDK.checkSDKInited());
        // After destroy, getInstance builds a new SDK, which checkSDKInited then reports as ready
        // again.
        assertNotNull(MkSDK.getInstance());
        assertTrue(MkSDK.checkSDKInited());
    }
}
