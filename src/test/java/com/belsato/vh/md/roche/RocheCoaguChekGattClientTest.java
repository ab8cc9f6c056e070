/*
 * Checks how the CoaguChek GATT client remembers the last result number it stored for a sensor.
 * Each test attaches a simulated meter, stores results in it, configures a sensor and runs the
 * hub. Between sessions the test changes the meter or the server configuration and runs again,
 * then counts readings, links or writes. Later sessions use hub.run on the already started hub.
 */
package com.belsato.vh.md.roche;

import static org.junit.Assert.assertEquals;

import com.belsato.host.ble.CoaguChekMeter;
import com.belsato.host.usb.ServerConfig;
import com.belsato.vh.ble.BleHub;
import com.belsato.vh.device.model.Sensor;
import com.belsato.vh.device.model.SensorInterfaceType;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RocheCoaguChekGattClientTest {

    private final BleHub hub = new BleHub();

    @After
    public void stopHub() {
        hub.close();
    }

    /** Each result is read once: the next session starts after the last stored number. */
    @Test
    public void resultsAreStoredOnceAcrossSessions() {
        CoaguChekMeter meter = new CoaguChekMeter("00:11:22:33:44:AA");
        meter.attach(hub.app);
        meter.measure(2.4, Calendar.getInstance());
        meter.measure(2.9, Calendar.getInstance());

        hub.configure(14, "00:11:22:33:44:AA", "Roche-CCXS_BLE_Server");
        hub.startAndRun(20_000);
        // Both stored results become readings on the first run.
        assertEquals(Arrays.asList(14L, 14L), hub.readings());

        meter.measure(3.1, Calendar.getInstance());
        hub.run(20_000);
        // Only the newly added result is read, giving three in all.
        assertEquals(Arrays.asList(14L, 14L, 14L), hub.readings());
    }

    /** Removing the sensor drops its stored result number: once it is back, all results are read. */
    @Test
    public void removedSensorForgetsItsResultNumber() {
        CoaguChekMeter meter = new CoaguChekMeter("00:11:22:33:44:AB");
        meter.attach(hub.app);
        meter.measure(2.4, Calendar.getInstance());
        meter.measure(2.9, Calendar.getInstance());
        hub.configure(19, "00:11:22:33:44:AB", "Roche-CCXS_BLE_Server");
        hub.startAndRun(20_000);

        // the server's next configurations: without the sensor, then with it again
        Sensor sensor = new Sensor();
        sensor.setId(19);
        sensor.setAddress("00:11:22:33:44:AB");
        sensor.setDeviceClassName("Roche-CCXS_BLE_Server");
        sensor.setSensorInterfaceType(SensorInterfaceType.BLUETOOTHLE);
        long now = System.currentTimeMillis() / 1000;
        // The first apply leaves the sensor out of a configuration valid from an hour ago to a day
        // ahead; the second brings it back with id 19.
        ServerConfig.apply(hub.app, now - 3600, now + 86400);
        ServerConfig.apply(hub.app, now - 3600, now + 86400, sensor);
        meter.measure(3.1, Calendar.getInstance());
        hub.run(20_000);

        // Two readings from the first session plus all three results after the number was dropped
        // give 5.
        assertEquals(5, hub.readings().size());
    }

    /** After the meter's memory is cleared, a stored number past its newest ends the session. */
    @Test
    public void clearedMeterEndsTheSession() {
        CoaguChekMeter meter = new CoaguChekMeter("00:11:22:33:44:AC");
        meter.attach(hub.app);
        meter.measure(2.4, Calendar.getInstance());
        meter.measure(2.9, Calendar.getInstance());
        hub.configure(24, "00:11:22:33:44:AC", "Roche-CCXS_BLE_Server");
        hub.startAndRun(20_000);

        // After clearing, the meter's newest result number falls below the stored one, so the
        // second session must stop without storing anything.
        meter.clearMemory();
        meter.measure(3.1, Calendar.getInstance());
        hub.run(20_000);

        assertEquals(2, meter.links());
        // The meter saw two links in all, and five writes across both sessions.
        assertEquals(5, meter.written().size());
    }
}
