/*
 * Guides the user through magnetometer calibration with a start/stop/finish button, five step
 * indicators and a looping demonstration clip. A click sends a calibration command through a
 * commander created in onResume: 1 to start, 2 to stop and 0 to finish. An OK response with extra
 * "0" either starts a 500 ms flight-status poll or, after a finish click, shows a dialog that ends
 * the app. Flight status telemetry feeds parserData, which reads a start flag and a stage number
 * from the sensor word. It then shows indicators, plays each stage's clip, and turns the button
 * into finish at the last stage. Polling, the commander, telemetry and the clip all stop in
 * onPause.
 */
package com.dalrorio.airselfie2;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.dalrorio.IPCameraManager.CameraCommandFactory;
import com.dalrorio.IPCameraManager.CameraCommandMessage;
import com.dalrorio.IPCameraManager.IPCameraManager;
import com.dalrorio.network.FlightStatus;
import com.dalrorio.network.Telemetry;
import com.dalrorio.utils.CommonUtil;

import java.util.List;

public class MagCalibrationFragment extends ConnectionBaseFragment
        implements View.OnClickListener,
        CameraCommandMessage.Callback,
        Telemetry.TelemetryReceiveCallback {

    private static final String TAG = "MagCalibrationFragment";

    /**
     * What the next click does: STOP means idle and a click starts, START means running and a
     * click stops, and FINISH means the last stage was reached and a click sends finish.
     */
    private static final int ACTION_STOP = 0;
    private static final int ACTION_START = 1;
    private static final int ACTION_FINISH = 2;

    /**
     * Stage numbers decoded from bits 4–7 of the sensor word. parserData reacts only to NONE, the
     * three *_DONE stages, GET_INFO and FINISH.
     */
    private static final int CAL_STAGE_NONE = 0;
    private static final int CAL_STAGE_PITCH = 1;
    private static final int CAL_STAGE_PITCH_DONE = 2;
    private static final int CAL_STAGE_ROLL = 3;
    private static final int CAL_STAGE_ROLL_DONE = 4;
    private static final int CAL_STAGE_YAW = 5;
    private static final int CAL_STAGE_YAW_DONE = 6;
    private static final int CAL_STAGE_GET_INFO = 7;
    private static final int CAL_FINISH = 8;



    private Button mCalibrationBtn;
    private ImageView mStep1Focus,mStep2Focus,mStep3Focus,mStep4Focus,mStep5Focus;
    private SurfaceView mSurfaceView;
    /**
     * Created and released only by playAnim and stopAnim; it is released on every clip change and
     * on pause.
     */
    private MediaPlayer mMediaPlayer;

    /**
     * Created with the fragment; it runs the poll runnable and the posted exit dialog.
     */
    private Handler mHandler = new Handler();

    private CameraCommandFactory.CameraCommand mCameraCommand;
    private Telemetry mTelemetry;

    /**
     * isCalibration gates the poll, and isStart mirrors bit 3 of the last sensor word.
     */
    private boolean isCalibration;
    private boolean isStart;
    private int mAction;
    private int mCurrentStatus;
    /**
     * Set by the finish click, so the next OK "0" response shows the exit dialog instead of
     * starting a poll.
     */
    private boolean sendFinish;
    /**
     * Resource id of the clip now playing, or 0 when none; playAnim compares against it.
     */
    private int currentid=0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_mag_calibration, container, false);

        setupView(root);

        mTelemetry = Telemetry.createInstance();

        return root;
    }

    private void setupView(View root) {
        mCalibrationBtn = root.findViewById(R.id.calibration_button);
        mCalibrationBtn.setOnClickListener(this);

        mStep1Focus = root.findViewById(R.id.step1_focus);
        mStep2Focus = root.findViewById(R.id.step2_focus);
        mStep3Focus = root.findViewById(R.id.step3_focus);
        mStep4Focus = root.findViewById(R.id.step4_focus);
        mStep5Focus = root.findViewById(R.id.step5_focus);

        mSurfaceView = root.findViewById(R.id.demonstrate_anim);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Any commander left from before is stopped before a new one is created, so only one runs
        // at a time.
        if (mCameraCommand != null) {
            mCameraCommand.stop();
            mCameraCommand = null;
        }

        // Always the Novatek commander here, whatever network is connected.
        mCameraCommand = CameraCommandFactory.getInstance(IPCameraManager.CAMERA_NOVATEK);
        mCameraCommand.start(getActivity());

        startReceiveThread();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending polls are removed before mCameraCommand is nulled, so mFlightStatusPollRunnable never fires
        // after pause.
        mHandler.removeCallbacks(mFlightStatusPollRunnable);
        if (mCameraCommand != null) {
            mCameraCommand.stop();
            mCameraCommand = null;
        }
        stopReceiveThread();
        stopAnim();

    }

    private void startReceiveThread() {
        mTelemetry.start();
        mTelemetry.setmTelemetryReceiveCallback(this);
    }

    private void stopReceiveThread() {
        if (mTelemetry != null) {
            mTelemetry.removeTelemetryCallback(this);
            mTelemetry.destroy();
        }
    }


    private void   playAnim(int resourceID){
        // A zero id means no clip to play.
        if(resourceID==0)
            return;

        // A clip that is already playing is left running, so repeated telemetry for one stage does
        // not restart the loop.
        if(currentid!=resourceID){
            stopAnim();
            currentid =resourceID;
            mMediaPlayer = MediaPlayer.create(getActivity(),currentid);
            // Rendered into the demonstration SurfaceView and looped until the stage changes or
            // stopAnim runs.
            mMediaPlayer.setDisplay(mSurfaceView.getHolder());
            mMediaPlayer.setLooping(true);
            mMediaPlayer.start();
        }
    }

    private void stopAnim(){
        if(mMediaPlayer!=null){
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // Nothing plays now, so the next stage replays its clip.
        currentid = 0;
    }


    @Override
    public void onClick(View v) {
        if (v.equals(mCalibrationBtn)) {
            if (CommonUtil.isDalrorioWifi(getActivity())) {
                switch (mAction) {
                    // Starting shows step 1 and sends command 1; polling begins only once
                    // onResponse confirms with "0".
                    case ACTION_STOP:
                        mAction = ACTION_START;
                        mCurrentStatus=CAL_STAGE_NONE;
                        mStep1Focus.setVisibility(View.VISIBLE);
                        mCameraCommand.calibration(this, 1);
                        break;
                    case ACTION_START:
                        // Stopping clears the state and all indicators, sends command 2 and
                        // cancels any pending poll.
                        mCurrentStatus=CAL_STAGE_NONE;
                        mAction = ACTION_STOP;
                        isCalibration =false;
                        isStart =false;
                        currentid=0;
                        mCameraCommand.calibration(this, 2);

                        mStep1Focus.setVisibility(View.INVISIBLE);
                        mStep2Focus.setVisibility(View.INVISIBLE);
                        mStep3Focus.setVisibility(View.INVISIBLE);
                        mStep4Focus.setVisibility(View.INVISIBLE);
                        mStep5Focus.setVisibility(View.INVISIBLE);
                        mHandler.removeCallbacks(mFlightStatusPollRunnable);
                        break;
                    case ACTION_FINISH:
                        // Set before the command is sent, so its response is recognised as the
                        // finish reply.
                        sendFinish=true;
                        mCameraCommand.calibration(this, 0);
                        break;
                    default:
                        break;
                }
                // Relabels the button for the new mAction; the failure paths in onResponse set the
                // label themselves.
                updateButton();

            } else {
                CommonUtil.showToastDontStack(getActivity(),
                        getResources().getString(R.string.hint_connect_drone));
            }
        }
    }

    private void updateButton() {
        // FINISH and STOP both stop the clip; START leaves the clip to parserData.
        if (mAction == ACTION_FINISH) {
            mCalibrationBtn.setText(R.string.str_finish);
            stopAnim();
        }
        if (mAction == ACTION_STOP) {
            mCalibrationBtn.setText(R.string.str_start);
            stopAnim();
        } else if (mAction == ACTION_START) {
            mCalibrationBtn.setText(R.string.str_stop);
        }
    }

    private void showExitDialog(){
        DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which==DialogInterface.BUTTON_POSITIVE){
                    dialog.dismiss();
                    // On API 21 and later every task of the app is finished and removed; older
                    // versions end the process instead.
                    ActivityManager am = (ActivityManager)getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        List<ActivityManager.AppTask> tasks = am.getAppTasks();
                        for(int i=0; i<tasks.size();i++){
                            tasks.get(i).finishAndRemoveTask();
                        }
                    } else {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.pref_mag_calibration);
        builder.setMessage(R.string.mag_calibration_completed);
        builder.setIcon(null);
        builder.setPositiveButton(android.R.string.ok, listener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void parserData(int sensor) {

        // Bit 3 is the start flag and bits 4–7 hold the stage. For example, sensor 0x88 gives
        // (0x88 >> 3) & 1 = 1, so isStart is true, and (0x88 >> 4) & 0xF = 8, which is CAL_FINISH.
        if(andOperate((sensor>>3),1)==1){
            isStart =true;
        }else{
            isStart =false;
        }

        mCurrentStatus =andOperate((sensor>>4),0xF);

        Log.v(TAG,"@@@@@ isStart --> "+ isStart);
        Log.v(TAG,"@@@@@ mCurrentStatus --> "+ mCurrentStatus);

        // With the start flag clear nothing is updated. Stages without a case, such as YAW (5)
        // from sensor 0x58, leave the indicators and clip as they were.
        if(isStart){
            switch (mCurrentStatus){
                case CAL_STAGE_NONE:
                    playAnim(R.raw.mag_step_1);
                    mStep1Focus.setVisibility(View.VISIBLE);
                    break;

                case CAL_STAGE_PITCH_DONE:
                    playAnim(R.raw.mag_step_2);
                    mStep2Focus.setVisibility(View.VISIBLE);
                    break;
                case CAL_STAGE_ROLL_DONE:
                    playAnim(R.raw.mag_step_3);
                    mStep3Focus.setVisibility(View.VISIBLE);
                    break;
                // YAW_DONE and later stages pick no new clip, so the step 3 clip keeps looping
                // until updateButton stops it.
                case CAL_STAGE_YAW_DONE:
                    mStep4Focus.setVisibility(View.VISIBLE);
                    break;
                case CAL_STAGE_GET_INFO:
                    mStep4Focus.setVisibility(View.VISIBLE);
                    break;
                case CAL_FINISH:
                    // Polling ends at the last stage, and the button switches to finish, which
                    // also stops the clip.
                    mHandler.removeCallbacks(mFlightStatusPollRunnable);
                    mStep4Focus.setVisibility(View.VISIBLE);
                    mStep5Focus.setVisibility(View.VISIBLE);
                    mAction = ACTION_FINISH;
                    updateButton();
                    break;
            }
        }

    }

    @Override
    public void onResponse(int command_code, int result_code, Object extra_info) {
        Log.d(TAG, " @@@@ command_code = " + command_code + ", result_code = " + result_code + ", extra_info = " + extra_info);
        // 18: magnetometer calibration command
        if(command_code== IPCameraManager.REQUEST_CALIBRATION){
            if (result_code ==IPCameraManager.HTTP_RESULT_OK) {
                // A "0" extra means the device accepted the command.
                if("0".equals(extra_info)){
                    if(sendFinish==true){
                        // Posted through mHandler, and sendFinish is cleared there so later
                        // replies are treated normally again.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showExitDialog();
                                sendFinish=false;
                            }
                        });
                    }else if (mAction == ACTION_START) {
                        isCalibration = true;
                        // Polling starts only after the start command is confirmed, and runs until
                        // isCalibration is cleared.
                        mHandler.post(mFlightStatusPollRunnable);
                    }
                }else{
                    // A non-"0" extra or any result code other than 100 counts as failure.
                    // Clearing isCalibration stops mFlightStatusPollRunnable from rescheduling itself.
                    isCalibration =false;
                    mAction = ACTION_STOP;
                    mStep1Focus.setVisibility(View.INVISIBLE);
                    mCalibrationBtn.setText(R.string.str_start);
                    CommonUtil.showToastDontStack(getActivity(), getResources().getString(R.string.str_operation_failure));
                }
            } else {
                // A non-OK result gets the same reset as a rejected extra: polling stops, the
                // button reads start and a failure toast shows.
                isCalibration =false;
                mAction = ACTION_STOP;
                mStep1Focus.setVisibility(View.INVISIBLE);
                mCalibrationBtn.setText(R.string.str_start);
                CommonUtil.showToastDontStack(getActivity(), getResources().getString(R.string.str_operation_failure));
            }
        }
    }

    private Runnable mFlightStatusPollRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run asks for flight status while calibrating, then removes any queued copy
            // before reposting, so at most one poll is pending.
            if (isCalibration) {
                mCameraCommand.getFlightStatus(MagCalibrationFragment.this);
            }
            mHandler.removeCallbacks(mFlightStatusPollRunnable);
            if (isCalibration) mHandler.postDelayed(mFlightStatusPollRunnable, 500);
        }
    };

    @Override
    public void onTelemetryReceived(int messageType) {
        // 20: flight status message
        if (messageType == Telemetry.MSG_FLIGHT_STATUS) {
            FlightStatus flightStatus = mTelemetry.getFlightStatus();
            // A null status is skipped, so parserData always gets a sensor word.
            if (flightStatus != null) {
                parserData(flightStatus.sensor);
            }
        }
    }

    private int andOperate(int value, int mask){
        // Masks the already-shifted value. For example, andOperate(0x88 >> 4, 0xF) = 8.
        return value&mask;
    }
}
