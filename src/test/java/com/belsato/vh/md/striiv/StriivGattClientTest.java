/*
 * Runs two simulated Striiv band models through a BleHub. Each StriivBand is given a client class
 * name, notify and write names and a byte array of a model-specific length. The band is attached
 * and made to walk, then the hub is configured and run for 30 s of device time. Each test expects
 * exactly one reading for its sensor id. No advertise call is made here, since these bands are
 * connected by the hub's direct-connect alarm.
 */
package com.belsato.vh.md.striiv;

import static org.junit.Assert.assertEquals;

import com.belsato.host.ble.StriivBand;
import com.belsato.vh.ble.BleHub;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Always-on bands are connected by the hub's direct-connect alarm, not by a pending connect. */
@RunWith(RobolectricTestRunner.class)
public class StriivGattClientTest {

    private final BleHub hub = new BleHub();

    @After
    public void stopHub() {
        hub.close();
    }

    @Test
    public void touchSessionEndsInOneReading() {
        // The Touch band takes the Touch client class and a 48-byte array.
        StriivBand band = new StriivBand("00:11:22:33:44:88", StriivTouchGattClient.class.getName(),
                "NOTIFY_UUID", "WRITE_UUID", new byte[48]);
        band.attach(hub.app);
        // The step count only gives the band something to report; the test checks the reading
        // count, not its content.
        band.walk(4321);

        hub.configure(11, "00:11:22:33:44:88", "Striiv-Touch_BLE_Server");
        hub.startAndRun(30_000);

        assertEquals(Arrays.asList(11L), hub.readings());
    }

    @Test
    public void savvySessionEndsInOneReading() {
        // The Savvy band uses different characteristic names and a 66-byte array.
        StriivBand band = new StriivBand("00:11:22:33:44:89", StriivSavvyGattClient.class.getName(),
                "NOTIFY_CHAR_UUID", "WRITE_CHAR_UUID", new byte[66]);
        band.attach(hub.app);
        band.walk(987);

        hub.configure(12, "00:11:22:33:44:89", "Striiv-Savvy_BLE_Server");
        // A single session must yield exactly one reading, for sensor 12.
        hub.startAndRun(30_000);

        assertEquals(Arrays.asList(12L), hub.readings());
    }
}
