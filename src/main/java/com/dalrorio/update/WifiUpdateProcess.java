/*
 * Runs a firmware update of a drone's camera, FC and OP over Wi-Fi as a chain of asynchronous
 * steps. prepareUpdateAll picks a plan and reports a summary through onPrepared. Each updateAll
 * call then starts one step, and that step's result, arriving as a message on mHandler or through
 * onResponse, calls updateAll again. Before an upload the camera is switched to playback mode, and
 * the onResponse acknowledgement starts an UploadRunnable thread. Firmware update commands start a
 * 120 second wait that only notifyUpdateComplete, a failure or the timeout ends. Call
 * setupFileName, then prepareUpdateAll, then updateAll.
 */
package com.dalrorio.update;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;

import com.dalrorio.IPCameraManager.CameraCommandFactory;
import com.dalrorio.IPCameraManager.CameraCommandMessage;
import com.dalrorio.IPCameraManager.IPCameraManager;
import com.dalrorio.rc.R;
import com.dalrorio.update.UpdateFileUpload.UploadPack;
import com.dalrorio.version.VersionUtils;
import com.dalrorio.version.Versions;

import java.io.File;
import java.io.IOException;

/**
 * Receives the camera's command acknowledgements through onResponse. onFinished and
 * onProgressMessageChanged are only called from mHandler. onPrepared and onProgress run on
 * whichever thread calls prepareUpdateAll, updateAll or startUpdate.
 */
public class WifiUpdateProcess implements CameraCommandMessage.Callback {

	/**
	 * Result codes passed to notifyUpdateComplete; the values are distinct but not ordered by
	 * name. Any code other than UPDATE_SUCCESS goes to MSG_UPDATE_FAILED. There only
	 * FC_UPDATE_FAIL, OP_UPDATE_FAIL and the two HTTP codes get their own text, and the rest are
	 * shown as upd_failed plus the number.
	 */
	public static final int UPDATE_SUCCESS = 0x0000;
	public static final int FC_REBOOT_FAIL = 0x0001;
	public static final int FC_FILE_READ_FAIL = 0x0002;
	public static final int OP_FILE_READ_FAIL = 0x0004;
	public static final int OP_UPDATE_FAIL = 0x0003;
	public static final int CAM_UPDATE_FAIL = 0x0005;

	public static final int FC_CHECK_CRC_FAIL = 0x07;

	public static final int FC_UPDATE_FAIL = 0x06;
	public static final int CAM_HTTP_RESPONSE_FAIL = 0x08;
	public static final int FC_AND_OP_HTTP_RESPONSE_FAIL = 0x09;

	private Context mContext;
	private CameraCommandFactory.CameraCommand mCameraCommand;
	private final Versions mVersions;

	private String fc_update_file_path = "";
	private String op_update_file_path = "";
	private String cam_update_file_path = "";
	private String fc_update_file_name = "";
	private String op_update_file_name = "";
	private String cam_update_file_name = "";

	/**
	 * Bits from CAM_FILE_MASK, FC_FILE_MASK and OP_FILE_MASK for update files found under
	 * ROOT_PATH. It is set only for the SD card types, and updateAll ends the run with upd_no_file
	 * when it is zero.
	 */
	private int mFileMask = 0;
	/**
	 * Pending steps of an internal plan, one bit per action constant below. updateAll runs the
	 * lowest set bit and the handler clears it once that step succeeds, so the bit order fixes the
	 * sequence: uploads, FC and OP update, camera update, shutdown.
	 */
	private int mActionMask = 0;
	/**
	 * Bit position in mActionMask of the internal step now running, from 0 to 5, or 6 when no bit
	 * was set.
	 */
	private int mActionIndex = 0;

	private static final int CAM_FILE_MASK = 1;
	private static final int FC_FILE_MASK = 2;
	private static final int OP_FILE_MASK = 4;

	/**
	 * Each constant is 1 << i, so the index found in updateAll maps 0 to the FC upload and so on
	 * up to 5, the shutdown.
	 */
	private static final int FC_FILE_UPLOAD = 1;
	private static final int OP_FILE_UPLOAD = 2;
	private static final int CAM_FILE_UPLOAD = 4;
	private static final int FCOP_FILE_UPDATE = 8;
	private static final int CAM_FILE_UPDATE = 16;
	private static final int DO_SHUTDOWN = 32;

	private static final String HTML_BOLD_HEADER = "<b>";
	private static final String HTML_BOLD_TAILER = "</b>";
	private static final String HTML_LR_HEADER = "<br>";
	private static final String HTML_LR_TAILER = "</br>";
	private static final String HTML_COLOR_RED_HEADER = "<font color=\"red\">";
	private static final String HTML_COLOR_GRAY_HEADER = "<font color=\"gray\">";
	private static final String HTML_COLOR_TAILER = "</font>";
	/**
	 * Status markers appended after each file name in the detailed SD card summary.
	 */
	private static final String FILE_FOUND = HTML_BOLD_HEADER+HTML_COLOR_RED_HEADER+" found "+HTML_COLOR_TAILER+HTML_BOLD_TAILER;
	private static final String FILE_NOT_FOUND = HTML_BOLD_HEADER+HTML_COLOR_GRAY_HEADER+" not found "+HTML_COLOR_TAILER+HTML_BOLD_TAILER;

	private String mFileName = null;

	/**
	 * Step counter for the SD card types. Steps 0 to 2 upload the FC, OP and camera files, 3
	 * starts the FC and OP update, 4 the camera update and 5 the reboot. Any other value ends the
	 * run with upd_failed.
	 */
	private int autoUpdate_steps = 0;

	/**
	 * True from waitUDPStart until notifyUpdateComplete, notifyUpdateFailed or the timeout message
	 * clears it.
	 */
	private boolean mIsWaitingUDP = false;

