/*
 * A single Robolectric test that prints progress instead of asserting. It serves the config from
 * LocalHttpServer, opens LocalHttpsPeer for the network check, launches MainActivity and sets the
 * ready and synced listeners before window focus. It then waits for each step and prints the
 * AuthHelper log lines, user data, stored remote_config and whether an interstitial could be
 * shown. The finally block destroys MkSDK and closes the server even when a wait times out.
 */
package com.zalranex.rainbow_icecream;

import com.common.android.Await;
import com.common.android.InternalInterfaceManager;
import com.common.android.LocalHttpServer;
import com.common.android.LocalHttpsPeer;
import com.common.android.ads.AdsManager;
import com.common.android.base.BaseInternalManager;
import com.common.android.utils.MkSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The README's start command (mvn test -Dtest=StartApp): starts the app under Robolectric from its
 * own launcher Activity, with the network check URL and a remote config served on this machine,
 * and prints what came back (network ready, anonymous sign-in, data synced, config, an ad shown).
 * Not part of the test suite's default run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        LocalHttpServer config = new LocalHttpServer();
        // remote_config is JSON inside a string, hence the doubled escapes. The body served is
        // {"remote_config":"{\"PHONE_INTERSTITIAL_IDS\":\"ADMOB-remote-interstitial\"}","enable_ads_event":"1"}.
        config.files.put("/config", ("{\"remote_config\":\"{\\\"PHONE_INTERSTITIAL_IDS\\\":\\\"ADMOB-remote-interstitial\\\"}\","
                + "\"enable_ads_event\":\"1\"}").getBytes(StandardCharsets.UTF_8));
        System.setProperty("firebase.remoteconfig.url", config.url("/config"));
        AtomicBoolean ready = new AtomicBoolean();
        AtomicBoolean synced = new AtomicBoolean();
        try (LocalHttpsPeer ignored = new LocalHttpsPeer()) {
            ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
            System.out.println("[start] launcher activity: " + app.get().getClass().getName());
            System.out.println("[start] SDK built: " + MkSDK.checkSDKInited());
            InternalInterfaceManager.getInstance().setNetworkCheckLister(() -> ready.set(true));
            InternalInterfaceManager.getInstance().setDataSyncListener(() -> synced.set(true));
            app.windowFocusChanged(true);
            // One 30 s deadline for the whole run. The ad wait gets whatever time the earlier
            // waits leave: if 12 s were spent, it gets 18 s.
            long end = System.currentTimeMillis() + 30000;
            // The result of each wait is not checked; the following println reports the flag
            // instead.
            Await.until(ready::get, 20000);
            System.out.println("[start] network ready told to the game: " + ready.get());
            Await.until(synced::get, 10000);
            ShadowLog.getLogsForTag("AuthHelper").forEach(l -> System.out.println("[start] sign-in: " + l.msg));
            System.out.println("[start] data synced told to the game: " + synced.get()
                    + " (user data: " + InternalInterfaceManager.getInstance().getUserData() + ")");
            System.out.println("[start] remote_config stored: " + BaseInternalManager.getLocalValue("remote_config"));
            boolean shown = Await.until(() -> AdsManager.getInstance().showAd(AdsManager.AD_INTERSTITIAL),
                    end - System.currentTimeMillis());
            System.out.println("[start] interstitial preloaded and shown: " + shown);
        } finally {
            MkSDK.destroy();
            config.close();
        }
    }
}
