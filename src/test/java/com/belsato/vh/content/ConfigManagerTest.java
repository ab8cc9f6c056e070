/*
 * Applies a full server Config through ConfigManager on a booted application and checks where each
 * part lands. The activation dates and time zone go on the manager, sensors go through
 * DeviceManager and the poll interval goes to PersistenceUtil. Wi-Fi and buzzer settings become
 * provider rows, WifiService is started and an activation-state broadcast is sent. It then applies
 * an empty Config and clears the stored config.
 */
package com.belsato.vh.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.belsato.vh.codec.ConfigCodec;
import com.belsato.vh.device.model.BuzzerConfig;
import com.belsato.vh.device.model.Config;
import com.belsato.vh.device.model.Sensor;
import com.belsato.vh.device.model.SensorInterfaceType;
import com.belsato.vh.device.model.TimeSetType;
import com.belsato.vh.device.model.WifiConfig;
import com.belsato.vh.device.model.WifiSecurityType;
import com.belsato.vh.service.WifiService;
import com.belsato.vh.utility.PersistenceUtil;
import com.hub.contract.HubContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    private final Application app = ContentHost.app();

    /**
     * Returns the first row's value in one column as a string, or null when the Uri has no rows;
     * the cursor is closed even if reading throws.
     */
    private String one(android.net.Uri uri, String column) {
        Cursor c = app.getContentResolver().query(uri, new String[]{column}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void serverConfigIsAppliedOnAWifiHubAndCleared() {
        // The property is overridden before the managers are created and the config is applied, so
        // applyConfig runs with it already set.
        ShadowSystemProperties.override("ro.qm8009.version", "1");
        Config config = new Config();
        config.setActivationStart(1000L);
        config.setActivationEnd(2000L);
        // The app poll interval is expected back as the upgrade check interval of 3600 seconds;
        // the 0 passed when reading it is the fallback and must not come back.
        config.setAppPollInterval(3600L);
        config.setTimezone("Europe/Berlin");
        BuzzerConfig buzzer = new BuzzerConfig();
        buzzer.setEnabled(true);
        config.setBuzzerConfig(buzzer);
        WifiConfig wifi = new WifiConfig();
        wifi.setSsid("hubnet");
        wifi.setPsk("secret");
        wifi.setSecurityType(WifiSecurityType.WPA_PSK);
        config.addWifiConfig(wifi);
        Sensor sensor = new Sensor();
        sensor.setId(5);
        sensor.setAddress("00:11:22:33:44:55");
        sensor.setDeviceClassName("Nonin-9560BT_Slave");
        sensor.setSensorInterfaceType(SensorInterfaceType.BLUETOOTH);
        sensor.setTimeSetType(TimeSetType.NEVER);
        config.addSensor(sensor);

        ConfigManager configManager = new ConfigManager(app);
        DeviceManager deviceManager = new DeviceManager(app);
        configManager.applyConfig(config, deviceManager);

        assertTrue(configManager.isHubInitialized());
        assertEquals(1000L, configManager.getActivationStartDate());
        assertEquals(2000L, configManager.getActivationEndDate());
        assertEquals("Europe/Berlin", configManager.getTimeZone());
        assertEquals("00:11:22:33:44:55", deviceManager.findBySensorId(5).getAddress());
        assertEquals(3600L, PersistenceUtil.getUpgradeCheckIntervalInSeconds(app, 0));
        assertEquals("hubnet", one(ConfigCodec.ConfigReader.getWifiConfigUri(), "ssid"));
        // The buzzer's enabled flag true is read back from its table as the string "1".
        assertEquals("1", one(HubContract.BuzzerSettings.Table.getBuzzerConfigUri(), "enabled"));
        boolean wifiStarted = false;
        // getNextStartedService removes one intent per call and returns null once none are left,
        // so the loop drains every recorded service start and sets the flag if any of them
        // targeted WifiService.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            wifiStarted |= WifiService.class.getName().equals(i.getComponent().getClassName());
        }
        assertTrue(wifiStarted);
        boolean activationSent = false;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            activationSent |= BroadcastNotifier.ACTION_ACTIVATION_STATE_CHANGED.equals(i.getAction());
        }
        assertTrue(activationSent);

        // A config without sensors removes the devices; clearing forgets the config.
        configManager.applyConfig(new Config(), deviceManager);
        assertNull(deviceManager.findBySensorId(5));
        configManager.clearConfig();
        // clearConfig must leave the hub not initialised, the reverse of the state applyConfig set
        // above.
        assertFalse(configManager.isHubInitialized());
    }
}
