/*
 * Shares a local image file to QQ or Qzone through the Tencent SDK. The constructor creates the
 * SDK instance from the application context and keeps the activity. That activity both launches
 * the share and is where mUiListener shows its result toasts. Both share methods build the same
 * image Bundle, the Qzone one adding cflag, and pass it to shareToQQ with the one shared listener.
 */
package com.dalrorio.shareapi;

import android.app.Activity;
import android.os.Bundle;

import com.dalrorio.airselfie2.R;
import com.dalrorio.utils.CommonUtil;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class QQShareImpl {
    // QQ SDK
    private static final String APP_ID = "YOUR_QQ_APP_ID";
    private Tencent mTencent;

    private Activity mActivity;

    // QQ callback
    private IUiListener mUiListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            CommonUtil.showToastDontStack(mActivity, R.string.share_ok);
        }

        @Override
        public void onError(UiError error) {
            CommonUtil.showToastDontStack(mActivity, mActivity.getResources().getString(R.string.share_error) + error.errorMessage);
        }

        @Override
        public void onCancel() {
            CommonUtil.showToastDontStack(mActivity, R.string.share_cancel);
        }
    };

    public QQShareImpl(Activity activity) {
        mTencent = Tencent.createInstance(APP_ID, activity.getApplicationContext());
        mActivity = activity;
    }

    public void shareToQQ(String title, String imageLocalUrl) {
        final Bundle params = new Bundle();
        // image share type
        params.putInt("req_type", 5);
        params.putString("title", title);
        params.putString("imageLocalUrl", imageLocalUrl);
        mTencent.shareToQQ(mActivity, params, mUiListener);
    }

    /**
     * Shares a local image through QQ with the Qzone flag set.
     */
    public void shareToQzone(String title,String imageLocalUrl) {
        final Bundle params = new Bundle();
        params.putInt("req_type", 5);
        params.putString("title", title);
        params.putString("imageLocalUrl", imageLocalUrl);
        params.putInt("cflag", 1);
        mTencent.shareToQQ(mActivity, params, mUiListener);
    }
}
