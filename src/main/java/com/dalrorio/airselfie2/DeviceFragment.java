/*
 * Drives the device home screen: it switches between connected and disconnected panels, starts and
 * stops per-connection helpers, and launches the flight screens. When the inherited hooks report a
 * link, onConnectionEstablished creates a Telemetry listener, an RC sender and a camera commander
 * for the current device, then asks the camera for its firmware version. onResponse uses the
 * answer to offer an update and to decide whether the find-my-drone button shows. onConnectionLost
 * and onPause tear the helpers down, while onResume rebuilds only the telemetry and sender. Flight
 * status from onTelemetryReceived enables or disables the flight buttons on the UI thread.
 */
package com.dalrorio.airselfie2;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalrorio.IPCameraManager.CameraCommandFactory;
import com.dalrorio.IPCameraManager.CameraCommandMessage;
import com.dalrorio.IPCameraManager.IPCameraManager;
import com.dalrorio.IPCameraManager.mr100.UpgradeManager;
import com.dalrorio.config.DeviceConfig;
import com.dalrorio.network.Telemetry;
import com.dalrorio.rc.SendControlData;
import com.dalrorio.settings.AppSettings;
import com.dalrorio.utils.CommonUtil;
import com.dalrorio.widget.BottomDialog;
import com.dalrorio.widget.TipFragment;

