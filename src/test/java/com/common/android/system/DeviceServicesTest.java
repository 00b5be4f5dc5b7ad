/*
 * Drives sharing, album picking, microphone sampling, installed-app queries, notification
 * settings, the store version check, permission requests and engine-exception reporting through
 * the shared iim object, using Robolectric shadows as the device. Most tests register
 * unityListener first and then assert on the unity list, which collects each message as "Method
 * payload". Many results arrive on other threads, so tests poll with Await.until and idle the main
 * looper before checking views or dialogs. Results handed back from started activities are fed in
 * with receiveResult, which stands in for the user coming back from another screen.
 */
package com.common.android.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import com.common.android.Await;
import com.common.android.LocalHttpsPeer;
import com.common.android.permission.PermissionHelper;
import com.common.android.permission.PermissionListener;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

/**
 * Sharing, picture picking, the microphone, installed apps, notifications, the update check,
 * permissions and Crashlytics through InternalInterfaceManager, with the app started in the CN
 * region.
 */
public class DeviceServicesTest extends SystemTestBase {
    /**
     * Records each PermissionListener callback in call order, so the permission test can check
     * both the order and the exact permissions passed.
     */
    private final List<String> results = new ArrayList<>();
    private final PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted(String... permissions) {
            results.add("granted " + Arrays.toString(permissions));
        }

