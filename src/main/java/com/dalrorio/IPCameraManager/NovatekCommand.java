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
	private IPCameraManager mIPCameraManager;
	private static NovatekCommand mInstance;

	private NovatekCommand() {
	}

	public static NovatekCommand getInstance() {
		// mInstance is shared, so all callers share its manager and queue.
		if (mInstance == null) {
			mInstance = new NovatekCommand();
		}
		return mInstance;
	}

	// Collects STEP responses and reports a single result to the owner.
	private static class InternalCallback implements
			CameraCommandMessage.Callback {
		private CameraCommandMessage.Callback mOwner;
		private final int STEP;
		private int mCounter = 0;
		private boolean errInProcess;

		public InternalCallback(CameraCommandMessage.Callback owner, int step) {
			if (null == owner) {
				throw new NullPointerException("owner must be set");
			}
			mOwner = owner;
			STEP = step;
		}

		@Override
		public void onResponse(int request_type, int response_type, Object obj) {
			// Every response counts toward STEP, whatever its type. The owner is called once, when
			// the count reaches STEP. Responses after that only raise the counter. One 101
			// anywhere makes the final result 101. On success, obj and request_type come from the
			// last response.
			mCounter++;

			// 101 = error, 100 = ok
			if (response_type == 101) {
				errInProcess = true;
			}

			if (mCounter == STEP) {

				if (errInProcess) {
					mOwner.onResponse(request_type, 101, null);
				} else {
					mOwner.onResponse(request_type, 100, obj);
				}
			}
		}

	}

	@Override
	public String serverPath() {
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
		return IPCameraManager.FILE_MOVIE_PATH + file;
	}

	@Override
	public String saved_photoPath(String file) {
		return IPCameraManager.FILE_PHOTO_PATH + file;
	}

	@Override
	public String thumbnail_videoPath(String file) {
		// The query is appended to the movie file path to request its thumbnail rather than the
		// file.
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
			mIPCameraManager = IPCameraManager.getIPCameraManager(context, 100);
			if (mQueue.peek() != null) {
				sendCommand(mQueue.peek());
			}
		}
	}

	@SuppressWarnings("unused")
	@Override
	public void start(Context context, String serverAddress) {
		// serverAddress is not used.
		start(context);
	}

	@Override
	public void stop() {
		if (mIPCameraManager != null) {
			mIPCameraManager.finish();
			mIPCameraManager = null;
		}
		// Queued commands are dropped without any callback. The next start creates a new manager.
		mQueue.clear();
	}

	@Override
	public void snapshot(final CameraCommandMessage.Callback callback, int mode) {

		// switch mode, take the snapshot, then switch back
		InternalCallback internalCallback = new InternalCallback(callback, 3);
		Message msg = Message.obtain();
		msg.what = 6;
		msg.arg1 = 0;
		msg.arg2 = 1;
		enqueue(new CameraCommandMessage(msg, internalCallback));

		msg = Message.obtain();
		msg.what = 1;
		msg.arg1 = mode;
		msg.arg2 = 1;
		enqueue(new CameraCommandMessage(msg, internalCallback));

		msg = Message.obtain();
		msg.what = 6;
		msg.arg1 = 1;
		msg.arg2 = 1;
		enqueue(new CameraCommandMessage(msg, internalCallback));
	}

	@Override
	public void snapPhotoModeShot(CameraCommandMessage.Callback callback, int mode) {
		Message msg = Message.obtain();

		msg.what = 1;
		msg.arg1 = mode;
		msg.arg2 = 1;

		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void startRecord(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();

		msg.arg2 = 3;
		msg.what = 3;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void stopRecord(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();

		msg.arg2 = 4;
		msg.what = 4;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void isRecording(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();

		msg.arg2 = 5;
		msg.what = 5;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void recordingSnapshot(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();
		msg.arg2 = 33;
		msg.what = 33;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void switchMode(CameraCommandMessage.Callback callback, int mode) {
		Message msg = Message.obtain();
		msg.arg2 = 6;
		msg.what = 6;
		msg.arg1 = mode;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void getSDStatus(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();
		msg.arg2 = 19;
		msg.what = 19;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void getBatteryLevel(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();
		msg.arg2 = 10;
		msg.what = 10;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void getSDFreeSpace(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();

		msg.arg2 = 9;
		msg.what = 9;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void syncDate(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();

		msg.arg2 = 22;
		msg.what = 22;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void syncTime(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();

		msg.arg2 = 23;
		msg.what = 23;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void getVersion(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();

		msg.arg2 = 8;
		msg.what = 8;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void updateCam(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();

		msg.arg2 = 29;
		msg.what = 29;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void updateFCandOP(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();

		msg.arg2 = 30;
		msg.what = 30;
		enqueue(new CameraCommandMessage(msg, callback));
	}
	
	@Override
	public void getFlightStatus(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();

		msg.arg2 = 14;
		msg.what = 14;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void getSN(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();

		msg.arg2 = 17;
		msg.what = 17;
		msg.arg1 = 0;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void setSN(String sn, CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();

		msg.arg2 = 24;
		msg.what = 24;
		msg.obj = sn;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void getTrim(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();

		msg.arg2 = 20;
		msg.what = 20;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void setTrim(CameraCommandMessage.Callback callback, String trim) {
		Message msg = Message.obtain();

		msg.arg2 = 21;
		msg.what = 21;
		msg.obj = trim;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void calibration(CameraCommandMessage.Callback callback, int type) {
		Message msg = Message.obtain();

		msg.arg2 = 18;
		msg.what = 18;
		msg.arg1 = type;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void recoverFile(CameraCommandMessage.Callback callback, String file) {
		Message msg = Message.obtain();

		msg.arg2 = 15;
		msg.what = 15;

		msg.obj = file;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void deleteOneFile(CameraCommandMessage.Callback callback, String fileName) {
		Message msg = Message.obtain();

		msg.arg2 = 12;
		msg.what = 12;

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

		msg.arg2 = 13;
		msg.what = 13;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	// Forwards the media file list to the queued caller and sends the next command.
	private InternalGetMediaFileCallback mInternalGetMediaFileCallback = new InternalGetMediaFileCallback();

	private class InternalGetMediaFileCallback implements
			IPCameraManager.GetMediaFileCallback {
		@Override
		public void MediaFileGot(String[] fileArray) {
			// Media file lists arrive through this callback, not the Messenger, so this path must
			// dequeue and send the next command itself. It expects the head to be the what 11
			// command whose obj holds the caller's GetMediaFileCallback.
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
		msg.arg2 = 11;
		msg.what = 11;
		// The caller's callback is carried in obj and mCallback is null. Results come back through
		// InternalGetMediaFileCallback.
		msg.obj = callback;
		enqueue(new CameraCommandMessage(msg, null));
	}

	@Override
	public void getMediaFile(@SuppressWarnings("unused") int fileCount,
			IPCameraManager.GetMediaFileCallback callback) {

		// fileCount is not used; the full list is requested.
		getMediaFile(callback);
	}

	@Override
	public void updateFirmware(CameraCommandMessage.Callback callback, String fileName) {
		// not supported.
	}

	@Override
	public void handShake(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();
		msg.arg2 = 16;
		msg.what = 16;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void goodbye(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();
		msg.arg2 = 32;
		msg.what = 32;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void getOpticTuneResult(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();
		msg.arg2 = 26;
		msg.what = 26;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void requestOpticTune(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();
		msg.arg2 = 25;
		msg.what = 25;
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
		// what selects the isRecording request that is sent. arg2 27 is the request type the
		// caller sees, and it marks the toggle flow in the handler.
		msg.what = 5;
		msg.arg2 = 27;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void sendEncrypt(CameraCommandMessage.Callback callback) {
		// Not supported: failure (101) is reported at once without queuing. callback must be
		// non-null.
		callback.onResponse(41, 101, null);
	}

	@Override
	public void startDebug(CameraCommandMessage.Callback callback) {
		callback.onResponse(42, 101, null);
	}

	@Override
	public void requestAttCalibration(String type, CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();
		msg.arg2 = 28;
		msg.what = 28;
		msg.obj = type;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void poweroff(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();
		msg.arg2 = 31;
		msg.what = 31;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void getCurrentMode(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();
		msg.arg2 = 34;
		msg.what = 34;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void setFreq(CameraCommandMessage.Callback callback, int freq) {
		Message msg = Message.obtain();
		msg.arg2 = 35;
		msg.what = 35;
		msg.arg1 = 302;
		// freq is appended as the par value. For example, freq 5 gives "?custom=1&cmd=3049&par=5".
		msg.obj = "?custom=1&cmd=3049&par=" + freq;
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void getFCType(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();
		msg.arg2 = 36;
		msg.what = 36;
		msg.arg1 = 301;
		msg.obj = "?custom=1&cmd=3038";
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void getFCLoaderVersion(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();
		msg.arg2 = 37;
		msg.what = 37;
		msg.arg1 = 301;
		msg.obj = "?custom=1&cmd=3038&par=1";
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void getStatistics(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();
		msg.arg2 = 38;
		msg.what = 38;
		msg.arg1 = 301;
		msg.obj = "?custom=1&cmd=3038&par=2";
		enqueue(new CameraCommandMessage(msg, callback));
	}

	@Override
	public void resetStatistics(CameraCommandMessage.Callback callback) {
		Message msg = Message.obtain();
		msg.arg2 = 39;
		msg.what = 39;
		msg.arg1 = 301;
		msg.obj = "?custom=1&cmd=3038&par=3";
		enqueue(new CameraCommandMessage(msg, callback));
	}

	// do the queue
	private Queue<CameraCommandMessage> mQueue = new LinkedList<>();

	private CameraCommandMessage dequeue() {
		// peek serves only the log. poll removes and returns the same head, or null on an empty
		// queue.
		CameraCommandMessage cc = mQueue.peek();
		if (cc != null) {
			Log.i(TAG, "dequeue: " + cc.toString());
		} else {
			Log.i(TAG, "dequeue:  null");
		}
		return mQueue.poll();
	}

	/**
	 * The head of mQueue is the command in flight. A command is sent here only when the queue was
	 * empty. Otherwise it waits until the response to the command ahead of it dequeues that one
	 * and sends the next. Each sent command must get exactly one response, or every later command
	 * keeps waiting.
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

	private Handler mInternalHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "receive msg:" + msg.toString());
			switch (msg.what) {
			case 1: // command response
				// The response is matched to the queue head, not by request type, so responses
				// must arrive in send order. The next command is sent before the callback runs. A
				// callback that enqueues or throws therefore does not hold up the queue.
				CameraCommandMessage cc = dequeue();

				//send next
				CameraCommandMessage next = mQueue.peek();
				if (null != next) {
					Log.i(TAG, "next msg:" + next.mMessage.what);
					sendCommand(next);
				}

				// arg1 is the request type, arg2 the result (100 = ok)
				int response = msg.arg2;

				switch (msg.arg1) {
				case 3:
				case 4:
					handleToggleRecordFinalResponse(msg, cc);
					break;

				case 5:
					if (cc == null) {
						Log.e(TAG,
								"Exception! REQUEST_TYPE_IS_RECORDING no message found in queue");
						return;
					}

					if (response == 100) {
						if (cc.mCallback != null) {
							int value = Integer.parseInt((String) msg.obj);
							// arg2 27 marks a toggle started by toggleRecording, so this queues a
							// start or stop instead of reporting. msg.obj must be a decimal
							// string; anything else makes parseInt throw NumberFormatException. A
							// value above 0 counts as recording.
							if (cc.mMessage.arg2 == 27) {
								handleToggleRecordResponse(cc, value > 0 ? true
										: false);
							} else {
								cc.mCallback.onResponse(cc.mMessage.arg2,
										100, value);
							}

						}
					} else {
						errorCallback(cc);
					}

					break;

				case 1:
				case 6:
				case 9:
				case 10:
				case 12:
				case 13:
				case 15:
				case 16:
				case 18:
				case 19:
				case 21:
				case 22:
				case 23:
				case 29:
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
					handleCommonResponse(msg, cc);
					break;

				case 8:
					if (cc == null) {
						Log.e(TAG,
								"Exception! REQUEST_GET_VERSION no message found in queue");
						return;
					}

					if (response == 100) {
						if (cc.mCallback != null) {
							// On success with an obj of another type, only a log line is written
							// and the callback is never called. The flight status and trim cases
							// below behave the same way.
							if (msg.obj instanceof IPCameraManager.ElanVersion) {
								IPCameraManager.ElanVersion ev = (IPCameraManager.ElanVersion) msg.obj;
								cc.mCallback.onResponse(cc.mMessage.arg2,
										100, ev);
							} else {
								Log.e(TAG, "msg.obj is not ElanVersion");
							}
						}
					} else {
						errorCallback(cc);
					}
					break;

				case 14:
					if (cc == null) {
						Log.e(TAG,
								"Exception! REQUEST_GET_FLIGHT_STATUS no message found in queue");
						return;
					}

					if (response == 100) {
						if (cc.mCallback != null) {
							if (msg.obj instanceof IPCameraManager.FlightStatus) {
								IPCameraManager.FlightStatus fs = (IPCameraManager.FlightStatus) msg.obj;
								cc.mCallback.onResponse(cc.mMessage.arg2,
										100, fs);
							} else {
								Log.e(TAG, "msg.obj is not FlightStatus");
							}
						}
					} else {
						errorCallback(cc);
					}
					break;

				case 17:
				case 24:
					handleCommonResponse(msg, cc);
					break;

				case 20:
				case 25:
				case 26:
				case 28:
					if (cc == null) {
						Log.e(TAG,
								"Exception! REQUEST_GET_TRIM no message found in queue");
						return;
					}

					if (response == 100) {
						if (cc.mCallback != null) {
							if (msg.obj instanceof IPCameraManager.TrimOffset) {
								IPCameraManager.TrimOffset to = (IPCameraManager.TrimOffset) msg.obj;
								cc.mCallback.onResponse(cc.mMessage.arg2,
										100, to);
							} else {
								Log.e(TAG, "msg.obj is not TrimOffset");
							}
						}
					} else {
						errorCallback(cc);
					}
					break;

				case 35:
				case 36:
				case 37:
				case 38:
				case 39:
					if (cc == null) {
						Log.e(TAG,
								"Exception! no message found in queue");
						return;
					}

					if (response == 100) {
						if (cc.mCallback != null) {
							cc.mCallback.onResponse(cc.mMessage.arg2,
									100, msg.obj);
						}
					} else {
						errorCallback(cc);
					}
					break;

				default:
					break;

				}

				break;

			default:
				// Only what 1 is expected. Other messages are logged and do not advance the queue.
				Log.e(TAG, "Should never receive other message");
				break;
			}

		}

		private void handleCommonResponse(Message msg, CameraCommandMessage cc) {
			if (cc == null) {
				Log.e(TAG, "Exception! no message found in queue");
				return;
			}

			if (msg.arg2 == 100) {
				if (cc.mCallback != null) {
					cc.mCallback.onResponse(cc.mMessage.arg2,
							100, msg.obj);
				}
			} else {
				errorCallback(cc);
			}
		}

		private void errorCallback(CameraCommandMessage cc) {
			if (cc.mCallback != null) {
				cc.mCallback.onResponse(cc.mMessage.arg2,
						101, null);
			} else {
				Log.w(TAG, "no callback,error callback abort");
			}
		}

		// Queues stop (4) when recording, else start (3). The new command keeps arg2 27 and the
		// original callback, so its response goes through handleToggleRecordFinalResponse. The
		// status command has already been dequeued, so on an empty queue the new command is sent
		// at once.
		private void handleToggleRecordResponse(
				final CameraCommandMessage checkCameraStatusCommand,
				Boolean currentRecordingState) {

			if (currentRecordingState) { // toggle recording from true to false
				Message newMessage = Message.obtain();
				newMessage.what = 4;
				newMessage.arg2 = 27;

				CameraCommandMessage newCommand = new CameraCommandMessage(newMessage,
						checkCameraStatusCommand.mCallback);
				enqueue(newCommand);
			} else { // toggle recording from false to true
				Message newMessage = Message.obtain();
				newMessage.what = 3;
				newMessage.arg2 = 27;

				CameraCommandMessage newCommand = new CameraCommandMessage(newMessage,
						checkCameraStatusCommand.mCallback);
				enqueue(newCommand);
			}
		}

		private void handleToggleRecordFinalResponse(Message msg,
				CameraCommandMessage cc) {

			if (cc == null) {
				Log.e(TAG, "Exception! no message found in queue");
				return;
			}

			// For a toggle, the caller gets the new recording state. That is true after a
			// successful start (request type 3) and false after a stop. Plain start and stop calls
			// take the common path.
			if (cc.mMessage.arg2 == 27) {

				if (msg.arg2 == 100) {
					if (cc.mCallback != null) {
						Boolean currentRecordingState = msg.arg1 == 3 ? true
								: false;
						cc.mCallback.onResponse(cc.mMessage.arg2,
								100, currentRecordingState);
					}
				} else {
					errorCallback(cc);
				}
			} else {
				handleCommonResponse(msg, cc);
			}
		}

	};

	private Messenger mInternalMessenger = new Messenger(mInternalHandler);

	private void sendCommand(CameraCommandMessage cc) {
		// Before start or after stop, nothing is sent. The command stays at the queue head, and
		// start sends it.
		if (mIPCameraManager == null) {
			Log.e(TAG, "Command has been stopped");
			return;
		}
		Log.i(TAG, "send cmd :" + cc.mMessage.what);
		switch (cc.mMessage.what) {
		case 8:
			mIPCameraManager.getVersion(mInternalMessenger);
			break;

		case 20:
			mIPCameraManager.getTrim(mInternalMessenger);
			break;

		case 17:
			mIPCameraManager.getSN(mInternalMessenger);
			break;

		case 11:
			mIPCameraManager.getMediaFile(mInternalGetMediaFileCallback);
			break;

		case 3:
			mIPCameraManager.startRecord(mInternalMessenger);
			break;

		case 4:
			mIPCameraManager.stopRecord(mInternalMessenger);
			break;

		case 5:
			mIPCameraManager.isRecording(mInternalMessenger);
			break;

		case 1:
			mIPCameraManager.snapShot(mInternalMessenger, cc.mMessage.arg1);
			break;

		case 33:
			mIPCameraManager.recordingSnapshot(mInternalMessenger);
			break;

		case 6:
			mIPCameraManager.swichMode(mInternalMessenger, cc.mMessage.arg1);
			break;

		case 19:
			mIPCameraManager.getSDCardStatus(mInternalMessenger);
			break;

		case 10:
			mIPCameraManager.getBatteryLevel(mInternalMessenger);
			break;

		case 9:
			mIPCameraManager.getSDCardFreeSpace(mInternalMessenger);
			break;

		case 22:
			mIPCameraManager.syncDate(mInternalMessenger);
			break;

		case 23:
			mIPCameraManager.syncTime(mInternalMessenger);
			break;

		case 14:
			mIPCameraManager.getFlightStatus(mInternalMessenger);
			break;

		case 29:
			mIPCameraManager.updateCAM(mInternalMessenger);
			break;

		case 30:
			mIPCameraManager.updateFCandOP(mInternalMessenger);
			break;

		case 24:
			mIPCameraManager.setSN(mInternalMessenger, (String) cc.mMessage.obj);
			break;

		case 21:
			mIPCameraManager
					.setTrim(mInternalMessenger, (String) cc.mMessage.obj);
			break;

		case 18:
			mIPCameraManager.calibration(mInternalMessenger, cc.mMessage.arg1);
			break;

		case 12:
			mIPCameraManager.deleteOneFile(mInternalMessenger,
					(String) cc.mMessage.obj);
			break;

		case 13:
			mIPCameraManager.deleteAllFiles(mInternalMessenger);
			break;

		case 16:
			mIPCameraManager.handShake(mInternalMessenger);
			break;

		case 32:
			mIPCameraManager.request_goodbye(mInternalMessenger);
			break;

		case 26:
			mIPCameraManager.get_optic_tune_result(mInternalMessenger);
			break;

		case 25:
			mIPCameraManager.request_optic_tune(mInternalMessenger);
			break;

		case 28:
			mIPCameraManager.request_att_calibration((String) cc.mMessage.obj,
					mInternalMessenger);
			break;

		case 31:
			mIPCameraManager.poweroff(mInternalMessenger);
			break;

		case 34:
			mIPCameraManager.getCurrentMode(mInternalMessenger);
			break;

		case 15:
			mIPCameraManager.recoverFile(mInternalMessenger,
					(String) cc.mMessage.obj);
			break;

		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
			// The query string in obj is passed through with arg2 as the request type. arg1 is the
			// value set by the calling method (301 or 302).
			mIPCameraManager.sendCustomCommand((String) cc.mMessage.obj,
					mInternalMessenger, cc.mMessage.arg2, cc.mMessage.arg1);
			break;

		default:
			break;

		}

	}

}
