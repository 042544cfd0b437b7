/*
 * Fills the about screen with the drone's firmware version, serial number, free SD card space and
 * name, plus the app's own version. The app version is set as soon as the view is built. The
 * device values arrive later: once the connection is up, a camera commander is chosen from the
 * current Wi-Fi SSID and started, and three requests are sent with this fragment as the callback.
 * Their replies all land in onResponse, which sorts them by request type and writes either the
 * value or an "unknown" text. onPause stops the commander and drops it, so each new connection
 * makes a fresh one.
 */
package com.dalrorio.airselfie2;

import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dalrorio.IPCameraManager.CameraCommandFactory;
import com.dalrorio.IPCameraManager.CameraCommandMessage;
import com.dalrorio.IPCameraManager.IPCameraManager;
import com.dalrorio.config.DeviceConfig;
import com.dalrorio.utils.CommonUtil;

public class AboutDroneFragment extends ConnectionBaseFragment implements CameraCommandMessage.Callback {

    private static final String TAG = "AboutDroneFragment";
    private TextView mFirmwareVersion;
    private TextView mAPPVersion;
    private TextView mName;
    private TextView mStorage;
    private TextView mSN;
    /**
     * Created in onConnectionEstablished and cleared in onPause; it is null while no connection is
     * active.
     */
    private CameraCommandFactory.CameraCommand mCameraCommand;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View view_about_drone = inflater.inflate(R.layout.fragment_about_drone, container, false);

        mFirmwareVersion = view_about_drone.findViewById(R.id.firmware_version_value);
        mAPPVersion = view_about_drone.findViewById(R.id.app_version_value);
        mName = view_about_drone.findViewById(R.id.name_value);
        mStorage = view_about_drone.findViewById(R.id.storage_value);
        mSN = view_about_drone.findViewById(R.id.sn_value);


        mAPPVersion.setText(CommonUtil.getVersionName(getActivity()));

        return view_about_drone;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check covers a pause that comes before any connection was made, and a second
        // pause after the commander was already dropped.
        if (mCameraCommand != null) {
            mCameraCommand.stop();
            mCameraCommand = null;
        }
    }

    @Override
    protected void onConnectionEstablished() {

        // Returns before calling super when the fragment is detached, since the Wi-Fi lookup and
        // the commander start both need the activity.
        if (getActivity() == null) {
            return;
        }
        super.onConnectionEstablished();

        WifiInfo wifi = CommonUtil.getWifiInfo(getActivity());
        mCameraCommand = DeviceConfig.getCurrentDevices(wifi.getSSID()).getCameraCommander();
        // start must run before the three requests below. The replies can come back in any order
        // because onResponse handles each type on its own.
        mCameraCommand.start(getActivity());
        mCameraCommand.getVersion(this);
        mCameraCommand.getSN(this);
        mCameraCommand.getSDFreeSpace(this);
        // The name comes from local config rather than from the device, so it is set here right
        // away without waiting for a reply.
        DeviceConfig.DeviceInfo devInfo = DeviceConfig.getCurrentDeviceInfo(getActivity());
        if (devInfo != null) {
            mName.setText(devInfo.name);
        }
    }

    @Override
    public void onResponse(int type, int rval, Object extra) {
        switch (type) {
            // firmware version response
            case IPCameraManager.REQUEST_GET_VERSION:
                // 100: command succeeded
                if (rval == IPCameraManager.HTTP_RESULT_OK) {
                    // A success code with some other payload type still counts as unknown.
                    if (extra instanceof IPCameraManager.ElanVersion) {
                        IPCameraManager.ElanVersion ev = (IPCameraManager.ElanVersion) extra;
                        mFirmwareVersion.setText(ev.firmware_version);
                    } else {

                        mFirmwareVersion.setText(R.string.about_drone_version_unknown);

                    }
                } else {

                    mFirmwareVersion.setText(R.string.about_drone_version_unknown);

                }
                break;
            // SD card space response
            case IPCameraManager.REQUEST_GET_SDCARD_FREE_SPACE:
                if (rval == IPCameraManager.HTTP_RESULT_OK) {
                    // When the reply succeeds but extra is null, no branch runs and the storage
                    // text keeps its previous value.
                    if (extra != null) {
                        try {
                            // Two payload shapes are accepted: a bare Long, or an SDSpace whose
                            // free_space is used. Both go through the same MB formatter.
                            if (extra instanceof Long) {
                                long freemem = ((Long) extra).longValue();
                                mStorage.setText(CommonUtil.storageMBFormatter(freemem));
                            } else if (extra instanceof IPCameraManager.SDSpace) {
                                long freemem = ((IPCameraManager.SDSpace) extra).free_space;
                                mStorage.setText(CommonUtil.storageMBFormatter(freemem));
                            } else {
                                Log.e(TAG, " extra_info is not Long");
                                failToGetFreeSpace();
                            }
                        } catch (NumberFormatException e) {
                            Log.e(TAG, " get sd free space error. -->" + e.getMessage());
                            failToGetFreeSpace();
                        }

                    }

                } else {
                    failToGetFreeSpace();
                }
                break;

            // serial number response
            case IPCameraManager.REQUEST_GET_SN:
                // The placeholder text is looked up before the result is checked, because both
                // failure branches use it.
                String unknownStorage = getResources().getString(R.string.about_drone_storage_unknown);
                if (rval == IPCameraManager.HTTP_RESULT_OK) {
                    if (extra instanceof String) {
                        String sn = (String) extra;
                        mSN.setText(sn);
                    } else {
                        Log.e(TAG, "extra is not String");
                        mSN.setText(unknownStorage);
                    }
                } else {
                    mSN.setText(unknownStorage);
                }
                break;
        }
    }

    private void failToGetFreeSpace() {
        mStorage.setText(R.string.about_drone_storage_unknown);
    }
}
