/*
 * Packs a list of files into one zip archive, copying each through a shared buffer. Errors are
 * logged, not thrown.
 */
package com.dalrorio.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    private static final String TAG = "ZipUtils";

    /**
     * Writes the files, each under its own name, into one archive at zipPath.
     */
    public static void zipFiles(String[] srcPaths, String zipPath) {
        byte[] buf = new byte[8192];
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (String path : srcPaths) {
                File file = new File(path);
                // Entries are flat and named by file name only. Two sources with the same name
                // make the zip stream throw, which ends the archive at that point.
                zos.putNextEntry(new ZipEntry(file.getName()));
                try (FileInputStream in = new FileInputStream(file)) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        zos.write(buf, 0, n);
                    }
                }
                zos.closeEntry();
            }
        } catch (IOException e) {
            Log.e(TAG, "zip failed:" + zipPath, e);
        }
    }
}
