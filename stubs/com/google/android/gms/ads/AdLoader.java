/*
 * Stand-in for Google Mobile Ads (play-services-ads), not the real library: play-services-ads is
 * not served here. Loads custom-format native ads only. The stand-in has no creatives of its own:
 * the ad's text assets come from a JSON object (asset name -> text) read from the URL (http:,
 * file:, ...) in the system property "mobileads.customformat.url", or else in the app's manifest
 * meta-data of the same name. With neither set, or when the document cannot be read, the load
 * fails with "No fill". The document is read on a worker thread; results arrive on the main thread.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AdLoader {
    public static final String SOURCE_SETTING = "mobileads.customformat.url";

    private final Context context;
    private final String adUnitId;
    private final NativeCustomFormatAd.OnCustomFormatAdLoadedListener loadedListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        this.context = builder.context;
        this.adUnitId = builder.adUnitId;
        this.loadedListener = builder.loadedListener;
        this.adListener = builder.adListener;
    }

    /**
     * The request argument is ignored, and so is the custom format ID given to forCustomFormatAd,
     * so any custom-format load gets the same assets.
     */
    public void loadAd(AdRequest request) {
        final String source = findSource();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Map<String, String> assets = readAssets(source);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (assets == null) {
                            if (adListener != null) {
                                adListener.onAdFailedToLoad(new LoadAdError(3, "No fill"));
                            }
                            return;
                        }
                        if (adListener != null) {
                            adListener.onAdLoaded();
                        }
                        if (loadedListener != null) {
                            loadedListener.onCustomFormatAdLoaded(new StandInCustomFormatAd(assets));
                        }
                    }
                });
            }
        }, "AdLoader-" + adUnitId).start();
    }

    private String findSource() {
        String source = System.getProperty(SOURCE_SETTING);
        if (TextUtils.isEmpty(source) && context != null) {
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData != null) {
                    source = info.metaData.getString(SOURCE_SETTING);
                }
            } catch (Exception e) {
                source = null;
            }
        }
        return source;
    }

    private static Map<String, String> readAssets(String source) {
        if (TextUtils.isEmpty(source)) {
            return null;
        }
        try (InputStream in = new URL(source).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            Map<String, String> assets = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                assets.put(key, json.optString(key));
            }
            return assets;
        } catch (Exception e) {
            return null;
        }
    }

    private static class StandInCustomFormatAd implements NativeCustomFormatAd {
        private final Map<String, String> assets;

        StandInCustomFormatAd(Map<String, String> assets) {
            this.assets = assets;
        }

        @Override
        public CharSequence getText(String assetName) {
            return assets.get(assetName);
        }
    }

    public static class Builder {
        private final Context context;
        private final String adUnitId;
        private NativeCustomFormatAd.OnCustomFormatAdLoadedListener loadedListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        /**
         * customFormatId and clickListener are ignored here. The real builder uses the format ID
         * to pick which custom format to load and calls the click listener on clicks.
         */
        public Builder forCustomFormatAd(String customFormatId, NativeCustomFormatAd.OnCustomFormatAdLoadedListener listener,
                                         NativeCustomFormatAd.OnCustomClickListener clickListener) {
            this.loadedListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
