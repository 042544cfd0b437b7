/*
 * Talks to a remote controller at a fixed host. A background RemoteThread opens a native UDP
 * session and reads message ids in a loop. Flight, nav and error ids go into a Telemetry instance,
 * and all other ids go to the callback. Switch, GPS and sensor inputs are merged into an fc_sync
 * bitmask sent by HTTP through a shared Volley queue. The first successful sync reply starts
 * native sending to the flight controller and reports onStatusSynced(true). A static helper sends
 * a native connect command and polls the Wi-Fi state once a second.
 */
package com.dalrorio.rc;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dalrorio.network.Telemetry;

public class RcController {

	private static final String TAG = "RcController";

	private static final String RC_IP_ADDRESS = "192.168.1.252";

	private static final int MSG_CHECK_ERROR = 0x16;
	private static final int MSG_WECAM_FLT = 0x0de;
	private static final int MSG_WECAM_NAV = 0x0d7;

	private static final int MSG_RC_DATA = 0x44;
	private static final int MSG_RC_BTN_EVENT = 0x45;

	/**
	 * Result codes passed to ConnectCmdCallback.onResult by ConnectCmd's polling. INPROGESS can
	 * arrive on every poll; the other three end the polling.
	 */
	public static final int CONN_CMD_OK = 0;
	public static final int CONN_CMD_FAIL = 1;
	public static final int CONN_CMD_INPROGESS = 2;
	public static final int CONN_CMD_DISCONNECT = 3;

	private RemoteThread mRemoteThread;
	private RcControllerInterface mInterface;
	private int mBtnStatus = -1;
	private int mPreBtnStatus;

	private int mPreRCStatus;
	private int mRCStatus;
	/**
	 * A value of -1 means not reported yet. trySendSyncStatus sends nothing until switchValue,
	 * gpsLevel and sensorErrInt are all non-negative, and trySendConfig waits until both ele and
	 * ali are set.
	 */
	private int switchValue = -1;
	private int gpsLevel = -1;
	private int sensorErrInt = -1;
	private int ele = -1;
	private int ali = -1;
	private int gpsErrStatus = -1;
	/**
	 * Set by the first successful sync reply and cleared by resetStatus and by RemoteThread on
	 * exit, so native send-to-FC starts once per sync cycle.
	 */
	private boolean isSynced = false;

	private RcSettings mSettings;

	/**
	 * @param autoStart
	 *            if false, RcController#start must be called manually.
	 */
	public RcController(Context mContext, RcSettings settings,
			boolean autoStart, RcControllerInterface rcCallback) {
		// The callback is checked before the queue is created or the thread started, because
		// RemoteThread and the sync reply both call mInterface without a null check.
		if (rcCallback == null)
			throw new NullPointerException("RcControllerInterface must be set");
		mQueue = Volley.newRequestQueue(mContext);
		mSettings = settings;
		mInterface = rcCallback;
		if (autoStart)
			start();
	}

	public void start() {
		// Does nothing once a thread has been created for this instance.
		if (mRemoteThread == null) {
			Log.v(TAG, "start RcController thread");
			mRemoteThread = new RemoteThread();
			mRemoteThread.mRunning = true;
			mRemoteThread.start();
		}
	}

	public void stop() {
		if (mRemoteThread != null) {
			Log.v(TAG, "stop RcController thread");
			// The loop reads mRunning only between receive calls, so the thread stops and calls
			// repeater_udp_exit after the current repeater_udp_receive returns.
			mRemoteThread.mRunning = false;
		}
	}

	public void updateSwitchValue(int level) {
		// Sync is sent only when the value changes; after a reset switchValue is -1, so any level
		// of 0 or more sends again.
		if (level != switchValue) {
			switchValue = level;
			trySendSyncStatus();
		}
	}

	public void updateGPS(int level, int ignoreGpsLevel) {

		// Holds the previous gpsErrStatus, not the previous level, so a sync goes out only when
		// the error state flips.
		int oldGpsLevel = gpsErrStatus;
		gpsLevel = level;
		// GPS counts as an error only when sence is nonzero and level is not in
		// 1..gps_acc_takeoff. With sence 1 and threshold 50, level 60 or 0 gives 1 and level 30
		// gives 0; with sence 0 it is always 0.
		if (mSettings.sence != 0
				&& (mSettings.sence == 0 || level <= 0 || level > mSettings.gps_acc_takeoff)) {
			gpsErrStatus = 1;
		} else {
			gpsErrStatus = 0;
		}

		if (ignoreGpsLevel != 0) {
			gpsErrStatus = 0;
		}

		// gpsErrStatus starts at -1, so the first call always sends, whatever the result.
		if (oldGpsLevel != gpsErrStatus)
			trySendSyncStatus();
	}

