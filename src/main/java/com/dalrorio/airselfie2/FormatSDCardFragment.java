/*
 * Erases all files on the camera's SD card. The base class's connection callbacks either enable
 * the button and open a camera command channel, or disable it and close the channel. A click sends
 * the delete-all request, and onResponse shows complete or failed and enables the button again.
 * mFormatting is true from the click until the reply. During that time the channel stays open on
 * pause or on a lost connection, and isBackHandled reports true.
 */
package com.dalrorio.airselfie2;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.dalrorio.IPCameraManager.CameraCommandFactory;
import com.dalrorio.IPCameraManager.CameraCommandMessage;
import com.dalrorio.IPCameraManager.IPCameraManager;
import com.dalrorio.config.DeviceConfig;

public class FormatSDCardFragment extends ConnectionBaseFragment implements
		View.OnClickListener, CameraCommandMessage.Callback,
		FragementBackKeyHandler.onFragmentBackHandler {

	private static final String TAG = "FormatSDCardFragment";

	private FragementBackKeyHandler.Host mHost;
	private Button mFormatButton;
	private CameraCommandFactory.CameraCommand mCameraCommand;

	private boolean mFormatting = false;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_format_sdcard,
				container, false);
		mFormatButton = view.findViewById(R.id.format_sdcard_button);
		mFormatButton.setEnabled(false);
		mFormatButton.setOnClickListener(this);

		// Starting each new view idle keeps isBackHandled false until a click.
		mFormatting = false;

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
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
	}

	@Override
	public void onPause() {
		super.onPause();
		// As on a lost connection, a format in progress keeps the channel for its result.
		if (mCameraCommand != null && !mFormatting) {
			mCameraCommand.stop();
			mCameraCommand = null;
		}
	}

	@Override
	protected void onConnectionEstablished() {
		super.onConnectionEstablished();
		mFormatButton.setEnabled(true);
		// Reuses a channel kept through a format or an earlier connection instead of starting a
		// second one.
		if (mCameraCommand == null) {
			mCameraCommand = DeviceConfig.getCurrentDevices(getActivity())
					.getCameraCommander();
			mCameraCommand.start(getActivity());
		}
	}

	@Override
	protected void onConnectionLost() {
		super.onConnectionLost();
		// During a format neither the button nor the channel is touched, so the pending reply can
		// still arrive.
		if (!mFormatting) {
			mFormatButton.setEnabled(false);
			if (mCameraCommand != null) {
				mCameraCommand.stop();
				mCameraCommand = null;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// mIsWiFiConnected is inherited from the base class; with no connection or no channel the
		// click is ignored.
		if (mIsWiFiConnected && mCameraCommand != null) {
			mFormatButton.setText(R.string.format_formatting);
			mFormatButton.setEnabled(false);
			mCameraCommand.deleteAllFiles(this);
			mFormatting = true;
		}
	}

	@Override
	public void onResponse(int state_command, int result_code, Object extra_info) {
		if (state_command == IPCameraManager.REQUEST_DELETE_ALL_FILES) {
			if (result_code == IPCameraManager.HTTP_RESULT_OK) {
				mFormatButton.setText(R.string.format_complete);
				mFormatButton.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.device_connected_icon, 0, 0, 0);
			} else {
				mFormatButton.setText(R.string.format_failed);
				mFormatButton.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.device_not_connected_icon, 0, 0, 0);
			}
			// Either result ends the format, so the button is enabled again for another run and
			// the back key is no longer held.
			mFormatButton.setEnabled(true);
			mFormatting = false;
		}
	}

	@Override
	public boolean isBackHandled() {
		return mFormatting;
	}
}
