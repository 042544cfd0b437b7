/*
 * Runs as an Android service that tracks whether the drone link is up and announces changes with
 * WiFiDaemon broadcasts. On create it starts the shared Telemetry loop, registers itself as a
 * listener and begins a probe that repeats every 3 seconds while a device config is present and
 * the link is down. Each telemetry message is moved onto the main-thread handler, may mark the
 * link as connected after a successful probe, and pushes back a 5 second timeout that marks the
 * link as lost. Bound clients read the flag through the AIDL stub.
 */
package com.dalrorio.network;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dalrorio.config.DeviceConfig;
import com.dalrorio.config.NullDeviceConfig;

public class WiFiDaemonService extends Service implements Telemetry.TelemetryReceiveCallback {

    private static final String TAG = "WiFiDaemonService";

    private boolean mIsWiFiConnected = false;
    private Telemetry mTelemetry = Telemetry.createInstance();
    
    /**
     * Created during service construction, so all posted work (probe, timeout, message handling)
     * runs on the main thread and the flag changes there.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();

        // Starts the loop before registering, so destroy() in onDestroy can later find this
        // listener gone.
        mTelemetry.start();
        mTelemetry.addTelemetryCallback(this);

        mHandler.post(mProbeRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mHandler.removeCallbacks(mTimeoutRunnable);
        mHandler.removeCallbacks(mProbeRunnable);

        // Removed before destroy(), because destroy() clears the running flag only when the
        // listener list is empty.
        mTelemetry.removeTelemetryCallback(this);
        mTelemetry.destroy();
        
        if (wifiLock != null) {
            wifiLock.release();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IWiFiDaemonAidlInterface.Stub() {
            @Override
            public boolean isWiFiConnected() throws RemoteException {
                return mIsWiFiConnected;
            }
        };
    }

    @Override
    public void onTelemetryReceived(int msg) {
        // Negative codes are ignored; valid ones are handled on the main thread because this
        // callback arrives on the Telemetry loop thread.
        if (msg < 0) {
            return;
        }
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (!mIsWiFiConnected) {
                    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(
                            Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    // A nonzero IP address is taken to mean the phone has joined a network before
                    // probing.
                    if (wifiInfo != null && wifiInfo.getIpAddress() != 0) {
                        // The link counts as connected only when the probe returns above 0; the
                        // broadcast is sent once per transition from disconnected.
                        if (mTelemetry.probe() > 0) {
                            mIsWiFiConnected = true;
                            sendBroadcast(new Intent(WiFiDaemon.CONNECTION_ESTABLISHED));
                        }
                    }
                }
                // Runs for every message, connected or not, so steady traffic keeps the lost
                // timeout from firing.
                resetTimeoutTimer();
            }
        });
    }

    /**
     * Creates and acquires a new multicast lock on each call while an IP is assigned, storing only
     * the latest in wifiLock, and releases the stored lock when there is none.
     */
    private boolean isWiFiConnected() {
    	
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        if (wifiManager.getConnectionInfo().getIpAddress() != 0) {
                wifiLock = wifiManager.createMulticastLock("localWifi");
                wifiLock.acquire();
                Log.v("test", "20200114---wifilock creat");
        } else {
            if (wifiLock != null) {
                wifiLock.release();
            }
        }
        return wifiManager.getConnectionInfo().getIpAddress() != 0;
    }

    /**
     * Restarts a 5000 ms countdown. For example, with messages at t=1s through t=10s, the timeout
     * fires at t=15s if nothing else arrives.
     */
    private void resetTimeoutTimer() {
        mHandler.removeCallbacks(mTimeoutRunnable);
        mHandler.postDelayed(mTimeoutRunnable, 5000);
    }

    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Broadcasts CONNECTION_LOST only on a change from connected, so repeated timeouts
            // send nothing.
            if (mIsWiFiConnected) {
                mIsWiFiConnected = false;
                sendBroadcast(new Intent(WiFiDaemon.CONNECTION_LOST));
            }
        }
    };

    /**
     * Reposts itself every 3000 ms whatever the outcome; only onDestroy's removeCallbacks stops
     * it.
     */
    private Runnable mProbeRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips probing while DeviceConfig reports a NullDeviceConfig; the next cycle is still
            // scheduled.
            if (!(DeviceConfig.getCurrentDevices(WiFiDaemonService.this) 
                    instanceof NullDeviceConfig)) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(
                        Context.WIFI_SERVICE);

                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (!mIsWiFiConnected && wifiInfo != null
                        && wifiInfo.getIpAddress() != 0) {
                    Log.i(TAG, "probing device :" + mIsWiFiConnected);
                    // The probe result is ignored here; the link becomes connected only when a
                    // telemetry message arrives and onTelemetryReceived's probe succeeds.
                    mTelemetry.probe();
                }
            }
            Log.v(TAG, "probe cycle");
            mHandler.postDelayed(mProbeRunnable, 3000);
        }
    };
    
	/**
	 * Released in onDestroy when set; written only by isWiFiConnected.
	 */
	WifiManager.MulticastLock wifiLock = null;
}
