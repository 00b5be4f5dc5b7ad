/*
 * Stand-in for PRDownloader (com.downloader), which is not served here: not the real library.
 * Only the members this app calls. download(url, dir, name).build().start(listener) really fetches
 * the URL with HttpURLConnection on a worker thread into dir/name and calls the listener back on
 * the main thread.
 */
package com.downloader;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PRDownloader {

    private static ExecutorService sExecutor;

    public static void initialize(Context context) {
        // The context is ignored here and only the thread pool is made. PRDownloader's initialize
        // builds its default setup from the context.
        executor();
    }

    static synchronized ExecutorService executor() {
        if (sExecutor == null) {
            sExecutor = Executors.newFixedThreadPool(3);
        }
        return sExecutor;
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }
}