	/**
	 * Stored by the upload methods before switchMode, because onResponse starts this runnable when
	 * the mode switch succeeds.
	 */
	private UploadRunnable mUploadRunnable = null;

	/**
	 * When true, messages drop the file name prefix and use the combined firmware strings instead
	 * of the per-part ones.
	 */
	private boolean mBriefMsg = false;

	private static final String TAG = "WifiUpdateProcess";

	/**
	 * The SD card types read files from ROOT_PATH and advance through autoUpdate_steps. The
	 * FROM_INTERNAL types upload app assets and advance through mActionMask.
	 */
	public enum UPDATE_ALL_TYPE {
		// update all include camera, fc, op
		UPDATE_ALL_FROM_INTERNAL,

		// update all include camera, fc, op from sdcard
		UPDATE_ALL_FROM_SDCARD,

		// upload camera, fc, op files from sdcard without updating
		UPDATE_ALL_ONLY_UPLOAD,

		UPDATE_FC_FROM_INTERNAL,

		UPDATE_OP_FROM_INTERNAL,

		UPDATE_CAM_FROM_INTERNAL,

		UPDATE_FC_OP_FROM_INTERNAL,

		UPDATE_CAM_FC_FROM_INTERNAL,

		UPDATE_CAM_OP_FROM_INTERNAL,
		
		UPDATE_CAM_FROM_SDCARD,
	}

	/**
	 * updateAll switches on this value, so prepareUpdateAll must run first; a switch on a null
	 * enum throws NullPointerException.
	 */
	private UPDATE_ALL_TYPE mUpdateAllType;

	/**
	 * Arguments for startUpdate and waitUDPStart that choose between the camera command and the
	 * combined FC and OP command.
	 */
	public static int UPDATE_TYPE_CAM = 0;
	public static int UPDATE_TYPE_FC_AND_OP = 1;

	/**
	 * Message codes for mHandler. Each one either changes the progress text, advances the plan or
	 * ends the run.
	 */
	public static final int MSG_WAIT_UDP_TIMEOUT = 41;
	public static final int MSG_UPLOAD_FINISHED = 42;
	public static final int MSG_UPDATE_FINISHED = 43;
	public static final int MSG_DEL_FILE_FINISHED = 44;
	public static final int MSG_UPDATE_FAILED = 45;
	public static final int MSG_ALERT_MESSAGE_CHANGED = 46;
	public static final int MSG_ALERT_END = 47;
	public static final int MSG_DO_NEXT_STEPS = 48;

	private UpdateCallback mCallback;

	/**
	 * Delay in milliseconds before MSG_WAIT_UDP_TIMEOUT fires: 120 * 1000 = 120000, two minutes.
	 */
	private static final int WAIT_UDP_TIMEOUT = 120*1000;

	/**
	 * Directory scanned for SD card update files. The names from setupFileName are appended to it
	 * directly, so it keeps its trailing slash.
	 */
	private static final String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/dalrorio/update/";

