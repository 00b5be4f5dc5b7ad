/*
 * Stand-in for PRDownloader's download request (com.downloader), not the real library. start()
 * downloads the URL with HttpURLConnection on a worker thread into a temporary file, renames it to
 * dir/name on success and calls OnDownloadListener on the main thread.
 */
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadRequest {
    private static final AtomicInteger sIds = new AtomicInteger();

    private final String url;
    private final String dirPath;
    private final String fileName;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public int start(final OnDownloadListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        PRDownloader.executor().execute(new Runnable() {
            @Override
            public void run() {
                final Error error = fetch();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        if (error == null) {
                            listener.onDownloadComplete();
                        } else {
                            listener.onError(error);
                        }
                    }
                });
            }
        });
        // Here the id is a running count, so every start gets a new one. PRDownloader derives the
        // id from url, dirPath and fileName, so the same request gets the same id.
        return sIds.incrementAndGet();
    }

    private Error fetch() {
        File dir = new File(dirPath);
        File target = new File(dir, fileName);
        File temp = new File(dir, fileName + ".temp");
        HttpURLConnection connection = null;
        try {
            dir.mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                return new Error("HTTP " + code + " " + connection.getResponseMessage());
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            if (target.exists()) {
                target.delete();
            }
            if (!temp.renameTo(target)) {
                return new Error("cannot write " + target);
            }
            return null;
        } catch (Exception e) {
            temp.delete();
            return new Error(String.valueOf(e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
