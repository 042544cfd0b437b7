/*
 * Wraps Android's WifiManager to switch Wi-Fi on and off, scan, and join an access point,
 * reporting every result through one BindWifiCallback. The constructor registers a receiver for
 * scan-result and Wi-Fi-state broadcasts. When Wi-Fi becomes enabled, a scan starts 500 ms later,
 * and each scan-results broadcast forwards the list to the callback. connectWifi derives a
 * password from the SSID and builds or rewrites a WifiConfiguration through connectInteral and
 * createWifiInfo. It then starts a polling runnable that advances mConnectState from supplicant
 * states until it reports OK, failure, missing IP or timeout. destroy unregisters the receiver and
 * cancels any pending poll.
 */
package com.dalrorio.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import java.util.List;

public class BindWifiManager {
	private static final String TAG = "BindWifiManager";
	private BindWifiCallback mCallback;
	/**
	 * Handler() binds to the Looper of the constructing thread, so the object must be created on a
	 * Looper thread; all posted work and callbacks then run on that thread.
	 */
	private Handler mHandler = new Handler();
	private Context mContext;

	private enum CONN_STATE {
		CONN_INIT, CONN_ASSOCIATE, CONN_COMPLETE, CONN_DISCONNECT
	}

	/**
	 * connectWifi resets this to CONN_INIT before each poll starts, and only mWifiTimeoutRunnable
	 * advances it; CONN_COMPLETE means the supplicant finished while an IP may still be missing.
	 */
	private CONN_STATE mConnectState = CONN_STATE.CONN_INIT;

	/**
	 * Polls the supplicant every 50 ms after connectWifi. The counter i counts re-posts and is
	 * reset only in stopRunnable, so each finished attempt starts again from zero.
	 */
	private Runnable mWifiTimeoutRunnable = new Runnable() {
		int i = 0;

		public void run() {

			WifiInfo winfo = wifiManager.getConnectionInfo();
			SupplicantState state = winfo.getSupplicantState();
			Log.i(TAG, "--M SUPPLICANT_STATE_CHANGED_ACTION:" + state.name());

			// already connected with an IP address
			int ip = winfo.getIpAddress();
			// Checked before the state machine, so a link that already has an IP ends at once with
			// CONN_OK whatever mConnectState says.
			if (state.equals(SupplicantState.COMPLETED) && ip != 0) {
				stopRunnable();
				mCallback.onConnectResult(BindWifiCallback.CONN_OK);
				return;
			}

			switch (mConnectState) {
			case CONN_INIT:
				switch (state) {
				case DISCONNECTED:
					mConnectState = CONN_STATE.CONN_INIT;
					break;
				case SCANNING:
				case INACTIVE:
				case DORMANT:
				case INTERFACE_DISABLED:
				case UNINITIALIZED:
				case INVALID:
					mConnectState = CONN_STATE.CONN_INIT;
					break;
				// With ip 0, COMPLETED here only moves to CONN_ASSOCIATE; the next tick sees
				// COMPLETED again and moves to CONN_COMPLETE, so waiting for DHCP takes at least
				// two ticks.
				case COMPLETED:
				case AUTHENTICATING:
				case ASSOCIATING:
				case ASSOCIATED:
				case FOUR_WAY_HANDSHAKE:
				case GROUP_HANDSHAKE:
					mConnectState = CONN_STATE.CONN_ASSOCIATE;
					break;
				}
				break;

			case CONN_ASSOCIATE:
				switch (state) {
				case COMPLETED:
					/* now to check DHCP */
					mConnectState = CONN_STATE.CONN_COMPLETE;
					break;
				case DISCONNECTED:
				case SCANNING:
				case INACTIVE:
				case DORMANT:
				case INTERFACE_DISABLED:
				case UNINITIALIZED:
				case INVALID:
					// Dropping out after association began is reported below as CONN_FAIL without
					// waiting for the timeout.
					mConnectState = CONN_STATE.CONN_DISCONNECT;
					break;
				case AUTHENTICATING: // wait for handshake finish at next state
				case ASSOCIATING:
				case ASSOCIATED:
				case FOUR_WAY_HANDSHAKE:
				case GROUP_HANDSHAKE:
					mConnectState = CONN_STATE.CONN_ASSOCIATE;
					break;
				}
				Log.i(TAG, "un-handle state:" + mConnectState.name());
				break;

			// CONN_COMPLETE and CONN_DISCONNECT are left unchanged here; a CONN_COMPLETE attempt
			// keeps polling until an IP appears or the count runs out.
			default:
				Log.i(TAG, "un-handle state:" + mConnectState.name());
				break;
			}

			// Only CONN_COMPLETE with a nonzero IP succeeds; CONN_COMPLETE with ip 0 falls through
			// and re-posts.
			if (mConnectState == CONN_STATE.CONN_COMPLETE) {
				if (ip != 0) {
					mCallback.onConnectResult(BindWifiCallback.CONN_OK);
					stopRunnable();
					return;
				}
			} else if (mConnectState == CONN_STATE.CONN_DISCONNECT) {
				mCallback.onConnectResult(BindWifiCallback.CONN_FAIL);
				stopRunnable();
				return;
			}

			if (i < 200) { // 200 x 50ms = 10 sec timeout
				i++;
				mHandler.postDelayed(mWifiTimeoutRunnable, 50);
			} else {
				// timeout
				stopRunnable();
				// Once the count is spent, the result depends on how far the attempt got:
				// supplicant COMPLETED but ip still 0 gives CONN_IPADDR, and anything else gives
				// CONN_TIMEOUT.
				if (mConnectState == CONN_STATE.CONN_COMPLETE && ip == 0) {
					// IP fail
					mCallback.onConnectResult(BindWifiCallback.CONN_IPADDR);
				} else {
					mCallback.onConnectResult(BindWifiCallback.CONN_TIMEOUT);
				}
			}
		}

		private void stopRunnable() {
			i = 0;
			// Removes any pending post of this runnable, but the current run still finishes, which
			// is why every caller returns right after calling it.
			mHandler.removeCallbacks(mWifiTimeoutRunnable);
		}
	};

