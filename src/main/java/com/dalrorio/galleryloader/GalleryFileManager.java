package com.dalrorio.galleryloader;

import android.os.Environment;

import com.dalrorio.utils.CommonUtil;

import java.io.File;

/**
 * Folders of the gallery under the external storage root named by init. Photos and videos share
 * one save folder, because the local tabs list and delete only there. Every getter ends in "/".
 */
public class GalleryFileManager {
    private static final String GALLERY = "Gallery/";
    private static final String CACHE = "cache/";

    private static String sRootPath = Environment.getExternalStorageDirectory().getPath()
            + "/dalrorio/";

    public static void init(String customFolderName) {
        sRootPath = Environment.getExternalStorageDirectory().getPath() + "/"
                + customFolderName + "/";
    }

    public static String getSaveImagePath() {
        return sRootPath + GALLERY;
    }

    public static String getSaveVideoPath() {
        return getSaveImagePath();
    }

    /**
     * Holds the downloaded full-size images and the thumbnails, each named by the MD5 of its URL.
     */
    public static String getCacheFilePath() {
        return sRootPath + CACHE;
    }

    public static long size() {
        return CommonUtil.calculateFolderSize(new File(getCacheFilePath()));
    }

    public static void clearCache() {
        CommonUtil.deleteDir(new File(getCacheFilePath()));
    }
}
