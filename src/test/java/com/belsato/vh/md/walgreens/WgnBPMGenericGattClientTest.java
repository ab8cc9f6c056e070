/*
 * Checks that the hub stores each memory slot of a BLE blood-pressure monitor once, both across
 * sessions and after the memory wraps. As in the other monitor test, readings() holds one sensor
 * id per stored reading.
 */
package com.belsato.vh.md.walgreens;

import static org.junit.Assert.assertEquals;

import com.belsato.host.ble.WalgreensGenericMonitor;
import com.belsato.vh.ble.BleHub;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WgnBPMGenericGattClientTest {

    private final BleHub hub = new BleHub();

    @After
    public void stopHub() {
        hub.close();
    }

    /** The whole memory is read each time; slots up to the last stored one are skipped. */
    @Test
    public void memorySlotsAreStoredOnceAcrossSessions() {
        WalgreensGenericMonitor monitor = new WalgreensGenericMonitor("00:11:22:33:44:BC");
        monitor.attach(hub.app);
        monitor.measure(124, 81, 69, Calendar.getInstance());
        monitor.measure(131, 86, 74, Calendar.getInstance());

        hub.configure(22, "00:11:22:33:44:BC", "WGNBPA755BT_BLE_Server");
        hub.startAndRun(70_000);
        // One entry per measurement, both under sensor id 22.
        assertEquals(Arrays.asList(22L, 22L), hub.readings());

        monitor.measure(119, 77, 63, Calendar.getInstance());
        hub.run(70_000);
        // Three, not five: the two slots read again in the second session are skipped.
        assertEquals(Arrays.asList(22L, 22L, 22L), hub.readings());
    }

    /** A wrapped memory whose newest record is in the slot before last is read once, in full. */
    @Test(timeout = 60_000)
    public void wrappedMemoryEndingBeforeLastSlotIsReadInFull() {
        WalgreensGenericMonitor monitor = new WalgreensGenericMonitor("00:11:22:33:44:BD");
        monitor.attach(hub.app);
        for (int i = 0; i < 119; i++) {
            // i % 60 keeps the systolic value between 110 and 169, so the last 60 of the 119
            // records all differ from one another.
            monitor.measure(110 + i % 60, 80, 70, Calendar.getInstance());
        }

        hub.configure(23, "00:11:22:33:44:BD", "WGNBPA755BT_BLE_Server");
        hub.startAndRun(20_000);
        // Sixty readings, no more and no fewer: no slot is stored twice and none is left out.
        assertEquals(Collections.nCopies(60, 23L), hub.readings());
    }
}
