/*
 * Deferred replies that an MR100Command completes once camera information is available. Each
 * subclass keeps the Callback to answer, reads the CameraInfo passed to run, and replies through
 * cmd.replyCmd. When info is null, the SD and recording checks reply with HTTP_RESULT_ERR. The two
 * mode operations write cmd.mIPCameraMode, which is state shared on the command object, and force
 * it to MOVIE_MODE whenever info reports recording.
 */
package com.dalrorio.IPCameraManager;

import android.util.Log;

import com.dalrorio.IPCameraManager.CameraCommandMessage.Callback;
import com.dalrorio.IPCameraManager.mr100.CameraInfo;

/* Result codes: 100 = ok, 101 = denied. Mode 1 = record mode. */
public abstract class FutureOperation {
	/**
	 * The callback that receives the single reply produced by run.
	 */
	Callback replyTo;
	FutureOperation(Callback replyTo) {
		this.replyTo = replyTo;
	}
	
	abstract public void run(MR100Command cmd,CameraInfo info);
	
	public static class SwitchModeOperation extends FutureOperation {
		private int mode;

		SwitchModeOperation(Callback replyTo, int mode) {
			super(replyTo);
			this.mode = mode;
		}

		@Override
		public void run(MR100Command cmd,CameraInfo info) {
			if (cmd.mIPCameraMode != mode) {
				cmd.mIPCameraMode = mode;
			}
			// The mode stored just above can be overridden. For example, a request for another
			// mode made while info reports recording replies with MOVIE_MODE, and leaves
			// MOVIE_MODE stored.
			if (info != null && cmd.mIPCameraMode != IPCameraManager.MOVIE_MODE) {
				if (info.isRecording())
					cmd.mIPCameraMode = IPCameraManager.MOVIE_MODE;
			}

			cmd.replyCmd(replyTo, IPCameraManager.REQUEST_TYPE_SWITCH_MODE,
					IPCameraManager.HTTP_RESULT_OK, cmd.mIPCameraMode);
		}

	}
	public static class getCurrentModeOperation extends FutureOperation {
		getCurrentModeOperation(Callback replyTo) {
			super(replyTo);
		}

		@Override
		public void run(MR100Command cmd,CameraInfo info) {
			if (info != null && cmd.mIPCameraMode != IPCameraManager.MOVIE_MODE) {
				if (info.isRecording())
					cmd.mIPCameraMode = IPCameraManager.MOVIE_MODE;
			}
			
			cmd.replyCmd(replyTo, IPCameraManager.REQUEST_GET_CURRENT_MODE,
					IPCameraManager.HTTP_RESULT_OK, cmd.mIPCameraMode);
		}

	}
	public static class SDFreeSpaceOperation extends FutureOperation {
		SDFreeSpaceOperation(Callback replyTo) {
			super(replyTo);
		}
		@Override
		public void run(MR100Command cmd,CameraInfo info) {
			// A size is reported only when the status equals the plug-in ordinal; any other
			// status, or missing info, gives HTTP_RESULT_ERR with a null payload.
			if (info != null && info.getStatus() == CameraInfo.STS_SD.STS_SD_PLUG_IN.ordinal()) {
				IPCameraManager.SDSpace space = new IPCameraManager.SDSpace(info.getSdcardTotalSpace(), info.getSdcardFreeSpace());
				cmd.replyCmd(replyTo, IPCameraManager.REQUEST_GET_SDCARD_FREE_SPACE,
						IPCameraManager.HTTP_RESULT_OK, space);
			} else {
				cmd.replyCmd(replyTo, IPCameraManager.REQUEST_GET_SDCARD_FREE_SPACE,
						IPCameraManager.HTTP_RESULT_ERR, null);
			}
		}

	}

	public static class SDStatusOperation extends FutureOperation {
		SDStatusOperation(Callback replyTo) {
			super(replyTo);
		}

		@Override
		public void run(MR100Command cmd,CameraInfo info) {
			if (info != null) {
				// The payload is true when the card is not plugged in, and false when it is.
				cmd.replyCmd(replyTo, IPCameraManager.REQUEST_GET_SDCARD_STATUS,
						IPCameraManager.HTTP_RESULT_OK,
						info.getStatus() != CameraInfo.STS_SD.STS_SD_PLUG_IN.ordinal());		
			} else {
					cmd.replyCmd(replyTo, IPCameraManager.REQUEST_GET_SDCARD_STATUS,
							IPCameraManager.HTTP_RESULT_ERR, null);		
			}
		}

	}
	
	public static class isRecordingOperation extends FutureOperation {
		isRecordingOperation(Callback replyTo) {
			super(replyTo);
		}

		@Override
		public void run(MR100Command cmd,CameraInfo info) {
			if (info != null) {
				int seconds = 0;
				if (info.isRecording())
				{
					// The start time is treated as milliseconds on the same clock as
					// System.currentTimeMillis. For example, 90,500 ms elapsed gives 90, because
					// the division truncates. When the camera is not recording, the payload stays
					// 0.
					seconds = (int)((System.currentTimeMillis() - info.getRecordStartTime())/1000);
					Log.d("WJJ100", "Set record time: " + seconds);
				}

				cmd.replyCmd(replyTo, IPCameraManager.REQUEST_TYPE_IS_RECORDING, IPCameraManager.HTTP_RESULT_OK,
						seconds);
			} else {
				cmd.replyCmd(replyTo, IPCameraManager.REQUEST_TYPE_IS_RECORDING, IPCameraManager.HTTP_RESULT_ERR,
						null);
			}
		}

	}
}
