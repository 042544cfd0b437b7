/*
 * Each download call runs on a new thread, which walks the URL list in order. It copies each URL
 * from the CacheGetter's file when one exists, or from an HTTP GET otherwise, and writes it to the
 * matching File. Every listener call is posted to the main thread. onReadyToStart comes first,
 * then onUpdate whenever the whole percent changes, then onFinished or onCancelled with the
 * counts. cancel sets a flag that the worker checks between reads and between files.
 */
package com.dalrorio.utils.net;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads URLs one after another into files on a background thread. The listener hears every
 * step on the main thread. A URL that the CacheGetter already holds is copied from its cache file.
 */
public class Downloader {
    private static final String TAG = "Downloader";

    public interface DownloaderListener {
        void onReadyToStart();

        void onUpdate(DownloadProgress progress);

        void onFinished(DownloadResult result);

        void onCancelled(DownloadResult result);
    }

    public static class DefaultDownloadListener implements DownloaderListener {
        @Override
        public void onReadyToStart() {
        }

        @Override
        public void onUpdate(DownloadProgress progress) {
        }

        @Override
        public void onFinished(DownloadResult result) {
        }

        @Override
        public void onCancelled(DownloadResult result) {
        }
    }

    public interface CacheGetter {
        File getCache(String url);
    }

    /**
     * current_num_of_file counts from 1; current_file is the destination path; the lengths are
     * the current file's, in KB; percent (0-100) is of the current file.
     */
    public static class DownloadProgress {
        public int current_num_of_file;
        public String current_file;
        public int total_number;
        public int total_length;
        public int already_read;
        public float percent;
    }

    /**
     * filenames holds the source URLs of all files handed to download.
     */
    public static class DownloadResult {
        public int total;
        public int success;
        public int failed;
        public List<String> filenames;
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because it may be replaced from any thread while posted runnables read it on the
     * main thread.
     */
    private volatile DownloaderListener mListener;
    /**
     * Written by the caller's thread and read by the worker, hence volatile. Nothing ever clears
     * it, so a later download on the same instance stops at once and reports onCancelled.
     */
    private volatile boolean mCancelled;

    public Downloader(DownloaderListener listener) {
        mListener = listener;
    }

    public void setDownloadListener(DownloaderListener listener) {
        mListener = listener;
    }

    public void cancel() {
        mCancelled = true;
    }

    /**
     * urls and files are paired by index, so files needs at least as many entries as urls. A null
     * getter means every URL is fetched over HTTP.
     */
    public void download(final List<String> urls, final List<File> files, final CacheGetter getter) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onReadyToStart();
                    }
                });

                final DownloadResult result = new DownloadResult();
                result.total = urls.size();
                // The result lists every URL handed in, whether or not it was reached.
                result.filenames = new ArrayList<>(urls);
                // A cancel leaves the remaining URLs neither successful nor failed. For example,
                // cancelling during the second of three files gives total 3, success 1 and failed
                // 0.
                for (int i = 0; i < urls.size() && !mCancelled; i++) {
                    String url = urls.get(i);
                    File file = files.get(i);
                    File cache = getter == null ? null : getter.getCache(url);
                    try {
                        if (cache != null) {
                            // A cached file reports progress against its own length, just as a
                            // fetched one does.
                            copy(new FileInputStream(cache), cache.length(), file, i, urls.size());
                        } else {
                            fetch(url, file, i, urls.size());
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "download failed:" + url, e);
                        // A failed file is deleted, counted and skipped, and the loop goes on with
                        // the next URL.
                        file.delete();
                        result.failed++;
                        continue;
                    }
                    if (mCancelled) {
                        // A cancel during the copy returns without an error. The partly written
                        // file is removed here and not counted.
                        file.delete();
                    } else {
                        result.success++;
                    }
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is read when this runs on the main thread, so a cancel that
                        // lands after the last file still reports onCancelled.
                        if (mCancelled) {
                            mListener.onCancelled(result);
                        } else {
                            mListener.onFinished(result);
                        }
                    }
                });
            }
        }).start();
    }

    private void fetch(String url, File file, int index, int total) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200, such as 404, is thrown as an IOException and counted as a
            // failure.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            // getContentLength is -1 when the server sends no length, and copy then reports
            // percent 0 throughout.
            copy(conn.getInputStream(), conn.getContentLength(), file, index, total);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Stops early when cancelled; the caller then drops the partly written file.
     */
    private void copy(InputStream in, long length, File file, int index, int total) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buf = new byte[8192];
            long read = 0;
            int lastPercent = -1;
            int n;
            while (!mCancelled && (n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                read += n;
                // Integer percent of the current file. For example, 1000 of 2000 bytes gives 50,
                // so a known length posts at most 101 updates.
                int percent = length > 0 ? (int) (read * 100 / length) : 0;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    // A fresh object for each post, because the main thread reads it later while
                    // the worker keeps going.
                    final DownloadProgress progress = new DownloadProgress();
                    progress.current_num_of_file = index + 1;
                    progress.current_file = file.getAbsolutePath();
                    progress.total_number = total;
                    // Kilobytes truncated, so a 1500-byte file reports total_length 1.
                    progress.total_length = (int) (length / 1024);
                    progress.already_read = (int) (read / 1024);
                    progress.percent = length > 0 ? read * 100f / length : 0;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onUpdate(progress);
                        }
                    });
                }
            }
        } finally {
            // Both streams are closed here, including the cache FileInputStream that download
            // opened.
            in.close();
            out.close();
        }
    }
}
