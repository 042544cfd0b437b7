// Stand-in for the WeChat share SDK (a share service that no registry serves): the calls the app
// makes, on no WeChat app.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    /**
     * Hands the result that the share app put into intent to handler; false when it carries none.
     */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

    boolean sendReq(BaseReq req);
}
