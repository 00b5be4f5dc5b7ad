/*
 * Before each test, turns on automatic time zone, sets the JVM default time zone to Asia/Shanghai,
 * launches MainActivity, drains the main looper and names the game object "SDK". After each test,
 * it destroys MkSDK and restores the earlier default zone. Subclasses read app, activity and iim,
 * and pass unityListener wherever a UnityMessageListener is wanted so that messages collect in
 * unity.
 */
package com.common.android.system;

import android.app.Application;
import android.provider.Settings;

import com.common.android.InternalInterfaceManager;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.utils.BaseActivity;
import com.common.android.utils.MkSDK;
import com.zalranex.rainbow_icecream.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts the app's launcher on a device in the CN region (network time zone in Shanghai), where
 * MkSDK sets up SystemFunction without Play services. Unity messages land in {@link #unity} as
 * "Method body".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SystemTestBase {
    /**
     * Holds the default zone from before the test. tearDown puts it back because
     * TimeZone.setDefault lasts for the whole JVM, and later tests would otherwise run in
     * Shanghai.
     */
    private TimeZone zone;
    protected Application app;
    protected BaseActivity activity;
    protected InternalInterfaceManager iim;
    /**
     * Copy-on-write, so appends from the listener's thread and reads from the test thread need no
     * lock.
     */
    protected final List<String> unity = new CopyOnWriteArrayList<>();
    protected final UnityMessageListener unityListener = (object, method, msg) -> unity.add(method + " " + msg);

    @Before
    public void startAppInChina() {
        zone = TimeZone.getDefault();
        app = RuntimeEnvironment.getApplication();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what the launch posted to the main looper before the test touches the SDK.
        ShadowLooper.idleMainLooper();
        iim = InternalInterfaceManager.getInstance();
        iim.setGameObjectName("SDK");
    }

    @After
    public void tearDown() {
        MkSDK.destroy();
        TimeZone.setDefault(zone);
    }
}