	/**
	 * The int constants are the retval codes passed to onConnectResult.
	 */
	public interface BindWifiCallback {
		public static final int CONN_OK = 1;
		public static final int CONN_FAIL = 2;
		public static final int CONN_TIMEOUT = 3;
		public static final int CONN_IPADDR = 4;

		/**
		 * Result of the scan call.
		 * 
		 * @param wifiList
		 *            the list of scanned results
		 */
		public void onScanResultUpdate(List<ScanResult> wifiList);

		/**
		 * Result of the connect call.
		 * 
		 * @param retval
		 *            one of CONN_OK, CONN_FAIL, CONN_TIMEOUT, CONN_IPADDR
		 */
		public void onConnectResult(int retval);

		/**
		 * This function will be called when BindWifiManager.destroy() called.
		 * The implementation should do some cleaning task in this function
		 */
		public void onDestroy();
	}

	private WifiManager wifiManager;
	private BroadcastReceiver receiverWifi = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored while Wi-Fi is off, including the change to the disabled
			// state.
			if (!wifiManager.isWifiEnabled()) {
				return;
			}

			String action = intent.getAction();
			Log.i(TAG, action);

			if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				// Posting to mHandler makes onScanResultUpdate run on the handler's thread; a null
				// list is not forwarded.
				mHandler.post(new Runnable() {
					public void run() {
						List<ScanResult> wifiList = getWifiList();
						if (wifiList != null) {
							mCallback.onScanResultUpdate(wifiList);
						}
					}
				});
			} else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
						WifiManager.WIFI_STATE_UNKNOWN)) {
				case WifiManager.WIFI_STATE_DISABLED:
					break;
				case WifiManager.WIFI_STATE_ENABLED:
					// The scan starts 500 ms after the enabled broadcast rather than inside
					// onReceive.
					mHandler.postDelayed(new Runnable() {
						public void run() {
							startScan();
						}
					}, 500);
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * The callback is required because every path reports through it. The context is kept so that
	 * destroy can unregister the receiver with it.
	 */
	public BindWifiManager(Context context, BindWifiCallback callback) {
		if (callback == null) {
			throw new NullPointerException("callback must be set");
		}

		mCallback = callback;
		mContext = context;

		wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

		context.registerReceiver(receiverWifi, mFilter);
	}

	/**
	 * Cancels pending polling, unregisters the receiver, then calls onDestroy; call it once, after
	 * which the receiver no longer delivers scan updates.
	 */
	public void destroy() {
		mHandler.removeCallbacks(mWifiTimeoutRunnable);
		mContext.unregisterReceiver(receiverWifi);
		mCallback.onDestroy();
	}

	// Wi-Fi
	public boolean getWifiStatus() {
		return wifiManager.isWifiEnabled();
	}

	/**
	 * Returns false when Wi-Fi is already on, so false here does not mean failure; closeWifi
	 * instead returns true when Wi-Fi is already off.
	 */
	public boolean openWifi() {
		if (!wifiManager.isWifiEnabled()) {
			return wifiManager.setWifiEnabled(true);
		} else {
			return false;
		}
	}

	public boolean closeWifi() {

		if (!wifiManager.isWifiEnabled()) {
			return true;
		} else {
			return wifiManager.setWifiEnabled(false);
		}
	}

	// Wi-Fi scan
	public void startScan() {
		// This only requests a scan. The list reported right after is whatever results the system
		// already holds, and fresh results arrive later through the SCAN_RESULTS_AVAILABLE_ACTION
		// broadcast.
		wifiManager.startScan();
		List<ScanResult> wifiList = getWifiList();
		if (wifiList != null) {
			mCallback.onScanResultUpdate(wifiList);
		}
	}

	public List<ScanResult> getWifiList() {
		return wifiManager.getScanResults();
	}

	public void connectWifi(ScanResult target) {

		if (target.SSID == null) {
			Log.e(TAG, "target SSID is NULL");
			mCallback.onConnectResult(BindWifiCallback.CONN_FAIL);
			return;
		}

		// Example: "Cam_A1B2C3" has '_' at index 3 and length 10, so plen is 6 and the default
		// password is used. "Dev_A1B2C3D4" gives plen 8 and the password "A1B2C3D4". Without any
		// '_', i is -1 and plen equals the full length.
		int i = target.SSID.lastIndexOf("_");
		int plen = target.SSID.length() - 1 - i;
		String password = null;

		Log.i(TAG, "password len :" + plen);
		/* the password is the last 8 characters of the SSID */
		if (target.SSID.length() >= 8) {
			password = target.SSID.substring(target.SSID.length() - 8,
					target.SSID.length());
		} else {
			Log.e(TAG, "cannot parse target password:" + target.SSID);
			mCallback.onConnectResult(BindWifiCallback.CONN_FAIL);
			return;
		}

		// 6-character suffix after '_': use the default password
		if (plen == 6) {
			password = "12345678";
		}

		WifiCipherType type = new WifiCipherType(target.capabilities);

		WifiInfo wi = wifiManager.getConnectionInfo();

		String currSsid = wi.getSSID();
		String targetSsid;
		// match the quoting of the current SSID
		if (currSsid.startsWith("\"") && currSsid.endsWith("\"")) {
			targetSsid = "\"" + target.SSID + "\"";
		} else {
			targetSsid = target.SSID;
		}

		// check if currently connected
		if (currSsid.equals(targetSsid) && wi.getIpAddress() != 0) {
			// same SSID, just return
			mCallback.onConnectResult(BindWifiCallback.CONN_OK);
			return;
		}

		// This compares only against the quoted form; when the current network differs, it is
		// disabled before the new one is added and enabled.
		if (!wi.getSSID().equals("\"" + target.SSID + "\"")) {
			wifiManager.disableNetwork(wi.getNetworkId());
		}
		boolean retval = connectInteral(target.SSID, password, type);

		if (!retval) {
			mCallback.onConnectResult(BindWifiCallback.CONN_FAIL);
		} else {
			// The state is reset before the first post so that state left from a previous attempt
			// cannot end the new one early.
			mConnectState = CONN_STATE.CONN_INIT;
			mHandler.post(mWifiTimeoutRunnable);
		}
	}

	private boolean connectInteral(String targetSsid, String targetPasswd,
			WifiCipherType type) {

		if (!wifiManager.isWifiEnabled()) {
			return false;
		}

		// A saved config for this SSID is reused and rewritten by createWifiInfo, then removed and
		// re-added so the system stores the new settings.
		WifiConfiguration tempConfig = isExist(targetSsid);

		WifiConfiguration wifiConfig = createWifiInfo(tempConfig, targetSsid,
				targetPasswd, type);

		if (wifiConfig == null) {
			return false;
		}

		int netID;
		boolean doubleTry = false;

		if (tempConfig != null) {
			wifiManager.removeNetwork(tempConfig.networkId);
			netID = wifiManager.addNetwork(wifiConfig);
			doubleTry = true;
		} else {
			netID = wifiManager.addNetwork(wifiConfig);
		}

		if (netID != -1) {
			return wifiManager.enableNetwork(netID, true);
		} else {

			/* try again */
			if (doubleTry) {
				// Here wifiConfig is the same object as tempConfig, so its networkId is the
				// removed entry's id; exactly one retry of remove and add is made, and only when a
				// saved config was reused.
				Log.i(TAG, "double try");
				wifiManager.removeNetwork(wifiConfig.networkId);
				netID = wifiManager.addNetwork(wifiConfig);
			} else {
				return false;
			}

			if (netID != -1) {
				return wifiManager.enableNetwork(netID, true);
			} else {
				return false;
			}
		}
	}

	/**
	 * Saved configs hold SSIDs in quotes, so the bare SSID is wrapped before matching; the first
	 * match wins, and the result is null when nothing matches.
	 */
	private WifiConfiguration isExist(String SSID) {
		List<WifiConfiguration> existingConfigs = wifiManager
				.getConfiguredNetworks();
		for (WifiConfiguration existingConfig : existingConfigs) {
			if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
				return existingConfig;
			}
		}

		return null;
	}

	// Create Wi-Fi configure
	public WifiConfiguration createWifiInfo(WifiConfiguration wifiConfig,
			String targetSsid, String targetPasswd, WifiCipherType type) {

		if (wifiConfig == null) {
			wifiConfig = new WifiConfiguration();
		}

		// Clear all auth parameters
		wifiConfig.allowedAuthAlgorithms.clear();
		// Clearing every bit set first keeps settings from an earlier cipher type from lingering
		// when a reused config is passed in.
		wifiConfig.allowedGroupCiphers.clear();
		wifiConfig.allowedKeyManagement.clear();
		wifiConfig.allowedPairwiseCiphers.clear();
		wifiConfig.allowedProtocols.clear();

		// Set target wi-fi SSID
		wifiConfig.SSID = "\"" + targetSsid + "\"";

		// Each of the three branches sets only its own type's fields. For WEP, the password goes
		// into preSharedKey with SHARED auth and key management NONE.
		if (type.getType() == WifiCipherType.WIFICIPHER_NOPASS) {
			// no need to set password
			wifiConfig.wepKeys[0] = "";
			// connect un-encryption ssid
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wifiConfig.wepTxKeyIndex = 0;
		}

		if (type.getType() == WifiCipherType.WIFICIPHER_WEP) {
			wifiConfig.preSharedKey = "\"" + targetPasswd + "\"";
			wifiConfig.hiddenSSID = false;
			wifiConfig.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.SHARED);// share
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wifiConfig.wepTxKeyIndex = 0;
		}

		if (type.getType() == WifiCipherType.WIFICIPHER_WPA) {
			wifiConfig.preSharedKey = "\"" + targetPasswd + "\"";
			wifiConfig.hiddenSSID = false;
			wifiConfig.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.OPEN);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);

			wifiConfig.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.TKIP);
			wifiConfig.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.CCMP);
			wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			wifiConfig.status = WifiConfiguration.Status.ENABLED;
		} else if (type.getType() != WifiCipherType.WIFICIPHER_NOPASS
				&& type.getType() != WifiCipherType.WIFICIPHER_WEP) {
			// Types other than WPA, WEP and NOPASS return null, which connectInteral reports as
			// failure.
			return null;
		}

		return wifiConfig;
	}

	/**
	 * Parses a ScanResult capabilities string into a connection type and matching
	 * WifiConfiguration constants; the constructor fixes every value once by calling resolve.
	 */
	public class WifiCipherType {
		private static final String TAG = "WifiCipherType";
		public final static int WIFICIPHER_WEP = 0;
		public final static int WIFICIPHER_WPA = 1;
		public final static int WIFICIPHER_NOPASS = 2;
		public final static int WIFICIPHER_INVALID = 3;

		private String capabilities;
		private int connectType;
		private int groupCipher;
		private int pairwiseCiphers;
		private int keyMgmt;
		private int protocol;

		public int getGroupCipher() {
			return groupCipher;
		}

		public int getKeyMgmt() {
			return keyMgmt;
		}

		public int getProtocol() {
			return protocol;
		}

		public int getPairwiseCiphers() {
			return pairwiseCiphers;
		}

		public WifiCipherType(String userNetworkCapabilities) {
			Log.i(TAG, "wifi cap:" + userNetworkCapabilities);
			this.capabilities = userNetworkCapabilities;
			resolve();
		}

		public void resolve() {

			// With empty capabilities, every field keeps its default of 0, so getType returns
			// WIFICIPHER_WEP, whose value is also 0.
			if (capabilities.equals("")) {
				return;
			}

			// only the first bracketed group, e.g. "[WPA2-PSK-CCMP]"
			String strTmp = capabilities.split("]")[0];
			if (strTmp.contains("[")) {
				// Assumes '[' is the first character and drops exactly that one character.
				strTmp = strTmp.substring(1, strTmp.length());
			}

			String[] cap = strTmp.split("-");

			if (cap.length >= 3) {
				// Because contains is used, the order of tests matters: a part such as "CCMP+TKIP"
				// matches the TKIP branch first.
				if (cap[2].contains("WEP40")) {
					groupCipher = WifiConfiguration.GroupCipher.WEP40;
					pairwiseCiphers = WifiConfiguration.PairwiseCipher.NONE;

				} else if (cap[2].contains("WEP104")) {
					groupCipher = WifiConfiguration.GroupCipher.WEP104;
					pairwiseCiphers = WifiConfiguration.PairwiseCipher.NONE;

				} else if (cap[2].contains("TKIP")) {
					groupCipher = WifiConfiguration.GroupCipher.TKIP;
					pairwiseCiphers = WifiConfiguration.PairwiseCipher.TKIP;

				} else if (cap[2].contains("CCMP")) {
					// AES
					pairwiseCiphers = WifiConfiguration.PairwiseCipher.CCMP;
					groupCipher = WifiConfiguration.GroupCipher.CCMP;

				} else if (cap[2].contains("NONE")) {
					groupCipher = WifiConfiguration.GroupCipher.WEP40;
					pairwiseCiphers = WifiConfiguration.PairwiseCipher.NONE;

				}
			}

			if (cap.length >= 2) {
				if (cap[1].contains("PSK")) {
					keyMgmt = WifiConfiguration.KeyMgmt.WPA_PSK;

				} else if (cap[1].contains("EAP")) {
					keyMgmt = WifiConfiguration.KeyMgmt.WPA_EAP;

				} else if (cap[1].contains("IEEE8021X")) {
					keyMgmt = WifiConfiguration.KeyMgmt.IEEE8021X;

				} else {
					keyMgmt = WifiConfiguration.KeyMgmt.NONE;

				}
			}

			// Only cap[0] decides connectType. RSN is checked before WPA, and anything mentioning
			// none of RSN, WPA or WEP is treated as open.
			if (cap.length >= 1) {
				if (cap[0].contains("RSN")) {
					protocol = WifiConfiguration.Protocol.RSN;
					connectType = WifiCipherType.WIFICIPHER_WPA;

				} else if (cap[0].contains("WPA")) {
					protocol = WifiConfiguration.Protocol.WPA;
					connectType = WifiCipherType.WIFICIPHER_WPA;

				} else if (cap[0].contains("WEP")) {
					connectType = WifiCipherType.WIFICIPHER_WEP;

				} else {
					connectType = WifiCipherType.WIFICIPHER_NOPASS;

				}
			}
		}

		public int getType() {
			return connectType;
		}
	}

	/**
	 * Returns the SSID as WifiInfo reports it, possibly in quotes, and null while there is no IP
	 * address.
	 */
	public String getCurrentConnectedWifiName() {
		WifiInfo wi = wifiManager.getConnectionInfo();
		int ip = wi.getIpAddress();

		String name = wi.getSSID();
		if (ip != 0) {
			return name;
		} else {
			return null;
		}

	}

	/**
	 * Maps RSSI in dBm to 0 to 4 bars: -60 gives 3, -86 gives 2, -90 gives 1, and values below -99
	 * or above 0 give 0.
	 */
	public int getWifiLevel(int level) {
		if (level < -86 && level >= -99) {
			return 1;
		} else if (level < -71 && level >= -86) {
			return 2;
		} else if (level < -55 && level >= -71) {
			return 3;
		} else if (level <= 0 && level >= -55) {
			return 4;
		} else {
			return 0;
		}
	}
}