        @Override
        public void onPermissionDenied() {
            results.add("denied");
        }
    };

    @Test
    public void sharedImageAndVideoGoToTwitterInASendWhoseStreamIsGrantedAndTheResultReachesUnity() throws Exception {
        ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(twitter);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(twitter, launcher);
        iim.setUnityMessageListener(unityListener);
        File folder = new File(Environment.getExternalStorageDirectory(), "share");
        // Deleting the blocking file afterwards is what lets the next two shares create the folder
        // and start their activities.
        assertTrue(folder.createNewFile()); // the share folder cannot be made: no file, nothing sent
        iim.shareImageTo(Share.SHARE_APP_CODE_TWITTER, new byte[]{1, 2, 3}, "Look!", "My cone");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(folder.delete());

        // Both shares leave pending started-for-result entries. Nothing consumes them in between,
        // so the shadow hands them back newest first.
        iim.shareImageTo(Share.SHARE_APP_CODE_TWITTER, new byte[]{1, 2, 3}, "Look!", "My cone");
        iim.shareVideoTo(Share.SHARE_APP_CODE_TWITTER, new byte[]{4, 5, 6}, "Watch!", "My cone");
        ShadowActivity.IntentForResult video = shadowOf(activity).getNextStartedActivityForResult(); // the latest first
        ShadowActivity.IntentForResult image = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("image/*", image.intent.getType());
        assertEquals("video/*", video.intent.getType());
        for (ShadowActivity.IntentForResult sent : Arrays.asList(image, video)) {
            // Image and video use the same request code, so one result handler serves both share
            // types.
            assertEquals(161, sent.requestCode);
            assertEquals(Intent.ACTION_SEND, sent.intent.getAction());
            assertEquals("com.twitter.android", sent.intent.getPackage());
            Uri stream = sent.intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // The stream is a content URI from the app's own FileProvider authority, not a file
            // path, so the receiving app needs the read grant checked below.
            assertEquals(app.getPackageName() + ".fileprovider", stream.getAuthority());
            // What Android does to a SEND before it grants (Instrumentation may have done it already):
            // the stream becomes ClipData under the read grant.
            sent.intent.migrateExtraStreamToClipData(app);
            assertEquals(stream, sent.intent.getClipData().getItemAt(0).getUri());
            assertTrue((sent.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
        // Only the image's result is delivered, so exactly one Unity message is expected. A
        // RESULT_OK maps to share_type "0".
        shadowOf(activity).receiveResult(image.intent, Activity.RESULT_OK, null);
        assertEquals(Collections.singletonList("OnShareSuccessed {\"share_type\":\"0\"}"), unity);

        // The screen is recreated (a rotation). E-mail has no app to install: no prompt. Pinterest
        // is not installed: the install prompt, on the new screen.
        Activity rotated = Robolectric.buildActivity(Activity.class).setup().get();
        // The dialog record is cleared so the null check below sees only what the e-mail share
        // produced.
        ShadowAlertDialog.reset();
        iim.shareImageTo(Share.SHARE_APP_CODE_EMAIL, new byte[]{1}, "Look!", "My cone");
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        iim.shareImageTo(Share.SHARE_APP_CODE_PINTEREST, new byte[]{1}, "Look!", "My cone");
        ShadowLooper.idleMainLooper();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Client App detected. Go to download now?", shadowOf(prompt).getMessage().toString());
        // The prompt's context wraps the rotated activity, so the dialog goes to the newest screen
        // rather than the one set up before the rotation.
        assertEquals(rotated, ((ContextWrapper) prompt.getContext()).getBaseContext());
    }

    @Test
    public void pickedPictureIsSavedAndItsPathSentToTheGame() throws Exception {
        iim.setUnityMessageListener(unityListener);
        ContentValues row = new ContentValues(); // a picture in the album: a media store row and its file
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "album.png");
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        String file;
        // The DATA column gives the file path the media store assigned to the new row. A real
        // 40×30 PNG is written there so the copy the app makes can be decoded and its width
        // checked.
        try (Cursor cursor = app.getContentResolver().query(picked, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            file = cursor.getString(0);
        }
        new File(file).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        iim.selectImageFromAlbum();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The picked URI is passed back as the result's data, just as the picker would return it.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The view with id -1000 is already on screen right after the result, before the message
        // to Unity has arrived.
        assertTrue(activity.findViewById(-1000).isShown());
        assertTrue(Await.until(() -> !unity.isEmpty(), 10000));
        // Idling runs the posted main-thread work, which removes the view with id -1000 checked at
        // the end.
        ShadowLooper.idleMainLooper();

        // The payload after the method name is JSON, and its "path" is the saved copy under the
        // app's Pictures folder, named selected.png.
        String path = new JSONObject(unity.get(0).replace("OnPickImageFinished ", "")).getString("path");
        assertEquals(new File(app.getExternalFilesDir("Pictures"), "selected.png").getPath(), path);
        assertEquals(40, BitmapFactory.decodeFile(path).getWidth());
        assertEquals(null, activity.findViewById(-1000));
    }

    @Test
    public void microphoneReportsTheLevelThenABlowStopsAndReleasesTheRecorder() throws Exception {
        // The permission is granted up front, so startToCheckMicrophone starts recording instead
        // of asking for it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        iim.setUnityMessageListener(unityListener);
        AtomicReference<AudioRecord> recorder = new AtomicReference<>();
        AtomicInteger reads = new AtomicInteger();
        AtomicInteger level = new AtomicInteger(100);
        // Each AudioRecord the shadow builds is captured, and every read fills the buffer with the
        // current level byte. The level sits in an AtomicInteger so the test thread can change it
        // while the recording thread reads.
        ShadowAudioRecord.setSourceProvider(record -> {
            recorder.set(record);
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                    reads.incrementAndGet();
                    Arrays.fill(data, offset, offset + size, (byte) level.get());
                    return size;
                }
            };
        });
        try {
            iim.startToCheckMicrophone();
            assertTrue(Await.until(() -> !unity.isEmpty(), 10000));
            JSONObject level1 = new JSONObject(unity.get(0).replace("MicrophoneStatusInfo ", ""));
            assertEquals("OK", level1.getString("status"));
            assertTrue(level1.getInt("value") > 9000); // loud: 100 squared a byte

            // Dropping every byte from 100 to 5 should make the app report "BLOWED" within 5000
            // ms.
            level.set(5); // a steady breath on the microphone
            assertTrue(Await.until(() -> unity.get(unity.size() - 1).contains("BLOWED"), 5000));
            // An uninitialized state shows the recorder was released after the blow.
            assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.get().getState());
            // With the read count unchanged across 200 ms of sleep, the reading loop has stopped
            // and is not just paused.
            int count = reads.get();
            Thread.sleep(200);
            assertEquals(count, reads.get());
        } finally {
            // The source provider is static shadow state, so it is cleared even when an assertion
            // fails, keeping later tests from reading this fake source.
            ShadowAudioRecord.clearSource();
        }
    }

    /**
     * Registers a package whose ApplicationInfo carries the given flags. Passing
     * ApplicationInfo.FLAG_SYSTEM makes it count as a system app.
     */
    private void install(String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void installedPackagesLeaveSystemAppsOutAndAnswerThroughTheInstalledAction() {
        install("com.example.othergame", 0);
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM);
        ResolveInfo answer = new ResolveInfo();
        answer.activityInfo = new ActivityInfo();
        answer.activityInfo.packageName = "com.example.othergame";
        answer.activityInfo.name = "Installed";
        // Only the non-system package answers the installed action intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.ssc.moki.internal.AppInstalledAction"), answer);

        AtomicBoolean done = new AtomicBoolean();
        // done is checked right after the call with no waiting, so the callback has already run
        // before queryInstalledPackages returns.
        iim.queryInstalledPackages(() -> done.set(true));
        assertTrue(done.get());
        assertTrue(iim.getPackages().contains("com.example.othergame"));
        assertFalse(iim.getPackages().contains("com.example.system"));
        // checkAppInstalled agrees with getPackages: the system app is absent from both.
        assertTrue(iim.checkAppInstalled("com.example.othergame"));
        assertFalse(iim.checkAppInstalled("com.example.system"));
    }

    @Test
    public void notificationChoiceIsStoredOnTheReturnFromSettings() {
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        notifications.setNotificationsEnabled(false);
        assertFalse(iim.getUserNotificationStatus());
        iim.enableNotification();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.intent.getAction());
        assertEquals(app.getPackageName(), settings.intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // Notifications are on when the settings screen returns and switched off again afterwards.
        // getUserNotificationStatus still answers true, so it reports the value stored on return,
        // not the live setting.
        notifications.setNotificationsEnabled(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        notifications.setNotificationsEnabled(false);
        assertTrue(iim.getUserNotificationStatus());
    }

    @Test
    public void updateCheckComparesTheStorePageVersionWithTheManifests() throws Exception {
        // The listener may be called off the test thread, so the list is synchronized.
        List<Boolean> answers = Collections.synchronizedList(new ArrayList<>());
        iim.setAppUpdateListener(answers::add);
        try (LocalHttpsPeer store = new LocalHttpsPeer()) {
            // The local peer serves this page as the store page. Its version 1.10 differs from the
            // manifest's 1.0, so the first answer is true. After replacing it with 1.0 the
            // versions match and the second answer is false.
            store.page = "<div>Current Version</div><span><div><span class=\"htlgb\">1.10</span></div></span></div>"
                    + "<div><div>Size</div><span>9M</span>";
            iim.checkAppVersion();
            assertTrue(Await.until(() -> answers.size() == 1, 20000));
            // The request line shows the check fetches the details page for the app's own package
            // id.
            assertEquals("GET /store/apps/details?id=com.zalranex.rainbow_ice_cream HTTP/1.1", store.lastRequest);
            store.page = store.page.replace("1.10", "1.0");
            iim.checkAppVersion();
            assertTrue(Await.until(() -> answers.size() == 2, 20000));
        }
        assertEquals(Arrays.asList(true, false), answers);
    }

    @Test
    public void permissionResultsReachTheListenerAndUnityAndARefusalForGoodWaitsForTheSettingsPage() {
        PermissionHelper.getInstance().setUnityMessageListener(unityListener);
        PermissionHelper.getInstance().requestPermission(activity, permissionListener, Manifest.permission.RECORD_AUDIO);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(asked.requestedPermissions));
        // A denial here opens the app's details settings page instead of calling the listener.
        // Nothing is reported until that page returns.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertTrue(results.isEmpty());
        // Coming back from settings without the permission is what delivers "denied", both to the
        // listener and to Unity.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);

        PermissionHelper.getInstance().requestPermission(activity, permissionListener, Manifest.permission.RECORD_AUDIO);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The first request's code is reused, so repeated requests for this permission share one
        // request code.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList("denied", "granted [android.permission.RECORD_AUDIO]"), results);
        assertEquals(Arrays.asList("OnPermissionDenied [android.permission.RECORD_AUDIO]",
                "OnPermissionGranted [android.permission.RECORD_AUDIO]"), unity);
    }

    @Test
    public void engineExceptionIsRecordedThroughCrashlytics() {
        // The stack string mixes a parenthesised frame with a file and line and a bare
        // "Type:Method()" frame. Both must come out as frames in the stored event.
        iim.recordUnityException("E42", "NullReferenceException",
                "Game.Player.Jump (System.Int32 h) (at Assets/Scripts/Player.cs:42)\nGame.Level:Update()");
        // Crashlytics persists the event in its session folder under the Firebase app's files.
        Path files = FirebaseApp.getInstance().getApplicationContext().getFilesDir().toPath();
        // The event is written asynchronously, so the session files are polled for up to 10000 ms.
        // The first frame must carry file Assets/Scripts/Player.cs and offset 42, and the second
        // symbol uses a dot in place of the colon.
        assertTrue(Await.until(() -> crashlyticsEventHas(files, "E42:NullReferenceException",
                "{\"pc\":0,\"symbol\":\"Game.Player.Jump\",\"file\":\"Assets/Scripts/Player.cs\",\"offset\":42",
                "\"symbol\":\"Game.Level.Update\""), 10000));
    }

    /**
     * Returns true when any file whose name starts with "event" under files contains every part.
     * Read or walk failures, including files vanishing mid-walk, count as false so the caller's
     * polling simply tries again.
     */
    private static boolean crashlyticsEventHas(Path files, String... parts) {
        try (Stream<Path> paths = Files.walk(files)) {
            return paths.filter(path -> path.getFileName().toString().startsWith("event")).anyMatch(path -> {
                try {
                    String event = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
                    return Arrays.stream(parts).allMatch(event::contains);
                } catch (IOException e) {
                    return false;
                }
            });
        } catch (IOException | UncheckedIOException e) {
            return false;
        }
    }
}
