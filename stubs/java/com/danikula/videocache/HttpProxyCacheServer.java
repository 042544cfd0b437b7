/*
 * Stand-in for the video caching proxy com.danikula.videocache.HttpProxyCacheServer: only the
 * members the app calls (Builder, cacheDirectory, build). The server keeps its cache in the
 * directory it is given, which build creates.
 */
package com.danikula.videocache;

import android.content.Context;

import java.io.File;

public class HttpProxyCacheServer {
    private final File mCacheDir;

    private HttpProxyCacheServer(File cacheDir) {
        mCacheDir = cacheDir;
    }

    public static class Builder {
        private File mCacheDir;

        public Builder(Context context) {
            mCacheDir = new File(context.getCacheDir(), "video-cache");
        }

        public Builder cacheDirectory(File dir) {
            mCacheDir = dir;
            return this;
        }

        public HttpProxyCacheServer build() {
            mCacheDir.mkdirs();
            return new HttpProxyCacheServer(mCacheDir);
        }
    }
}
