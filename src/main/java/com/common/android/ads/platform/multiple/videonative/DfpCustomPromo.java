/*
 * Holds one promo's server fields, which have no setters and are filled only from the JSON, plus
 * cached state that callers update: the installed flag, the assets-loaded flag and the
 * failed-download count. Availability checks combine that state with the files on disk. A promo
 * can be picked while its app is not installed and retries remain, and shown only once its assets
 * are also on disk. File presence is tested by recomputing each url's cache file name. Equality
 * and hashing use an MD5 key over identity fields only, so the mutable state never changes which
 * promo an object matches.
 */
package com.common.android.ads.platform.multiple.videonative;

import android.content.Context;
import android.text.TextUtils;

import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MD5Util;

import java.io.File;

/**
 * One promoted app as the ad server sends it (a JSON object, read with Gson) together with the
 * state kept for it in the local cache: installed flag, assets loaded, failed download count.
 * Its assets are cached in the files directory as MD5(url) + extension, as PromoAdCreative saves
 * them.
 */
public class DfpCustomPromo {

    /**
     * Type values checked by checkAdFilesAvailable; any other type, null included, is treated as
     * an interstitial and needs its image or video.
     */
    public static final String FLAG_VITIAL = "vitial";
    public static final String FLAG_BANNER = "banner";
    public static final String FLAG_SCROLLING_BANNER = "scrolling_banner";

    /**
     * Retries allowed after the first failed download before another promo is picked.
     */
    private static final int MAX_DOWNLOAD_RETRIES = 3;

    private String uuid;
    private String bundleId;
    private int rank;
    private String type;
    private int frequency;
    private String videoDownloadUrl;
    private String imageDownloadUrl;
    private String gifDownloadUrl;
    private String iconDownloadUrl;
    private String videoClickUrl;
    private String imageClickUrl;

    /**
     * Local state; none of these fields is part of getCalculatedUniqueKey.
     */
    private boolean appInstalled;
    private boolean assetsLoaded;
    /**
     * Only updateDownloadFailedCounter changes it, always upward; nothing here resets it.
     */
    private int downloadFailedCounter;
    private int showedCounter;

    public DfpCustomPromo() {
    }

    public String getUuid() {
        return uuid;
    }

    public String getBundleId() {
        return bundleId;
    }

    public int getRank() {
        return rank;
    }

    public String getType() {
        return type;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getShowedCounter() {
        return showedCounter;
    }

    public String getVideoDownloadUrl() {
        return videoDownloadUrl;
    }

    public String getImageDownloadUrl() {
        return imageDownloadUrl;
    }

    public String getGifDownloadUrl() {
        return gifDownloadUrl;
    }

    public String getIconDownloadUrl() {
        return iconDownloadUrl;
    }

    public String getVideoClickUrl() {
        return videoClickUrl;
    }

    public String getImageClickUrl() {
        return imageClickUrl;
    }

    public boolean isAppInstalled() {
        return appInstalled;
    }

    public void setAppInstalled(boolean appInstalled) {
        this.appInstalled = appInstalled;
    }

    /**
     * Loaded only while the files are still there, so a promo whose cached files were removed is
     * downloaded again.
     */
    public boolean isAssetsLoaded() {
        return assetsLoaded && checkAdFilesAvailable();
    }

    public void setAssetsLoaded(boolean assetsLoaded) {
        this.assetsLoaded = assetsLoaded;
    }

    public int getDownloadFailedCounter() {
        return downloadFailedCounter;
    }

    public void updateDownloadFailedCounter() {
        downloadFailedCounter++;
    }

    /**
     * Example: counts 0 through 3 allow another try, so after the fourth failure (count 4) no more
     * retries are allowed.
     */
    public boolean canRetryDownload() {
        return downloadFailedCounter <= MAX_DOWNLOAD_RETRIES;
    }

    /**
     * The pickers skip installed apps and promos whose downloads have run out of retries.
     */
    public boolean isAvailableForPick() {
        return !appInstalled && canRetryDownload();
    }

    public boolean isAvailableForShow() {
        return !appInstalled && isAssetsLoaded();
    }

    /**
     * Identifies the same creative across server answers and the cache: its uuid, app, type and
     * asset urls.
     */
    public String getCalculatedUniqueKey() {
        // Null fields concatenate as the text null, and MD5 is recomputed on every call, including
        // each equals and hashCode.
        return MD5Util.encodeByMD5(uuid + "|" + bundleId + "|" + type + "|" + videoDownloadUrl + "|"
                + imageDownloadUrl + "|" + gifDownloadUrl + "|" + iconDownloadUrl);
    }

    public boolean isVitialImageAvailable() {
        return isFileCached(imageDownloadUrl);
    }

    public boolean isVitialVideoAvailable() {
        return isFileCached(videoDownloadUrl);
    }

    /**
     * An interstitial needs its image or video, a banner its GIF, a scrolling banner its icon or
     * image.
     */
    public boolean checkAdFilesAvailable() {
        if (FLAG_BANNER.equals(type)) {
            return isFileCached(gifDownloadUrl);
        } else if (FLAG_SCROLLING_BANNER.equals(type)) {
            return isFileCached(iconDownloadUrl) || isFileCached(gifDownloadUrl);
        }
        return isVitialImageAvailable() || isVitialVideoAvailable();
    }

    /**
     * Needs the application context; without it, or with an empty url, the file counts as missing.
     */
    private boolean isFileCached(String url) {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null || TextUtils.isEmpty(url)) {
            return false;
        }
        String fileName = MD5Util.encodeByMD5(url) + AppUtils.getFileExtFromUrl(url);
        File file = new File(context.getFilesDir(), fileName);
        // A zero-length file counts as missing.
        return file.exists() && file.length() > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DfpCustomPromo)) {
            return false;
        }
        // Equal keys mean equal promos, even when the installed flags or counters differ.
        return getCalculatedUniqueKey().equals(((DfpCustomPromo) o).getCalculatedUniqueKey());
    }

    @Override
    public int hashCode() {
        return getCalculatedUniqueKey().hashCode();
    }

    @Override
    public String toString() {
        return "DfpCustomPromo{uuid=" + uuid + ", bundleId=" + bundleId + ", rank=" + rank + ", type=" + type
                + ", frequency=" + frequency + ", video=" + videoDownloadUrl + ", image=" + imageDownloadUrl
                + ", gif=" + gifDownloadUrl + ", icon=" + iconDownloadUrl + ", installed=" + appInstalled
                + ", assetsLoaded=" + assetsLoaded + ", downloadFailed=" + downloadFailedCounter
                + ", showed=" + showedCounter + "}";
    }
}
