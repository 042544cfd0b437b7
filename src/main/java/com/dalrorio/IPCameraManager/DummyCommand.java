/*
 * Stands in for a camera without talking to any device. Every callback method calls onResponse, or
 * MediaFileGot, before it returns, on the caller's thread, and ignores its other arguments.
 * Payloads are null except in two cases: isRecording passes false, and the media listing passes an
 * empty array. The path getters return empty strings, deleteOneFileBlock returns false,
 * getIPCameraSettings returns null, and start and stop do nothing. A null callback makes any
 * callback method throw NullPointerException.
 */
package com.dalrorio.IPCameraManager;

import android.content.Context;

import com.dalrorio.IPCameraManager.CameraCommandFactory.CameraCommand;
import com.dalrorio.IPCameraManager.CameraCommandMessage.Callback;
import com.dalrorio.IPCameraManager.IPCameraManager.GetMediaFileCallback;

/* Every command is answered with result code 101 (denied). */
public class DummyCommand implements CameraCommand {

	/**
	 * Because the reply is delivered inside this call, any state the caller sets only after
	 * calling snapshot is not yet set when onResponse runs.
	 */
	@Override
	public void snapshot(Callback callback, int count) {
		callback.onResponse(IPCameraManager.REQUEST_TYPE_SNAPSHOT,
				IPCameraManager.HTTP_RESULT_ERR, null);
	}

	/**
	 * Replies with the REQUEST_TYPE_SNAPSHOT code, not a code of its own, so a callback that
	 * switches on cmd cannot tell this reply from a snapshot reply.
	 */
	@Override
	public void snapPhotoModeShot(Callback callback, int count) {
		callback.onResponse(IPCameraManager.REQUEST_TYPE_SNAPSHOT,
				IPCameraManager.HTTP_RESULT_ERR, null);
	}

	@Override
	public void startRecord(Callback callback) {
		callback.onResponse(IPCameraManager.REQUEST_TYPE_START_RECORD,
				IPCameraManager.HTTP_RESULT_ERR, null);
	}

	@Override
	public void stopRecord(Callback callback) {
		callback.onResponse(IPCameraManager.REQUEST_TYPE_STOP_RECORD,
				IPCameraManager.HTTP_RESULT_ERR, null);
	}

	@Override
	public void syncDate(Callback callback) {
		callback.onResponse(IPCameraManager.REQUEST_TYPE_SYNC_DATE,
				IPCameraManager.HTTP_RESULT_ERR, null);
	}

	@Override
	public void syncTime(Callback callback) {
		callback.onResponse(IPCameraManager.REQUEST_TYPE_SYNC_TIME,
				IPCameraManager.HTTP_RESULT_ERR, null);
	}

	/**
	 * The payload is Boolean false, not null. FutureOperation's recording check sends an Integer
	 * seconds count instead, so a callback reading obj should check its type before casting.
	 */
	@Override
	public void isRecording(Callback callback) {
		callback.onResponse(IPCameraManager.REQUEST_TYPE_IS_RECORDING,
				IPCameraManager.HTTP_RESULT_ERR, false);
	}

	@Override
	public void recordingSnapshot(Callback callback) {
		callback.onResponse(IPCameraManager.REQUEST_TYPE_RECORDING_SNAPSHOT,
				IPCameraManager.HTTP_RESULT_ERR, null);
	}

	@Override
	public void switchMode(Callback callback, int mode) {
		callback.onResponse(IPCameraManager.REQUEST_TYPE_SWITCH_MODE, IPCameraManager.HTTP_RESULT_ERR, null);
	}

	@Override
	public void getSDStatus(Callback callback) {
		callback.onResponse(IPCameraManager.REQUEST_GET_SDCARD_STATUS, IPCameraManager.HTTP_RESULT_ERR, null);
	}

	@Override
	public void getSDFreeSpace(Callback callback) {
		callback.onResponse(IPCameraManager.REQUEST_GET_SDCARD_FREE_SPACE, IPCameraManager.HTTP_RESULT_ERR, null);
	}

	@Override
	public void getBatteryLevel(Callback callback) {
		callback.onResponse(IPCameraManager.REQUEST_GET_BATTERY_LEVEL, IPCameraManager.HTTP_RESULT_ERR, null);	
	}

