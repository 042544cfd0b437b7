/*
 * Runs a gyro (attitude) calibration. Once the base connection is established, it picks the camera
 * commander for the current Wi‑Fi network and enables the button, and a click sends an attitude
 * calibration request. An OK response with a successful AutoTuneResult resets mState and shows a
 * blocking progress dialog. Flight status telemetry then moves mState from UNINIT to PROCESSING
 * while sensor bit 23 is set, and to FINISH once that bit clears; at that point the dialog closes
 * and bit 28 decides whether success or failure is reported. Telemetry runs only between onResume
 * and onPause.
 */
package com.dalrorio.airselfie2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.dalrorio.IPCameraManager.CameraCommandFactory;
import com.dalrorio.IPCameraManager.CameraCommandMessage;
import com.dalrorio.IPCameraManager.IPCameraManager;
import com.dalrorio.config.DeviceConfig;
import com.dalrorio.network.FlightStatus;
import com.dalrorio.network.Telemetry;
import com.dalrorio.utils.CommonUtil;

public class GyroCalibrationFragment extends ConnectionBaseFragment
        implements View.OnClickListener,
        CameraCommandMessage.Callback,
        Telemetry.TelemetryReceiveCallback {

    private static final String TAG = "GyroCalibrationFragment";

    /**
     * States of the telemetry-driven progress: UNINIT waits for the busy bit and PROCESSING waits
     * for it to clear. FINISH ignores further messages until the next successful request resets
     * mState to UNINIT.
     */
    private static final int STATE_UNINIT = 0;
    private static final int STATE_PROCESSING = 1;
    private static final int STATE_FINISH = 2;

    private Button mCalibrationButton;
    /**
     * Set only after a successful request response; the completion dialog is shown only when this
     * exists.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Set in onConnectionEstablished and cleared in onPause; onClick dereferences it, which is why
     * the button starts disabled.
     */
    private CameraCommandFactory.CameraCommand mCameraCommand;
    private Telemetry mTelemetry;

    private int mState;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_gyro_calibration, container, false);

        mCalibrationButton = root.findViewById(R.id.calibration_button);
        mCalibrationButton.setOnClickListener(this);
        // Disabled until onConnectionEstablished has created mCameraCommand, so a click cannot
        // reach a null commander.
        mCalibrationButton.setEnabled(false);

        // Created here but started in onResume, so telemetry flows only while the fragment is
        // resumed.
        mTelemetry = Telemetry.createInstance();

        return root;
    }

    @Override
    protected void onConnectionEstablished() {
        // Returns before calling super when detached, since the SSID lookup and the commander
        // start both need the activity.
        if (getActivity() == null) {
            return;
        }

        super.onConnectionEstablished();

        // The active SSID selects the device config whose camera commander is used for the
        // request.
        String activeSsid = CommonUtil.getWifiInfo(getActivity()).getSSID();
        mCameraCommand = DeviceConfig.getCurrentDevices(activeSsid).getCameraCommander();
        mCameraCommand.start(getActivity());

        mCalibrationButton.setEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        startReceiveThread();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The commander is stopped and dropped on pause; the next onConnectionEstablished creates
        // a fresh one.
        if (mCameraCommand != null) {
            mCameraCommand.stop();
            mCameraCommand = null;
        }
        stopReceiveThread();
    }

    private void startReceiveThread() {
        // Starts telemetry first, then registers this fragment so onTelemetryReceived gets flight
        // status messages.
        mTelemetry.start();
        mTelemetry.setmTelemetryReceiveCallback(this);
    }

    private void stopReceiveThread() {
        if (mTelemetry != null) {
            // Unregisters before destroying, so this fragment stops receiving callbacks before the
            // telemetry instance is torn down.
            mTelemetry.removeTelemetryCallback(this);
            mTelemetry.destroy();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(mCalibrationButton)) {
            // The request goes out only on the drone's Wi‑Fi; otherwise a toast asks the user to
            // connect.
            if (CommonUtil.isDalrorioWifi(getActivity())) {
                // Disabled while the request is pending; onResponse re-enables it for any result
                // of this command.
                mCalibrationButton.setEnabled(false);
                mCameraCommand.requestAttCalibration("3,3", this);
            } else {
                CommonUtil.showToastDontStack(getActivity(), getResources().getString(R.string.hint_connect_drone));
            }
        }
    }

    @Override
    public void onResponse(int command_code, int result_code, Object extra_info) {
        if (getActivity() == null) {
            return;
        }

        // 28: attitude calibration request
        if (command_code == IPCameraManager.REQUEST_ATT_CALIBRATION) {
            // Re-enabled first, so the failure and success paths both leave the button usable.
            mCalibrationButton.setEnabled(true);

            if (result_code != IPCameraManager.HTTP_RESULT_OK) {
                CommonUtil.showToastDontStack(getActivity(), R.string.str_operation_failure);
                return;
            }

            // An OK response carrying any other extra type leaves the UI unchanged.
            if (extra_info instanceof IPCameraManager.AutoTuneResult) {
                IPCameraManager.AutoTuneResult result = (IPCameraManager.AutoTuneResult) extra_info;
                if (result.success) {
                    // Reset so the following telemetry restarts the busy/idle transition from the
                    // beginning.
                    mState = STATE_UNINIT;

                    // Indeterminate and not cancelable, so the user waits until telemetry closes
                    // it.
                    mProgressDialog = ProgressDialog.show(getActivity(),
                            getString(R.string.str_wait),
                            getString(R.string.gyro_calibration_processing),
                            true,
                            false);
                } else {
                    CommonUtil.showToastDontStack(getActivity(), R.string.str_operation_failure);
                }
            }

        }
    }

    /**
     * Picks the completed or failed message; pressing OK finishes the host activity and leaves the
     * calibration screen.
     */
    private void showCompleteDialog(boolean success) {
        if (getActivity() == null) {
            return;
        }

        int res;
        if (success) {
            res = R.string.gyro_calibration_completed;
        } else {
            res = R.string.gyro_calibration_failed;
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pref_gyro_calibration)
                .setMessage(res)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onTelemetryReceived(int messageType) {
        // 20: flight status message
        if (messageType == Telemetry.MSG_FLIGHT_STATUS) {
            FlightStatus flightStatus = mTelemetry.getFlightStatus();

            // Bit 23 of the sensor word marks calibration in progress. For example, sensor
            // 0x00800000 gives (0x00800000 >> 23) & 1 = 1.
            boolean ahrsProcess = ((flightStatus.sensor >> 23) & 0x01) == 1;
            if (ahrsProcess) {
                Log.e(TAG, "ahrs process");
                // Only the first busy message moves UNINIT to PROCESSING; repeated busy messages
                // change nothing.
                if (mState == STATE_UNINIT) {
                    mState = STATE_PROCESSING;
                }
            } else {
                Log.e(TAG, "ahrs ok");
                // An idle message completes the run only after a busy phase was seen, so idle
                // messages before the device starts are ignored.
                if (mState == STATE_PROCESSING) {
                    mState = STATE_FINISH;

                    // Bit 28 set means failure. For example, sensor 0x10000000 gives 1, so the
                    // dialog reports failure.
                    boolean failed = ((flightStatus.sensor >> 28) & 0x01) == 1;
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        showCompleteDialog(!failed);
                    }
                }
            }
        }
    }
}
