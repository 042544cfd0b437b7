/*
 * Downloads a camera file into a local one for the remote thumbnail and big image loaders: fetch
 * picks FTP or HTTP by the URL prefix, writes into a temporary file beside dest and reports whole
 * percentages through Progress.
 */
package com.dalrorio.galleryloader;

import android.util.Log;

import com.dalrorio.network.FTP;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies the file behind an http:// or ftp:// URL of the camera into a local file.
 */
final class RemoteFile {
    private static final String TAG = "RemoteFile";

    interface Progress {
        void onProgress(int percent);
    }

    private RemoteFile() {
    }

    /**
     * Writes through "dest.part" and renames it to dest only when the whole file has arrived, so
     * dest never holds part of a file. progress may be null.
     */
    static boolean fetch(String url, File dest, final Progress progress) {
        File part = new File(dest.getPath() + ".part");
        boolean done;
        try {
            // Any exception from either transfer counts as a failure; the leftover .part file is
            // then removed below, as it is when the rename fails.
            done = url.startsWith("ftp://") ? fetchFtp(url, part, progress)
                    : fetchHttp(url, part, progress);
        } catch (Exception e) {
            Log.e(TAG, "fetch " + url + " failed: " + e);
            done = false;
        }
        if (done && part.renameTo(dest)) {
            return true;
        }
        part.delete();
        return false;
    }

    /**
     * FTP keeps one connection for the whole app, so its users here take turns on it.
     */
    private static boolean fetchFtp(String url, File part, final Progress progress)
            throws Exception {
        FTP ftp = FTP.getInstance();
        // Locking the shared instance keeps the updateURL and downloadFile of one download from
        // interleaving with another thread's.
        synchronized (ftp) {
            ftp.updateURL(url);
            return ftp.downloadFile(ftp.getSubPath(), part.getPath(),
                    new FTP.DownLoadProgressListener() {
                        @Override
                        public void onDownLoadProgress(String currentStep, long totalSize,
                                                       long transferred, String filename) {
                            // Only the downloading step with a known size reports; 300000 of
                            // 1200000 bytes gives 25.
                            if (progress != null && "FTP_DOWN_LOADING".equals(currentStep)
                                    && totalSize > 0) {
                                progress.onProgress((int) (transferred * 100 / totalSize));
                            }
                        }
                    });
        }
    }

    private static boolean fetchHttp(String url, File part, Progress progress) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        try {
            // Any status but 200 ends the fetch before the part file is opened.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // -1 when the server sends no length; progress is then not reported and the
            // completeness check below is skipped.
            long total = connection.getContentLength();
            long read = 0;
            int percent = -1;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    read += n;
                    // Reports only when the whole percentage changes: with total 200000, a first
                    // read of 16384 bytes gives 8, and reads that stay within the same percent
                    // stay silent.
                    if (progress != null && total > 0 && read * 100 / total != percent) {
                        percent = (int) (read * 100 / total);
                        progress.onProgress(percent);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A known length must match the bytes read exactly, so a connection cut short returns
            // false and fetch deletes the part file.
            return total < 0 || read == total;
        } finally {
            connection.disconnect();
        }
    }
}