	@Override
	public void updateCam(Callback callback) {
		callback.onResponse(IPCameraManager.REQUEST_UPDATE_CAM_FW, IPCameraManager.HTTP_RESULT_ERR, null);	
	}

	@Override
	public void updateFCandOP(Callback callback) {
		callback.onResponse(IPCameraManager.REQUEST_UPDATE_FC_AND_OP_FW, IPCameraManager.HTTP_RESULT_ERR, null);
	}

	/**
	 * Uses the same request code as updateFCandOP, and the path is ignored.
	 */
	@Override
	public void updateFirmware(Callback callback, String path) {
		callback.onResponse(IPCameraManager.REQUEST_UPDATE_FC_AND_OP_FW, IPCameraManager.HTTP_RESULT_ERR, null);
	}

	@Override
	public void getVersion(Callback callback) {
		callback.onResponse(IPCameraManager.REQUEST_GET_VERSION, IPCameraManager.HTTP_RESULT_ERR, null);	
	}

	@Override
	public void getFlightStatus(Callback callback) {
		callback.onResponse(IPCameraManager.REQUEST_GET_FLIGHT_STATUS, IPCameraManager.HTTP_RESULT_ERR, null);	
	}

	@Override
	public void getSN(Callback callback) {
		callback.onResponse(IPCameraManager.REQUEST_GET_SN, IPCameraManager.HTTP_RESULT_ERR, null);	
	}

	@Override
	public void setSN(String SN_Data, Callback callback) {
		callback.onResponse(IPCameraManager.REQUEST_SET_SN, IPCameraManager.HTTP_RESULT_ERR, null);	
	}

	@Override
	public void getTrim(Callback callback) {
		callback.onResponse(IPCameraManager.REQUEST_GET_TRIM, IPCameraManager.HTTP_RESULT_ERR, null);	
	}

	@Override
	public void setTrim(Callback callback, String trim_Data) {
		callback.onResponse(IPCameraManager.REQUEST_SET_TRIM, IPCameraManager.HTTP_RESULT_ERR, null);	
	}

	@Override
	public void calibration(Callback callback, int command_code) {
		callback.onResponse(IPCameraManager.REQUEST_CALIBRATION, IPCameraManager.HTTP_RESULT_ERR, null);	
	}

	@Override
	public void recoverFile(Callback callback, String filePath) {
		callback.onResponse(IPCameraManager.REQUEST_TYPE_RECOVER_FILE, IPCameraManager.HTTP_RESULT_ERR, null);	
	}

	@Override
	public void deleteOneFile(Callback callback, String filePath) {
		callback.onResponse(IPCameraManager.REQUEST_DELETE_ONE_FILE, IPCameraManager.HTTP_RESULT_ERR, null);
	}

	@Override
	public void deleteAllFiles(Callback callback) {
		callback.onResponse(IPCameraManager.REQUEST_DELETE_ALL_FILES, IPCameraManager.HTTP_RESULT_ERR, null);
	}

	@Override
	public void handShake(Callback callback) {
		callback.onResponse(IPCameraManager.REQUEST_TYPE_HAND_SHAKE, IPCameraManager.HTTP_RESULT_ERR, null);	
	}

	@Override
	public void goodbye(Callback callback) {
		callback.onResponse(IPCameraManager.REQUEST_GOODBYE, IPCameraManager.HTTP_RESULT_ERR, null);	
	}

	/**
	 * Returns an empty array rather than null, so a caller can loop over the result and simply see
	 * zero files.
	 */
	@Override
	public void getMediaFile(GetMediaFileCallback callback) {
		callback.MediaFileGot(new String[0]);		
	}

	/**
	 * The index is ignored, and the listing is empty just as in the overload without an index.
	 */
	@Override
	public void getMediaFile(int index, GetMediaFileCallback callback) {
		callback.MediaFileGot(new String[0]);		
	}

	@Override
	public void getOpticTuneResult(Callback callback) {
		callback.onResponse(IPCameraManager.REQUEST_GET_OPTIC_TUNE_RESULT, IPCameraManager.HTTP_RESULT_ERR, null);		
	}

