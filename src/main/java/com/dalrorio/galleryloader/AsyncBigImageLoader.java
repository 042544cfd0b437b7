package com.dalrorio.galleryloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads a full-size image on a worker thread. Every load decodes a bitmap of its own, which the
 * caller may recycle.
 */
public abstract class AsyncBigImageLoader {
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    public interface ImageCallback {
        /**
         * bmp is null when the image could not be loaded.
         */
        void onImageLoaded(Bitmap bmp, String url);

        void onProgressUpdate(int progress);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Urls whose callbacks are no longer wanted; main thread only.
     */
    private final Set<String> mExited = new HashSet<>();
    String mCachedDir;

    public void setCachedDir(String dir) {
        mCachedDir = dir;
    }

    /**
     * Both callbacks run on the main thread. A downloaded file always stays in the cache, whatever
     * keepCache says: saving the image copies it from there.
     */
    public void downloadImage(final String url, boolean keepCache, final ImageCallback cb) {
        mExited.remove(url);
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                File file = fetch(url, new RemoteFile.Progress() {
                    @Override
                    public void onProgress(final int percent) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!mExited.contains(url)) {
                                    cb.onProgressUpdate(percent);
                                }
                            }
                        });
                    }
                });
                final Bitmap bitmap =
                        file == null ? null : BitmapFactory.decodeFile(file.getPath());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mExited.contains(url)) {
                            cb.onImageLoaded(bitmap, url);
                        } else if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }
                });
            }
        });
    }

    /**
     * The file holding url's bytes, fetched if needed, or null. Runs on the worker thread.
     */
    abstract File fetch(String url, RemoteFile.Progress progress);

    /**
     * The complete local copy of url, or null when there is none yet.
     */
    public abstract File getCache(String url);

    /**
     * Callbacks for url that are still due are dropped.
     */
    public void onExit(String url) {
        mExited.add(url);
    }
}