	/**
	 * Created with the no-argument constructor, so it is bound to the Looper of the thread that
	 * constructs this object, and that thread must have one. The upload thread reports back only
	 * through messages handled here.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			String message;

			switch (msg.what) {
				// arg1 is 1 when the upload succeeded, and arg2 is 1 when it was part of an
				// automatic run. updateAll always passes true, so the arg2 == 0 branch ends the
				// run after a single upload.
				case MSG_UPLOAD_FINISHED:
					if (msg.arg1 == 1) {
						if (msg.arg2 == 1) {
							// For UPDATE_ALL_ONLY_UPLOAD the camera upload at step 2 is the last
							// step, so the run ends here instead of going on to the update steps.
							if (autoUpdate_steps == 2) {
								if (mUpdateAllType == UPDATE_ALL_TYPE.UPDATE_ALL_ONLY_UPLOAD) {
									// update drone mode only done on step 2
									message = mContext.getString(R.string.upd_upload_success);
									endUpdateProcess(message);

									break;
								}
							}
						}
						else {
							message = (mBriefMsg?"":(mFileName+": ")) + mContext.getString(R.string.upd_upload_success);
							endUpdateProcess(message);
							break;
						}
						// remove action
						mActionMask = mActionMask & ~(1 << mActionIndex);

						autoUpdate_steps++;
						message = (mBriefMsg?"":(mFileName+": ")) + mContext.getString(R.string.upd_upload_success_wait);
						mCallback.onProgressMessageChanged(message);
						updateAll();
					}
					else {
						message = (mBriefMsg?"":(mFileName+": ")) + mContext.getString(R.string.upd_upload_failed);
						endUpdateProcess(message);
					}
					break;
				case MSG_ALERT_MESSAGE_CHANGED:
					mCallback.onProgressMessageChanged( (String)msg.obj );
					break;
				// Reaching here means no completion report arrived within WAIT_UDP_TIMEOUT after
				// waitUDPStart. The drone is powered off and the run ends with upd_timeout.
				case MSG_WAIT_UDP_TIMEOUT:
					mIsWaitingUDP = false;
					mCameraCommand.poweroff(null);
					message = mContext.getString(R.string.upd_timeout);
					endUpdateProcess(message);
					break;
				case MSG_DEL_FILE_FINISHED:
					// arg1 of 1 means the delete succeeded. Either way the run ends, with the file
					// name prefix unless brief mode is on.
					if (msg.arg1 == 1) {
						message = (mBriefMsg?"":(mFileName+": ")) + mContext.getString(R.string.upd_delete_file_finish);
						endUpdateProcess(message);
					}
					else {
						message = (mBriefMsg?"":(mFileName+": "))
								+ mContext.getString(R.string.upd_delete_file_failed);
						endUpdateProcess(message);
					}
					break;
				case MSG_UPDATE_FINISHED:

					// Indices 3 and 4 are the FC/OP and camera update actions of an internal plan.
					// The finished update is cleared from the mask and the next action starts. SD
					// card plans never set mActionIndex, so they fall to the step check.
					if (mActionIndex == 3 || mActionIndex == 4) {
						// remove action
						mActionMask = mActionMask & ~(1 << mActionIndex);
						updateAll();
					}
					else {
						if (autoUpdate_steps == 3 || autoUpdate_steps == 4) {
							// update drone mode only done on step 3: update FC and OP, step 4: update CAM
							autoUpdate_steps++;
							updateAll();
						}
						else {
							// An update that finishes outside steps 3 and 4 ends the run with
							// upd_finish.
							message = mContext.getString(R.string.upd_finish);
							endUpdateProcess(message);
						}
					}
					break;
				// Sent by updateAll when the current SD card step has nothing to act on, so that
				// step is skipped. For UPDATE_CAM_FROM_SDCARD with only the camera file, steps 0,
				// 1 and 3 are skipped this way.
				case MSG_DO_NEXT_STEPS:
					autoUpdate_steps++;
					updateAll();
					break;
				case MSG_UPDATE_FAILED:
					// arg1 is the code from notifyUpdateFailed. FC and OP update failures also
					// power the drone off, while the HTTP failures end the run without it. Any
					// other code, for example FC_CHECK_CRC_FAIL, ends as upd_failed followed by
					// the number unless brief mode is on.
					switch (msg.arg1) {
						case FC_UPDATE_FAIL:
							mCameraCommand.poweroff(null);
							message = mBriefMsg?mContext.getString(R.string.upd_fw_failed):mContext.getString(R.string.upd_fc_failed);
							endUpdateProcess(message);
							break;
						case OP_UPDATE_FAIL:
							mCameraCommand.poweroff(null);
							message = mBriefMsg?mContext.getString(R.string.upd_fw_failed):mContext.getString(R.string.upd_op_failed);
							endUpdateProcess(message);
							break;
						case FC_AND_OP_HTTP_RESPONSE_FAIL:
							message = mBriefMsg?mContext.getString(R.string.upd_fw_http_response_failed):mContext.getString(R.string.upd_fc_http_response_failed);
							endUpdateProcess(message);
							break;
						case CAM_HTTP_RESPONSE_FAIL:
							message = mBriefMsg?mContext.getString(R.string.upd_fw_http_response_failed):mContext.getString(R.string.upd_cam_http_response_failed);
							endUpdateProcess(message);
							break;
						default:
							message = mContext.getString(R.string.upd_failed) + (mBriefMsg?"":(": "+msg.arg1));
							endUpdateProcess(message);
							break;
					}
					break;
				// Ends the run with the text carried in obj, such as upd_no_file or the power-off
				// results sent from onResponse.
				case MSG_ALERT_END:
					message = (String) msg.obj;
					endUpdateProcess(message);
					break;
				default:
					break;
			}

			// Passes the message on to the default Handler handling, which does nothing for a
			// plain Handler.
			super.handleMessage(msg);
		}
	};

	/**
	 * Rejects a null callback because every progress path reports through it. context must not be
	 * null, since Versions is fetched from its application context.
	 */
	public WifiUpdateProcess(Context context, CameraCommandFactory.CameraCommand cameraCommand, UpdateCallback callback) {
		mContext = context;
		mCameraCommand = cameraCommand;
		if (callback == null) {
			throw new NullPointerException("callback must be set");
		}
		mCallback = callback;
		mVersions = Versions.getInstance(mContext.getApplicationContext());
	}