	@Override
	public void requestOpticTune(Callback callback) {
		callback.onResponse(IPCameraManager.REQUEST_OPTIC_TUNE, IPCameraManager.HTTP_RESULT_ERR, null);
	}

	@Override
	public void toggleRecording(Callback callback) {
		callback.onResponse(IPCameraManager.REQUEST_TOGGLE_RECORD, IPCameraManager.HTTP_RESULT_ERR, null);	
	}

	@Override
	public void requestAttCalibration(String type, Callback callback) {
		callback.onResponse(IPCameraManager.REQUEST_ATT_CALIBRATION, IPCameraManager.HTTP_RESULT_ERR, null);	
	}

	@Override
	public void poweroff(Callback callback) {
		callback.onResponse(IPCameraManager.REQUEST_POWEROFF, IPCameraManager.HTTP_RESULT_ERR, null);	
	}

	@Override
	public void getCurrentMode(Callback callback) {
		callback.onResponse(IPCameraManager.REQUEST_GET_CURRENT_MODE, IPCameraManager.HTTP_RESULT_ERR, null);	
	}

	@Override
	public void setFreq(Callback callback, int frequency) {
		callback.onResponse(IPCameraManager.REQUEST_SET_FREQ, IPCameraManager.HTTP_RESULT_ERR, null);	
	}

	@Override
	public void getFCType(Callback callback) {
		callback.onResponse(IPCameraManager.REQUEST_GET_FCTYPE, IPCameraManager.HTTP_RESULT_ERR, null);			
	}

	@Override
	public void getFCLoaderVersion(Callback callback) {
		callback.onResponse(IPCameraManager.REQUEST_GET_FCLD_VERSION, IPCameraManager.HTTP_RESULT_ERR, null);			
	}

	@Override
	public void getStatistics(Callback callback) {
		callback.onResponse(IPCameraManager.REQUEST_GET_STATISTICS, IPCameraManager.HTTP_RESULT_ERR, null);	
	}

	@Override
	public void resetStatistics(Callback callback) {
		callback.onResponse(IPCameraManager.REQUEST_RESET_STATISTICS, IPCameraManager.HTTP_RESULT_ERR, null);	
	}

	/**
	 * Returns at once without touching any file, so callers see every blocking delete as failed.
	 */
	@Override
	public boolean deleteOneFileBlock(String filePath) {
		return false;
	}

	/**
	 * This getter and the other path getters below return "" rather than null, so concatenating or
	 * measuring the result does not throw.
	 */
	@Override
	public String serverPath() {
		return "";
	}

	@Override
	public String thumbnail_videoPath(String fileName) {
		return "";
	}

	@Override
	public String thumbnail_imagePath(String fileName) {
		return "";
	}

	@Override
	public String delete_videoPath(String fileName) {
		return "";
	}

	@Override
	public String delete_imagePath(String fileName) {
		return "";
	}

	/**
	 * Callers have to handle null before calling any setter on the result.
	 */
	@Override
	public IIPCameraSettings getIPCameraSettings() {
		return null;
	}

	@Override
	public void sendEncrypt(Callback callback) {
		callback.onResponse(IPCameraManager.REQUEST_SEND_ENCRYPT, IPCameraManager.HTTP_RESULT_ERR, null);
	}

	@Override
	public String saved_videoPath(String fileName) {
		return "";
	}

	@Override
	public String saved_photoPath(String fileName) {
		return "";
	}

	@Override
	public String live_videoPath() {
		return "";
	}

	@Override
	public String live_photoPath() {
		return "";
	}

	@Override
	public void startDebug(Callback callback) {
		callback.onResponse(IPCameraManager.REQUEST_START_DEBUG, IPCameraManager.HTTP_RESULT_ERR, null);
	}

	/**
	 * The dummy holds no resources, so both start overloads and stop can be called in any order
	 * and any number of times.
	 */
	public void start(Context appContext) {

	}

	public void start(Context appContext, String IPAddress) {

	}

	public void stop() {

	}

	/**
	 * True for any two DummyCommand instances, not only the shared one in CameraCommandFactory.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof DummyCommand;
	}
}
