/*
 * Stand-in for the Baidu app-update SDK (com.baidu.autoupdatesdk.BDAutoUpdateSDK): only the members
 * the app calls. No update service exists here: a check reports no update, a download fails and
 * there is nothing to install. Callbacks arrive on the main thread.
 */
package com.baidu.autoupdatesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

public class BDAutoUpdateSDK {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static void cpUpdateCheck(Context context, final CPCheckUpdateCallback callback) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onCheckUpdateCallback(null, null);
            }
        });
    }

    public static void cpUpdateDownload(Context context, AppUpdateInfo info, final CPUpdateDownloadCallback callback) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFail(new IOException("no update service"), "no update service");
            }
        });
    }

    public static void cpUpdateInstall(Context context, String path) {
    }
}