	/** function to update firmware include camera, flight controller, optical flow
	 * @param type requested update type
	 */
	public void prepareUpdateAll(UPDATE_ALL_TYPE type) {

		mUpdateAllType = type;

		// Clears the previous run's action bits and step before the new plan is chosen, so nothing
		// carries over. checkUpdateStrategy may swap the requested type for a camera-only one, and
		// everything below is built for the swapped type.
		mActionMask = 0;
		autoUpdate_steps = 0;
		mUpdateAllType = checkUpdateStrategy(mUpdateAllType);
		String downVersionCam = mVersions.getUpdateCamVersion();
		String downVersionFc = mVersions.getUpdateFcVersion();
		String downVersionOp = mVersions.getUpdateOpVersion();
		String strTitle = mContext.getResources().getString(R.string.upd_name_title);
		String newCamMessage = mContext.getResources().getString(R.string.upd_name_camera) + " " + downVersionCam;
		String newFcMessage = mContext.getResources().getString(R.string.upd_name_firmware) + " " + downVersionFc;
		String newOpMessage = mContext.getResources().getString(R.string.upd_name_optical_flow) + " " + downVersionOp;
		String strFW = mContext.getResources().getString(R.string.upd_name_united_fw);

		StringBuilder stringBuilder = new StringBuilder();

		switch (mUpdateAllType) {
			case UPDATE_ALL_FROM_SDCARD:
			case UPDATE_ALL_ONLY_UPLOAD:
				// For these types, which files are present decides the plan. The summary lists all
				// three names, each marked found or not found. Example: with only the FC file
				// present, mFileMask is 2 and the camera and OP lines read not found.
				mFileMask = checkUpdateFile(mUpdateAllType);
				if (mBriefMsg) {
					// Brief mode shows one combined version built from the three versions that
					// will be installed.
					stringBuilder.append(strFW + " " + VersionUtils.uniteVersion(downVersionCam, downVersionFc, downVersionOp));
				}
				else {
					stringBuilder.append("Root Path: " + ROOT_PATH + HTML_LR_HEADER);
					stringBuilder.append("Camera file: " + cam_update_file_name + " ");
					if ((mFileMask & CAM_FILE_MASK) != 0)
						stringBuilder.append(FILE_FOUND);
					else
						stringBuilder.append(FILE_NOT_FOUND);
					stringBuilder.append(HTML_LR_HEADER);
					stringBuilder.append("FC file: " + fc_update_file_name + " ");
					if ((mFileMask & FC_FILE_MASK) != 0)
						stringBuilder.append(FILE_FOUND);
					else
						stringBuilder.append(FILE_NOT_FOUND);
					stringBuilder.append(HTML_LR_HEADER);
					stringBuilder.append("OP file: " + op_update_file_name + " ");
					if ((mFileMask & OP_FILE_MASK) != 0)
						stringBuilder.append(FILE_FOUND);
					else
						stringBuilder.append(FILE_NOT_FOUND);
				}
				break;
			case UPDATE_CAM_FROM_SDCARD:
				mFileMask = checkUpdateFile(mUpdateAllType);
				if (mBriefMsg) {
					// Only the camera changes here, so the current FC and OP versions go into the
					// combined version.
					stringBuilder.append(strFW + " " + VersionUtils.uniteVersion(downVersionCam, mVersions.getFcVersion(), mVersions.getOpVersion()));
				}
				else {
					stringBuilder.append("Root Path: " + ROOT_PATH + HTML_LR_HEADER);
					stringBuilder.append("Camera file: " + cam_update_file_name + " ");
					if ((mFileMask & CAM_FILE_MASK) != 0)
						stringBuilder.append(FILE_FOUND);
					else
						stringBuilder.append(FILE_NOT_FOUND);
				}
				break;
			case UPDATE_ALL_FROM_INTERNAL:
				// All six action bits (63), so updateAll uploads the FC, OP and camera files,
				// updates FC and OP, then the camera, then shuts down.
				mActionMask = FC_FILE_UPLOAD | OP_FILE_UPLOAD | CAM_FILE_UPLOAD | FCOP_FILE_UPDATE | CAM_FILE_UPDATE | DO_SHUTDOWN;

				if (mBriefMsg) {
					stringBuilder.append(strFW + " " + VersionUtils.uniteVersion(downVersionCam, downVersionFc, downVersionOp));
				}
				else {
					stringBuilder.append(strTitle);
					stringBuilder.append(HTML_LR_HEADER);
					stringBuilder.append(newCamMessage);
					stringBuilder.append(HTML_LR_HEADER);
					stringBuilder.append(newFcMessage);
					stringBuilder.append(HTML_LR_HEADER);
					stringBuilder.append(newOpMessage);
				}
				break;
			case UPDATE_FC_FROM_INTERNAL:
				// Each internal type sets only the uploads it needs, plus the matching update
				// action and DO_SHUTDOWN; here 1 | 8 | 32 = 41.
				mActionMask = FC_FILE_UPLOAD | FCOP_FILE_UPDATE | DO_SHUTDOWN;

				if (mBriefMsg) {
					// For a partial update, the combined version mixes the new version of the
					// updated part with the currently reported versions of the rest.
					stringBuilder.append(strFW + " " + VersionUtils.uniteVersion(mVersions.getCamVersion(), downVersionFc, mVersions.getOpVersion()));
				}
				else {
					stringBuilder.append(strTitle);
					stringBuilder.append(HTML_LR_HEADER);
					stringBuilder.append(newFcMessage);
				}
				break;
			case UPDATE_OP_FROM_INTERNAL:
				mActionMask = OP_FILE_UPLOAD | FCOP_FILE_UPDATE | DO_SHUTDOWN;

				if (mBriefMsg) {
					stringBuilder.append(strFW + " " + VersionUtils.uniteVersion(mVersions.getCamVersion(), mVersions.getFcVersion(), downVersionOp));
				}
				else {
					stringBuilder.append(strTitle);
					stringBuilder.append(HTML_LR_HEADER);
					stringBuilder.append(newOpMessage);
				}
				break;
			case UPDATE_CAM_FROM_INTERNAL:
				mActionMask = CAM_FILE_UPLOAD | CAM_FILE_UPDATE | DO_SHUTDOWN;

				if (mBriefMsg) {
					stringBuilder.append(strFW + " " + VersionUtils.uniteVersion(downVersionCam, mVersions.getFcVersion(), mVersions.getOpVersion()));
				}
				else {
					stringBuilder.append(strTitle);
					stringBuilder.append(HTML_LR_HEADER);
					stringBuilder.append(newCamMessage);
				}
				break;
			case UPDATE_FC_OP_FROM_INTERNAL:
				mActionMask = FC_FILE_UPLOAD | OP_FILE_UPLOAD | FCOP_FILE_UPDATE | DO_SHUTDOWN;

				if (mBriefMsg) {
					stringBuilder.append(strFW + " " + VersionUtils.uniteVersion(mVersions.getCamVersion(), downVersionFc, downVersionOp));
				}
				else {
					stringBuilder.append(strTitle);
					stringBuilder.append(HTML_LR_HEADER);
					stringBuilder.append(newFcMessage);
					stringBuilder.append(HTML_LR_HEADER);
					stringBuilder.append(newOpMessage);
				}
				break;
			case UPDATE_CAM_FC_FROM_INTERNAL:
				mActionMask = FC_FILE_UPLOAD | CAM_FILE_UPLOAD | FCOP_FILE_UPDATE | CAM_FILE_UPDATE | DO_SHUTDOWN;

				if (mBriefMsg) {
					stringBuilder.append(strFW + " " + VersionUtils.uniteVersion(downVersionCam, downVersionFc, mVersions.getOpVersion()));
				}
				else {
					stringBuilder.append(strTitle);
					stringBuilder.append(HTML_LR_HEADER);
					stringBuilder.append(newCamMessage);
					stringBuilder.append(HTML_LR_HEADER);
					stringBuilder.append(newFcMessage);
				}
				break;
			case UPDATE_CAM_OP_FROM_INTERNAL:
				mActionMask = OP_FILE_UPLOAD | CAM_FILE_UPLOAD | FCOP_FILE_UPDATE | CAM_FILE_UPDATE | DO_SHUTDOWN;

				if (mBriefMsg) {
					stringBuilder.append(strFW + " " + VersionUtils.uniteVersion(downVersionCam, mVersions.getFcVersion(), downVersionOp));
				}
				else {
					stringBuilder.append(strTitle);
					stringBuilder.append(HTML_LR_HEADER);
					stringBuilder.append(newCamMessage);
					stringBuilder.append(HTML_LR_HEADER);
					stringBuilder.append(newOpMessage);
				}
				break;
		}

		// fromHtml turns the <br> tags into line breaks, and toString drops the bold and colour
		// spans, so onPrepared receives plain text.
		mCallback.onPrepared( Html.fromHtml(stringBuilder.toString()).toString() );
	}

