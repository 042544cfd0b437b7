package com.dalrorio.galleryloader;

import android.content.Context;

import com.dalrorio.utils.CommonUtil;

import java.io.File;

/**
 * Thumbnail files in the gallery cache folder, named by the MD5 of the URL or local path they were
 * made from.
 */
public class ThumnailsFileCache {

    public ThumnailsFileCache(Context context) {
    }

    /**
     * The cached file for url, or null while there is none.
     */
    public File getFile(String url) {
        File file = fileFor(url);
        return file.exists() ? file : null;
    }

    /**
     * Where the file for url belongs; the cache folder is created when missing.
     */
    static File fileFor(String url) {
        File dir = new File(GalleryFileManager.getCacheFilePath());
        dir.mkdirs();
        return new File(dir, CommonUtil.getMD5Str(url));
    }
}