@SuppressLint("InflateParams")
public class DeviceFragment extends ConnectionBaseFragment implements View.OnClickListener
                                                                ,Telemetry.TelemetryReceiveCallback
                                                                ,CameraCommandMessage.Callback
{
    private static final String TAG = "DeviceFragment";
    private ImageView mSmallImage;
    private ImageView mDroneImageView;
    private Handler mHandler = new Handler();
    private TextView mHowToConnectView;
    private Button mConnectDeviceBtn;
    private Button mEasyBtn;
    private Button mMediumBtn;
    private Button mExpertBtn;
    private Telemetry mTelemetry;
    /**
     * Counts logo taps; reset to zero by mDevelopDisableRunnable 3000 ms after the last tap, after
     * a toggle, and on resume.
     */
    private int mDevelopEnableCount;

    private SendControlData mSendControlData;
    private View mDisconnectedContainer;
    private View mConnectedContainer;
    private TextView mDeviceUpdateView;
    private TextView mConnectedStatusView;
    private TextView mConnectedWifiView;
    private AppSettings mSettings;
    private View mConnectedStatusContainer;
    private View mDeviceUpdateContainer;
    private ImageButton mFindMyDroneBtn;
    /**
     * Non-null only between onConnectionEstablished and the next loss or pause; checkFwVersion
     * sends its version request through it.
     */
    private CameraCommandFactory.CameraCommand mCameraCommand;
    private Runnable mDevelopDisableRunnable = new Runnable() {
        @Override
        public void run() {
            mDevelopEnableCount = 0;
        }
    };

    /**
     * Firmware thresholds for showing find-my-drone; onResponse checks the first and checks the
     * second only when the firmware compares lower.
     */
    private static final String VERSION_SUPPORT_FIND_MY_DRONE = "ESMDA-1.0.9";
    private static final String VERSION_SUPPORT_FIND_MY_DRONE2 = "ESMD-6.1.3";
    /**
     * Upgrade target returned by UpgradeManager for the last version reply; null until one
     * arrives, reset by each checkFwVersion, and passed unchanged to the firmware update screen.
     */
    private String mGetNewVersionName = null;

    /**
     * Gates both the version check on connect and the update tap handler.
     */
    private boolean SUPPORT_UPDATE = true;

    public DeviceFragment() {
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_device, container, false);
        mSettings = AppSettings.getInstance(getActivity());

        mSmallImage = view.findViewById(R.id.small_logo);
        mSmallImage.setOnClickListener(this);

        mFindMyDroneBtn = view.findViewById(R.id.find_my_drone);
        // Disabled until a link is up; in develop mode it is shown from the start, otherwise
        // checkFwVersion and onResponse set its visibility later.
        mFindMyDroneBtn.setEnabled(false);
        mFindMyDroneBtn.setOnClickListener(this);
        if(mSettings.isDevelopMode()){
            mFindMyDroneBtn.setVisibility(View.VISIBLE);
        }

        mDroneImageView = view.findViewById(R.id.drone_img);
        mDisconnectedContainer = view.findViewById(R.id.disconnected_container);
        mConnectedContainer = view.findViewById(R.id.connected_container);
        mConnectedStatusView = view.findViewById(R.id.conn_status);
        mConnectedWifiView = view.findViewById(R.id.conn_wifi);
        String lastConnWifi = mSettings.getLastConnectedWifi();
        // Same last-Wi-Fi text as onConnectionLost shows, so the panel reads the same before and
        // after a drop; a stored empty name counts as none.
        if(lastConnWifi!=null && lastConnWifi.length()>0) {
            mConnectedWifiView.setText(String.format(getString(R.string.last_connected_wifi), lastConnWifi));
        }else{
            mConnectedWifiView.setText(R.string.no_connected_wifi);
        }

        mConnectedStatusContainer = view.findViewById(R.id.conn_status_container);
        mDeviceUpdateContainer = view.findViewById(R.id.device_update_container);
        mDeviceUpdateView = view.findViewById(R.id.device_update_button);
        mDeviceUpdateView.setOnClickListener(this);

        mHowToConnectView = view.findViewById(R.id.how_to_connect);
        mHowToConnectView.setOnClickListener(this);

        mConnectDeviceBtn = view.findViewById(R.id.connect_device);
        // Stays disabled until onWiFiServiceConnected, that is, until the daemon binding has
        // arrived.
        mConnectDeviceBtn.setEnabled(false);
        mConnectDeviceBtn.setOnClickListener(this);

        mEasyBtn = view.findViewById(R.id.goto_easy_mode);
        mEasyBtn.setOnClickListener(this);
        mMediumBtn = view.findViewById(R.id.goto_medium_mode);
        mMediumBtn.setOnClickListener(this);
        mExpertBtn = view.findViewById(R.id.goto_expert_mode);
        mExpertBtn.setOnClickListener(this);
        return view;
    }

    @Override
    protected void onConnectionEstablished() {
        super.onConnectionEstablished();

        // Nothing is set up without an activity, since the device lookups below use it as a
        // Context.
        if(getActivity()==null){
            return;
        }

        // Each helper is created only if absent, so repeated calls through onConnectionChanged
        // keep the running ones and only redraw the UI and recheck firmware.
        if(mTelemetry==null) {
            mTelemetry = Telemetry.createInstance();
            mTelemetry.start();
            mTelemetry.setmTelemetryReceiveCallback(this);
        }

        if(mSendControlData==null) {
            mSendControlData = DeviceConfig.getCurrentDevices(getActivity()).getRCSender();
            mSendControlData.init("app=airselfie2");
        }

        if(mCameraCommand==null) {
            mCameraCommand = DeviceConfig.getCurrentDevices(getActivity()).getCameraCommander();
            mCameraCommand.start(getActivity());
        }

        // Runs after mCameraCommand exists, because checkFwVersion asks for the version only when
        // the commander is non-null.
        if(SUPPORT_UPDATE) {
            checkFwVersion();
        }

        mFindMyDroneBtn.setEnabled(true);
        mDisconnectedContainer.setVisibility(View.GONE);
        mConnectedContainer.setVisibility(View.VISIBLE);
        mConnectedStatusView.setText(R.string.device_connected);
        Drawable connectedIcon = getResources().getDrawable(R.drawable.device_connected_icon);
        mConnectedStatusView.setCompoundDrawablesRelativeWithIntrinsicBounds(connectedIcon,null,null,null);
        // Stores the current device SSID so onConnectionLost and the next onCreateView can show it
        // as the last connected Wi-Fi.
        mSettings.setLastConnectedWifi(DeviceConfig.getCurrentDevices(getActivity()).getSSID());
        DeviceConfig.DeviceInfo devInfo = DeviceConfig.getCurrentDeviceInfo(getActivity());
        if(devInfo!=null)
        {
            mDroneImageView.setImageResource(devInfo.demonstrate_image_id);
        }

        // Every connect shows the status row and hides the update row; onResponse swaps them when
        // a newer firmware is found.
        mConnectedStatusContainer.setVisibility(View.VISIBLE);
        mDeviceUpdateContainer.setVisibility(View.GONE);
    }

    @Override
    protected void onConnectionLost() {
        super.onConnectionLost();
        // Same teardown as onPause; each field is nulled so the next connect or resume builds a
        // fresh instance.
        if(mTelemetry!=null){
            mTelemetry.removeTelemetryCallback(this);
            mTelemetry.destroy();
            mTelemetry = null;
        }

        if(mSendControlData!=null){
            mSendControlData.deinit();
            mSendControlData = null;
        }

        if(mCameraCommand!=null){
            mCameraCommand.stop();
            mCameraCommand = null;
        }

        mFindMyDroneBtn.setEnabled(false);
        mDisconnectedContainer.setVisibility(View.VISIBLE);
        mConnectedContainer.setVisibility(View.GONE);
        mConnectedStatusView.setText(R.string.device_not_connected);
        Drawable disconnectedIcon = getResources().getDrawable(R.drawable.device_not_connected_icon);
        mConnectedStatusView.setCompoundDrawablesRelativeWithIntrinsicBounds(disconnectedIcon,null,null,null);
        String lastConnWifi = mSettings.getLastConnectedWifi();
        if(lastConnWifi!=null && lastConnWifi.length()>0) {
            mConnectedWifiView.setText(String.format(getString(R.string.last_connected_wifi), lastConnWifi));
        }else{
            mConnectedWifiView.setText(R.string.no_connected_wifi);
        }

        mConnectedStatusContainer.setVisibility(View.VISIBLE);
        mDeviceUpdateContainer.setVisibility(View.GONE);
    }

    @Override
    protected void onConnectionChanged() {
        super.onConnectionChanged();

        // A changed network is handled as a fresh connection; with helpers still alive, this only
        // redraws the connected state and rechecks firmware.
        onConnectionEstablished();
    }

    @Override
    public void onClick(View v) {
        if(v.equals(mHowToConnectView)){
            showHowToConnectDialog();
        }else if(v.equals(mConnectDeviceBtn)) {
            gotoWifiSettings();
        }else if(v.equals(mSmallImage)) {
            // Tapping the logo five times toggles develop mode
            if(mDevelopEnableCount>=5){
                if(mSettings.isDevelopMode()){
                    mSettings.setDevelopMode(false);
                    CommonUtil.showToastDontStack(getActivity(), R.string.dev_disabled);
                }else{
                    mSettings.setDevelopMode(true);
                    CommonUtil.showToastDontStack(getActivity(), R.string.dev_enabled);
                }
                // After a toggle, the counter and the pending reset are cleared, so the next
                // toggle needs a new run of taps.
                mDevelopEnableCount = 0;
                mHandler.removeCallbacks(mDevelopDisableRunnable);
            }else {
                // Each tap below the threshold counts and restarts the 3000 ms reset timer. Taps 1
                // to 5 raise the count to 5, and a sixth tap within 3 s of the fifth reaches the
                // toggle above.
                mDevelopEnableCount++;

                mHandler.removeCallbacks(mDevelopDisableRunnable);
                mHandler.postDelayed(mDevelopDisableRunnable, 3000);
            }
        }
        else if(v.equals(mEasyBtn)){
            // While isShowTip returns true, only the TipFragment is shown and the flight screen is
            // not started.
            if(mSettings.isShowTip(AppSettings.SHOW_TIP_EASY_SINGLE_HAND)) {
                TipFragment tipsDialog = new TipFragment();
                tipsDialog.show(getFragmentManager(), TipFragment.TIP_EASY_SINGLE_HAND);
                return;
            }
            Intent intent = new Intent(getActivity(), SingleHandRCActivity.class);
            // Easy opens the single-hand screen in selfie mode, medium opens it in motion mode,
            // and expert opens the dual-hand screen with no extra.
            intent.putExtra(SingleHandRCActivity.SINGLE_HAND_MODE,SingleHandRCActivity.SINGLE_HAND_SELFIE_MODE);
            startActivity(intent);
        }
        else if(v.equals(mMediumBtn)){
            if(mSettings.isShowTip(AppSettings.SHOW_TIP_MEDIUM_SINGLE_HAND)) {
                TipFragment tipsDialog = new TipFragment();
                tipsDialog.show(getFragmentManager(), TipFragment.TIP_MEDIUM_SINGLE_HAND);
                return;
            }
            Intent intent = new Intent(getActivity(), SingleHandRCActivity.class);
            intent.putExtra(SingleHandRCActivity.SINGLE_HAND_MODE,SingleHandRCActivity.SINGLE_HAND_MOTION_MODE);
            startActivity(intent);
        }
        else if(v.equals(mExpertBtn)){
            if(mSettings.isShowTip(AppSettings.SHOW_TIP_EXPERT_DUAL_HAND)) {
                TipFragment tipsDialog = new TipFragment();
                tipsDialog.show(getFragmentManager(), TipFragment.TIP_EXPERT_DUAL_HAND);
                return;
            }
            Intent intent = new Intent(getActivity(), DualHandsRCActivity.class);
            startActivity(intent);
        }else if(v.equals(mFindMyDroneBtn)){
            showFindMyDroneDialog();
        }else if(v.equals(mDeviceUpdateView)){
            if(SUPPORT_UPDATE) {
                gotoFirmwareUpdate();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the telemetry listener and RC sender are rebuilt on resume; the camera commander is
        // rebuilt only by the next onConnectionEstablished.
        if(mIsWiFiConnected) {
            if(mTelemetry==null) {
                mTelemetry = Telemetry.createInstance();
                mTelemetry.start();
                mTelemetry.setmTelemetryReceiveCallback(this);
            }

            if(mSendControlData==null) {
                mSendControlData = DeviceConfig.getCurrentDevices(getActivity()).getRCSender();
                mSendControlData.init("app=airselfie2");
            }
        }

        // A run of logo taps never carries over a pause.
        mDevelopEnableCount = 0;
    }

    @Override
    public void onPause() {
        super.onPause();

        if(mTelemetry!=null){
            mTelemetry.removeTelemetryCallback(this);
            mTelemetry.destroy();
            mTelemetry = null;
        }

        if(mSendControlData!=null){
            mSendControlData.deinit();
            mSendControlData = null;
        }

        if(mCameraCommand!=null){
            mCameraCommand.stop();
            mCameraCommand = null;
        }

        // Cancels any pending count reset so it does not fire while paused; onResume zeroes the
        // count anyway.
        mHandler.removeCallbacks(mDevelopDisableRunnable);
    }

    @Override
    protected void onWiFiServiceConnected() {
        super.onWiFiServiceConnected();
        // The Wi-Fi settings button becomes usable only once the daemon service binding has
        // arrived.
        mConnectDeviceBtn.setEnabled(true);
    }

    private void showHowToConnectDialog(){
        if(getActivity()==null){
            return;
        }

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_how_to_connect, null);
        ImageView wifiAnimation = view.findViewById(R.id.wifi_animation);
        // Only an AnimationDrawable source can be started; any other drawable is shown as it is.
        if(wifiAnimation.getDrawable() instanceof AnimationDrawable)
        {
            ((AnimationDrawable)wifiAnimation.getDrawable()).start();
        }

        Dialog dialog = new Dialog(getActivity(), R.style.transparent_dialog);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void gotoWifiSettings(){
        if(getActivity()==null){
            return;
        }

        Intent intent = new Intent();
        // Opens the system Wi-Fi network picker.
        intent.setAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
        startActivity(intent);
    }

    private void showFlightUIChooser(){
        if(getActivity() == null){
            return;
        }

        BottomDialog dialog = new BottomDialog(getActivity());

        dialog.setClicklistener(new BottomDialog.ClickListenerInterface() {
            @Override
            public void onTitleClick(BottomDialog dialog) {
            }

            @Override
            public void onOneClick(BottomDialog dialog) {
                Intent intent = new Intent(DeviceFragment.this.getActivity(), SingleHandRCActivity.class);
                startActivity(intent);
                dialog.dismissDialog();
            }

            @Override
            public void onTwoClick(BottomDialog dialog) {
                Intent intent = new Intent(DeviceFragment.this.getActivity(), DualHandsRCActivity.class);
                startActivity(intent);
                dialog.dismissDialog();
            }
        });
    }

    private void checkFwVersion(){

        mGetNewVersionName = null;

        // Hides find-my-drone on each check unless develop mode is on; onResponse shows it again
        // when the firmware meets a threshold.
        if(mSettings==null || !mSettings.isDevelopMode()) {
            mFindMyDroneBtn.setVisibility(View.INVISIBLE);
        }



        // The reply is handled by onResponse, since this fragment is passed as the callback.
        if(mCameraCommand!=null) {
            mCameraCommand.getVersion(this);
        }
    }

    private void gotoFirmwareUpdate(){

        Intent intent = new Intent(getActivity(), SubSettingsActivity.class);
        intent.putExtra(SubSettingsActivity.KEY_SUB_FRAGMENT, SubSettingsActivity.FIRMWARE_UPDATE_FRAGMENT);
        Bundle bundle = new Bundle();
        // Holds null when no version reply has named a newer firmware.
        bundle.putString(FirmwareUpdateFragment.KEY_UPDATE_NEW_VERSION_NAME, mGetNewVersionName);
        intent.putExtra(SubSettingsActivity.KEY_SUB_EXTRAS, bundle);
        startActivity(intent);
    }

    private void showFindMyDroneDialog(){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.find_my_drone_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view).create();

        ImageButton positiveBtn = view.findViewById(R.id.positive);
        ImageButton negativeBtn = view.findViewById(R.id.negative);


        positiveBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                // The control mode is sent only while the link is up; otherwise a hint toast is
                // shown, and the dialog closes in both cases.
                if(mIsWiFiConnected) {
                    mSendControlData.setControlMode(32);
                }else {
                    CommonUtil.showToastDontStack(getActivity(), R.string.hint_connect_drone);
                }

                dialog.dismiss();
            }
        });

        negativeBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back and outside taps are turned off, so only the two buttons close the dialog.
        dialog.setCancelable(false);
        dialog.show();
        Display display = getActivity().getWindowManager().getDefaultDisplay();

        WindowManager.LayoutParams layout = dialog.getWindow().getAttributes();
        int width = display.getWidth();
        // Worked: a display 1080 pixels wide gives a dialog 720 pixels wide, with height following
        // its content.
        layout.width = width * 2 / 3;
        layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        dialog.getWindow().setAttributes(layout);
    }


    @Override
    public void onTelemetryReceived(int action) {

        // Without an activity there is no UI thread to post to, so the update is dropped.
        if(getActivity()==null){
            return;
        }

        // The UI thread may null the field meanwhile (pause, lost link), so it is read once.
        Telemetry telemetry = mTelemetry;
        if(action == Telemetry.MSG_FLIGHT_STATUS && telemetry != null) {
            // A flight value of 3 disables find-my-drone and all three flight buttons, and any
            // other value enables them. The flag is computed here so the UI runnable does not read
            // telemetry.
            final boolean isStabilizing = telemetry.getFlightStatus().flight == 3;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isStabilizing){
                        mFindMyDroneBtn.setEnabled(false);
                        mEasyBtn.setEnabled(false);
                        mMediumBtn.setEnabled(false);
                        mExpertBtn.setEnabled(false);
                    }else{
                        mFindMyDroneBtn.setEnabled(true);
                        mEasyBtn.setEnabled(true);
                        mMediumBtn.setEnabled(true);
                        mExpertBtn.setEnabled(true);
                    }
                }
            });
        }
    }

    @Override
    public void onResponse(int id, int result,Object obj) {
        // Only version replies are handled; other request ids are ignored.
        if(id == IPCameraManager.REQUEST_GET_VERSION){
            if(result==IPCameraManager.HTTP_RESULT_OK){
                if(obj instanceof IPCameraManager.ElanVersion) {
                    IPCameraManager.ElanVersion version = (IPCameraManager.ElanVersion) obj;
                    Log.i(TAG, "ElanVersion: " + version.toString());
                    if(version.firmware_version!=null) {
                        // The result is kept for gotoFirmwareUpdate, and a non-empty name swaps
                        // the status row for the update row.
                        mGetNewVersionName = UpgradeManager.getInstance().checkNewVersion(getActivity(), version.firmware_version, true);

                        if(mGetNewVersionName!=null && mGetNewVersionName.length()>0){
                            mDeviceUpdateContainer.setVisibility(View.VISIBLE);
                            mConnectedStatusContainer.setVisibility(View.GONE);
                        }

                        // In develop mode the button was left visible by checkFwVersion, so the
                        // threshold checks are skipped.
                        if(mSettings!=null && mSettings.isDevelopMode())
                        {
                            return;
                        }

                        // Worked: firmware equal to ESMDA-1.0.9 compares as 0 and shows the
                        // button. A result of -1 falls through to the ESMD-6.1.3 check, and if
                        // neither check passes, the button stays hidden.
                        int result1 = UpgradeManager.compareVersion(version.firmware_version, VERSION_SUPPORT_FIND_MY_DRONE);

                        if(result1==0 || result1==1){
                            mFindMyDroneBtn.setVisibility(View.VISIBLE);
                            return;
                        }

                        if(result1==-1){ // Fw version < VERSION_SUPPORT_FIND_MY_DRONE
                            int result2 = UpgradeManager.compareVersion(version.firmware_version, VERSION_SUPPORT_FIND_MY_DRONE2);
                            if(result2==0 || result2==1){
                                mFindMyDroneBtn.setVisibility(View.VISIBLE);
                                return;
                            }
                        }
                        return;
                    }
                }else{
                    Log.e(TAG, "Not ElanVersion");
                }
            }else {
                Log.e(TAG, "ElanVersion get failed");
            }
        }
    }

}