	/**
	 * Uploads a raw resource. Like uploadFile and uploadAssetFile, it only records the name and
	 * the runnable and asks for playback mode.
	 */
	private void uploadResource(int res_id, String file_name, boolean autoUpdate) {
		mFileName = file_name;
		mCallback.onProgress();
		mUploadRunnable = new UploadRunnable(res_id, autoUpdate);
		// the upload thread is started once the mode switch is acknowledged in onResponse
		mCameraCommand.switchMode(this, IPCameraManager.PLAYBACK_MODE);

		String message = (mBriefMsg?"":(mFileName+": ")) + mContext.getString(R.string.upd_uploading);
		// The uploading text goes through the handler, so onProgressMessageChanged is called on
		// the handler's thread.
		Message msg = mHandler.obtainMessage(MSG_ALERT_MESSAGE_CHANGED, message);
		mHandler.sendMessage(msg);
	}

	private void uploadFile(File file, boolean autoUpdate) {

		// UploadRunnable also reads mFileName for the Content-Disposition filename, so it must be
		// set before the mode switch can trigger the upload.
		mFileName = file.getName();
		mCallback.onProgress();
		mUploadRunnable = new UploadRunnable(file, autoUpdate);
		mCameraCommand.switchMode(this, IPCameraManager.PLAYBACK_MODE);

		String message = (mBriefMsg?"":(mFileName+": ")) + mContext.getString(R.string.upd_uploading);
		Message msg = mHandler.obtainMessage(MSG_ALERT_MESSAGE_CHANGED, message);
		mHandler.sendMessage(msg);
	}

	/**
	 * filePath is a path inside the app's assets, opened with AssetManager.open when the upload
	 * runs. file_name is only the name sent to the drone and shown in messages.
	 */
	private void uploadAssetFile(String filePath, String file_name, boolean autoUpdate) {
		mFileName = file_name;
		Log.i(TAG, "## uploadAssetFile: name="+file_name+", path="+filePath);
		mCallback.onProgress();
		mUploadRunnable = new UploadRunnable(filePath, autoUpdate);
		mCameraCommand.switchMode(this, IPCameraManager.PLAYBACK_MODE);

		String message = (mBriefMsg?"":(mFileName+": ")) + mContext.getString(R.string.upd_uploading);
		Message msg = mHandler.obtainMessage(MSG_ALERT_MESSAGE_CHANGED, message);
		mHandler.sendMessage(msg);
	}

	/**
	 * True while an FC/OP or camera update is waiting for its completion report.
	 */
	public boolean isWaitingUDP() {
		return mIsWaitingUDP;
	}

	public String getFileName() {
		return mFileName;
	}

	/**
	 * Sends the FC/OP or camera update command; its acknowledgement reaches onResponse, which
	 * starts the UDP wait. It first blocks the calling thread for one second, which is the handler
	 * thread when updateAll was reached from a message. A type other than the two constants sends
	 * no command and posts a null progress text.
	 */
	public void startUpdate(int type) {
		mCallback.onProgress();
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		String startupMsg = null;
		if (type == UPDATE_TYPE_CAM) {
			mCameraCommand.updateCam(this);
			startupMsg = mBriefMsg?mContext.getString(R.string.upd_fw_startup):mContext
					.getString(R.string.upd_cam_startup);
		}
		else if (type == UPDATE_TYPE_FC_AND_OP) {
			mCameraCommand.updateFCandOP(this);
			startupMsg = mBriefMsg?mContext.getString(R.string.upd_fw_startup):mContext
					.getString(R.string.upd_fc_op_startup);
		}

		Message msg = mHandler.obtainMessage(MSG_ALERT_MESSAGE_CHANGED, startupMsg);
		mHandler.sendMessage(msg);
	}

	/**
	 * Entry point for an update's completion report. It cancels the pending timeout first, so
	 * MSG_WAIT_UDP_TIMEOUT cannot end the run after success. UPDATE_SUCCESS moves on through
	 * MSG_UPDATE_FINISHED, and any other code goes to MSG_UPDATE_FAILED.
	 */
	public void notifyUpdateComplete(int error_code) {
		mIsWaitingUDP = false;
		mHandler.removeMessages(MSG_WAIT_UDP_TIMEOUT);
		if (error_code == UPDATE_SUCCESS) {
			mHandler.sendEmptyMessage(MSG_UPDATE_FINISHED);
		}
		else {
			notifyUpdateFailed(error_code);
		}
	}

	/**
	 * Passes this as the callback, so the REQUEST_POWEROFF acknowledgement reaches onResponse and
	 * ends the run with a power-off message.
	 */
	public void powerOff() {
		mCameraCommand.poweroff(this);
	}

