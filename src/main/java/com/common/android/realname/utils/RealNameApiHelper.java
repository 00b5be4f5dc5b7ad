/*
 * verify hands the work to the shared thread pool and returns at once. request makes the blocking
 * HTTP call and parses the JSON answer into a VerifiedRealNameUser. Any Exception, from a missing
 * address to a bad status or an unreadable body, is turned by verify into a failed user carrying
 * only the message. A listener that is set hears exactly one outcome.
 */
package com.common.android.realname.utils;

import android.text.TextUtils;

import com.common.android.base.BaseInternalManager;
import com.common.android.utils.AppUtils;
import com.common.android.utils.TLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the real-name verification service whether a name and resident ID belong together.
 * The service address is a setting: the system property "realname.verify.url", else the
 * manifest meta-data "RealNameVerifyURL". The request is a form POST (name, idcard) with the app
 * code in "Authorization: APPCODE ..."; the answer is JSON {respCode, respMessage, age}.
 */
public class RealNameApiHelper {
    private static final String TAG = "RealNameApiHelper";

    /**
     * Runs on a pool thread; the listener is called there. Passed only for respCode "0000".
     */
    public static void verify(final String appCode, final String name, final String id, final RealNameVerifyListener listener) {
        BaseInternalManager.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                VerifiedRealNameUser user;
                try {
                    user = request(appCode, name, id);
                } catch (Exception e) {
                    TLog.e(TAG, "verify: " + e);
                    // A blank user has a null respCode, so it can only reach
                    // onRealNameVerifyFailed. respMessage holds the exception text, which may be
                    // null.
                    user = new VerifiedRealNameUser();
                    user.respMessage = e.getMessage();
                }
                // Without a listener the request still runs; only its result is dropped.
                if (listener == null) {
                    return;
                }
                // The constant comes first, so a null respCode counts as a failure instead of
                // throwing.
                if ("0000".equals(user.respCode)) {
                    listener.onRealNameVerifyPassed(user);
                } else {
                    listener.onRealNameVerifyFailed(user);
                }
            }
        });
    }

    private static VerifiedRealNameUser request(String appCode, String name, String id) throws Exception {
        // The system property is read first, so setting it overrides the manifest value at run
        // time.
        String url = System.getProperty("realname.verify.url");
        if (TextUtils.isEmpty(url)) {
            url = RealNameUtils.getSetting("RealNameVerifyURL");
        }
        if (TextUtils.isEmpty(url)) {
            throw new IllegalStateException("no verification service is set");
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connecting may take up to 10 s, and each read may wait up to 10 s, so a slow answer
            // can take longer than that in total.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // With no app code, no Authorization header is sent at all.
            if (!TextUtils.isEmpty(appCode)) {
                conn.setRequestProperty("Authorization", "APPCODE " + appCode);
            }
            // Both values are URL-encoded as UTF-8. A null name or id makes URLEncoder throw,
            // which verify reports as a failure.
            String body = "name=" + URLEncoder.encode(name, "UTF-8") + "&idcard=" + URLEncoder.encode(id, "UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            int code = conn.getResponseCode();
            // Any status other than 200, including other 2xx codes, is a failure, and the error
            // body is not read.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + code);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                // The loop reads in 4 KB steps until end of stream, so the whole answer is held in
                // memory before parsing.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            VerifiedRealNameUser user = AppUtils.fromJson(bytes.toString("UTF-8"), VerifiedRealNameUser.class);
            // A null parse result is turned into an exception, so verify reports it as a failure.
            if (user == null) {
                throw new IllegalStateException("unreadable answer");
            }
            return user;
        } finally {
            // This runs after success and after every exception above.
            conn.disconnect();
        }
    }

    public interface RealNameVerifyListener {
        void onRealNameVerifyPassed(VerifiedRealNameUser userInfo);

        void onRealNameVerifyFailed(VerifiedRealNameUser userInfo);
    }

    /**
     * respCode "0000" is a match; age is the holder's age in years.
     */
    public static class VerifiedRealNameUser {
        public String respCode;
        public String respMessage;
        public String age;
    }
}