	public void updateSensor(boolean sensorErrInt) {
		// Unlike the switch and GPS updates, this sends a sync on every call, even when the value
		// is unchanged.
		this.sensorErrInt = sensorErrInt ? 1 : 0;
		trySendSyncStatus();
	}

	/**
	 * Sends the supported features as fc_conf flags together with the trim
	 * values: 0x1 ToL, 0x2 always set, 0x4 follow me, 0x8 carefree.
	 */
	private void trySendConfig() {
		// Nothing is sent until a trim pair has been given.
		if (ele == -1 || ali == -1) {

		} else {
			{
				int fcConf = 0;
				fcConf |= mSettings.isSupportTol ? 0x1 : 0x0;
				// Example: ToL and carefree on, follow-me off gives 1|2|8 = 11.
				fcConf |= 0x2;
				fcConf |= mSettings.isSupportFollowme ? 0x4 : 0x0;
				fcConf |= mSettings.isSupportCarefree ? 0x8 : 0x0;
				// The SSID is URI-encoded so that special characters survive in the query string;
				// the trim values go in as plain decimal integers.
				String url = "http://" + RC_IP_ADDRESS
						+ "/boaform/notifyFCconfig?" + "fc_conf=" + fcConf
						+ "&tunning_ele=" + ele + "&tunning_ali=" + ali
						+ "&ssid=" + Uri.encode(mSettings.r_ssid);

				StringRequest request = new StringRequest(url,
						new Response.Listener<String>() {

							@Override
							public void onResponse(String response) {
								Log.d(TAG, "fc conf respone:" + response);
							}

						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								Log.e(TAG, "fc conf error:" + error.getMessage(), error);

							}
						});
				mQueue.add(request);
			}

		}
	}

	private void trySendSyncStatus() {
		Log.e(TAG, "send status: switchValue = " + switchValue + " gpsErrStatus = " + gpsErrStatus
				+ " sensorErrInt = " + sensorErrInt);
		// Returns until all three inputs have been reported at least once.
		if (switchValue < 0 || gpsLevel < 0 || sensorErrInt < 0)
			return;
		else {
			int sync = 0x0;
			// sence (0..2) fills bits 0–1, bit 2 is the switch and bit 3 is set only when GPS and
			// sensor are both clear. Example: sence 1, switch on, no errors gives 1|4|8 = 13.
			sync |= mSettings.sence;
			sync |= switchValue > 0 ? (0x1 << 2) : 0x0;
			if (gpsErrStatus == 0 && sensorErrInt == 0) {
				// safe
				sync |= 0x1 << 3;
			}
			String url = "http://" + RC_IP_ADDRESS
					+ "/boaform/syncFCstate?fc_sync=" + sync + "&ssid="
					+ Uri.encode(mSettings.r_ssid);
			StringRequest request = new StringRequest(url,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {

							Log.d(TAG, "fc sync respone:" + response);

							// The flag is set right away in the listener, so replies that arrive
							// during the 500 ms wait do not start a second worker. The worker
							// calls repeater_udp_startSendtoFC and the callback on its own thread.
							if (!isSynced) {
								new Thread(new Runnable() {

									@Override
									public void run() {
										try {
											Thread.sleep(500);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										repeater_udp_startSendtoFC();
										mInterface.onStatusSynced(true);

									}
								}).start();
								isSynced = true;
							}
						}

					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(TAG, "fc sync error:" + error.getMessage(), error);
						}
					});

			mQueue.add(request);
		}
	}

	/**
	 * Created in the constructor and shared by the config and sync requests; the Wi-Fi polling in
	 * ConnectCmd uses its own queue.
	 */
	private RequestQueue mQueue;

	/*
	 * Connect Command for JNI API link
	 */

	public static interface ConnectCmdCallback {
		public void onResult(int retcode);
	}

	/**
	 * Polls the connection state every second until it is connected,
	 * unconnected or failed.
	 */
	public static void sendConnectPlaneCmd(Context context, String ssid,
			String passwd, ConnectCmdCallback listener) {
		// Each call builds its own ConnectCmd and queue, so two concurrent calls poll
		// independently.
		new ConnectCmd(context, ssid, passwd, listener).connect();
	}

	private static class ConnectCmd {
		private static final String RC_HTTP_URL = "http://" + RC_IP_ADDRESS
				+ "/boaform/getWifiState?ssid=";

		private StringRequest mRequest;
		private RequestQueue mQueue;
		private String mSSID;
		private String mPassword;
		private ConnectCmdCallback mConnectCmdListener;
		/**
		 * The no-argument Handler binds to the calling thread's Looper, so sendConnectPlaneCmd
		 * must be called from a thread that has one.
		 */
		private Handler mHandler = new Handler();

		ConnectCmd(Context context, String ssid, String password,
				ConnectCmdCallback listener) {
			mSSID = ssid;
			mPassword = password;
			mConnectCmdListener = listener;
			mQueue = Volley.newRequestQueue(context);
		}

		void connect() {

			// The native connect command runs on its own thread, while the HTTP polling below
			// starts independently of it.
			new Thread(new Runnable() {

				@Override
				public void run() {
					Log.d(TAG, "send rc connect cmd:" + mSSID);
					repeater_udp_send_connectCmd(mSSID, mPassword);
				}
			}).start();

			String url = RC_HTTP_URL + Uri.encode(mSSID);
			mRequest = new StringRequest(url, new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {

					Log.d(TAG, "http response: " + response);

					// CONNECTED, UNCONNECTED and FAILED end polling and stop the queue, and so does
					// an HTTP error (as a failure). CONNECTING is reported again on every poll.
					// Other bodies keep polling.
					if ("CONNECTED".equals(response)) {
						mConnectCmdListener.onResult(CONN_CMD_OK);
						mHandler.removeCallbacks(mRequestRunnable);
						mQueue.stop();
					}
					if ("CONNECTING".equals(response)) {
						mConnectCmdListener.onResult(CONN_CMD_INPROGESS);
					}
					if ("UNCONNECTED".equals(response)) {
						mConnectCmdListener.onResult(CONN_CMD_DISCONNECT);
						mHandler.removeCallbacks(mRequestRunnable);
						mQueue.stop();
					}
					if ("FAILED".equals(response)) {
						mHandler.removeCallbacks(mRequestRunnable);
						mQueue.stop();
						mConnectCmdListener.onResult(CONN_CMD_FAIL);
					}

				}

			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e(TAG, error.getMessage(), error);
					mHandler.removeCallbacks(mRequestRunnable);
					mQueue.stop();
					mConnectCmdListener.onResult(CONN_CMD_FAIL);
				}
			});

			// The first poll goes out one second after the connect command; the runnable then
			// re-posts itself until a final state removes it.
			mHandler.postDelayed(mRequestRunnable, 1000);
		}

		/**
		 * Adds the same prepared request to the queue and schedules the next poll one second
		 * later.
		 */
		private Runnable mRequestRunnable = new Runnable() {

			@Override
			public void run() {
				mQueue.add(mRequest);
				mHandler.postDelayed(this, 1000);
			}
		};
	}

	public static class RcSettings {
		boolean isDevelop = false;

		/**
		 * Leaves sence at 0 (indoor), so trySendSyncStatus never flags a GPS error, and leaves all
		 * feature flags false.
		 */
		public RcSettings(boolean isDevelop, boolean isFactroyMode) {
			this.isDevelop = isDevelop;
			this.isFactroyMode = isFactroyMode;
		}

		boolean isFactroyMode = false;

		/**
		 * Also ORed into the low bits of fc_sync; any nonzero value turns on the GPS accuracy
		 * check in updateGPS.
		 */
		int sence;// 0 - indoor, 1 - outdoor, 2 - home

		/**
		 * In updateGPS, a level above this value, or a level of 0 or less, marks a GPS error.
		 */
		int gps_acc_takeoff;// gps accuracy threshold for takeoff

		String r_ssid = "";

		boolean isSupportCarefree = false;
		boolean isSupportFollowme = false;
		boolean isSupportTol = false;

		/* THE SENCE */
		public static final int MODE_INDOOR = 0;
		public static final int MODE_OUTDOOR = 1;
		public static final int MODE_HOME = 2;

		public static final int EVENT_NULL = 0x0;
		public static final int EVENT_SNAP = 0x1;
		public static final int EVENT_RECORD = 0x2;

		public RcSettings(int sence, int gps_acc_takeoff, boolean isDevelop, boolean isSupportCarefree,
				boolean isSupportFollowme, boolean isSupportTol, String ssid) {
			this.sence = sence;
			this.gps_acc_takeoff = gps_acc_takeoff;
			this.r_ssid = ssid;
			this.isDevelop = isDevelop;
			this.isSupportCarefree = isSupportCarefree;
			this.isSupportFollowme = isSupportFollowme;
			this.isSupportTol = isSupportTol;
		}
	}

	public static interface RcControllerInterface {
		public void onStatusSynced(boolean synced);

		public void onRcControllerReceived(int msgId);
	}

	/**
	 * Owns the native UDP session for one start/stop cycle and writes received telemetry into its
	 * Telemetry instance.
	 */
	private class RemoteThread extends Thread {

		private Telemetry mTelemetry = Telemetry.createInstance();
		volatile boolean mRunning = true;

		@Override
		public void run() {

			// The develop and factory flags are read from the settings only here, when the session
			// opens.
			repeater_udp_enter(mSettings.isDevelop, mSettings.isFactroyMode);

			// Reports "not synced" before any message is read, so the app starts from the unsynced
			// state.
			mInterface.onStatusSynced(false);

			while (mRunning) {

				int msgId = repeater_udp_receive();

				// Ids that handleMessage does not take go on to the app, once each.
				if (!handleMessage(msgId) && mInterface != null)
					mInterface.onRcControllerReceived(msgId);

			}
			// After the session closes, switchValue and isSynced are reset, so a later cycle needs
			// a new updateSwitchValue and a new sync reply.
			repeater_udp_exit();

			// do sync again while resetting up the wificam connection
			switchValue = -1;
			isSynced = false;

		}

		/**
		 * Ids 1, 2 and 0 copy the controller's current flight, nav and error values into
		 * mTelemetry and return true; any other id returns false.
		 */
		private boolean handleMessage(int msgId) {

			boolean shouldContinue = true;

			if (msgId == 1) {
				mTelemetry.setMsgFlt(getCpuTime(), getFlightTime(), getPhi(),
						getTheta(), getPsi());
			} else if (msgId == 2) {
				mTelemetry.setMsgNav(getFlightAltitude(),
						getFlightDist2Home(), getFlightSpeed(), getLongitude(),
						getLatitude());
			} else if (msgId == 0) {
				mTelemetry.setMsgCheckError(getDroneErrStatus());
			} else
				shouldContinue = false;
			return shouldContinue;
		}
	}

	/*
	 * BUTTON DATA
	 */

	public int getBtnEvent() {
		return btnEvent;
	}

	private int btnEvent = -1;

	/*
	 * REMOTE DATA
	 */

	private int rssi = -1, battery_vol = -1;

	public int getBattery_vol() {
		return battery_vol;
	}

	public int getRssi() {
		return rssi;
	}

	/*
	 * ERROR DATA
	 */
	private int mDroneErrStatus;

	public int getDroneErrStatus() {
		return mDroneErrStatus;
	}

	/*
	 * FLT DATA
	 */
	private int mCpuTime;
	private int mFlightTime;
	private float mPhi = 0;
	private float mTheta = 0;

	public int getCpuTime() {
		return mCpuTime;
	}

	public int getFlightTime() {
		return mFlightTime;
	}

	public float getPhi() {
		return mPhi;
	}

	public float getTheta() {
		return mTheta;
	}

	public float getPsi() {
		return mPsi;
	}

	private float mPsi = 0;

	/*
	 * NAV DATA
	 */
	private float mLongitude;
	private float mLatitude;
	private float mAltitude;
	private float mDist2Home;
	private float mSpeed;

	public float getFlightAltitude() {
		return mAltitude;
	}

	public float getFlightDist2Home() {
		return mDist2Home;
	}

	public float getFlightSpeed() {
		return mSpeed;
	}

	public float getLongitude() {
		return mLongitude;
	}

	public float getLatitude() {
		return mLatitude;
	}

	/*
	 * Test Data
	 */
	private int mGaz = 0;
	private int gaz_r, phi_r, theta_r, yaw_r, mode_r;
	private int cam_r, rec_r, home_r, dep_r;

	public int getmPreRCStatus() {
		return mPreRCStatus;
	}

	public int getmRCStatus() {
		return mRCStatus;
	}

	public int getmBtnStatus() {
		return mBtnStatus;
	}

	public int getmGaz() {
		return mGaz;
	}

	public int getGaz_r() {
		return gaz_r;
	}

	public int getPhi_r() {
		return phi_r;
	}

	public int getTheta_r() {
		return theta_r;
	}

	public int getYaw_r() {
		return yaw_r;
	}

	public int getMode_r() {
		return mode_r;
	}

	public int getCam_r() {
		return cam_r;
	}

	public int getRec_r() {
		return rec_r;
	}

	public int getHome_r() {
		return home_r;
	}

	public int getDep_r() {
		return dep_r;
	}

	private String gps_msg;

	public String getGps_msg() {
		return gps_msg;
	}

	/**
	 * repeater_udp_enter and repeater_udp_exit bracket the receive loop in RemoteThread.
	 * repeater_udp_startSendtoFC runs after a sync reply, and the static connect call lets
	 * ConnectCmd work without a controller.
	 */
	private native int repeater_udp_receive();

	private native void repeater_udp_enter(boolean isDevelop,
			boolean isFactroyMode);

	private native void repeater_udp_exit();

	private native void repeater_udp_startSendtoFC();

	private static native void repeater_udp_send_connectCmd(String ssid,
			String password);

	/**
	 * Has the same effect as the reset at thread exit: the next updateSwitchValue resends sync,
	 * and the next reply repeats the start-sending step.
	 */
	public void resetStatus() {
		switchValue = -1;
		isSynced = false;
	}

	public void updateTrim(int eleAngle, int aliAngle) {

		ele = eleAngle;
		ali = aliAngle;

		// Sends a config request on every call, even when the angles are unchanged.
		trySendConfig();
	}
}
