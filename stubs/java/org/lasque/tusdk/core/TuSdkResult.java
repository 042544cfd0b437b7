// Stand-in for TuSDK's photo editor: what the editor hands back.
package org.lasque.tusdk.core;

import android.graphics.Bitmap;

public class TuSdkResult {
    public Bitmap image;
}
