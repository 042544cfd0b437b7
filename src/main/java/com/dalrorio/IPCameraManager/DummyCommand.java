package com.dalrorio.IPCameraManager;

import android.content.Context;

import com.dalrorio.IPCameraManager.CameraCommandFactory.CameraCommand;
import com.dalrorio.IPCameraManager.CameraCommandMessage.Callback;
import com.dalrorio.IPCameraManager.IPCameraManager.GetMediaFileCallback;

/* Every command is answered with result code 101 (denied). */
public class DummyCommand implements CameraCommand {

	@Override
	public void snapshot(Callback callback, int count) {
		// The callback is invoked before this returns, and a null callback throws
		// NullPointerException.
		callback.onResponse(1,
				101, null);
	}

	/**
	 * Answers with command code 1, the same code as snapshot.
	 */
	@Override
	public void snapPhotoModeShot(Callback callback, int count) {
		callback.onResponse(1,
				101, null);
	}

	@Override
	public void startRecord(Callback callback) {
		callback.onResponse(3,
				101, null);
	}

	@Override
	public void stopRecord(Callback callback) {
		callback.onResponse(4,
				101, null);
	}

	@Override
	public void syncDate(Callback callback) {
		callback.onResponse(22,
				101, null);
	}

	@Override
	public void syncTime(Callback callback) {
		callback.onResponse(23,
				101, null);
	}

	@Override
	public void isRecording(Callback callback) {
		// Unlike the other commands, the payload is false rather than null, so a caller reading
		// obj as a Boolean does not get null.
		callback.onResponse(5,
				101, false);
	}

	@Override
	public void recordingSnapshot(Callback callback) {
		callback.onResponse(33,
				101, null);
	}

	@Override
	public void switchMode(Callback callback, int mode) {
		callback.onResponse(6, 101, null);
	}

	@Override
	public void getSDStatus(Callback callback) {
		callback.onResponse(19, 101, null);
	}

	@Override
	public void getSDFreeSpace(Callback callback) {
		callback.onResponse(9, 101, null);
	}

	@Override
	public void getBatteryLevel(Callback callback) {
		callback.onResponse(10, 101, null);	
	}

	@Override
	public void updateCam(Callback callback) {
		callback.onResponse(29, 101, null);	
	}

	@Override
	public void updateFCandOP(Callback callback) {
		callback.onResponse(30, 101, null);
	}

	@Override
	public void updateFirmware(Callback callback, String path) {
		// Answers with code 30, the same code as updateFCandOP.
		callback.onResponse(30, 101, null);
	}

	@Override
	public void getVersion(Callback callback) {
		callback.onResponse(8, 101, null);	
	}

	@Override
	public void getFlightStatus(Callback callback) {
		callback.onResponse(14, 101, null);	
	}

	@Override
	public void getSN(Callback callback) {
		callback.onResponse(17, 101, null);	
	}

	@Override
	public void setSN(String SN_Data, Callback callback) {
		callback.onResponse(24, 101, null);	
	}

	@Override
	public void getTrim(Callback callback) {
		callback.onResponse(20, 101, null);	
	}

	@Override
	public void setTrim(Callback callback, String trim_Data) {
		callback.onResponse(21, 101, null);	
	}

	@Override
	public void calibration(Callback callback, int command_code) {
		callback.onResponse(18, 101, null);	
	}

	@Override
	public void recoverFile(Callback callback, String filePath) {
		callback.onResponse(15, 101, null);	
	}

	@Override
	public void deleteOneFile(Callback callback, String filePath) {
		callback.onResponse(12, 101, null);
	}

	@Override
	public void deleteAllFiles(Callback callback) {
		callback.onResponse(13, 101, null);
	}

	@Override
	public void handShake(Callback callback) {
		callback.onResponse(16, 101, null);	
	}

	@Override
	public void goodbye(Callback callback) {
		callback.onResponse(32, 101, null);	
	}

	@Override
	public void getMediaFile(GetMediaFileCallback callback) {
		// No media is reported as an empty array, never null.
		callback.MediaFileGot(new String[0]);		
	}

	@Override
	public void getMediaFile(int index, GetMediaFileCallback callback) {
		callback.MediaFileGot(new String[0]);		
	}

	@Override
	public void getOpticTuneResult(Callback callback) {
		callback.onResponse(26, 101, null);		
	}

	@Override
	public void requestOpticTune(Callback callback) {
		callback.onResponse(25, 101, null);
	}

	@Override
	public void toggleRecording(Callback callback) {
		callback.onResponse(27, 101, null);	
	}

	@Override
	public void requestAttCalibration(String type, Callback callback) {
		callback.onResponse(28, 101, null);	
	}

	@Override
	public void poweroff(Callback callback) {
		callback.onResponse(31, 101, null);	
	}

	@Override
	public void getCurrentMode(Callback callback) {
		callback.onResponse(34, 101, null);	
	}

	@Override
	public void setFreq(Callback callback, int frequency) {
		callback.onResponse(40, 101, null);	
	}

	@Override
	public void getFCType(Callback callback) {
		callback.onResponse(36, 101, null);			
	}

	@Override
	public void getFCLoaderVersion(Callback callback) {
		callback.onResponse(37, 101, null);			
	}

	@Override
	public void getStatistics(Callback callback) {
		callback.onResponse(38, 101, null);	
	}

	@Override
	public void resetStatistics(Callback callback) {
		callback.onResponse(39, 101, null);	
	}

	/**
	 * The blocking delete always reports failure.
	 */
	@Override
	public boolean deleteOneFileBlock(String filePath) {
		return false;
	}

	@Override
	public String serverPath() {
		// Path getters here return empty strings, never null.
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

	@Override
	public IIPCameraSettings getIPCameraSettings() {
		// There is no settings object, so callers must handle null.
		return null;
	}

	@Override
	public void sendEncrypt(Callback callback) {
		callback.onResponse(41, 101, null);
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
		callback.onResponse(42, 101, null);
	}

	/**
	 * The lifecycle methods do nothing, since there is no connection to open or close.
	 */
	public void start(Context appContext) {

	}

	public void start(Context appContext, String IPAddress) {

	}

	public void stop() {

	}

	/**
	 * Equality is by type only, so any DummyCommand matches the shared factory instance.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof DummyCommand;
	}
}
