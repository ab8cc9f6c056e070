package com.belsato.vh.md.propellerhealth;

import static org.junit.Assert.assertEquals;

import com.belsato.host.ble.PropellerSensor;
import com.belsato.vh.ble.BleHub;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PropellerGattClientTest {

    private final BleHub hub = new BleHub();

    @After
    public void stopHub() {
        hub.close();
    }

    /** All events held are read and acknowledged, and stored together as one reading. */
    @Test
    public void eventsAreReadAndStoredAsOneReading() {
        PropellerSensor sensor = new PropellerSensor("00:11:22:33:44:DD");
        sensor.attach(hub.app);
        sensor.actuate(600000000, 1200);
        sensor.actuate(600003600, 900);

        hub.configure(17, "00:11:22:33:44:DD", "PropellerHealth_BLE_Server");
        hub.startAndRun(20_000);

        assertEquals(Arrays.asList(17L), hub.readings());
    }

    /** A Squid's events are each read with their ack record; the sensor then drops the link. */
    @Test
    public void squidEventsAreStoredAsOneReading() {
        PropellerSensor sensor = new PropellerSensor("00:11:22:33:44:DE", true);
        sensor.attach(hub.app);
        sensor.actuate(600000000, 1100);
        sensor.actuate(600007200, 1300);

        hub.configure(21, "00:11:22:33:44:DE", "Propeller-Squid_BLE_Server");
        hub.startAndRun(20_000);

        assertEquals(Arrays.asList(21L), hub.readings());
    }
}
