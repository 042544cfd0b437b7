/*
 * Stand-in for the TuSDK photo-editing engine's entry point (org.lasque.tusdk.core.TuSdk): only
 * init and enableDebugLog, which the app calls at start. The engine itself is not rebuilt; these
 * calls set nothing up.
 */
package org.lasque.tusdk.core;

import android.content.Context;

public class TuSdk {
    public static void enableDebugLog(boolean enabled) {
    }

    public static void init(Context context, String appKey) {
    }
}
