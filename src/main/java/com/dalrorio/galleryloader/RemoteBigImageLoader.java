package com.dalrorio.galleryloader;

import android.content.Context;

import com.dalrorio.utils.CommonUtil;

import java.io.File;

/**
 * Full-size images from the camera, downloaded with progress into the cache folder that
 * setCachedDir names, as exact copies named by the MD5 of their URL.
 */
public class RemoteBigImageLoader extends AsyncBigImageLoader {

    public RemoteBigImageLoader(Context context) {
    }

    @Override
    File fetch(String url, RemoteFile.Progress progress) {
        File cached = getCache(url);
        if (cached != null) {
            return cached;
        }
        File dest = cacheFile(url);
        return RemoteFile.fetch(url, dest, progress) ? dest : null;
    }

    @Override
    public File getCache(String url) {
        File file = cacheFile(url);
        return file.exists() ? file : null;
    }

    private File cacheFile(String url) {
        File dir = new File(mCachedDir);
        dir.mkdirs();
        return new File(dir, CommonUtil.getMD5Str(url));
    }
}
