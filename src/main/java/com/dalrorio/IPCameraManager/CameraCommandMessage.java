/*
 * Pairs an Android Message with the Callback that should receive its result, and renders both for
 * logging.
 */
package com.dalrorio.IPCameraManager;

import android.os.Message;

public class CameraCommandMessage {
	Message mMessage;
	Callback mCallback;

	public CameraCommandMessage(Message message, Callback callback) {
		mMessage = message;
		mCallback = callback;
	}

	@Override
	public String toString() {
		String s;
		if (mCallback == null)
			s = "null";
		else
			s = mCallback.toString();

		// A null callback prints as "null" instead of throwing.
		return mMessage.toString() + " what:" + mMessage.what + "arg1:" + mMessage.arg1 + " arg2:" + mMessage.arg2 + " callback: " + s;
	}

	public interface Callback {
		/**
		 * Receives the request code, a result code and an optional payload.
		 */
		public void onResponse(int cmd, int rc, Object obj);
	}
}
