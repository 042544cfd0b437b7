// Stand-in for TuSDK's photo editor (an SDK that no registry serves): opens the editor component.
package org.lasque.tusdk;

import android.app.Activity;

import org.lasque.tusdk.impl.components.TuEditMultipleComponent;
import org.lasque.tusdk.modules.components.TuSdkComponent;

public class TuSdkGeeV1 {

    public static TuEditMultipleComponent editMultipleCommponent(Activity activity,
            TuSdkComponent.TuSdkComponentDelegate delegate) {
        return new TuEditMultipleComponent(delegate);
    }
}
