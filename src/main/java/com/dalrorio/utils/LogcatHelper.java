package com.dalrorio.utils;

import android.content.Context;

/**
 * Owner of the logcat dump that a crash ends. Nothing in the app starts a dump, so stop has none to
 * end.
 */
public class LogcatHelper {
    private static LogcatHelper sInstance;

    public static synchronized LogcatHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LogcatHelper();
        }
        return sInstance;
    }

    public void stop() {
    }
}
