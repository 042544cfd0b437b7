/*
 * Shares a local image file to WeChat, either to a chat or to the timeline, through the WeChat
 * SDK. The constructor creates and registers the API object, and handleIntent forwards incoming
 * intents to it so a caller's handler receives the responses. Each share starts a new
 * GenThumbDataTask. The task shows a progress dialog, builds a scaled thumbnail off the main
 * thread, and then, on the main thread, sends a request carrying the image path, the thumbnail
 * bytes, a description and the scene.
 */
package com.dalrorio.shareapi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.dalrorio.airselfie2.R;
import com.dalrorio.utils.CommonUtil;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeiXin SDK
 *
 */
public class WeiXinShareImpl {
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	private static final int THUMB_SIZE_WIDTH = 240;
	private static final int THUMB_SIZE_HEIGHT = 180;

	private IWXAPI mApi;
	private Context mContext;

	/**
	 * The context also hosts the progress dialog, so it must be one that can show a dialog, such
	 * as an Activity.
	 */
	public WeiXinShareImpl(Context context) {
		mApi = WXAPIFactory.createWXAPI(context, APP_ID, true);
		mApi.registerApp(APP_ID);
		mContext = context;
	}

	public void handleIntent(Intent intent, IWXAPIEventHandler handler) {
		mApi.handleIntent(intent, handler);
	}

	public void shareToFriend(String imageURL) {
		shareInternal(imageURL, SendMessageToWX.Req.WXSceneSession);
	}

	public void shareToTimeline(String imageURL) {
		shareInternal(imageURL, SendMessageToWX.Req.WXSceneTimeline);
	}

	private void shareInternal(String imageURL, int scene) {
		// A fresh task is needed for every call because an AsyncTask instance can be executed only
		// once.
		GenThumbDataTask task = new GenThumbDataTask(scene);
		task.execute(imageURL);
	}

	private class GenThumbDataTask extends AsyncTask<String, Integer, byte[]> {

		private ProgressDialog mProgressDialog;
		private int scene;
		/**
		 * Set in doInBackground and read in onPostExecute, so the request can point at the full
		 * image while the thumbnail travels as bytes.
		 */
		private String imageUrl;

		GenThumbDataTask(int scene) {
			this.scene = scene;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Indeterminate and not cancelable, so the user waits until onPostExecute dismisses
			// it.
			mProgressDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.hint_loading), true, false);
		}

		@Override
		protected void onPostExecute(byte[] result) {
			super.onPostExecute(result);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			// No thumbnail means the image could not be read, so nothing is shared.
			if (result == null) {
				CommonUtil.showToastDontStack(mContext, R.string.share_error);
				return;
			}
			WXImageObject imgObj = new WXImageObject();
			imgObj.setImagePath(imageUrl);

			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;
			msg.description = mContext.getResources().getString(R.string.share_desc);

			msg.thumbData = result;

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("img");
			req.message = msg;
			req.scene = scene;
			mApi.sendReq(req);
		}

		@Override
		protected byte[] doInBackground(String... params) {
			imageUrl = params[0];
			Bitmap bmp = BitmapFactory.decodeFile(imageUrl);
			if (bmp == null) {
				return null;
			}
			// Scales to exactly 240 by 180 whatever the source proportions, so a 3000 by 3000
			// image is squashed to 4:3; the full-size bitmap is recycled right after to free its
			// memory.
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE_WIDTH, THUMB_SIZE_HEIGHT, true);
			bmp.recycle();

			return CommonUtil.bmpToByteArray(thumbBmp, true);
		}
	}

	private String buildTransaction(final String type) {
		// Appends the current time in milliseconds to the type, giving "img" followed by digits
		// here, so each request gets a distinct transaction id unless two are sent in the same
		// millisecond.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
}
