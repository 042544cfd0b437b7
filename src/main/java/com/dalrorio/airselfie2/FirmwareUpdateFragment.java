/*
 * Runs the screen that uploads a firmware update to the camera. On each resume it opens a camera
 * command channel and a telemetry channel and asks for the camera mode and SD free space.
 * onResponse records those answers and switches the camera to playback if needed. A one-second
 * poll then enables the button and registers this fragment with the UpgradeManager. A click checks
 * the battery state, which telemetry keeps current, and the free space before it starts the
 * upgrade. The manager's listener callbacks then drive the status text, the progress bar and the
 * exit dialogs, and isBackHandled reports true while the upgrade runs.
 */
package com.dalrorio.airselfie2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalrorio.IPCameraManager.CameraCommandFactory;
import com.dalrorio.IPCameraManager.CameraCommandMessage;
import com.dalrorio.IPCameraManager.IPCameraManager;
import com.dalrorio.IPCameraManager.mr100.UpgradeManager;
import com.dalrorio.config.DeviceConfig;
import com.dalrorio.network.FlightStatus;
import com.dalrorio.network.Telemetry;
import com.dalrorio.settings.FlightState;
import com.dalrorio.update.WifiUpdateProcess;

public class FirmwareUpdateFragment extends Fragment implements View.OnClickListener,
		CameraCommandMessage.Callback, Telemetry.TelemetryReceiveCallback, UpgradeManager.UpgradeListener,
		FragementBackKeyHandler.onFragmentBackHandler {

	private static String TAG = "FirmwareUpdateFragment";

	/**
	 * Argument keys read in onCreateView; without arguments the flag stays 0, the current version
	 * stays null and the new version name stays null.
	 */
	public static final String KEY_UPDATE_VERSION_FLAG = "key_update_version_flag";
	public static final String KEY_CURRENT_VERSION = "key_current_version";
	public static final String KEY_UPDATE_NEW_VERSION_NAME = "key_update_new_version_name";
	private WifiUpdateProcess mWifiUpdate = null;
	private DeviceConfig mDeviceConfig;
	private CameraCommandFactory.CameraCommand mCameraCommand;
	private UpgradeManager mUpgradeManager;
	private Telemetry mTelemetry;
	private FragementBackKeyHandler.Host mHost;

	private TextView mUpdateVersionInfo;
	private Button mUpdateButton;
	private ProgressBar mProgressBar;

	private int mUpdateVersionFlag = 0;
	private IPCameraManager.ElanVersion mCurrentVersion;
	/**
	 * Shown in the info text after the firmware label, where a missing name prints as "null", and
	 * passed to startUpgrade; a click with no name starts nothing.
	 */
	private String mGetNewVersionName = null;

	/**
	 * Recomputed on every flight-status message, so it can become false again; it is true only
	 * when DeviceConfig rates the battery BATTERY_CRITICAL.
	 */
	private boolean mIsBatteryLow = false;
	/**
	 * -1 means not yet known or unreadable, and the ready poll waits while it holds -1.
	 */
	private long mSDFreeSpace = -1;
	/**
	 * Set to PLAYBACK_MODE only by a mode or switch reply and never reset, so it stays set across
	 * later resumes.
	 */
	private int mCurrentMode = IPCameraManager.UNKNOWN_MODE;

	/**
	 * Bound to the looper of the thread that constructs the fragment; it carries the ready poll.
	 */
	private Handler mHandler = new Handler();
	// polls until the camera is in playback mode and the SD free space is known
	private Runnable mUpdateReadyRunnable = new Runnable() {

		@Override
		public void run() {
			// Both values arrive through onResponse. Until then the runnable posts itself again
			// every 1000 ms, and it stops posting once it enables the button.
			if (mCurrentMode == IPCameraManager.PLAYBACK_MODE
					&& mSDFreeSpace != -1) {
				// The listener is cleared again in onDetach. onClick depends on mUpgradeManager
				// being non-null, which holds because the button is enabled only in this branch.
				mUpgradeManager = UpgradeManager.getInstance();
				mUpgradeManager.setUpgradeListener(FirmwareUpdateFragment.this);
				mUpdateButton.setText(R.string.upd_version);
				mUpdateButton.setEnabled(true);
			} else {
				mHandler.postDelayed(this, 1000);
			}

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_firmware_update,
				container, false);
		// Arguments are read before setupView so that the info text can include the version name.
		if (getArguments() != null) {
			mUpdateVersionFlag = getArguments().getInt(KEY_UPDATE_VERSION_FLAG);
			mCurrentVersion = getArguments().getParcelable(KEY_CURRENT_VERSION);
			mGetNewVersionName = getArguments().getString(
					KEY_UPDATE_NEW_VERSION_NAME);
		}
		setupView(view);
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registering lets the activity's back-key helper ask isBackHandled; an activity that is
		// not a Host never registers this fragment.
		if (activity instanceof FragementBackKeyHandler.Host) {
			mHost = (FragementBackKeyHandler.Host) activity;
			mHost.setListener(this);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (mHost != null) {
			mHost.removeListener(this);
			mHost = null;
		}
		// The upgrade manager outlives this screen; its late callbacks must not reach it.
		if (mUpgradeManager != null) {
			mUpgradeManager.setUpgradeListener(null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The command and telemetry channels are created on every resume and released in onPause
		// (the command channel not while an update runs), so the mode and free-space queries are
		// re-sent each time. Their answers arrive in onResponse.
		mDeviceConfig = DeviceConfig
				.getCurrentDevices(getActivity());
		mCameraCommand = mDeviceConfig.getCameraCommander();
		mCameraCommand.start(getActivity());
		mCameraCommand.getCurrentMode(this);
		mCameraCommand.getSDFreeSpace(this);

		mTelemetry = Telemetry.createInstance();
		mTelemetry.start();
		mTelemetry.setmTelemetryReceiveCallback(this);
		// The poll starts at once and onPause removes it, so it runs only while the fragment is
		// resumed.
		mHandler.post(mUpdateReadyRunnable);
	}

	@Override
	public void onPause() {
		super.onPause();

		// As FormatSDCardFragment does for a format, an update in progress keeps the channel that
		// brings its result.
		if (mCameraCommand != null && !isBackHandled()) {
			mCameraCommand.stop();
			mCameraCommand = null;
		}

		// The telemetry callback is dropped and the instance destroyed on every pause, even during
		// an update; onResume creates a fresh instance.
		if (mTelemetry != null) {
			mTelemetry.removeTelemetryCallback(this);
			mTelemetry.destroy();
		}
		mHandler.removeCallbacks(mUpdateReadyRunnable);
	}

	@Override
	public void onClick(View v) {
		if (v.equals(mUpdateButton)) {
			// Disabling first stops repeated taps from starting a second upgrade. A failed check
			// or a missing name leaves the button disabled.
			mUpdateButton.setEnabled(false);
			if (checkBeforeUpdate() && mGetNewVersionName != null) {
				mUpgradeManager.startUpgrade(getActivity(), mGetNewVersionName);
			}
		}

	}

	/**
	 * Battery is checked before free space, so with a low battery only that warning appears.
	 * Example: mIsBatteryLow false and mSDFreeSpace 5 shows the no-SD-card dialog and returns
	 * false. Both dialogs finish the activity when OK is pressed.
	 */
	private boolean checkBeforeUpdate() {
		if (mIsBatteryLow) {
			showAlertDialog(getString(R.string.upd_low_battery_warning),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							getActivity().finish();
						}
					});
			return false;
		} else if (mSDFreeSpace < 10) {
			showAlertDialog(getString(R.string.hint_no_sdcard_no_update),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							getActivity().finish();
						}
					});
			return false;
		}
		return true;
	}

	private void setupView(View view) {
		mUpdateVersionInfo = (TextView) view
				.findViewById(R.id.upd_version_info);
		mUpdateVersionInfo.setText(String.format("%s %s",
				getString(R.string.upd_name_united_fw), mGetNewVersionName));

		mUpdateButton = view.findViewById(R.id.upd_btn);
		mUpdateButton.setOnClickListener(this);
		// The button stays disabled until the ready poll enables it.
		mUpdateButton.setEnabled(false);

		mProgressBar = view.findViewById(R.id.update_progressbar);
	}

	/**
	 * Each call builds and shows a new dialog; every caller passes a listener that finishes the
	 * activity.
	 */
	private void showAlertDialog(String msg, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(android.R.string.dialog_alert_title);
		builder.setMessage(msg);
		builder.setIcon(null);
		builder.setPositiveButton(android.R.string.ok, listener);
		AlertDialog aDialog = builder.create();
		aDialog.show();
	}

	// get commander call back
	@Override
	public void onResponse(int command_id, int result_code, Object extra_info) {
		switch (command_id) {
		case IPCameraManager.REQUEST_GET_CURRENT_MODE:
			if (result_code == IPCameraManager.HTTP_RESULT_OK
					&& extra_info instanceof Integer) {
				int mode = (Integer) extra_info;
				// Any other mode triggers a switch request, whose reply arrives below as
				// REQUEST_TYPE_SWITCH_MODE; mCameraCommand is null here after onPause has stopped
				// it.
				if (mode == IPCameraManager.PLAYBACK_MODE) {
					mCurrentMode = mode;
				} else {
					if (mCameraCommand != null) {
						mCameraCommand.switchMode(
								FirmwareUpdateFragment.this,
								IPCameraManager.PLAYBACK_MODE);
					}
				}
			}
			break;
		case IPCameraManager.REQUEST_GET_SDCARD_FREE_SPACE:
			// Accepts either a Long or the free_space of an SDSpace. Any other type, null, or a
			// NumberFormatException sets -1, and a non-OK result keeps the previous value.
			if (result_code == IPCameraManager.HTTP_RESULT_OK) {
				try {
					if (extra_info != null) {
						if (extra_info instanceof Long) {
							mSDFreeSpace = (Long) extra_info;
						} else if (extra_info instanceof IPCameraManager.SDSpace) {
							mSDFreeSpace = ((IPCameraManager.SDSpace) extra_info).free_space;
						} else {
							mSDFreeSpace = -1;
							Log.e(TAG, "extra_info is not Long");
						}
					} else {
						mSDFreeSpace = -1;
					}
				} catch (NumberFormatException e) {
					mSDFreeSpace = -1;
					Log.e(TAG, " get sd free space error: " + e.getMessage());
				}
			}
			break;
		case IPCameraManager.REQUEST_TYPE_SWITCH_MODE:
			// Only a reply that confirms playback sets the mode; any other reply leaves the poll
			// waiting.
			if (result_code == IPCameraManager.HTTP_RESULT_OK) {
				if (extra_info instanceof Integer) {
					int mode = (Integer) extra_info;
					if (mode == IPCameraManager.PLAYBACK_MODE) {
						// ready for the upload
						mCurrentMode = mode;
					}
				}
			}
			break;

		default:
			break;
		}
	}

	// telemetry call back
	@Override
	public void onTelemetryReceived(int type) {
		if (type == Telemetry.MSG_UPDATE_RESULT) {
			if (mWifiUpdate != null && mWifiUpdate.isWaitingUDP()) {
				Log.d(TAG, "updateResult = " + mTelemetry.getmUpdateResult());
				if (mTelemetry.getmUpdateResult() != -1) {
					mWifiUpdate.notifyUpdateComplete(mTelemetry
							.getmUpdateResult());
					mTelemetry.resetmUpdateResult();
				}
			}
		} else if (type == Telemetry.MSG_FLIGHT_STATUS) {
			// Passes the battery level, whether the aircraft is off IDLE and the battery capacity
			// to DeviceConfig.
			FlightStatus fs = mTelemetry.getFlightStatus();
			mIsBatteryLow = mDeviceConfig.isLowBattery(fs.battery,
					fs.flight != FlightState.IDLE, fs.batt_cap) == DeviceConfig.BATTERY_CRITICAL;
		}
	}

	@Override
	public void onUploadingFile(int currentSentPercent) {
		if (mUpdateVersionInfo != null) {
			String str = String.format("%s %d%%",
					getString(R.string.upd_uploading), currentSentPercent);
			mUpdateVersionInfo.setText(str);
		}
		if (mProgressBar.getVisibility() == ProgressBar.GONE) {
			mProgressBar.setVisibility(ProgressBar.VISIBLE);
			mUpdateButton.setVisibility(Button.GONE);
		}
	}

	@Override
	public void onUploadFailed() {
		if (mUpdateVersionInfo != null) {
			mUpdateVersionInfo.setText(R.string.upd_upload_failed);
		}

		if (mProgressBar.getVisibility() != ProgressBar.GONE) {
			mProgressBar.setVisibility(ProgressBar.GONE);
			mUpdateButton.setVisibility(Button.VISIBLE);
			mUpdateButton.setEnabled(false);
		}

		showAlertDialog(getString(R.string.upd_upload_exit_hint),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						getActivity().finish();
					}
				});
	}

	@Override
	public void onUpgrading(int code) {
		if (mUpdateVersionInfo != null) {
			mUpdateVersionInfo.setText(R.string.upd_fw_waiting);
		}

		if (mProgressBar.getVisibility() == ProgressBar.GONE) {
			mProgressBar.setVisibility(ProgressBar.VISIBLE);
			mUpdateButton.setVisibility(Button.GONE);
		}
	}

	@Override
	public void onUpgradeSuccess() {
		if (mUpdateVersionInfo != null) {
			mUpdateVersionInfo.setText(R.string.upd_finish);
		}
		if (mProgressBar.getVisibility() != ProgressBar.GONE) {
			mProgressBar.setVisibility(ProgressBar.GONE);
			mUpdateButton.setEnabled(false);
		}

		showAlertDialog(getString(R.string.upd_exit_hint),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						getActivity().finish();
					}
				});
	}

	@Override
	public void onUpgradeFailed() {
		if (mUpdateVersionInfo != null) {
			mUpdateVersionInfo.setText(R.string.upd_fw_failed);
		}

		if (mProgressBar.getVisibility() != ProgressBar.GONE) {
			mProgressBar.setVisibility(ProgressBar.GONE);
			mUpdateButton.setVisibility(Button.VISIBLE);
			mUpdateButton.setEnabled(false);
		}
		showAlertDialog(getString(R.string.upd_failed_exit_hint),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						getActivity().finish();
					}
				});
	}

	@Override
	public boolean isBackHandled() {
		return mUpgradeManager != null && mUpgradeManager.isUpgrading();
	}
}
