/*
 * Maps a camera identifier to the command object that drives that camera, and defines the
 * CameraCommand contract that each backend implements. getInstance compares the int against
 * IPCameraManager constants. For MR100 and Novatek it defers to those classes' own getInstance.
 * For the dummy camera it returns one shared DummyCommand held in a static field. Any other value
 * throws. Most CameraCommand methods report their outcome through a Callback, while the path
 * getters and deleteOneFileBlock return a value directly.
 */
package com.dalrorio.IPCameraManager;

import android.content.Context;

import com.dalrorio.IPCameraManager.CameraCommandMessage.Callback;
import com.dalrorio.IPCameraManager.IPCameraManager.GetMediaFileCallback;

public class CameraCommandFactory {
	/**
	 * The instance is created once at class load, so every getInstance call with CAMERA_DUMMY
	 * hands back this same object.
	 */
	private static DummyCommand mDummyCommandInstance = new DummyCommand();

	/* 100: Novatek, 102: dummy, 103: MR100 */
	public static CameraCommand getInstance(int camera) {
		// The branches are checked in order and the first match wins; a value equal to
		// CAMERA_NOVATEK skips the MR100 test and reaches the second branch.
		if (camera == IPCameraManager.CAMERA_MR100)
			return MR100Command.getInstance();
		else if (camera == IPCameraManager.CAMERA_NOVATEK) {
			return NovatekCommand.getInstance();
		} else if (camera == IPCameraManager.CAMERA_DUMMY) {
			return mDummyCommandInstance;
		}
		// An unmatched id throws instead of returning null, so callers never get a null command
		// but must pass a known id.
		throw new IllegalArgumentException("no matched camera");
	}
	
	public interface CameraCommand {
		public void start(Context context);
		public void start(Context context, String IPAddress);
		public void stop();

		/**
		 * The count argument is part of the contract, but implementations may ignore it;
		 * DummyCommand does.
		 */
		public void snapshot(Callback callback, int count);
		public void startRecord(Callback callback) ;
		public void stopRecord(Callback callback);
		public void syncDate(Callback callback);
		public void syncTime(Callback callback);
		public void isRecording(Callback callback);
		public void recordingSnapshot(Callback callback);
		public void switchMode(Callback callback, int mode);
		public void getSDStatus(Callback callback);
		public void getSDFreeSpace(Callback callback);
		public void getBatteryLevel(Callback callback);
		public void updateCam(Callback callback);
		public void updateFCandOP(Callback callback) ;
		public void updateFirmware(Callback callback, String path) ;
		public void getVersion(Callback callback);
		public void getFlightStatus(Callback callback);
		public void getSN(Callback callback);
		/**
		 * The data string comes before the callback here and in requestAttCalibration, unlike most
		 * other methods.
		 */
		public void setSN(String SN_Data, Callback callback);
		public void getTrim(Callback callback) ;
		public void setTrim(Callback callback, String trim_Data);
		public void calibration(Callback callback, int type);
		public void recoverFile(Callback callback, String filePath);
		public void deleteOneFile(Callback callback, String filePath);
		public void deleteAllFiles(Callback callback);
		public void handShake(Callback callback);
		public void goodbye(Callback callback);
		/**
		 * Media listings use GetMediaFileCallback rather than Callback, so their results arrive
		 * through MediaFileGot instead of onResponse.
		 */
		public void getMediaFile(GetMediaFileCallback callback);
		public void getMediaFile(int index, GetMediaFileCallback callback);
		public void getOpticTuneResult(Callback callback);
		public void requestOpticTune(Callback callback);
		public void toggleRecording(Callback callback);
		public void requestAttCalibration(String type, Callback callback);
		public void poweroff(Callback callback);
		public void snapPhotoModeShot(Callback callback, int mode);
		public void getCurrentMode(Callback callback);
		public void setFreq(Callback callback, int freq);
		public void getFCType(Callback callback);
		public void getFCLoaderVersion(Callback callback);	
		public void getStatistics(Callback callback);
		public void resetStatistics(Callback callback);
		public void sendEncrypt(Callback callback); 
		public void startDebug(Callback callback); 

		/**
		 * Answers through its boolean return value rather than a callback.
		 */
		public boolean deleteOneFileBlock(String filePath);
		
		public String serverPath();

		public String thumbnail_videoPath(String fileName);
		public String thumbnail_imagePath(String fileName);
		
		/* file path when delete a file */
		public String delete_videoPath(String fileName);
		public String delete_imagePath(String fileName);
		
		/* file saved path */
		public String saved_videoPath(String fileName);
		public String saved_photoPath(String fileName);
		
		/* live preview file path */
		public String live_videoPath();
		public String live_photoPath();
		
		/**
		 * DummyCommand returns null here, so callers must check the result before using the
		 * settings.
		 */
		public IIPCameraSettings getIPCameraSettings(); 
	}
}
