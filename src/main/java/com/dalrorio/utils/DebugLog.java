/*
 * Sends debug messages to logcat under the DEBUG tag, but only while the static DEBUG flag, which
 * starts as true, is on.
 */
package com.dalrorio.utils;

import android.util.Log;

public class DebugLog {

    private static final String TAG = "DEBUG";
    private static boolean DEBUG = true;

    public static void log(String logmessage) {
        if (DEBUG) {
            Log.d(TAG, logmessage);
        }
    }
}
