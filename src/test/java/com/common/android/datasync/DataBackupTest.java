/*
 * Tests user data backup end to end, with CDN type 0 using the Firebase Realtime Database inside
 * Robolectric and type 1 using a DataBackupServer on a free local port, whose URL is passed
 * through a system property. startSdk builds the SDK with data sync and then forces NetworkUtil's
 * CDN type by reflection. read, putRecord and http read and write the backing store directly under
 * the debug path prefix, so tests can seed records and check uploads. Unity messages are collected
 * as "method:msg" for waitForUnity, and tearDown destroys the SDK, stops the server and clears the
 * property.
 */
package com.common.android.datasync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import com.common.android.Await;
import com.common.android.InternalInterfaceManager;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.datasync.server.DataBackupServer;
import com.common.android.utils.MkSDK;
import com.common.android.utils.NetworkUtil;
import com.common.android.utils.PlatformCode;
import com.common.android.utils.Utils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Anonymous sign-in, sync, update and manual restore, over the Firebase Realtime Database
 * stand-in (CDN type 0) and over the replacement backup server (CDN type 1).
 */
@RunWith(RobolectricTestRunner.class)
public class DataBackupTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private Application app;
    private Activity activity;
    private DataBackupServer server;
    private final List<String> unity = new ArrayList<>();
    /**
     * Set by the Android sync listener; it is checked only on the ANDROID platform path.
     */
    private boolean javaSyncFinished;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Port 0 lets the system pick a free port; getUrl then reports the one actually bound.
        server = new DataBackupServer("127.0.0.1", 0);
        server.start();
        // Must be set before the SDK is built so the URL helper points at this server.
        System.setProperty(DataBackupURLHelper.KEY_BASE_URL, server.getUrl());
    }

    @After
    public void tearDown() {
        MkSDK.destroy();
        server.stop();
        System.clearProperty(DataBackupURLHelper.KEY_BASE_URL);
    }

    @Test
    public void signInAndSyncBringBackTheServerCopy_firebaseToUnity() throws Exception {
        syncBringsBackServerCopy(AppPlateform.UNITY3D, 0);
        assertTrue(unity.contains("OnUserDataIsReady:{\"level\":7}"));
    }

    @Test
    public void signInAndSyncBringBackTheServerCopy_urlToJavaListener() throws Exception {
        syncBringsBackServerCopy(AppPlateform.ANDROID, 1);
        assertTrue(javaSyncFinished);
    }

    @Test
    public void equalTimestampsKeepTheLocalCopy() throws Exception {
        // Runs both backends in one test; the destroy and the prefs clear at the end of each pass
        // keep the second pass from seeing the first's state.
        for (int cdn = 0; cdn <= 1; cdn++) {
            startSdk(AppPlateform.ANDROID, cdn);
            InternalInterfaceManager iim = InternalInterfaceManager.getInstance();
            iim.updateUserData("server");
            waitForUpload(cdn, iim.getUserId());
            // The encryption key is the second half of the package name, e.g. "com.example.app"
            // (length 15, 15 / 2 = 7) gives "mple.app".
            String key = app.getPackageName().substring(app.getPackageName().length() / 2);
            // Only "v" is replaced; "t" keeps the uploaded timestamp, so the local and server
            // copies have equal timestamps and differ only in content.
            prefs().edit().putString("v", AESUtil.encrypt(key, "local")).commit();
            iim.userDataSync();
            assertTrue(Await.until(iim::isUserDataSynced, 5000));
            assertEquals("local", iim.getUserData());
            MkSDK.destroy();
            // Clears the local copy so the next backend starts with nothing stored.
            prefs().edit().clear().commit();
        }
    }

    @Test
    public void manualRestoreFollowsTheWeeklyLimit_firebase() throws Exception {
        manualRestoreFollowsTheWeeklyLimit(0);
    }

    @Test
    public void manualRestoreFollowsTheWeeklyLimit_url() throws Exception {
        manualRestoreFollowsTheWeeklyLimit(1);
    }

    @Test
    public void goAddAccountSettingOpensAddAccount() throws Exception {
        for (int cdn = 0; cdn <= 1; cdn++) {
            startSdk(AppPlateform.ANDROID, cdn);
            InternalInterfaceManager.getInstance().goAddAccountSetting();
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(Settings.ACTION_ADD_ACCOUNT, intent.getAction());
            // The add-account screen is limited to the "com.google" account type.
            assertEquals("com.google", intent.getStringArrayExtra(Settings.EXTRA_ACCOUNT_TYPES)[0]);
            MkSDK.destroy();
        }
    }

    private void syncBringsBackServerCopy(int platform, int cdn) throws Exception {
        MkSDK sdk = startSdk(platform, cdn);
        InternalInterfaceManager iim = InternalInterfaceManager.getInstance();
        iim.updateUserData("{\"level\":7}");
        waitForUpload(cdn, iim.getUserId());
        // The local copy is stored encrypted, so the plain text "level" never shows in "v".
        assertFalse(prefs().getString("v", "").contains("level"));
        // A stale local copy (another timestamp, no content) and a fresh helper.
        prefs().edit().putLong("t", 1L).remove("v").commit();
        // Both helpers are destroyed so preProcess builds new ones that read the altered prefs.
        DataBackupHelper.destroy();
        DataBackupURLHelper.destroy();
        // Only the ANDROID platform reports through this listener; UNITY3D gets an
        // OnUserDataIsReady message instead.
        sdk.setAndroidDataSyncListener(() -> javaSyncFinished = true);
        sdk.preProcess(activity);
        assertTrue(Await.until(iim::isUserDataSynced, 5000));
        assertEquals("{\"level\":7}", iim.getUserData());
    }

    private void manualRestoreFollowsTheWeeklyLimit(int cdn) throws Exception {
        startSdk(AppPlateform.UNITY3D, cdn);
        InternalInterfaceManager iim = InternalInterfaceManager.getInstance();
        iim.updateUserData("saved");
        String uid = iim.getUserId();
        waitForUpload(cdn, uid);

        // An id with no stored profile fails with errorCode 1.
        iim.dataManualRestore("no-such-user");
        waitForUnity("OnRestoreUserDataFailed:{\"errorCode\":\"1\"}");
        // The first restore of another device's id brings its data and id here.
        UserProfile other = new UserProfile("{\"coins\":999}", 5L);
        if (cdn == 0) {
            // Firebase paths sit under "Android/", while the server path starts at the prefix.
            FirebaseDatabase.getInstance().getReference("Android/" + path("User", "user-b")).setValue(other);
        } else {
            http("PUT", path("User", "user-b"), new Gson().toJson(other));
        }
        iim.dataManualRestore("user-b");
        waitForUnity("OnRestoreUserDataSuccessfully:");
        assertEquals("{\"coins\":999}", iim.getUserData());
        assertEquals("user-b", iim.getUserId());
        // A successful restore leaves a record for the restored id with count 1.
        waitForRecordCount(cdn, "user-b", 1);

        // First restore now and count at MAX_RESTORE_COUNT: the week's limit is reached, so the
        // next restore fails with errorCode 5.
        putRecord(cdn, uid, System.currentTimeMillis(), ManualRestroeInfo.MAX_RESTORE_COUNT);
        iim.dataManualRestore(uid);
        waitForUnity("OnRestoreUserDataFailed:{\"errorCode\":\"5\"}");

        // A week later the limit starts over, and a restore that replaces data opens a new window.
        putRecord(cdn, uid, System.currentTimeMillis() - 8 * DAY, ManualRestroeInfo.MAX_RESTORE_COUNT);
        // A stale local copy makes this restore replace data, which starts a new record.
        prefs().edit().putLong("t", 1L).remove("v").commit();
        iim.dataManualRestore(uid);
        waitForUnity("OnRestoreUserDataSuccessfully:");
        assertEquals("saved", iim.getUserData());
        waitForRecordCount(cdn, uid, 1);
        // The new record's first restore time is within the last day, i.e. the window restarted
        // now.
        assertTrue(System.currentTimeMillis() - record(cdn, uid).getFirstrstoretime() < DAY);
    }

    private MkSDK startSdk(int platform, int cdn) throws Exception {
        unity.clear();
        MkSDK sdk = new MkSDK.Builder(app).appPlatform(platform).appStoreCode(PlatformCode.GOOGLE_PLAY)
                .needDataSync(true).checkNetwork(false).enableRemoteConfig(false)
                .needAds(false).needIAP(false).setApplication(app)
                .setUnityMessageListener((gameObject, method, msg) -> unity.add(method + ":" + msg))
                .build();
        // The backend is chosen from NetworkUtil's private mCDNType, set on the singleton after
        // build so later backup calls use it.
        Field type = NetworkUtil.class.getDeclaredField("mCDNType");
        type.setAccessible(true);
        type.setInt(NetworkUtil.getInstance(), cdn);
        return sdk;
    }

    private SharedPreferences prefs() {
        // Debug builds keep the local copy in a separate preferences file.
        return app.getSharedPreferences(Utils.isDebug(app) ? "userSysTest" : "userSys", Context.MODE_PRIVATE);
    }

    private String path(String node, String uid) {
        // Debug builds prefix paths with "ZZTest/", e.g. path("User", "u1") gives
        // "ZZTest/User/u1".
        return (Utils.isDebug(app) ? "ZZTest/" : "") + node + "/" + uid;
    }

    private void waitForUpload(int cdn, String uid) throws Exception {
        // Polls until the uploaded profile can be read back from the chosen backend.
        assertTrue(Await.until(() -> read(cdn, path("User", uid)) != null, 5000));
    }

    private void waitForUnity(String message) throws Exception {
        assertTrue(Await.until(() -> unity.contains(message), 5000));
        // Clearing after each match means the next wait sees only later messages.
        unity.clear();
    }

    private void waitForRecordCount(int cdn, String uid, int count) throws Exception {
        assertTrue(Await.until(() -> record(cdn, uid) != null && record(cdn, uid).getRestorecount() == count, 5000));
    }

    private ManualRestroeInfo record(int cdn, String uid) {
        Object value = read(cdn, path("ManualResotreInfo", uid));
        // Firebase hands back a map, which a Gson round trip turns into a ManualRestroeInfo; the
        // server hands back JSON text that Gson parses directly.
        return value == null ? null : cdn == 0 ? new Gson().fromJson(new Gson().toJson(value), ManualRestroeInfo.class)
                : new Gson().fromJson((String) value, ManualRestroeInfo.class);
    }

    private void putRecord(int cdn, String uid, long first, int count) throws Exception {
        ManualRestroeInfo info = new ManualRestroeInfo();
        info.setFirstrstoretime(first);
        info.setRestorecount(count);
        if (cdn == 0) {
            FirebaseDatabase.getInstance().getReference("Android/" + path("ManualResotreInfo", uid)).setValue(info);
        } else {
            http("PUT", path("ManualResotreInfo", uid), new Gson().toJson(info));
        }
    }

    /** The stored value (a map or leaf for the database stand-in, JSON text from the server). */
    private Object read(int cdn, String path) {
        if (cdn == 1) {
            // http returns null for a non-200 answer, so a missing record reads as null on both
            // backends.
            return http("GET", path, null);
        }
        final Object[] value = new Object[1];
        final DatabaseReference ref = FirebaseDatabase.getInstance().getReference("Android/" + path);
        ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                // The listener is removed after the first value so later writes do not call it
                // again.
                ref.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Idling the main looper delivers the value callback before returning; if none came, the
        // result is null.
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }

    private String http(String method, String path, String body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(server.getUrl() + "/" + path).openConnection();
            conn.setRequestMethod(method);
            if (body != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status other than 200 counts as no value.
            if (conn.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Any I/O failure fails the test rather than reading as a missing record.
            throw new AssertionError(e);
        }
    }
}
