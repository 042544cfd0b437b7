/*
 * Encodes a ControlData frame and mode flags into an Elink RC packet. The shorter fillControlData
 * overloads forward with camera control and home set to false. The full overload packs five flags
 * into a control word, inverts flag, maps each axis to 0..4096 and sends the result. The other
 * overrides forward straight to the Elink instance fetched in init, so init must run first.
 */
package com.dalrorio.rc;

import android.util.Log;

import com.dalrorio.network.Elink;

public class ElinkRCData extends SendControlData {

	private static final String TAG = "ElinkRCData";
	private Elink mElink;
	
	@Override
	public void init(String config) {
		Log.d(TAG, "elink rc data engaged");
		mElink = Elink.getInstance();
		native_init("rc=elink");
	}

	@Override
	public int fillControlData(ControlData data,
			int escape, int flag, int width, int height,
			boolean waypoint, boolean lock, boolean aligned, boolean controlCamera) {
		return fillControlData(data, escape, flag, width, height, waypoint,
				lock, aligned, controlCamera, false);
	}

	@Override
	public int fillControlData(ControlData data,
			int escape, int flag, int width, int height,
			boolean waypoint, boolean lock, boolean aligned, boolean controlCamera, boolean home) {
		// Bits are 0x01 waypoint, 0x02 camera control, 0x04 lock, 0x08 aligned and 0x10 home. For
		// example, waypoint plus lock gives 0x0005, while waypoint plus camera control gives
		// 0x0002.
		short rcfrm_ctrl_byte = 0x0000;
		if (waypoint)
			rcfrm_ctrl_byte = (short) (rcfrm_ctrl_byte | 0x0001);
		else
			rcfrm_ctrl_byte = (short) (rcfrm_ctrl_byte & 0xFFFE);

		// camera control clears the waypoint bit
		if (controlCamera)
			rcfrm_ctrl_byte = (short) ((rcfrm_ctrl_byte & 0xFFFE) | 0x0002);
		else
			rcfrm_ctrl_byte = (short) (rcfrm_ctrl_byte & 0xFFFD);

		if (lock)
			rcfrm_ctrl_byte = (short) (rcfrm_ctrl_byte | 0x0004);
		else
			rcfrm_ctrl_byte = (short) (rcfrm_ctrl_byte & 0xFFFB);

		if (aligned)
			rcfrm_ctrl_byte = (short) (rcfrm_ctrl_byte | 0x0008);
		else
			rcfrm_ctrl_byte = (short) (rcfrm_ctrl_byte & 0xFFF7);

		if (home)
			rcfrm_ctrl_byte = (short) (rcfrm_ctrl_byte | 0x0010);
		else
			rcfrm_ctrl_byte = (short) (rcfrm_ctrl_byte & 0xFFEF);

		// The flag is sent inverted: any nonzero input sends 0, and zero sends 1.
		if (flag != 0) {
			flag = 0;
		} else {
			flag = 1;
		}
		// Axes are sent in the order gaz, roll (phi), pitch (theta), yaw; escape and flag keep
		// only their low byte.
		mElink.sendRC(bound(data.gaz),
				bound(data.accelero_phi), bound(data.accelero_theta),
				bound(data.yaw), (byte) escape, (byte) flag, rcfrm_ctrl_byte);
		return 0;
	}

	private short bound(float value) {
		// Maps -1..1 onto 0..4096 with centre 2048, truncating toward zero. For example, -0.5
		// gives 1024, and 1.2 gives 4505, which is clamped to 4096.
		short result = (short) ((value + 1) * 2048);
		if (result > 4096) {
			result = 4096;
		} else if (result < 0) {
			result = 0;
		}
		return result;
	}

	@Override
	public int fillControlData(ControlData data,
			int escape, int flag, int width, int height,
			boolean waypoint, boolean lock, boolean aligned) {
		return fillControlData(data, escape, flag, width, height, waypoint, lock, aligned, false);
	}

	@Override
	public int fillPwmData(int pwm_thr, int pwm_ail, int pwm_ele, int pwm_rud) {
		float[] pwm = new float[4];
		// Each PWM value is divided by 2000, so 1500 becomes 0.75.
		pwm[0] = pwm_thr  * 1.0f / 2000;
		pwm[1] = pwm_ail  * 1.0f / 2000; 
		pwm[2] = pwm_ele  * 1.0f / 2000; 
		pwm[3] = pwm_rud  * 1.0f / 2000;
		return mElink.fillPwmData(pwm[0], pwm[1], pwm[2], pwm[3]);
	}

	@Override
	public int enablePwmData(boolean enable) {
		return mElink.enablePWMData(enable);
	}

	@Override
	public int fillServoData(int servo0, int servo1) {
		return mElink.fillServoData(servo0, servo1);
	}

	@Override
	public int systemCMD(String cmd) {
		return mElink.systemCMD(cmd);
	}

	@Override
	public int setControlMode(int mode) {
		return mElink.setControlMode(mode);
	}

	@Override
	public int enableTempertureCalibration() {
		return mElink.enableTempertureCalibration();
	}

	@Override
	public int queryTempertureCalibrationStatus() {
		return mElink.queryTempertureCalibrationStatus();
	}

}
