/*
 * Checks that records a BLE blood-pressure monitor repeats on every connection are stored by the
 * hub only once. readings() holds the sensor id of each stored reading, so its length counts the
 * records stored.
 */
package com.belsato.vh.md.walgreens;

import static org.junit.Assert.assertEquals;

import com.belsato.host.ble.WalgreensMonitor;
import com.belsato.vh.ble.BleHub;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WgnBPM9xxBTGattClientTest {

    private final BleHub hub = new BleHub();

    @After
    public void stopHub() {
        hub.close();
    }

    /** The monitor lists all records each time; only those after the last stored one are stored. */
    @Test
    public void userRecordsAreStoredOnceAcrossSessions() {
        WalgreensMonitor monitor = new WalgreensMonitor("00:11:22:33:44:BB");
        monitor.attach(hub.app);
        monitor.measure(121, 79, 66, Calendar.getInstance());
        monitor.measure(128, 83, 71, Calendar.getInstance());

        hub.configure(15, "00:11:22:33:44:BB", "WGNBPA-960BT_BLE_Server");
        hub.startAndRun(20_000);
        // Two measurements taken before the first session, each stored under sensor id 15.
        assertEquals(Arrays.asList(15L, 15L), hub.readings());

        monitor.measure(117, 76, 62, Calendar.getInstance());
        hub.run(20_000);
        // The second session adds one entry; the two earlier records, listed again by the monitor,
        // would have made it five.
        assertEquals(Arrays.asList(15L, 15L, 15L), hub.readings());
    }
}
