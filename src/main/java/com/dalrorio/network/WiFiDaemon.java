/*
 * Watches Android Wi-Fi broadcasts and turns them into connection events on a caller-supplied
 * callback. start() registers a receiver for Wi-Fi state and network state changes, and stop()
 * unregisters it, so the two must be paired on the same Context. Wi-Fi state changes can only
 * report a lost connection. A network state of CONNECTED asks the callback whether the SSID is
 * acceptable and reports established or invalid accordingly.
 */
package com.dalrorio.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

public class WiFiDaemon {

    private static final String TAG = "CameraDaemon";
    private static final boolean DEBUG = true;

    /**
     * Broadcast action names; this class does not send them, and WiFiDaemonService sends
     * CONNECTION_ESTABLISHED and CONNECTION_LOST.
     */
    public static final String CONNECTION_INLVALID =
            "com.dalrorio.broadcast.connection_invalid";

    public static final String CONNECTION_ESTABLISHED =
            "com.dalrorio.broadcast.connection_established";
    public static final String CONNECTION_LOST =
            "com.dalrorio.broadcast.connection_lost";
    public static final String CONNECTION_CHANEGD =
            "com.dalrorio.broadcast.connection_changed";

    public interface WiFiDaemonCallback {
        public void onConnectionInvalid();

        public void onConnectionEstablished();

        public void onConnectionLost();

        /**
         * Decides whether the connected SSID counts as the expected network; its answer chooses
         * between onConnectionEstablished and onConnectionInvalid.
         */
        public boolean isValidWiFi(String ssid);
    }
    
    private WiFiDaemonCallback mCallback;

    /**
     * Rejects null at construction, so the receiver can call mCallback without checking.
     */
    public WiFiDaemon(WiFiDaemonCallback callback){
        if (callback == null) {
            throw new NullPointerException("callback must be set");
        }
        mCallback = callback;
    }

    public void start(Context context) {
        IntentFilter filter = new IntentFilter(
                WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // The receiver stays registered until stop() is called; unregistering a receiver that is
        // not registered makes Android throw IllegalArgumentException.
        context.registerReceiver(mWifiReceiver, filter);

    }

    public void stop(Context context) {
        context.unregisterReceiver(mWifiReceiver);
    }

    private BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DEBUG) {
                Log.d(TAG, "wifi :" + action);
            }
            // Uses the application context for the system service, whatever Context delivered the
            // broadcast.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE);
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // A missing extra defaults to WIFI_STATE_UNKNOWN, which falls to the default
                // branch and reports the connection as lost.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN);
                if (DEBUG) {
                    Log.d(TAG, "wifi state:" + wifiState);
                }
                switch (wifiState) {
                    // An enabled radio alone never reports established; it reports lost only when
                    // there is no connection info or the SSID is empty or equals "0X" in any case.
                    case WifiManager.WIFI_STATE_ENABLED:
                        if (wifiManager.getConnectionInfo() != null) {
                            String str = wifiManager.getConnectionInfo().getSSID();
                            if (TextUtils.isEmpty(str) || str.equalsIgnoreCase("0X")) {
                                mCallback.onConnectionLost();
                            }
                        } else {
                            mCallback.onConnectionLost();
                        }
                        break;
                    default:
                        mCallback.onConnectionLost();
                        break;
                }
            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info = (NetworkInfo) intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                DetailedState state = info.getDetailedState();
                if (DEBUG) {
                    Log.d(TAG, "NETWORK_STATE_CHANGED_ACTION:" + state.name());
                }
                // CONNECTED validates the SSID through the callback; a null SSID is treated as
                // lost.
                if (DetailedState.CONNECTED == state) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    String ssid = wifiInfo.getSSID();
                    if (ssid != null) {
                        if (mCallback.isValidWiFi(ssid)) {
                            mCallback.onConnectionEstablished();
                        } else {
                            mCallback.onConnectionInvalid();
                        }
                    } else {
                        mCallback.onConnectionLost();
                    }

                }
                // Only DISCONNECTED reports lost here; other intermediate states produce no
                // callback.
                if (DetailedState.DISCONNECTED == state) {
                    mCallback.onConnectionLost();
                }
            }
        }
    };
}
