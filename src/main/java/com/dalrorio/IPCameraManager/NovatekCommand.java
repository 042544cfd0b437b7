/*
 * Adapts the camera command interface to one IPCameraManager. Each request becomes an Android
 * Message, is wrapped with its callback in a CameraCommandMessage and is placed on a FIFO queue.
 * Only the queue head is ever sent: enqueue sends a command at once when the queue was empty, and
 * each reply removes the head and sends the next one. A reply arrives either at mInternalHandler
 * through mInternalMessenger or at the media-file callback. The handler routes the result by
 * request type and calls the owner's callback with the arg2 request type, a result code and a
 * result object. start must run before anything is sent, and stop releases the manager and drops
 * every pending command.
 */
package com.dalrorio.IPCameraManager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

/* package */class NovatekCommand implements
		CameraCommandFactory.CameraCommand {
	private static final String TAG = "NovatekCommand";
	/**
	 * Set by the first start and cleared by stop. While it is null, sendCommand sends nothing and
	 * deleteOneFileBlock returns false.
	 */
	private IPCameraManager mIPCameraManager;
	/**
	 * The single instance shared by every caller of getInstance, created lazily.
	 */
	private static NovatekCommand mInstance;

	/**
	 * Private, so instances come only from getInstance. The field initializers run here too, and
	 * they create mInternalHandler, which binds to the Looper of the thread running this
	 * constructor.
	 */
	private NovatekCommand() {
	}

	/**
	 * Creates the instance on the first call. Construction makes a Handler with the no-argument
	 * constructor, so the first call has to come from a thread that has a Looper. All replies are
	 * then handled on that thread.
	 */
	public static NovatekCommand getInstance() {
		if (mInstance == null) {
			mInstance = new NovatekCommand();
		}
		return mInstance;
	}

	// Collects STEP responses and reports a single result to the owner.
	private static class InternalCallback implements
			CameraCommandMessage.Callback {
		/**
		 * Receives one combined answer once all STEP sub-responses are in. The constructor rejects
		 * null.
		 */
		private CameraCommandMessage.Callback mOwner;
		/**
		 * Number of responses to wait for. The owner is told once, when mCounter reaches exactly
		 * this value, and any later responses are ignored.
		 */
		private final int STEP;
		private int mCounter = 0;
		/**
		 * Becomes true on the first error and is never reset, so one failed step makes the whole
		 * result an error.
		 */
		private boolean errInProcess;

		/**
		 * A null owner fails here, at construction, instead of when the last step answers.
		 */
		public InternalCallback(CameraCommandMessage.Callback owner, int step) {
			if (null == owner) {
				throw new NullPointerException("owner must be set");
			}
			mOwner = owner;
			STEP = step;
		}

		@Override
		public void onResponse(int request_type, int response_type, Object obj) {
			// Every response counts, whether OK or error, so the owner is still reached when steps
			// fail.
			mCounter++;

			// 101 = error, 100 = ok
			if (response_type == IPCameraManager.HTTP_RESULT_ERR) {
				errInProcess = true;
			}

			// Example with STEP 3: responses OK, ERR, OK leave errInProcess true, so the third
			// call reports HTTP_RESULT_ERR with a null object. Three OKs report HTTP_RESULT_OK
			// with the request type and object of the third response.
			if (mCounter == STEP) {

				if (errInProcess) {
					mOwner.onResponse(request_type, IPCameraManager.HTTP_RESULT_ERR, null);
				} else {
					mOwner.onResponse(request_type, IPCameraManager.HTTP_RESULT_OK, obj);
				}
			}
		}

	}

	@Override
	public String serverPath() {
		// Comes from an IPCameraManager constant; this class keeps no per-instance address.
		return IPCameraManager.SERVER_ADDRESS;
	}

	@Override
	public String live_videoPath() {
		return IPCameraManager.VIDEO_LOCATION;
	}

	@Override
	public String live_photoPath() {
		return IPCameraManager.VIDEO_PHOTO_LOCATION;
	}

	@Override
	public String saved_videoPath(String file) {
		// Appends the name to the movie path. For example, "a.mp4" gives FILE_MOVIE_PATH followed
		// by "a.mp4".
		return IPCameraManager.FILE_MOVIE_PATH + file;
	}

	@Override
	public String saved_photoPath(String file) {
		return IPCameraManager.FILE_PHOTO_PATH + file;
	}

	@Override
	public String thumbnail_videoPath(String file) {
		// Same URL as saved_videoPath with the fixed query "?custom=1&cmd=4001" added.
		// thumbnail_imagePath adds the same query to the photo path.
		return IPCameraManager.FILE_MOVIE_PATH + file
				+ "?custom=1&cmd=4001";
	}

	@Override
	public String thumbnail_imagePath(String file) {
		return IPCameraManager.FILE_PHOTO_PATH + file
				+ "?custom=1&cmd=4001";
	}
	
	@Override
	public String delete_videoPath(String file) {
		// Delete URLs are only built here, as FILE_DELETE_MOVIE or FILE_DELETE_PHOTO plus the file
		// name. Nothing is sent.
		return IPCameraManager.FILE_DELETE_MOVIE + file;
	}
	
	@Override
	public String delete_imagePath(String file) {
		return IPCameraManager.FILE_DELETE_PHOTO + file;
	}


	@Override
	public void start(Context context) {
		// Only the first start creates the manager; later calls keep it until stop. A command
		// queued before start is sent now.
		if (mIPCameraManager == null) {
			// The manager is always requested for the Novatek camera type, whichever start
			// overload was called.
			mIPCameraManager = IPCameraManager.getIPCameraManager(context, IPCameraManager.CAMERA_NOVATEK);
			if (mQueue.peek() != null) {
				sendCommand(mQueue.peek());
			}
		}
	}

	@SuppressWarnings("unused")
	@Override
	public void start(Context context, String serverAddress) {
		// serverAddress is ignored; this behaves exactly like start(context).
		start(context);
	}

	@Override
	public void stop() {
		// The queue is cleared even when start never ran, so commands queued before start are
		// dropped too. If a reply still arrives afterwards, its handler finds an empty queue and
		// only logs.
		if (mIPCameraManager != null) {
			mIPCameraManager.finish();
			mIPCameraManager = null;
		}
		mQueue.clear();
	}

	@Override
	public void snapshot(final CameraCommandMessage.Callback callback, int mode) {

		// switch mode, take the snapshot, then switch back
		InternalCallback internalCallback = new InternalCallback(callback, 3);
		// All three steps share one InternalCallback with STEP 3, and each carries
		// REQUEST_TYPE_SNAPSHOT in arg2. The caller therefore gets one REQUEST_TYPE_SNAPSHOT
		// answer, after the switch back to movie mode has responded.
		Message msg = Message.obtain();
		msg.what = IPCameraManager.REQUEST_TYPE_SWITCH_MODE;
		msg.arg1 = IPCameraManager.PHOTO_MODE;
		msg.arg2 = IPCameraManager.REQUEST_TYPE_SNAPSHOT;
		enqueue(new CameraCommandMessage(msg, internalCallback));

		msg = Message.obtain();
		msg.what = IPCameraManager.REQUEST_TYPE_SNAPSHOT;
		// mode reaches IPCameraManager.snapShot as its second argument through sendCommand.
		msg.arg1 = mode;
		msg.arg2 = IPCameraManager.REQUEST_TYPE_SNAPSHOT;
		enqueue(new CameraCommandMessage(msg, internalCallback));

		msg = Message.obtain();
		// This step runs even when an earlier step failed, because the queue sends the next
		// command after every reply, whatever its result.
		msg.what = IPCameraManager.REQUEST_TYPE_SWITCH_MODE;
		msg.arg1 = IPCameraManager.MOVIE_MODE;
		msg.arg2 = IPCameraManager.REQUEST_TYPE_SNAPSHOT;
		enqueue(new CameraCommandMessage(msg, internalCallback));
	}

	@Override
	public void snapPhotoModeShot(CameraCommandMessage.Callback callback, int mode) {
		// Sends only the snapshot step, without the two mode switches that snapshot adds around
		// it.
		Message msg = Message.obtain();

		msg.what = IPCameraManager.REQUEST_TYPE_SNAPSHOT;
		msg.arg1 = mode;
		msg.arg2 = IPCameraManager.REQUEST_TYPE_SNAPSHOT;

		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void startRecord(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();

		// arg2 is the request type reported back to the callback, and what selects the call in
		// sendCommand. Most commands set both to one value, while toggleRecording uses different
		// ones.
		msg.arg2 = IPCameraManager.REQUEST_TYPE_START_RECORD;
		msg.what = IPCameraManager.REQUEST_TYPE_START_RECORD;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void stopRecord(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();

		msg.arg2 = IPCameraManager.REQUEST_TYPE_STOP_RECORD;
		msg.what = IPCameraManager.REQUEST_TYPE_STOP_RECORD;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void isRecording(CameraCommandMessage.Callback callback) {
		// On success the callback gets the camera's string reply parsed as an int.
		Message msg = Message.obtain();

		msg.arg2 = IPCameraManager.REQUEST_TYPE_IS_RECORDING;
		msg.what = IPCameraManager.REQUEST_TYPE_IS_RECORDING;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void recordingSnapshot(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();
		msg.arg2 = IPCameraManager.REQUEST_TYPE_RECORDING_SNAPSHOT;
		msg.what = IPCameraManager.REQUEST_TYPE_RECORDING_SNAPSHOT;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void switchMode(CameraCommandMessage.Callback callback, int mode) {
		Message msg = Message.obtain();
		msg.arg2 = IPCameraManager.REQUEST_TYPE_SWITCH_MODE;
		msg.what = IPCameraManager.REQUEST_TYPE_SWITCH_MODE;
		// sendCommand passes arg1 on to IPCameraManager.switchMode.
		msg.arg1 = mode;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void getSDStatus(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();
		msg.arg2 = IPCameraManager.REQUEST_GET_SDCARD_STATUS;
		msg.what = IPCameraManager.REQUEST_GET_SDCARD_STATUS;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void getBatteryLevel(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();
		msg.arg2 = IPCameraManager.REQUEST_GET_BATTERY_LEVEL;
		msg.what = IPCameraManager.REQUEST_GET_BATTERY_LEVEL;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void getSDFreeSpace(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();

		msg.arg2 = IPCameraManager.REQUEST_GET_SDCARD_FREE_SPACE;
		msg.what = IPCameraManager.REQUEST_GET_SDCARD_FREE_SPACE;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void syncDate(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();

		msg.arg2 = IPCameraManager.REQUEST_TYPE_SYNC_DATE;
		msg.what = IPCameraManager.REQUEST_TYPE_SYNC_DATE;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void syncTime(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();

		msg.arg2 = IPCameraManager.REQUEST_TYPE_SYNC_TIME;
		msg.what = IPCameraManager.REQUEST_TYPE_SYNC_TIME;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void getVersion(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();

		msg.arg2 = IPCameraManager.REQUEST_GET_VERSION;
		msg.what = IPCameraManager.REQUEST_GET_VERSION;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void updateCam(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();

		msg.arg2 = IPCameraManager.REQUEST_UPDATE_CAM_FW;
		msg.what = IPCameraManager.REQUEST_UPDATE_CAM_FW;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void updateFCandOP(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();

		msg.arg2 = IPCameraManager.REQUEST_UPDATE_FC_AND_OP_FW;
		msg.what = IPCameraManager.REQUEST_UPDATE_FC_AND_OP_FW;
		enqueue(new CameraCommandMessage(msg, callback));
	}
	
	@Override
	public void getFlightStatus(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();

		msg.arg2 = IPCameraManager.REQUEST_GET_FLIGHT_STATUS;
		msg.what = IPCameraManager.REQUEST_GET_FLIGHT_STATUS;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void getSN(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();

		msg.arg2 = IPCameraManager.REQUEST_GET_SN;
		msg.what = IPCameraManager.REQUEST_GET_SN;
		// arg1 is set to 0, but sendCommand does not read it for this type.
		msg.arg1 = 0;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void setSN(String sn, CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();

		msg.arg2 = IPCameraManager.REQUEST_SET_SN;
		msg.what = IPCameraManager.REQUEST_SET_SN;
		// sendCommand casts obj back to String for IPCameraManager.setSN.
		msg.obj = sn;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void getTrim(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();

		msg.arg2 = IPCameraManager.REQUEST_GET_TRIM;
		msg.what = IPCameraManager.REQUEST_GET_TRIM;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void setTrim(CameraCommandMessage.Callback callback, String trim) {
		Message msg = Message.obtain();

		msg.arg2 = IPCameraManager.REQUEST_SET_TRIM;
		msg.what = IPCameraManager.REQUEST_SET_TRIM;
		msg.obj = trim;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void calibration(CameraCommandMessage.Callback callback, int type) {
		Message msg = Message.obtain();

		msg.arg2 = IPCameraManager.REQUEST_CALIBRATION;
		msg.what = IPCameraManager.REQUEST_CALIBRATION;
		// The calibration type travels in arg1 to IPCameraManager.calibration.
		msg.arg1 = type;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void recoverFile(CameraCommandMessage.Callback callback, String file) {
		Message msg = Message.obtain();

		msg.arg2 = IPCameraManager.REQUEST_TYPE_RECOVER_FILE;
		msg.what = IPCameraManager.REQUEST_TYPE_RECOVER_FILE;

		// The file name travels in obj and is cast back to String in sendCommand.
		msg.obj = file;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void deleteOneFile(CameraCommandMessage.Callback callback, String fileName) {
		Message msg = Message.obtain();

		msg.arg2 = IPCameraManager.REQUEST_DELETE_ONE_FILE;
		msg.what = IPCameraManager.REQUEST_DELETE_ONE_FILE;

		msg.obj = fileName;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public boolean deleteOneFileBlock(String fileName) {
		if (mIPCameraManager != null) {
			return mIPCameraManager.deleteOneFileBlock(fileName);
		} else {
			Log.e(TAG, "CameraCommand not started!");
		}
		return false;
	}

	@Override
	public void deleteAllFiles(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();

		msg.arg2 = IPCameraManager.REQUEST_DELETE_ALL_FILES;
		msg.what = IPCameraManager.REQUEST_DELETE_ALL_FILES;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	// Forwards the media file list to the queued caller and sends the next command.
	private InternalGetMediaFileCallback mInternalGetMediaFileCallback = new InternalGetMediaFileCallback();

	/**
	 * Does for GET_MEDIA_FILE what mInternalHandler does for every other command, because that
	 * result comes back through this callback instead of a Message.
	 */
	private class InternalGetMediaFileCallback implements
			IPCameraManager.GetMediaFileCallback {
		@Override
		public void MediaFileGot(String[] fileArray) {
			// The queue head is taken to be the media-file request. Its obj holds the caller's
			// GetMediaFileCallback, stored there by getMediaFile.
			CameraCommandMessage cc = dequeue();
			if (cc != null) {
				((IPCameraManager.GetMediaFileCallback) cc.mMessage.obj)
						.MediaFileGot(fileArray);
			} else {
				Log.e(TAG, "Exception! no message found in GetMediaFileCallback");
			}
			// send next.
			cc = mQueue.peek();
			if (null != cc) {
				Log.i(TAG, "next msg:" + cc.mMessage.what);
				sendCommand(cc);
			}
		}
	}

	@Override
	public void getMediaFile(IPCameraManager.GetMediaFileCallback callback) {
		Message msg = Message.obtain();
		msg.arg2 = IPCameraManager.REQUEST_GET_MEDIA_FILE;
		msg.what = IPCameraManager.REQUEST_GET_MEDIA_FILE;
		msg.obj = callback;
		enqueue(new CameraCommandMessage(msg, null));
	}

	@Override
	public void getMediaFile(@SuppressWarnings("unused") int fileCount,
			IPCameraManager.GetMediaFileCallback callback) {

		// fileCount is ignored, and the whole media list is requested.
		getMediaFile(callback);
	}

	/**
	 * Does nothing, so the callback is never called.
	 */
	@Override
	public void updateFirmware(CameraCommandMessage.Callback callback, String fileName) {
		// not supported.
	}

	@Override
	public void handShake(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();
		msg.arg2 = IPCameraManager.REQUEST_TYPE_HAND_SHAKE;
		msg.what = IPCameraManager.REQUEST_TYPE_HAND_SHAKE;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void goodbye(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();
		msg.arg2 = IPCameraManager.REQUEST_GOODBYE;
		msg.what = IPCameraManager.REQUEST_GOODBYE;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void getOpticTuneResult(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();
		msg.arg2 = IPCameraManager.REQUEST_GET_OPTIC_TUNE_RESULT;
		msg.what = IPCameraManager.REQUEST_GET_OPTIC_TUNE_RESULT;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void requestOpticTune(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();
		msg.arg2 = IPCameraManager.REQUEST_OPTIC_TUNE;
		msg.what = IPCameraManager.REQUEST_OPTIC_TUNE;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public IIPCameraSettings getIPCameraSettings() {
		// not supported.
		return null;
	}

	@Override
	public void toggleRecording(CameraCommandMessage.Callback callback) {
		// query the recording state first; the handler then starts or stops
		Message msg = Message.obtain();
		// what selects the IS_RECORDING call in sendCommand. arg2 REQUEST_TOGGLE_RECORD tells the
		// handler to follow up with start or stop instead of reporting the state.
		msg.what = IPCameraManager.REQUEST_TYPE_IS_RECORDING;
		msg.arg2 = IPCameraManager.REQUEST_TOGGLE_RECORD;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void sendEncrypt(CameraCommandMessage.Callback callback) {
		// Answers HTTP_RESULT_ERR at once on the calling thread, without queueing or sending
		// anything. The callback is used directly, so it must not be null.
		callback.onResponse(IPCameraManager.REQUEST_SEND_ENCRYPT, IPCameraManager.HTTP_RESULT_ERR, null);
	}

	@Override
	public void startDebug(CameraCommandMessage.Callback callback) {
		// Same immediate error answer as sendEncrypt, outside the queue.
		callback.onResponse(IPCameraManager.REQUEST_START_DEBUG, IPCameraManager.HTTP_RESULT_ERR, null);
	}

	@Override
	public void requestAttCalibration(String type, CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();
		msg.arg2 = IPCameraManager.REQUEST_ATT_CALIBRATION;
		msg.what = IPCameraManager.REQUEST_ATT_CALIBRATION;
		// The type string is passed as the first argument of
		// IPCameraManager.request_att_calibration.
		msg.obj = type;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void poweroff(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();
		msg.arg2 = IPCameraManager.REQUEST_POWEROFF;
		msg.what = IPCameraManager.REQUEST_POWEROFF;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void getCurrentMode(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();
		msg.arg2 = IPCameraManager.REQUEST_GET_CURRENT_MODE;
		msg.what = IPCameraManager.REQUEST_GET_CURRENT_MODE;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void setFreq(CameraCommandMessage.Callback callback, int freq) {
		Message msg = Message.obtain();
		msg.arg2 = IPCameraManager.REQUEST_CUSTOM_CMD;
		msg.what = IPCameraManager.REQUEST_CUSTOM_CMD;
		// APACHE_SET_NORESPONSE becomes the last argument of sendCustomCommand, and
		// REQUEST_CUSTOM_CMD the reported request type. For example, freq 5 gives the query
		// "?custom=1&cmd=3049&par=5".
		msg.arg1 = IPCameraManager.APACHE_SET_NORESPONSE;
		msg.obj = "?custom=1&cmd=3049&par=" + freq;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void getFCType(CameraCommandMessage.Callback callback) {
		// This and the next three methods send the same cmd query and differ only in par: none, 1,
		// 2 or 3. Each uses APACHE_GET and passes the raw result object to the callback.
		Message msg = Message.obtain();
		msg.arg2 = IPCameraManager.REQUEST_GET_FCTYPE;
		msg.what = IPCameraManager.REQUEST_GET_FCTYPE;
		msg.arg1 = IPCameraManager.APACHE_GET;
		msg.obj = "?custom=1&cmd=3038";
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void getFCLoaderVersion(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();
		msg.arg2 = IPCameraManager.REQUEST_GET_FCLD_VERSION;
		msg.what = IPCameraManager.REQUEST_GET_FCLD_VERSION;
		msg.arg1 = IPCameraManager.APACHE_GET;
		msg.obj = "?custom=1&cmd=3038&par=1";
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void getStatistics(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();
		msg.arg2 = IPCameraManager.REQUEST_GET_STATISTICS;
		msg.what = IPCameraManager.REQUEST_GET_STATISTICS;
		msg.arg1 = IPCameraManager.APACHE_GET;
		msg.obj = "?custom=1&cmd=3038&par=2";
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void resetStatistics(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();
		msg.arg2 = IPCameraManager.REQUEST_RESET_STATISTICS;
		msg.what = IPCameraManager.REQUEST_RESET_STATISTICS;
		msg.arg1 = IPCameraManager.APACHE_GET;
		msg.obj = "?custom=1&cmd=3038&par=3";
		enqueue(new CameraCommandMessage(msg, callback));
	}

	// do the queue
	private Queue<CameraCommandMessage> mQueue = new LinkedList<>();

	/**
	 * Logs the head, then removes and returns it, or null on an empty queue. Only the head is ever
	 * in flight, so the removed command is the one whose reply is being handled.
	 */
	private CameraCommandMessage dequeue() {
		CameraCommandMessage cc = mQueue.peek();
		if (cc != null) {
			Log.i(TAG, "dequeue: " + cc.toString());
		} else {
			Log.i(TAG, "dequeue:  null");
		}
		return mQueue.poll();
	}

	/**
	 * Sends at once only when the queue was empty, meaning nothing is awaiting a reply. Otherwise
	 * the command waits its turn. Example: three quick calls send the first immediately and the
	 * other two one per reply.
	 */
	private void enqueue(CameraCommandMessage cc) {
		if (mQueue.peek() == null) {
			mQueue.add(cc);
			sendCommand(cc);
		} else {
			mQueue.add(cc);
		}
		Log.i(TAG, "enqueue: " + cc.toString());
	}

	/**
	 * Replies from IPCameraManager arrive here through mInternalMessenger, on the Looper of the
	 * thread that built the singleton. Only HTTP_RESPONSE messages are expected.
	 */
	private Handler mInternalHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "receive msg:" + msg.toString());
			switch (msg.what) {
			case IPCameraManager.HTTP_RESPONSE: // command response
				// The head is removed before any routing, so even a reply that later fails a null
				// check or has an unknown type still moves the queue forward.
				CameraCommandMessage cc = dequeue();

				//send next
				CameraCommandMessage next = mQueue.peek();
				// The next command goes out before the current callback runs. A command queued
				// from that callback, such as the toggle follow-up, therefore lands behind any
				// commands already waiting.
				if (null != next) {
					Log.i(TAG, "next msg:" + next.mMessage.what);
					sendCommand(next);
				}

				// arg1 is the request type, arg2 the result (100 = ok)
				int response = msg.arg2;

				// Routing uses the request type reported in msg.arg1.
				switch (msg.arg1) {
				case IPCameraManager.REQUEST_TYPE_START_RECORD:
				case IPCameraManager.REQUEST_TYPE_STOP_RECORD:
					// Start and stop share one handler, which checks whether the command came from
					// a toggle.
					handleToggleRecordFinalResponse(msg, cc);
					break;

				case IPCameraManager.REQUEST_TYPE_IS_RECORDING:
					// A missing head, for example after stop, ends handleMessage here. The next
					// command was already sent above.
					if (cc == null) {
						Log.e(TAG,
								"Exception! REQUEST_TYPE_IS_RECORDING no message found in queue");
						return;
					}

					if (response == IPCameraManager.HTTP_RESULT_OK) {
						// This branch is skipped when the callback is null, so a toggle with no
						// callback never starts or stops recording.
						if (cc.mCallback != null) {
							// msg.obj must be a decimal string. For example, "1" gives 1 and
							// counts as recording, while "0" counts as not recording.
							int value = Integer.parseInt((String) msg.obj);
							// For a toggle, the state is not reported. A start or stop command is
							// queued instead, and the caller is answered when that command
							// finishes.
							if (cc.mMessage.arg2 == IPCameraManager.REQUEST_TOGGLE_RECORD) {
								handleToggleRecordResponse(cc, value > 0 ? true
										: false);
							} else {
								cc.mCallback.onResponse(cc.mMessage.arg2,
										IPCameraManager.HTTP_RESULT_OK, value);
							}

						}
					} else {
						// A failed state query also ends a toggle here, reporting
						// REQUEST_TOGGLE_RECORD with HTTP_RESULT_ERR.
						errorCallback(cc);
					}

					break;

				case IPCameraManager.REQUEST_TYPE_SNAPSHOT:
				case IPCameraManager.REQUEST_TYPE_SWITCH_MODE:
				case IPCameraManager.REQUEST_GET_SDCARD_FREE_SPACE:
				case IPCameraManager.REQUEST_GET_BATTERY_LEVEL:
				case IPCameraManager.REQUEST_DELETE_ONE_FILE:
				case IPCameraManager.REQUEST_DELETE_ALL_FILES:
				case IPCameraManager.REQUEST_TYPE_RECOVER_FILE:
				case IPCameraManager.REQUEST_TYPE_HAND_SHAKE:
				case IPCameraManager.REQUEST_CALIBRATION:
				case IPCameraManager.REQUEST_GET_SDCARD_STATUS:
				case IPCameraManager.REQUEST_SET_TRIM:
				case IPCameraManager.REQUEST_TYPE_SYNC_DATE:
				case IPCameraManager.REQUEST_TYPE_SYNC_TIME:
				case IPCameraManager.REQUEST_UPDATE_CAM_FW:
				case IPCameraManager.REQUEST_UPDATE_FC_AND_OP_FW:
				case IPCameraManager.REQUEST_POWEROFF:
				case IPCameraManager.REQUEST_GOODBYE:
				case IPCameraManager.REQUEST_TYPE_RECORDING_SNAPSHOT:
				case IPCameraManager.REQUEST_GET_CURRENT_MODE:
					// On success these types pass msg.obj through unchanged.
					handleCommonResponse(msg, cc);
					break;

				case IPCameraManager.REQUEST_GET_VERSION:
					if (cc == null) {
						Log.e(TAG,
								"Exception! REQUEST_GET_VERSION no message found in queue");
						return;
					}

					if (response == IPCameraManager.HTTP_RESULT_OK) {
						if (cc.mCallback != null) {
							// Only an ElanVersion result is passed on. Any other object is logged,
							// and the caller gets no callback.
							if (msg.obj instanceof IPCameraManager.ElanVersion) {
								IPCameraManager.ElanVersion ev = (IPCameraManager.ElanVersion) msg.obj;
								cc.mCallback.onResponse(cc.mMessage.arg2,
										IPCameraManager.HTTP_RESULT_OK, ev);
							} else {
								Log.e(TAG, "msg.obj is not ElanVersion");
							}
						}
					} else {
						errorCallback(cc);
					}
					break;

				case IPCameraManager.REQUEST_GET_FLIGHT_STATUS:
					if (cc == null) {
						Log.e(TAG,
								"Exception! REQUEST_GET_FLIGHT_STATUS no message found in queue");
						return;
					}

					if (response == IPCameraManager.HTTP_RESULT_OK) {
						if (cc.mCallback != null) {
							// Same type gate as the version reply, here for FlightStatus.
							if (msg.obj instanceof IPCameraManager.FlightStatus) {
								IPCameraManager.FlightStatus fs = (IPCameraManager.FlightStatus) msg.obj;
								cc.mCallback.onResponse(cc.mMessage.arg2,
										IPCameraManager.HTTP_RESULT_OK, fs);
							} else {
								Log.e(TAG, "msg.obj is not FlightStatus");
							}
						}
					} else {
						errorCallback(cc);
					}
					break;

				case IPCameraManager.REQUEST_GET_SN:
				case IPCameraManager.REQUEST_SET_SN:
					handleCommonResponse(msg, cc);
					break;

				case IPCameraManager.REQUEST_GET_TRIM:
				case IPCameraManager.REQUEST_OPTIC_TUNE:
				case IPCameraManager.REQUEST_GET_OPTIC_TUNE_RESULT:
				case IPCameraManager.REQUEST_ATT_CALIBRATION:
					if (cc == null) {
						Log.e(TAG,
								"Exception! REQUEST_GET_TRIM no message found in queue");
						return;
					}

					if (response == IPCameraManager.HTTP_RESULT_OK) {
						if (cc.mCallback != null) {
							// Optic tune, tune result and attitude calibration replies are
							// expected as TrimOffset too. Anything else is only logged, with no
							// callback.
							if (msg.obj instanceof IPCameraManager.TrimOffset) {
								IPCameraManager.TrimOffset to = (IPCameraManager.TrimOffset) msg.obj;
								cc.mCallback.onResponse(cc.mMessage.arg2,
										IPCameraManager.HTTP_RESULT_OK, to);
							} else {
								Log.e(TAG, "msg.obj is not TrimOffset");
							}
						}
					} else {
						errorCallback(cc);
					}
					break;

				case IPCameraManager.REQUEST_CUSTOM_CMD:
				case IPCameraManager.REQUEST_GET_FCTYPE:
				case IPCameraManager.REQUEST_GET_FCLD_VERSION:
				case IPCameraManager.REQUEST_GET_STATISTICS:
				case IPCameraManager.REQUEST_RESET_STATISTICS:
					if (cc == null) {
						Log.e(TAG,
								"Exception! no message found in queue");
						return;
					}

					if (response == IPCameraManager.HTTP_RESULT_OK) {
						if (cc.mCallback != null) {
							// Custom commands pass the raw result object through without any type
							// check.
							cc.mCallback.onResponse(cc.mMessage.arg2,
									IPCameraManager.HTTP_RESULT_OK, msg.obj);
						}
					} else {
						errorCallback(cc);
					}
					break;

				// Request types with no case are dropped silently, after the queue has already
				// moved on.
				default:
					break;

				}

				break;

			default:
				Log.e(TAG, "Should never receive other message");
				break;
			}

		}

		// Shared success and error path. On HTTP_RESULT_OK it passes msg.obj with the queued
		// command's arg2 as the request type; otherwise it calls errorCallback. A null callback is
		// skipped on success.
		private void handleCommonResponse(Message msg, CameraCommandMessage cc) {
			if (cc == null) {
				Log.e(TAG, "Exception! no message found in queue");
				return;
			}

			if (msg.arg2 == IPCameraManager.HTTP_RESULT_OK) {
				if (cc.mCallback != null) {
					cc.mCallback.onResponse(cc.mMessage.arg2,
							IPCameraManager.HTTP_RESULT_OK, msg.obj);
				}
			} else {
				errorCallback(cc);
			}
		}

		// Reports HTTP_RESULT_ERR with a null object. Each caller checks cc for null before
		// calling this method.
		private void errorCallback(CameraCommandMessage cc) {
			if (cc.mCallback != null) {
				cc.mCallback.onResponse(cc.mMessage.arg2,
						IPCameraManager.HTTP_RESULT_ERR, null);
			} else {
				Log.w(TAG, "no callback,error callback abort");
			}
		}

		// Queues the opposite of the current state, keeping the original callback and
		// REQUEST_TOGGLE_RECORD in arg2 so the final reply can be told apart from a plain start or
		// stop. Example: state true queues STOP_RECORD.
		private void handleToggleRecordResponse(
				final CameraCommandMessage checkCameraStatusCommand,
				Boolean currentRecordingState) {

			if (currentRecordingState) { // toggle recording from true to false
				Message newMessage = Message.obtain();
				newMessage.what = IPCameraManager.REQUEST_TYPE_STOP_RECORD;
				newMessage.arg2 = IPCameraManager.REQUEST_TOGGLE_RECORD;

				CameraCommandMessage newCommand = new CameraCommandMessage(newMessage,
						checkCameraStatusCommand.mCallback);
				enqueue(newCommand);
			} else { // toggle recording from false to true
				Message newMessage = Message.obtain();
				newMessage.what = IPCameraManager.REQUEST_TYPE_START_RECORD;
				newMessage.arg2 = IPCameraManager.REQUEST_TOGGLE_RECORD;

				CameraCommandMessage newCommand = new CameraCommandMessage(newMessage,
						checkCameraStatusCommand.mCallback);
				enqueue(newCommand);
			}
		}

		// For a toggle, reports the new state as a Boolean. Plain start and stop go to
		// handleCommonResponse instead.
		private void handleToggleRecordFinalResponse(Message msg,
				CameraCommandMessage cc) {

			if (cc == null) {
				Log.e(TAG, "Exception! no message found in queue");
				return;
			}

			if (cc.mMessage.arg2 == IPCameraManager.REQUEST_TOGGLE_RECORD) {

				if (msg.arg2 == IPCameraManager.HTTP_RESULT_OK) {
					if (cc.mCallback != null) {
						// msg.arg1 is the reply's request type, so it tells which command just
						// finished. Example: a successful START_RECORD reports true and
						// STOP_RECORD reports false.
						Boolean currentRecordingState = msg.arg1 == IPCameraManager.REQUEST_TYPE_START_RECORD ? true
								: false;
						cc.mCallback.onResponse(cc.mMessage.arg2,
								IPCameraManager.HTTP_RESULT_OK, currentRecordingState);
					}
				} else {
					errorCallback(cc);
				}
			} else {
				handleCommonResponse(msg, cc);
			}
		}

	};

	/**
	 * Declared after mInternalHandler, so that field is already set when this initializer runs.
	 * IPCameraManager posts its replies through this Messenger.
	 */
	private Messenger mInternalMessenger = new Messenger(mInternalHandler);

	private void sendCommand(CameraCommandMessage cc) {
		// Before start or after stop, nothing is sent. The command stays at the queue head, and
		// start sends it.
		if (mIPCameraManager == null) {
			Log.e(TAG, "Command has been stopped");
			return;
		}
		Log.i(TAG, "send cmd :" + cc.mMessage.what);
		// Each request type queued by this class has a case here. A new type without one would
		// stay unsent at the queue head and hold back every later command.
		switch (cc.mMessage.what) {
		case IPCameraManager.REQUEST_GET_VERSION:
			mIPCameraManager.getVersion(mInternalMessenger);
			break;

		case IPCameraManager.REQUEST_GET_TRIM:
			mIPCameraManager.getTrim(mInternalMessenger);
			break;

		case IPCameraManager.REQUEST_GET_SN:
			mIPCameraManager.getSN(mInternalMessenger);
			break;

		case IPCameraManager.REQUEST_GET_MEDIA_FILE:
			// Media files reply through mInternalGetMediaFileCallback, not through the Messenger.
			mIPCameraManager.getMediaFile(mInternalGetMediaFileCallback);
			break;

		case IPCameraManager.REQUEST_TYPE_START_RECORD:
			mIPCameraManager.startRecord(mInternalMessenger);
			break;

		case IPCameraManager.REQUEST_TYPE_STOP_RECORD:
			mIPCameraManager.stopRecord(mInternalMessenger);
			break;

		case IPCameraManager.REQUEST_TYPE_IS_RECORDING:
			mIPCameraManager.isRecording(mInternalMessenger);
			break;

		case IPCameraManager.REQUEST_TYPE_SNAPSHOT:
			mIPCameraManager.snapShot(mInternalMessenger, cc.mMessage.arg1);
			break;

		case IPCameraManager.REQUEST_TYPE_RECORDING_SNAPSHOT:
			mIPCameraManager.recordingSnapshot(mInternalMessenger);
			break;

		case IPCameraManager.REQUEST_TYPE_SWITCH_MODE:
			mIPCameraManager.switchMode(mInternalMessenger, cc.mMessage.arg1);
			break;

		case IPCameraManager.REQUEST_GET_SDCARD_STATUS:
			mIPCameraManager.getSDCardStatus(mInternalMessenger);
			break;

		case IPCameraManager.REQUEST_GET_BATTERY_LEVEL:
			mIPCameraManager.getBatteryLevel(mInternalMessenger);
			break;

		case IPCameraManager.REQUEST_GET_SDCARD_FREE_SPACE:
			mIPCameraManager.getSDCardFreeSpace(mInternalMessenger);
			break;

		case IPCameraManager.REQUEST_TYPE_SYNC_DATE:
			mIPCameraManager.syncDate(mInternalMessenger);
			break;

		case IPCameraManager.REQUEST_TYPE_SYNC_TIME:
			mIPCameraManager.syncTime(mInternalMessenger);
			break;

		case IPCameraManager.REQUEST_GET_FLIGHT_STATUS:
			mIPCameraManager.getFlightStatus(mInternalMessenger);
			break;

		case IPCameraManager.REQUEST_UPDATE_CAM_FW:
			mIPCameraManager.updateCAM(mInternalMessenger);
			break;

		case IPCameraManager.REQUEST_UPDATE_FC_AND_OP_FW:
			mIPCameraManager.updateFCandOP(mInternalMessenger);
			break;

		case IPCameraManager.REQUEST_SET_SN:
			mIPCameraManager.setSN(mInternalMessenger, (String) cc.mMessage.obj);
			break;

		case IPCameraManager.REQUEST_SET_TRIM:
			mIPCameraManager
					.setTrim(mInternalMessenger, (String) cc.mMessage.obj);
			break;

		case IPCameraManager.REQUEST_CALIBRATION:
			mIPCameraManager.calibration(mInternalMessenger, cc.mMessage.arg1);
			break;

		case IPCameraManager.REQUEST_DELETE_ONE_FILE:
			mIPCameraManager.deleteOneFile(mInternalMessenger,
					(String) cc.mMessage.obj);
			break;

		case IPCameraManager.REQUEST_DELETE_ALL_FILES:
			mIPCameraManager.deleteAllFiles(mInternalMessenger);
			break;

		case IPCameraManager.REQUEST_TYPE_HAND_SHAKE:
			mIPCameraManager.handShake(mInternalMessenger);
			break;

		case IPCameraManager.REQUEST_GOODBYE:
			mIPCameraManager.request_goodbye(mInternalMessenger);
			break;

		case IPCameraManager.REQUEST_GET_OPTIC_TUNE_RESULT:
			mIPCameraManager.get_optic_tune_result(mInternalMessenger);
			break;

		case IPCameraManager.REQUEST_OPTIC_TUNE:
			mIPCameraManager.request_optic_tune(mInternalMessenger);
			break;

		case IPCameraManager.REQUEST_ATT_CALIBRATION:
			mIPCameraManager.request_att_calibration((String) cc.mMessage.obj,
					mInternalMessenger);
			break;

		case IPCameraManager.REQUEST_POWEROFF:
			mIPCameraManager.poweroff(mInternalMessenger);
			break;

		case IPCameraManager.REQUEST_GET_CURRENT_MODE:
			mIPCameraManager.getCurrentMode(mInternalMessenger);
			break;

		case IPCameraManager.REQUEST_TYPE_RECOVER_FILE:
			mIPCameraManager.recoverFile(mInternalMessenger,
					(String) cc.mMessage.obj);
			break;

		case IPCameraManager.REQUEST_CUSTOM_CMD:
		case IPCameraManager.REQUEST_GET_FCTYPE:
		case IPCameraManager.REQUEST_GET_FCLD_VERSION:
		case IPCameraManager.REQUEST_GET_STATISTICS:
		case IPCameraManager.REQUEST_RESET_STATISTICS:
			// obj is the query string, arg2 the request type to report back and arg1 the APACHE
			// mode chosen by the calling method.
			mIPCameraManager.sendCustomCommand((String) cc.mMessage.obj,
					mInternalMessenger, cc.mMessage.arg2, cc.mMessage.arg1);
			break;

		default:
			break;

		}

	}

}
