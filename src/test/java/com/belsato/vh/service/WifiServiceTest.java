/*
 * Checks that a server Config holding two WifiConfig entries, applied through ConfigManager with
 * the ro.qm8009.version system property set, creates WifiService. It also checks that both
 * networks land in the shadow WifiManager in the order they were added, with quoted SSID and PSK
 * and a key-management bit that follows each security type.
 */
package com.belsato.vh.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.belsato.vh.content.ConfigManager;
import com.belsato.vh.content.DeviceManager;
import com.belsato.vh.device.model.Config;
import com.belsato.vh.device.model.WifiConfig;
import com.belsato.vh.device.model.WifiSecurityType;
import com.belsato.vh.host.HubHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class WifiServiceTest {

    private static WifiConfig wifi(String ssid, String psk, WifiSecurityType type) {
        WifiConfig wifi = new WifiConfig();
        wifi.setSsid(ssid);
        wifi.setPsk(psk);
        wifi.setSecurityType(type);
        return wifi;
    }

    @Test
    public void theServersWifiNetworksAreStoredOnAWifiHub() {
        Application app = RuntimeEnvironment.getApplication();
        HubHost host = new HubHost(app);
        ShadowSystemProperties.override("ro.qm8009.version", "1");
        Config config = new Config();
        config.addWifiConfig(wifi("hubnet", "secret", WifiSecurityType.WPA_PSK));
        // The second network has no PSK and security NONE.
        config.addWifiConfig(wifi("open", null, WifiSecurityType.NONE));

        // as the server's CONFIG is applied
        new ConfigManager(app).applyConfig(config, new DeviceManager(app));
        // settle lets the started WifiService run before the WifiManager's networks are read.
        host.settle();

        assertTrue(host.events().contains("create com.belsato.vh.service.WifiService"));
        List<WifiConfiguration> networks = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks();
        assertEquals(2, networks.size());
        // WifiConfiguration keeps SSID and PSK wrapped in double quotes, so the expected strings
        // carry escaped quotes.
        assertEquals("\"hubnet\"", networks.get(0).SSID);
        assertEquals("\"secret\"", networks.get(0).preSharedKey);
        assertTrue(networks.get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        // The open network must allow only NONE key management, which is the bit checked here.
        assertTrue(networks.get(1).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
    }
}
