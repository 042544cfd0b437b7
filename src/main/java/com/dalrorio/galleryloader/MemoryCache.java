package com.dalrorio.galleryloader;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Process-wide thumbnail bitmaps by URL, bounded to an eighth of the heap. Entries are only
 * dropped, never recycled, since grid cells may still show them.
 */
public class MemoryCache {
    private static MemoryCache sInstance;

    private final LruCache<String, Bitmap> mCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    public static synchronized MemoryCache getInstance() {
        if (sInstance == null) {
            sInstance = new MemoryCache();
        }
        return sInstance;
    }

    Bitmap get(String url) {
        return mCache.get(url);
    }

    void put(String url, Bitmap bitmap) {
        mCache.put(url, bitmap);
    }

    public void clear() {
        mCache.evictAll();
    }
}
