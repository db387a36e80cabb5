/*
 * Checks PluginActivity's WiFi helpers against Robolectric's WifiManager shadow: reading the
 * current SSID, adding and enabling an open network, and opening the system WiFi settings.
 */
package com.velvirex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    private final PluginActivity plugin = Robolectric.buildActivity(PluginActivity.class).setup().get();
    private final WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);

    @Test
    public void wifiSsidComesWithoutQuotesAndIsNullWithWifiOff() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Lab");
        shadowOf(wifi).setConnectionInfo(info);
        // The SSID comes back only while WiFi is on; the same connection info gives null once WiFi
        // is off.
        wifi.setWifiEnabled(true);
        assertEquals("Lab", plugin.getWiFiSSID());
        wifi.setWifiEnabled(false);
        assertNull(plugin.getWiFiSSID());
    }

    @Test
    public void connectToWiFiEnablesTheOpenNetwork() {
        plugin.connectToWiFi("Lab");
        WifiConfiguration network = wifi.getConfiguredNetworks().get(0);
        // The configured SSID is stored in double quotes, as WifiConfiguration expects, while
        // getWiFiSSID returns it bare.
        assertEquals("\"Lab\"", network.SSID);
        // Key management NONE marks the network as open, with no passphrase.
        assertTrue(network.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertTrue(shadowOf(wifi).isNetworkEnabled(network.networkId));
    }

    @Test
    public void openWiFiSettingsStartsTheSettingsScreen() {
        plugin.openWiFiSettings();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(plugin).getNextStartedActivity().getAction());
    }
}
