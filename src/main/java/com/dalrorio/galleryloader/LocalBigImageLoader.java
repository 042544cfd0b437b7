package com.dalrorio.galleryloader;

import android.content.Context;

import java.io.File;

/**
 * Full-size images of the save folder; the url is the file's path.
 */
public class LocalBigImageLoader extends AsyncBigImageLoader {

    public LocalBigImageLoader(Context context) {
    }

    @Override
    File fetch(String url, RemoteFile.Progress progress) {
        return getCache(url);
    }

    @Override
    public File getCache(String url) {
        File file = new File(url);
        return file.exists() ? file : null;
    }
}
