/*
 * Runs under Robolectric and checks the WifiConfiguration that createWifiInfo builds from a
 * capability string wrapped in WifiCipherType. An open network and a WEP network both get key
 * management NONE, and the open one gets no pre-shared key although a password is passed.
 */
package com.dalrorio.wifi;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The configuration that joining a network builds from the network's capabilities. */
@RunWith(RobolectricTestRunner.class)
public class BindWifiManagerTest {
    /**
     * The callbacks do nothing, because these tests only inspect the configuration that
     * createWifiInfo returns.
     */
    private final BindWifiManager mManager = new BindWifiManager(RuntimeEnvironment.getApplication(),
            new BindWifiManager.BindWifiCallback() {
                @Override
                public void onScanResultUpdate(List<ScanResult> wifiList) {
                }

                @Override
                public void onConnectResult(int retval) {
                }

                @Override
                public void onDestroy() {
                }
            });

    @Test
    public void anOpenNetworkIsJoinedWithoutAKey() {
        // "[ESS]" has no security marker, so the password is expected not to become a pre-shared
        // key.
        WifiConfiguration config = mManager.createWifiInfo(null, "Cafe", "12345678",
                mManager.new WifiCipherType("[ESS]"));
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertNull(config.preSharedKey);
    }

    @Test
    public void aWepNetworkGetsItsConfiguration() {
        WifiConfiguration config = mManager.createWifiInfo(null, "Home", "12345678",
                mManager.new WifiCipherType("[WEP][ESS]"));
        // Android joins WEP networks with key management NONE plus WEP keys, so NONE is expected
        // here too.
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
    }
}
