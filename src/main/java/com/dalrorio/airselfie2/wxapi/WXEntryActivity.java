/*
 * Receives the result of a WeChat share and tells the user how it went. Both onCreate and
 * onNewIntent pass the incoming intent to WeiXinShareImpl.handleIntent, with this activity as the
 * IWXAPIEventHandler. onResp turns the response code into a toast and then closes the activity.
 */
package com.dalrorio.airselfie2.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.dalrorio.airselfie2.R;
import com.dalrorio.shareapi.WeiXinShareImpl;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	
	private static final String TAG = "WXEntryActivity";
	private WeiXinShareImpl mWeixin;
    

    @Override
    public void onReq(BaseReq req) {
    	Log.i(TAG, req.toString());
    }

    @Override
    public void onResp(BaseResp resp) {
    	int stringId = 0;
        int code = resp.errCode;

        // Response code 0 shows share_ok and -2 shows share_cancel. Code -4 and any other code
        // show share_error.
        switch (code) {
            case -4:
            	stringId = R.string.share_error;
                break;
            case -2:
            	stringId = R.string.share_cancel;
                break;
            case 0:
            	stringId = R.string.share_ok;
                break;
            default:
            	stringId = R.string.share_error;
                break;
        }
        Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();

        // The toast stays visible after finish, so the activity can close as soon as the message
        // is queued.
        finish();
    }
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mWeixin = new WeiXinShareImpl(this);
        mWeixin.handleIntent(getIntent(), this);
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this newest intent
        // instead of the one that created the activity.
        setIntent(intent);
        // mWeixin is set in onCreate, which runs before any onNewIntent.
        mWeixin.handleIntent(intent, this);
    }

}
