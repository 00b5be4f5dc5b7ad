/*
 * Moves backup documents to and from an HTTP server in place of the base helper's server access.
 * Every server call goes through request(), which joins the base URL with the encoded path and
 * runs the exchange on the shared cached pool. It then posts the status and body to the main
 * looper, so all response handlers run on the main thread. The overrides chain these calls:
 * checkManualRestoreInfo reads the restore record and then either restores and counts, or creates
 * the record once the user document is found. readFromUserRef compares timestamps and writes the
 * server copy locally. destroy() drops the instance, so the next getInstance() resolves the base
 * URL again.
 */
package com.common.android.datasync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.common.android.base.BaseInternalManager;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;
import com.common.android.utils.Utils;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * DataBackupHelper over HTTP, used when NetworkUtil's CDN type is 1. The backup server keeps
 * JSON documents by path: a user's UserProfile {profile, timestamp} at User/<userID> and the
 * manual restore record at ManualResotreInfo/<userID> (under ZZTest/ in debug builds). GET returns
 * a document or 404, PUT stores one. The server's base URL is the system property "DataBackupURL",
 * else the manifest meta-data "DataBackupURL". Local data, user ID, listeners and the sync and
 * upload steps are DataBackupHelper's; only the server reads and writes are replaced here.
 */
public class DataBackupURLHelper extends DataBackupHelper {

    private static final String TAG = "DataBackupURLHelper";
    public final static String KEY_BASE_URL = "DataBackupURL";
    /**
     * Milliseconds, applied to connecting and to reading separately.
     */
    private static final int HTTP_TIME_OUT = 10000;
    private String mBaseUrl;
    private String mUserPath;
    private String mManualRestorePath;
    private static DataBackupURLHelper instance;
    private final Gson gson = new Gson();

    /**
     * code is the HTTP status, or -1 when the request failed; body is set for 200 only.
     */
    private interface ResponseCallback {
        void onResponse(int code, String body);
    }

    private DataBackupURLHelper() {
        // Reads the application context that BaseApplication.onCreate registers, so the first
        // getInstance() call belongs after that.
        super(Utils.isDebug(CustomActivityManager.getInstance().getApplicationContext()));
        Context appContext = CustomActivityManager.getInstance().getApplicationContext();
        // A system property set before the first getInstance() overrides the manifest; an empty
        // property falls through to the manifest value.
        mBaseUrl = System.getProperty(KEY_BASE_URL);
        if (TextUtils.isEmpty(mBaseUrl)) {
            mBaseUrl = AppUtils.getMetaData(appContext, KEY_BASE_URL);
        }
        // For example, in a debug build user "abc" lives at ZZTest/User/abc, and its record at
        // ZZTest/ManualResotreInfo/abc.
        String root = Utils.isDebug(appContext) ? "ZZTest/" : "";
        mUserPath = root + "User/";
        mManualRestorePath = root + "ManualResotreInfo/";
    }

    public static DataBackupURLHelper getInstance() {
        if (instance == null) {
            synchronized (DataBackupURLHelper.class) {
                if (instance == null)
                    instance = new DataBackupURLHelper();
            }
        }
        return instance;
    }

    public static void destroy() {
        if (instance != null) {
            // Clears the listener on the outgoing instance. Tasks already queued still hold that
            // instance and still deliver their callbacks.
            instance.setSyncListener(null);
        }
        instance = null;
    }

    @Override
    protected void writeUserProfile(String userId, UserProfile profile) {
        // No callback is passed, so the write is fire-and-forget and a failure shows only in the
        // log.
        request("PUT", mUserPath + userId, gson.toJson(profile), null);
    }