	/**
	 * Must run before prepareUpdateAll, which builds the SD card paths and the summary from these
	 * names. updateAll takes the asset paths for internal uploads from here too.
	 */
	public void setupFileName() {
		cam_update_file_path = mVersions.getUpdateCamFilePath();
		fc_update_file_path = mVersions.getUpdateFcFilePath();
		op_update_file_path = mVersions.getUpdateOpFilePath();
		cam_update_file_name = mVersions.getUpdateCamFileName();
		fc_update_file_name = mVersions.getUpdateFcFileName();
		op_update_file_name = mVersions.getUpdateOpFileName();
	}

	/**
	 * Only the SD card types look at files, and every other type returns 0. Example: with the
	 * camera and OP files present, the result is 1 | 4 = 5.
	 */
	private int checkUpdateFile(UPDATE_ALL_TYPE updateAllType) {
		int file_mask = 0x0000;
		switch (updateAllType) {
			case UPDATE_CAM_FROM_SDCARD:
				if (isUpdateFileExist(ROOT_PATH+cam_update_file_name)) {
					file_mask = file_mask | CAM_FILE_MASK;
				}
				break;
			case UPDATE_ALL_FROM_SDCARD:
			case UPDATE_ALL_ONLY_UPLOAD:
				if (isUpdateFileExist(ROOT_PATH+cam_update_file_name)) {
					file_mask = file_mask | CAM_FILE_MASK;
				}
				if (isUpdateFileExist(ROOT_PATH+fc_update_file_name)) {
					file_mask = file_mask | FC_FILE_MASK;
				}
				if (isUpdateFileExist(ROOT_PATH+op_update_file_name)) {
					file_mask = file_mask | OP_FILE_MASK;
				}
				break;
		}
		return file_mask;
	}

	/**
	 * Counts only an existing entry that is not a directory, so a folder with the update file's
	 * name is not treated as found.
	 */
	private boolean isUpdateFileExist(String file_name) {
		File file = new File(file_name);
		return file.exists() && !file.isDirectory();
	}

