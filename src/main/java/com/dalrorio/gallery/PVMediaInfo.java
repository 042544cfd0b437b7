/*
 * Holds two parallel arrays, display names and thumbnail paths, sharing one index per item; the
 * constructor rejects unequal lengths with IllegalArgumentException, and printInfo logs both
 * arrays.
 */
package com.dalrorio.gallery;

import android.util.Log;

public class PVMediaInfo {
    String[] thumbnail_paths;
    String[] names ;

    public PVMediaInfo(int namesLength, int thumbnailsLength) {
        if (namesLength != thumbnailsLength) throw new IllegalArgumentException("the two length must be equal");
        names = new String[namesLength];
        thumbnail_paths = new String[thumbnailsLength];
    }

    public void printInfo()
    {
        for (String path : names)
            Log.i("INFO", "name :" + path);

        for (String path : thumbnail_paths)
            Log.i("INFO", "thumbnail :" + path);

    }
}
