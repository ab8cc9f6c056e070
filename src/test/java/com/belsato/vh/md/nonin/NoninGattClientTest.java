/*
 * Runs a simulated NoninOximeter through a BleHub for 20 s of device time and checks that its one
 * measurement becomes one reading for sensor 16.
 */
package com.belsato.vh.md.nonin;

import static org.junit.Assert.assertEquals;

import com.belsato.host.ble.NoninOximeter;
import com.belsato.vh.ble.BleHub;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoninGattClientTest {

    private final BleHub hub = new BleHub();

    @After
    public void stopHub() {
        hub.close();
    }

    @Test
    public void measurementIsStoredAndUploaded() {
        NoninOximeter oximeter = new NoninOximeter("00:11:22:33:44:CC");
        oximeter.attach(hub.app);
        // The three values set up one measurement, and exactly one reading is expected from it.
        oximeter.measure(97, 72, 300);

        hub.configure(16, "00:11:22:33:44:CC", "Nonin-3230_BLE_Server");
        hub.startAndRun(20_000);

        assertEquals(Arrays.asList(16L), hub.readings());
    }
}