	/**
	 * Starts the next step of the plan and returns; that step's result message calls this again,
	 * so each call performs one step. autoUpdate_steps picks the step for SD card plans, and the
	 * lowest set bit of mActionMask picks it for internal plans.
	 */
	public void updateAll() {
		String tmpMessage;
		switch (mUpdateAllType) {
			case UPDATE_ALL_FROM_SDCARD:
			case UPDATE_ALL_ONLY_UPLOAD:
			case UPDATE_CAM_FROM_SDCARD:
				// With no files found at all, the run ends with upd_no_file before any step.
				if (mFileMask == 0) {
					tmpMessage = mContext.getString(R.string.upd_no_file);
					Message msg = mHandler.obtainMessage(MSG_ALERT_END, tmpMessage);
					mHandler.sendMessage(msg);
					break;
				}
				switch (autoUpdate_steps) {
					case 0:
						// A missing file skips its step by posting MSG_DO_NEXT_STEPS, which
						// increments autoUpdate_steps and calls back in through the handler
						// instead of recursing here.
						if ((mFileMask & FC_FILE_MASK) != 0) {
							uploadFile(new File(ROOT_PATH + fc_update_file_name), true);
						}
						else
							mHandler.sendEmptyMessage(MSG_DO_NEXT_STEPS);
						break;
					case 1:
						if ((mFileMask & OP_FILE_MASK) != 0) {
							uploadFile(new File(ROOT_PATH + op_update_file_name), true);
						}
						else
							mHandler.sendEmptyMessage(MSG_DO_NEXT_STEPS);
						break;
					case 2:
						if ((mFileMask & CAM_FILE_MASK) != 0) {
							uploadFile(new File(ROOT_PATH+cam_update_file_name), true);
						}
						else {
							// Upload-only runs stop at the camera slot whether or not a camera
							// file existed.
							if (mUpdateAllType == UPDATE_ALL_TYPE.UPDATE_ALL_ONLY_UPLOAD) {
								tmpMessage = mContext.getString(R.string.upd_upload_success);
								Message msg = mHandler.obtainMessage(MSG_ALERT_END, tmpMessage);
								mHandler.sendMessage(msg);
							} else
								mHandler.sendEmptyMessage(MSG_DO_NEXT_STEPS);
						}
						break;
					case 3:
						// A single FC/OP update covers both files, so it runs if either one was
						// uploaded.
						if ((mFileMask & (OP_FILE_MASK | FC_FILE_MASK)) != 0) {
							startUpdate(UPDATE_TYPE_FC_AND_OP);
						}
						else {
							mHandler.sendEmptyMessage(MSG_DO_NEXT_STEPS);
						}
						break;
					case 4:
						if ((mFileMask & CAM_FILE_MASK) != 0) {
							startUpdate(UPDATE_TYPE_CAM);
						}
						else {
							mHandler.sendEmptyMessage(MSG_DO_NEXT_STEPS);
						}
						break;
					// Reached after the camera update finishes or is skipped; the power-off
					// acknowledgement in onResponse then ends the run.
					case 5:
						startReboot();
						break;
					default:

						Log.e(TAG, "updateAll unknown steps = " +autoUpdate_steps);
						// A step outside 0 to 5 ends the run, with the step number appended unless
						// brief mode is on.
						String msg = mContext.getString(R.string.upd_failed) + (mBriefMsg?"":(" step: "+autoUpdate_steps));
						Message message = mHandler.obtainMessage(MSG_ALERT_END, msg);
						mHandler.sendMessage(message);
						break;
				}
				break;

			case UPDATE_ALL_FROM_INTERNAL:
			case UPDATE_FC_FROM_INTERNAL:

			case UPDATE_OP_FROM_INTERNAL:
			case UPDATE_CAM_FROM_INTERNAL:
			case UPDATE_FC_OP_FROM_INTERNAL:
			case UPDATE_CAM_FC_FROM_INTERNAL:
			case UPDATE_CAM_OP_FROM_INTERNAL:
				// find next action to do
				int i;
				// Finds the lowest set bit among the six actions; if none is set, the loop ends at
				// i = 6, which falls to the default branch. Example: mask 40 gives i = 3.
				for (i = 0; i < 6; i++) {
					if ((mActionMask & (1 << i)) != 0) {
						break;
					}
				}

				mActionIndex = i;

				switch (mActionIndex) {
					case 0:
						uploadAssetFile(fc_update_file_path, fc_update_file_name, true);
						break;
					case 1:
						uploadAssetFile(op_update_file_path, op_update_file_name, true);
						break;
					case 2:
						uploadAssetFile(cam_update_file_path, cam_update_file_name, true);
						break;
					case 3:
						// The acknowledgement of this command starts the UDP wait.
						// notifyUpdateComplete with UPDATE_SUCCESS then leads the handler to clear
						// bit 3.
						startUpdate(UPDATE_TYPE_FC_AND_OP);
						break;
					case 4:
						startUpdate(UPDATE_TYPE_CAM);
						break;
					case 5:
						// No step result clears bit 5; the run ends through the power-off
						// acknowledgement instead of another updateAll call.
						startReboot();
						break;
					default:

						Log.e(TAG, "updateAll unknown steps = " +i);
						String msg = mContext.getString(R.string.upd_failed) + (mBriefMsg?"":(" step: "+i));
						Message message = mHandler.obtainMessage(MSG_ALERT_END, msg);
						mHandler.sendMessage(message);
						break;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Powers off with this as the callback and shows upd_finish_rebooting. The REQUEST_POWEROFF
	 * response then sends MSG_ALERT_END.
	 */
	private void startReboot() {
		mCameraCommand.poweroff(this);
		String message = mContext.getString(R.string.upd_finish_rebooting);
		Message msg = mHandler.obtainMessage(MSG_ALERT_MESSAGE_CHANGED, message);
		mHandler.sendMessage(msg);
	}

	/**
	 * Clears the wait flag and cancels the timeout before posting, so a failure during the UDP
	 * wait is not followed by a second end from the timeout. The code travels in arg1.
	 */
	private void notifyUpdateFailed(int error_code) {
		mIsWaitingUDP = false;

		mHandler.removeMessages(MSG_WAIT_UDP_TIMEOUT);
		Message msg = new Message();
		msg.what = MSG_UPDATE_FAILED;
		msg.arg1 = error_code;
		mHandler.sendMessage(msg);
	}

	/**
	 * Sets the wait flag and schedules the timeout before showing the waiting text. Only
	 * notifyUpdateComplete or notifyUpdateFailed remove that timeout.
	 */
	private void waitUDPStart(int type) {
		String message = "";
		mIsWaitingUDP = true;
		mHandler.sendEmptyMessageDelayed(MSG_WAIT_UDP_TIMEOUT, WAIT_UDP_TIMEOUT);

		if (type == UPDATE_TYPE_CAM) {
			message = mBriefMsg?mContext.getString(R.string.upd_fw_waiting):mContext.getString(R.string.upd_cam_waiting);
		}
		else if (type == UPDATE_TYPE_FC_AND_OP) {
			message = mBriefMsg?mContext.getString(R.string.upd_fw_waiting):mContext.getString(R.string.upd_fc_op_waiting);
		}
		Message msg = mHandler.obtainMessage(MSG_ALERT_MESSAGE_CHANGED, message);
		mHandler.sendMessage(msg);
	}

	/**
	 * Performs one upload on its own thread. Each constructor sets one source: an asset path, a
	 * raw resource id or a File. run checks them in that order.
	 */
	class UploadRunnable implements Runnable {

		/**
		 * -1 marks that no resource was given, which run tests for.
		 */
		int res_id = -1;
		boolean autoUpdate;

		File file = null;
		String assetFile = null;

		UploadRunnable(int raw_res_id, boolean autoUpdate) {
			res_id = raw_res_id;
			this.autoUpdate = autoUpdate;
		}

		UploadRunnable(File file, boolean autoUpdate) {
			this.file = file;
			this.autoUpdate = autoUpdate;
		}

		UploadRunnable(String assetFile, boolean autoUpdate) {
			this.assetFile = assetFile;
			this.autoUpdate = autoUpdate;
		}

		@Override
		public void run() {
			UploadPack uploadPack;

			// The disposition header and input stream are assigned on UploadPack itself rather
			// than on uploadPack, so every upload shares them and each run rewrites them. The
			// header names the file by mFileName.
			if (assetFile != null) {
				uploadPack = new UploadPack();
				uploadPack.url = "http://" + IPCameraManager.DRONE_HOST + "/";
				UploadPack.content_disposistion_head = "Content-Disposition: form-data; name=\"fileupload1\"; filename=\""+mFileName+"\"";
				UploadPack.content_disposistion_end = "";

				// If the asset cannot be opened, the upload is skipped and reported with arg1 = 0,
				// so the handler ends the run with upd_upload_failed.
				boolean isOpenRes = false;
				try {
					UploadPack.is = mContext.getAssets().open(assetFile);
					isOpenRes = true;
				} catch (IOException e) {
					e.printStackTrace();
				}

				boolean uploadRet = false;
				if (isOpenRes) {
					uploadRet = UpdateFileUpload.uploadInputStream(uploadPack);
				}

				// The result goes back through the handler so state changes happen on its thread.
				// arg2 carries autoUpdate for the branch choice in MSG_UPLOAD_FINISHED.
				Message msg = new Message();
				msg.what = MSG_UPLOAD_FINISHED;
				msg.arg1 = uploadRet?1:0;
				msg.arg2 = autoUpdate?1:0;

				mHandler.sendMessage(msg);
			}
			else if (res_id != -1) {
				uploadPack = new UploadPack();
				uploadPack.url = "http://" + IPCameraManager.DRONE_HOST + "/";
				UploadPack.content_disposistion_head = "Content-Disposition: form-data; name=\"fileupload1\"; filename=\""+mFileName+"\"";
				UploadPack.content_disposistion_end = "";

				boolean isOpenRes = false;
				try {
					// A missing raw resource throws Resources.NotFoundException, which is caught
					// and reported as a failed upload.
					UploadPack.is = mContext.getResources().openRawResource(res_id);
					isOpenRes = true;
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				}

				boolean uploadRet = false;
				if (isOpenRes) {
					uploadRet = UpdateFileUpload.uploadInputStream(uploadPack);
				}

				Message msg = new Message();
				msg.what = MSG_UPLOAD_FINISHED;
				msg.arg1 = uploadRet?1:0;
				msg.arg2 = autoUpdate?1:0;

				mHandler.sendMessage(msg);
			}
			else if (file != null) {
				uploadPack = new UploadPack();
				uploadPack.url = "http://" + IPCameraManager.DRONE_HOST + "/";
				UploadPack.content_disposistion_head = "Content-Disposition: form-data; name=\"fileupload1\"; filename=\""+mFileName+"\"";
				UploadPack.content_disposistion_end = "";

				// Here opening the file is left to uploadWithFile, whose boolean result is
				// reported the same way.
				boolean uploadOK = UpdateFileUpload.uploadWithFile(file, uploadPack);

				Message msg = new Message();
				msg.what = MSG_UPLOAD_FINISHED;
				msg.arg1 = uploadOK?1:0;
				msg.arg2 = autoUpdate?1:0;

				mHandler.sendMessage(msg);
			}
		}
	}

	@Override
	public void onResponse(int command_code, int result_code,  Object extra_info) {
		Log.d(TAG, " @@@@ command_code = " + command_code + ", result_code = " + result_code + ", extra_info = " + extra_info);
		String message;
		// Dispatches on which request was acknowledged. Only result_code equal to HTTP_RESULT_OK
		// counts as success, and any other command code is ignored.
		switch (command_code) {
			// power off
			case IPCameraManager.REQUEST_POWEROFF:
				// Both outcomes end the run; only the text differs.
				if (result_code == IPCameraManager.HTTP_RESULT_OK) {
					message = mContext.getString(R.string.upd_power_off_drone);
					Message msg = mHandler.obtainMessage(MSG_ALERT_END, message);
					mHandler.sendMessage(msg);
				}
				else {
					message = mContext.getString(R.string.upd_power_off_drone_failed);
					Message msg = mHandler.obtainMessage(MSG_ALERT_END, message);
					mHandler.sendMessage(msg);
				}
				break;
			// mode switched for upload
			case IPCameraManager.REQUEST_TYPE_SWITCH_MODE:

				// Starts whichever UploadRunnable the last upload method stored. A failed switch
				// ends the run as CAM_HTTP_RESPONSE_FAIL.
				if (result_code == IPCameraManager.HTTP_RESULT_OK) {
					new Thread(mUploadRunnable).start();
				}
				else {
					notifyUpdateFailed(CAM_HTTP_RESPONSE_FAIL);
				}
				break;

			// camera update started
			case IPCameraManager.REQUEST_UPDATE_CAM_FW:
				if (result_code == IPCameraManager.HTTP_RESULT_OK) {
					waitUDPStart(WifiUpdateProcess.UPDATE_TYPE_CAM);
				}
				else {
					notifyUpdateFailed(CAM_HTTP_RESPONSE_FAIL);
				}
				break;
			// FC and OP update started
			case IPCameraManager.REQUEST_UPDATE_FC_AND_OP_FW:
				if (result_code == IPCameraManager.HTTP_RESULT_OK) {
					waitUDPStart(WifiUpdateProcess.UPDATE_TYPE_FC_AND_OP);
				}
				else {
					// The FC/OP failure uses its own code so that the handler picks the FC/OP HTTP
					// text.
					notifyUpdateFailed(FC_AND_OP_HTTP_RESPONSE_FAIL);
				}
				break;
		}
	}

	/**
	 * Resets both step schemes so the next updateAll starts at the first step, and leaves
	 * mFileMask and mUpdateAllType unchanged. It is called only from mHandler, so onFinished
	 * arrives on that thread.
	 */
	private void endUpdateProcess(String message) {
		autoUpdate_steps = 0;
		mActionIndex = 0;
		mActionMask = 0;
		mFileName = "";
		mCallback.onFinished(message);
	}

	/**
	 * Affects every message built after the call, including those of a run already in progress.
	 */
	public void setBriefMessage(boolean brief) {
		this.mBriefMsg = brief;
	}

	/**
	 * When applyUpdateStrategy returns true, the four listed FC-including internal types become
	 * UPDATE_CAM_FROM_INTERNAL and UPDATE_ALL_FROM_SDCARD becomes UPDATE_CAM_FROM_SDCARD. OP-only,
	 * camera-plus-OP and upload-only types pass through unchanged.
	 */
	private UPDATE_ALL_TYPE checkUpdateStrategy(UPDATE_ALL_TYPE updateType) {

		// check drone unit is approve to cam update
		switch (updateType) {
			case UPDATE_FC_FROM_INTERNAL:
			case UPDATE_FC_OP_FROM_INTERNAL:
			case UPDATE_CAM_FC_FROM_INTERNAL:
			case UPDATE_ALL_FROM_INTERNAL:
				if (mVersions.applyUpdateStrategy()) {
					updateType = UPDATE_ALL_TYPE.UPDATE_CAM_FROM_INTERNAL;
				}
				break;
			case UPDATE_ALL_FROM_SDCARD:
				if (mVersions.applyUpdateStrategy()) {
					updateType = UPDATE_ALL_TYPE.UPDATE_CAM_FROM_SDCARD;
				}
				break;
		}

		return updateType;
	}
}
