package com.common.android.datasync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.common.android.base.BaseInternalManager;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;
import com.common.android.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * DataBackupHelper's API over HTTP, used when NetworkUtil's CDN type is 1. The backup server keeps
 * JSON documents by path: a user's UserProfile {profile, timestamp} at User/<userID> and the
 * manual restore record at ManualResotreInfo/<userID> (under ZZTest/ in debug builds). GET returns
 * a document or 404, PUT stores one. The server's base URL is the system property "DataBackupURL",
 * else the manifest meta-data "DataBackupURL". Local data, user ID and the rules for which copy
 * wins and for manual restores are those of DataBackupHelper.
 */
public class DataBackupURLHelper {

    private static final String TAG = "DataBackupURLHelper";
    public final static String KEY_BASE_URL = "DataBackupURL";
    private final static String prefNameRelease = "userSys";
    private final static String prefNameTest = "userSysTest";
    private final static String ERR_ACCOUNT = "NONE";
    private static final int HTTP_TIME_OUT = 10000;
    private String tKey = "t";
    private String vKey = "v";
    private String uKey = "u";
    private String mKey;
    private String prefName = prefNameRelease;
    private String mBaseUrl;
    private String mUserPath;
    private String mManualRestorePath;
    private static DataBackupURLHelper instance;
    private DataBackupSyncListener syncListener;
    private RestoreListener restoreListener;
    private String mUserID = null;
    private boolean bSynced = false;
    private final Gson gson = new Gson();

    /**
     * code is the HTTP status, or -1 when the request failed; body is set for 200 only.
     */
    private interface ResponseCallback {
        void onResponse(int code, String body);
    }

