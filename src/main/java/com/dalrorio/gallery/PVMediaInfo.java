package com.dalrorio.gallery;

import android.util.Log;

/**
 * Parallel arrays: index i in names and in thumbnail_paths describes the same file.
 */
public class PVMediaInfo {
    String[] thumbnail_paths;
    String[] names ;

    public PVMediaInfo(int len1, int len2) {
        // The lengths must match so the two arrays stay parallel.
        if (len1 != len2) throw new IllegalArgumentException("the two length must be equal");
        names = new String[len1];
        thumbnail_paths = new String[len2];
    }

    public void printInfo()
    {
        for (String path : names)
            Log.i("INFO", "name :" + path);

        for (String path : thumbnail_paths)
            Log.i("INFO", "thumbnail :" + path);

    }
}
