package com.dalrorio.galleryloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows thumbnails in grid cells: from MemoryCache at once, else from the thumbnail file cache or
 * the subclass's source on a worker thread.
 */
public abstract class GalleryThumbnailLoader {
    static final int THUMB_SIZE = 256;
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ThumnailsFileCache mFileCache;
    /**
     * The url each view should show now; read and written on the main thread only. A cell reused
     * for another url before its load ends must not get the older picture.
     */
    private final Map<ImageView, String> mRequests = new WeakHashMap<>();

    GalleryThumbnailLoader(Context context) {
        mFileCache = new ThumnailsFileCache(context);
    }

    /**
     * While busy, only what is already in memory is shown and nothing new is loaded.
     */
    public void DisplayImage(final String url, final ImageView view, boolean busy) {
        mRequests.put(view, url);
        Bitmap bitmap = TextUtils.isEmpty(url) ? null : MemoryCache.getInstance().get(url);
        view.setImageBitmap(bitmap);
        if (bitmap != null || TextUtils.isEmpty(url) || busy) {
            return;
        }
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap loaded = load(url);
                if (loaded != null) {
                    MemoryCache.getInstance().put(url, loaded);
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(mRequests.get(view))) {
                            view.setImageBitmap(loaded);
                        }
                    }
                });
            }
        });
    }

    private Bitmap load(String url) {
        File file = mFileCache.getFile(url);
        if (file == null) {
            file = ThumnailsFileCache.fileFor(url);
            if (!makeThumbnail(url, file)) {
                return null;
            }
        }
        return BitmapFactory.decodeFile(file.getPath());
    }

    /**
     * Writes the thumbnail of url into dest, whole or not at all. Runs on the worker thread.
     */
    abstract boolean makeThumbnail(String url, File dest);

    public void clearMemoryCache() {
        MemoryCache.getInstance().clear();
    }

    /**
     * The cached file for url, or null. The big image loaders keep their full-size copies in the
     * same folder under the same naming, so this finds those too.
     */
    public File getFileCache(String url) {
        return mFileCache.getFile(url);
    }
}