    private DataBackupURLHelper() {
        Context activity = CustomActivityManager.getInstance().getApplicationContext();
        mKey = activity.getApplicationInfo().packageName;
        mBaseUrl = System.getProperty(KEY_BASE_URL);
        if (TextUtils.isEmpty(mBaseUrl)) {
            mBaseUrl = AppUtils.getMetaData(activity, KEY_BASE_URL);
        }
        String root = "";
        if (Utils.isDebug(activity)) {
            prefName = prefNameTest;
            root = "ZZTest/";
        }
        mUserPath = root + "User/";
        mManualRestorePath = root + "ManualResotreInfo/";

        mUserID = getUserID();
        if (checkNull(mUserID)) {
            mUserID = UUID.randomUUID().toString();
            saveToSharePreferences(uKey, mUserID);
        }
        updateUserID(getUserID());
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
            instance.setSyncListener(null);
        }
        instance = null;
    }

    public void setSyncListener(DataBackupSyncListener dataBackupSyncListener) {
        syncListener = dataBackupSyncListener;
    }

    public void setRestoreListener(RestoreListener restoreListener) {
        this.restoreListener = restoreListener;
    }

    public RestoreListener getRestoreListener() {
        return restoreListener;
    }

    public String getCurrentAccount() {
        return ERR_ACCOUNT;
    }

    public boolean isAccountLoggedin() {
        return !ERR_ACCOUNT.equals(getCurrentAccount());
    }

    public boolean isSynced() {
        return bSynced;
    }

    public void goAccountSetting() {
        final Context activity = CustomActivityManager.getInstance().getApplicationContext();
        final Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{"com.google"});
        activity.startActivity(intent);
    }

    /**
     * Without local data there is no user ID to look up (no account is ever logged in), so the
     * sync finishes at once.
     */
    public void dataSync() {
        bSynced = false;
        if (!isSharePrefenceExist()) {
            TLog.e(TAG, "NO account & userid info, can not sync from server");
            bSynced = true;
            if (syncListener != null) {
                syncListener.onSyncFinished();
            }
            return;
        }
        mUserID = getUserID();
        updateUserID(mUserID);
        readFromServer(mUserID, syncListener, null, null);
    }

    /**
     * The timestamp is saved first and the same one uploaded, so the next sync finds both equal.
     */
    public void updateContent(String content) {
        Long nowMills = System.currentTimeMillis();
        saveToSharePreferences(tKey, nowMills);
        encryptContentToLocal(content);
        if (checkNull(mUserID)) {
            mUserID = UUID.randomUUID().toString();
            saveToSharePreferences(uKey, mUserID);
        }
        updateUserID(getUserID());
        if (mUserID != null) {
            request("PUT", mUserPath + mUserID, gson.toJson(new UserProfile(getContentValues(), nowMills)), null);
        }
    }

    public void dataManualRestore(final String userID) {
        if (TextUtils.isEmpty(userID)) {
            notifyRestoreFailed(DataBackupHelper.ERR_USER_ID_NOT_FOUND);
            return;
        }
        final String infoPath = mManualRestorePath + userID;
        request("GET", infoPath, null, new ResponseCallback() {
            @Override
            public void onResponse(int code, String body) {
                if (code == HttpURLConnection.HTTP_OK) {
                    final ManualRestroeInfo info = gson.fromJson(body, ManualRestroeInfo.class);
                    if (info.canRestore()) {
                        readFromServer(userID, null, restoreListener, new ManualRestoreListener() {
                            @Override
                            public void onManualRestoreCompleted(String userid) {
                                if (info.overOneWeek()) {
                                    info.setFirstrstoretime(System.currentTimeMillis());
                                    info.setRestorecount(1);
                                } else {
                                    info.setRestorecount(info.getRestorecount() + 1);
                                }
                                request("PUT", infoPath, gson.toJson(info), null);
                            }
                        });
                    } else {
                        notifyRestoreFailed(DataBackupHelper.ERR_BEYOND_RESTORE_TIMES);
                    }
                } else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                    // As DataBackupHelper: a first manual restore only starts the record.
                    request("GET", mUserPath + userID, null, new ResponseCallback() {
                        @Override
                        public void onResponse(int code, String body) {
                            if (code == HttpURLConnection.HTTP_OK) {
                                ManualRestroeInfo info = new ManualRestroeInfo();
                                info.setFirstrstoretime(System.currentTimeMillis());
                                info.setRestorecount(1);
                                request("PUT", infoPath, gson.toJson(info), null);
                                if (getRestoreListener() != null) {
                                    getRestoreListener().onRestoreSuccess();
                                }
                            } else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                                notifyRestoreFailed(DataBackupHelper.ERR_USER_ID_NOT_FOUND);
                            } else {
                                notifyRestoreFailed(DataBackupHelper.ERR_UNKONWN);
                            }
                        }
                    });
                } else {
                    notifyRestoreFailed(DataBackupHelper.ERR_UNKONWN);
                }
            }
        });
    }

    /**
     * Any difference between the local and the server timestamp lets the server copy replace the
     * local one.
     */
    private void readFromServer(final String userId, final DataBackupSyncListener dataBackupSyncListener, final RestoreListener restoreListener, final ManualRestoreListener manualRestoreListener) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        final Long localTime = getTimestamp();
        request("GET", mUserPath + userId, null, new ResponseCallback() {
            @Override
            public void onResponse(int code, String body) {
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_NOT_FOUND) {
                    TLog.i(TAG, "backup server sync finished,but cancelled");
                    if (restoreListener != null) {
                        restoreListener.onRestoreFailed("cancelled");
                    }
                    return;
                }
                UserProfile user = code == HttpURLConnection.HTTP_OK ? gson.fromJson(body, UserProfile.class) : null;
                if (user != null) {
                    if (!localTime.equals(user.getTimestamp())) {
                        saveToSharePreferences(tKey, user.getTimestamp());
                        encryptContentToLocal(user.getProfile());
                        saveToSharePreferences(uKey, userId);
                        TLog.i(TAG, "local data was older than server,sync from backup server");
                        if (manualRestoreListener != null) {
                            manualRestoreListener.onManualRestoreCompleted(userId);
                        }
                    } else {
                        TLog.i(TAG, "local data was same with server,no need to sync ");
                    }
                    if (restoreListener != null) {
                        restoreListener.onRestoreSuccess();
                    }
                } else {
                    if (restoreListener != null) {
                        restoreListener.onRestoreFailed("no data in server");
                    }
                }
                bSynced = true;
                TLog.i(TAG, "backup server sync finished");
                if (dataBackupSyncListener != null)
                    dataBackupSyncListener.onSyncFinished();
            }
        });
    }

    private void notifyRestoreFailed(String errorCode) {
        if (getRestoreListener() != null) {
            JSONObject onj = new JSONObject();
            try {
                onj.put("errorCode", errorCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            getRestoreListener().onRestoreFailed(onj.toString());
        }
    }

    /**
     * Runs the request on the shared thread pool; the callback runs on the main thread.
     */
    private void request(final String method, final String path, final String body, final ResponseCallback callback) {
        BaseInternalManager.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                int code = -1;
                String text = null;
                HttpURLConnection conn = null;
                try {
                    if (TextUtils.isEmpty(mBaseUrl)) {
                        throw new IOException("no backup server URL, set " + KEY_BASE_URL);
                    }
                    String[] parts = path.split("/");
                    StringBuilder url = new StringBuilder(mBaseUrl.replaceAll("/+$", ""));
                    for (String part : parts) {
                        url.append('/').append(URLEncoder.encode(part, "UTF-8"));
                    }
                    conn = (HttpURLConnection) new URL(url.toString()).openConnection();
                    conn.setConnectTimeout(HTTP_TIME_OUT);
                    conn.setReadTimeout(HTTP_TIME_OUT);
                    conn.setRequestMethod(method);
                    if (body != null) {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        OutputStream out = conn.getOutputStream();
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                        out.close();
                    }
                    code = conn.getResponseCode();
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
                        conn.disconnect();
                    }
                }
                if (callback != null) {
                    final int resultCode = code;
                    final String resultBody = text;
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

    private boolean checkNull(final String str) {
        return TextUtils.isEmpty(str) || "null".equals(str.toLowerCase());
    }

    private void updateUserID(String userID) {
        Context activity = CustomActivityManager.getInstance().getApplicationContext();
        if (!TextUtils.isEmpty(userID) && activity != null) {
            mUserID = userID;
            FirebaseAnalytics.getInstance(activity).setUserId(mUserID);
        }
    }

    private void encryptContentToLocal(String orginData) {
        if (TextUtils.isEmpty(orginData)) {
            TLog.e(TAG, "orginData can not be null");
            return;
        }
        saveToSharePreferences(vKey, AESUtil.encrypt(mKey.substring(mKey.length() / 2), orginData));
    }

    public String getContentValues() {
        String afterEncrypt = getPreferences().getString(vKey, null);
        if (!TextUtils.isEmpty(afterEncrypt)) {
            return AESUtil.decrypt(mKey.substring(mKey.length() / 2), afterEncrypt);
        }
        return afterEncrypt;
    }

    public long getTimestamp() {
        return getPreferences().getLong(tKey, -1L);
    }

    private boolean isSharePrefenceExist() {
        return getPreferences().getLong(tKey, -1L) > 0;
    }

    public String getUserID() {
        mUserID = getPreferences().getString(uKey, null);
        return mUserID;
    }

    private SharedPreferences getPreferences() {
        Context activity = CustomActivityManager.getInstance().getApplicationContext();
        return activity.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    private void saveToSharePreferences(String key, Object value) {
        TLog.d(TAG, "save:KEY = " + key + ",Value = " + value);
        SharedPreferences.Editor editor = getPreferences().edit();
        if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        }
        editor.apply();
    }
}
