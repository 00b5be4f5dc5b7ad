/*
 * Exercises the rating prompt, URL opening, mail intents, dialogs, toasts and the loading mask,
 * device and manifest facts, and the network and data-sync notices through the shared iim object.
 * Started activities are read from the application shadow one at a time through nextStarted.
 * Dialogs and views appear only after the main looper is idled. The last test switches
 * AppPlateform to show that Unity messages are sent only on that platform.
 */
package com.common.android.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.common.android.Await;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.view.InnerWebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Rate us, URLs, mail, dialogs and the loading view, device facts, and the network and data-sync
 * notices through InternalInterfaceManager, with the app started in the CN region.
 */
public class SystemFunctionsTest extends SystemTestBase {

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** The name and size the app's FileProvider gives for uri. */
    private String describe(Uri uri) {
        // The FileProvider answers a null projection with its openable columns, so the display
        // name and byte size identify which file the URI serves.
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)) + " "
                    + cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
        }
    }

    @Test
    public void rateUsAsksThenOpensTheStorePageWithoutPlayReviewAndStaysRated() {
        iim.rateUs();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Closing from code hides the dialog without counting as rated, so the next rateUs asks
        // again.
        iim.dissmissRateUs();
        assertFalse(dialog.isShowing());

        iim.rateUs();
        ShadowLooper.idleMainLooper();
        // The positive button marks the app rated (polled, since it is set asynchronously) and
        // opens the store details page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Await.until(iim::isRated, 10000));
        assertTrue(nextStarted().getDataString().endsWith("details?id=com.zalranex.rainbow_ice_cream"));

        ShadowAlertDialog.reset();
        // Once rated, rateUs shows no dialog at all.
        iim.rateUs();
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void urlsOpenInTheBrowserInTheAppAndOnTheStore() {
        iim.openUrl("https://rainbow-placeholder.example/news");
        assertEquals("https://rainbow-placeholder.example/news", nextStarted().getDataString());

        iim.openUrlInAPP(iim.getPrivacyUrl());
        Intent inner = nextStarted();
        assertEquals(InnerWebViewActivity.class.getName(), inner.getComponent().getClassName());
        InnerWebViewActivity page = Robolectric.buildActivity(InnerWebViewActivity.class, inner).setup().get();
        // The WebView is the first child of the content view, so its last loaded URL shows what
        // getPrivacyUrl handed to the page.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://rainbow-placeholder.example/privacy", shadowOf(web).getLastLoadedUrl());

        iim.go2MarketDetail();
        assertTrue(nextStarted().getDataString().endsWith("details?id=com.zalranex.rainbow_ice_cream"));
    }

    @Test
    public void mailsCarrySubjectBodyAndTheAttachedPicture() throws Exception {
        iim.sendMailByIntent("Hello", "Body text");
        Intent plain = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, plain.getAction());
        assertEquals("mailto:", plain.getDataString());
        assertEquals("Hello", plain.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body text", plain.getStringExtra(Intent.EXTRA_TEXT));

        iim.sendEmailAndAssetPic("Hello", "Body text", "iap-config.json");
        // The started intent is a wrapper carrying the real mail intent in EXTRA_INTENT. The
        // attachment's size must equal the asset's byte length, so the full asset was copied.
        Intent asset = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Hello", asset.getStringExtra(Intent.EXTRA_SUBJECT));
        try (InputStream in = app.getAssets().open("iap-config.json")) {
            assertEquals("iap-config.json " + in.readAllBytes().length, describe(asset.getParcelableExtra(Intent.EXTRA_STREAM)));
        }

        File picture = new File(app.getExternalFilesDir("Pictures"), "shot.png");
        Files.write(picture.toPath(), new byte[]{1, 2, 3, 4});
        iim.sendEmailAndFilePic("Hello", "Body text", picture.getPath());
        Intent file = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, file.getAction());
        assertEquals("Body text", file.getStringExtra(Intent.EXTRA_TEXT));
        // "shot.png 4" shows the attachment keeps the file's name and all four bytes.
        assertEquals("shot.png 4", describe(file.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void alertToastAndTheLoadingMaskTheEngineClosesFromItsThread() throws Exception {
        iim.popAlertDialog("Saved!");
        ShadowLooper.idleMainLooper();
        assertEquals("Saved!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        iim.makeToast("Level up");
        ShadowLooper.idleMainLooper();
        assertEquals("Level up", ShadowToast.getTextOfLatestToast());

        iim.showLoadingView();
        // The mask is drawn after a short delay, so the looper is advanced 100 ms before looking
        // up id -999.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // drawn
        View mask = activity.findViewById(-999);
        assertTrue(mask.isShown() && mask.isClickable());
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // closeLoadingView is called from a plain thread, as the engine would call it. Any
        // exception it throws is captured and must be null, and the mask is gone once the main
        // looper has run.
        Thread engine = new Thread(iim::closeLoadingView);
        engine.setUncaughtExceptionHandler((thread, e) -> failure.set(e));
        engine.start();
        engine.join();
        ShadowLooper.idleMainLooper();
        assertNull(failure.get());
        assertNull(activity.findViewById(-999));
    }

    @Test
    @Config(qualifiers = "large-xhdpi")
    public void deviceAndAppFactsComeFromTheDeviceAndTheManifest() {
        assertTrue(iim.isTablet());
        assertEquals(2.0f, iim.densityScale(), 0.001f);
        assertEquals("Rainbow Ice Cream", iim.getAppName());
        assertEquals("1.0", iim.getAppCurrentVersion());
        // The icon file is written asynchronously, so its path is polled until it is non-empty.
        assertTrue(Await.until(() -> !iim.getAppIconPath().isEmpty(), 5000));
        assertNotNull(BitmapFactory.decodeFile(iim.getAppIconPath()));
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), iim.getSdCardPath());
        // listAssetFiles("") counts at least as many entries as the source assets folder holds.
        assertTrue(iim.listAssetFiles("") >= new File("src/main/assets").list().length);
        iim.refreshDCIM(iim.getAppIconPath());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(iim.getAppIconPath()));

    }

    @Test
    public void networkReadyAndDataSyncedReachTheJavaListenersThenUnity() {
        AtomicInteger ready = new AtomicInteger();
        AtomicInteger synced = new AtomicInteger();
        iim.setNetworkCheckLister(ready::incrementAndGet);
        iim.setDataSyncListener(synced::incrementAndGet);
        iim.setUnityMessageListener(unityListener);
        // A false status reaches no listener, so exactly one ready call is expected. On the
        // ANDROID platform nothing goes to Unity.
        iim.notifyNetworkStatus(false);
        iim.notifyNetworkStatus(true);
        iim.notifyDataSync("{\"coins\":5}");
        assertEquals(1, ready.get());
        assertEquals(1, synced.get());
        assertTrue(unity.isEmpty());

        // Under UNITY3D the notices go to Unity instead of the Java network listener, which stays
        // at 1. The platform is static, so it is restored in finally.
        AppPlateform.setPlateform(AppPlateform.UNITY3D);
        try {
            iim.notifyNetworkStatus(true);
            iim.notifyDataSync("{\"coins\":5}");
        } finally {
            AppPlateform.setPlateform(AppPlateform.ANDROID);
        }
        assertEquals(Arrays.asList("OnNetworkIsReady ", "OnUserDataIsReady {\"coins\":5}"), unity);
        assertEquals(1, ready.get());
    }
}
