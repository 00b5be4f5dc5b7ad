/*
 * Stand-in for Firebase Remote Config (not served here); not the real library. Only the members the
 * SDK calls. fetchAndActivate really fetches: a JSON object of key/value pairs from the URL in the
 * system property "firebase.remoteconfig.url", activated on success. With no such setting, or no
 * answer, the task fails, as a fetch without network does.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
    public static final String URL_PROPERTY = "firebase.remoteconfig.url";
    private static FirebaseRemoteConfig instance;
    private volatile Map<String, String> active = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // The settings, including the minimum fetch interval, are ignored, so every
        // fetchAndActivate call goes to the network; the real library throttles fetches by that
        // interval.
        return Tasks.forResult(null);
    }

    public Task<Boolean> fetchAndActivate() {
        final TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        final String url = System.getProperty(URL_PROPERTY);
        new Thread(() -> {
            try {
                if (url == null || url.isEmpty()) {
                    throw new IOException("No remote config URL is set");
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                if (connection.getResponseCode() != 200) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                JSONObject json = new JSONObject(out.toString("UTF-8"));
                Map<String, String> values = new HashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    values.put(key, json.get(key).toString());
                }
                active = values;
                // Success always reports true here; the real library reports false when the
                // fetched values were already active.
                source.setResult(true);
            } catch (Exception e) {
                source.setException(e);
            }
        }).start();
        return source.getTask();
    }

    public String getString(String key) {
        String value = active.get(key);
        return value == null ? "" : value;
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