    /**
     * The restore limit of DataBackupHelper; a failed request reports ERR_UNKONWN.
     */
    @Override
    protected void checkManualRestoreInfo(final String userID) {
        if (TextUtils.isEmpty(userID)) {
            // An empty ID fails at once, and no request is sent.
            notifyUnityRestoreFailed(ERR_USER_ID_NOT_FOUND);
            return;
        }
        final String infoPath = mManualRestorePath + userID;
        request("GET", infoPath, null, new ResponseCallback() {
            @Override
            public void onResponse(int code, String body) {
                if (code == HttpURLConnection.HTTP_OK) {
                    // A record exists. The restore runs first; countRestore and the PUT of the
                    // updated record happen only inside the completion callback, so the record is
                    // rewritten only when that callback fires.
                    final ManualRestroeInfo info = gson.fromJson(body, ManualRestroeInfo.class);
                    // For example, a count of 3 with a two-day-old window is refused with
                    // ERR_BEYOND_RESTORE_TIMES. An eight-day-old window is allowed, and counting
                    // then opens a new window at 1.
                    if (info.canRestore()) {
                        doManualRestore(userID, new ManualRestoreListener() {
                            @Override
                            public void onManualRestoreCompleted(String userid) {
                                info.countRestore();
                                request("PUT", infoPath, gson.toJson(info), null);
                            }
                        });
                    } else {
                        notifyUnityRestoreFailed(ERR_BEYOND_RESTORE_TIMES);
                    }
                } else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                    // As DataBackupHelper: a first manual restore starts the record, then reads the data.
                    request("GET", mUserPath + userID, null, new ResponseCallback() {
                        @Override
                        public void onResponse(int code, String body) {
                            if (code == HttpURLConnection.HTTP_OK) {
                                // The new record already counts this restore as 1. The restore
                                // starts without waiting for the answer to this PUT.
                                ManualRestroeInfo info = new ManualRestroeInfo();
                                info.setFirstrstoretime(System.currentTimeMillis());
                                info.setRestorecount(1);
                                request("PUT", infoPath, gson.toJson(info), null);
                                doManualRestore(userID, null);
                            } else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                                // Neither a record nor a user document exists, so the ID is
                                // unknown.
                                notifyUnityRestoreFailed(ERR_USER_ID_NOT_FOUND);
                            } else {
                                notifyUnityRestoreFailed(ERR_UNKONWN);
                            }
                        }
                    });
                } else {
                    // Statuses such as 500 land here, as well as -1.
                    notifyUnityRestoreFailed(ERR_UNKONWN);
                }
            }
        });
    }

    /**
     * Any difference between the local and the server timestamp lets the server copy replace the
     * local one. A failed request counts as cancelled.
     */
    @Override
    protected void readFromUserRef(final String userId, final File localFile, final DataBackupSyncListener dataBackupSyncListener, final RestoreListener restoreListener, final ManualRestoreListener manualRestoreListener) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        // Read when the call is made, before the request goes out, so the comparison uses the
        // local state at that moment.
        final Long localTime = getTimestamp();
        request("GET", mUserPath + userId, null, new ResponseCallback() {
            @Override
            public void onResponse(int code, String body) {
                // Only 200 and 404 count as an answer. On anything else, neither bSynced nor the
                // sync listener is touched.
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_NOT_FOUND) {
                    TLog.i(TAG, "backup server sync finished,but cancelled");
                    if (restoreListener != null) {
                        restoreListener.onRestoreFailed("cancelled");
                    }
                    return;
                }
                // A 404 leaves user null and takes the "no data in server" branch, but the pass
                // still counts as synced below.
                UserProfile user = code == HttpURLConnection.HTTP_OK ? gson.fromJson(body, UserProfile.class) : null;
                if (user != null) {
                    // The test is equality, not order: a local 2000 against a server 1000 still
                    // takes the server copy.
                    if (!localTime.equals(user.getTimestamp())) {
                        // A document without a timestamp leaves the local one as it is.
                        if (user.getTimestamp() != null)
                            saveToSharePreferences(tKey, user.getTimestamp());
                        // Written in this order: timestamp, then profile content, then the owning
                        // user ID. Only after that is the manual restore listener told.
                        encryptContentToLocal(user.getProfile());
                        saveToSharePreferences(uKey, userId);
                        TLog.i(TAG, "local data was older than server,sync from backup server");
                        if (manualRestoreListener != null) {
                            manualRestoreListener.onManualRestoreCompleted(userId);
                        }
                    } else {
                        TLog.i(TAG, "local data was same with server,no need to sync ");
                    }
                    // Reported as success whether or not anything was copied.
                    if (restoreListener != null) {
                        restoreListener.onRestoreSuccess();
                    }
                } else {
                    if (restoreListener != null) {
                        restoreListener.onRestoreFailed("no data in server");
                    }
                }
                // Set for both 200 and 404, before the sync listener is told.
                bSynced = true;
                TLog.i(TAG, "backup server sync finished");
                if (dataBackupSyncListener != null)
                    dataBackupSyncListener.onSyncFinished();
            }
        });
    }

    /**
     * Runs the request on the shared thread pool; the callback runs on the main thread.
     */
    private void request(final String method, final String path, final String body, final ResponseCallback callback) {
        // Each call is a separate task on the cached pool, so calls made back to back run
        // concurrently and can finish in either order.
        BaseInternalManager.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                int code = -1;
                String text = null;
                HttpURLConnection conn = null;
                try {
                    if (TextUtils.isEmpty(mBaseUrl)) {
                        // A missing URL becomes an IOException, so it takes the same -1 path as a
                        // network failure.
                        throw new IOException("no backup server URL, set " + KEY_BASE_URL);
                    }
                    // Each path segment is URL-encoded on its own, and trailing slashes are
                    // trimmed from the base. For example, base "B//" with path "User/a b" gives
                    // "B/User/a+b". An ID that contains "/" becomes extra segments.
                    String[] parts = path.split("/");
                    StringBuilder url = new StringBuilder(mBaseUrl.replaceAll("/+$", ""));
                    for (String part : parts) {
                        url.append('/').append(URLEncoder.encode(part, "UTF-8"));
                    }
                    conn = (HttpURLConnection) new URL(url.toString()).openConnection();
                    conn.setConnectTimeout(HTTP_TIME_OUT);
                    conn.setReadTimeout(HTTP_TIME_OUT);
                    conn.setRequestMethod(method);
                    // Only PUT calls pass a body; GET calls send none and leave output off.
                    if (body != null) {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        OutputStream out = conn.getOutputStream();
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                        out.close();
                    }
                    code = conn.getResponseCode();
                    // The body is read only for 200; other statuses pass a null body to the
                    // callback.
                    if (code == HttpURLConnection.HTTP_OK) {
                        InputStream in = conn.getInputStream();
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        byte[] chunk = new byte[4096];
                        int n;
                        while ((n = in.read(chunk)) != -1) {
                            buffer.write(chunk, 0, n);
                        }
                        in.close();
                        text = buffer.toString("UTF-8");
                    }
                } catch (IOException e) {
                    TLog.e(TAG, method + " " + path + " failed: " + e.getMessage());
                    code = -1;
                } finally {
                    if (conn != null) {
                        // Runs on every path, after success or after an IOException.
                        conn.disconnect();
                    }
                }
                // PUT calls pass no callback, so their outcome goes nowhere beyond the log.
                if (callback != null) {
                    final int resultCode = code;
                    final String resultBody = text;
                    // Handing the result to the main looper means the handlers, their Gson parsing
                    // and the listener calls all run on the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(resultCode, resultBody);
                        }
                    });
                }
            }
        });
    }
}
