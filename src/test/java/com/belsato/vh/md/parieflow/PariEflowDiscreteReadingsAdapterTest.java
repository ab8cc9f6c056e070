/*
 * Tests the PARI eFlow adapter, where the nebulizer connects to the hub rather than the hub
 * polling it. The first test waits until the hub has opened a listening socket before the
 * simulated Nebulizer connects, then waits for one upload for sensor 8. The second calls readData
 * directly over connectedLink and checks the answer the device receives: one value for a record
 * with a good CRC and another for a bad one. In both cases a time frame must follow.
 */
package com.belsato.vh.md.parieflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.belsato.host.classic.ClassicDevice;
import com.belsato.host.classic.Nebulizer;
import com.belsato.vh.content.ContentHost;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.host.HubHost;
import com.belsato.vh.usb.RegisteredHub;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PariEflowDiscreteReadingsAdapterTest {

    private final Application app = ContentHost.app();
    private final BluetoothDevice device = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
            .getAdapter().getRemoteDevice("00:1A:7D:00:00:05");

    @Test
    public void nebulizerConnectingToTheHubHasItsRecordUploaded() throws Exception {
        try (RegisteredHub hub = new RegisteredHub(new HubHost(app),
                "8|" + device.getAddress() + "|PARI-eFlow_Master|BLUETOOTH", 8)) {
            // Connecting before the hub listens would leave nothing to accept the link.
            hub.waitFor(() -> ClassicDevice.listening() != null);
            try (ClassicDevice nebulizer = new Nebulizer("0123456789").connectToHub(device)) {
                hub.waitFor(() -> hub.uploads(8) == 1);
            }
        }
    }

    @Test
    public void recordIsAcknowledgedOrRefusedByItsCrcAndTheClockFollows() throws Exception {
        try (Nebulizer good = new Nebulizer("0123456789")) {
            List<TimedData> records = new PariEflowDiscreteReadingsAdapter().readData(good.connectedLink(device), false, false);
            // For a good record the nebulizer receives 0x06, and the single 20-byte record is
            // returned.
            assertEquals(0x06, good.answer);
            assertEquals(20, records.get(0).data.length);
            waitForTime(good);
        }
        try (Nebulizer bad = new Nebulizer("0123456789")) {
            bad.badCrc = true;
            new PariEflowDiscreteReadingsAdapter().readData(bad.connectedLink(device), false, false);
            // With a bad CRC the answer is 0x15 instead, yet the time frame still follows.
            assertEquals(0x15, bad.answer);
            waitForTime(bad);
        }
    }

    /**
     * The time frame can arrive after readData returns, so this polls up to 100 times at 20 ms,
     * about 2 s, before asserting. It then checks that byte 1 of the frame is 0x35.
     */
    private static void waitForTime(Nebulizer n) throws InterruptedException {
        for (int i = 0; i < 100 && n.timeFrame == null; i++) {
            Thread.sleep(20);
        }
        assertNotNull(n.timeFrame);
        assertEquals(0x35, n.timeFrame[1]);
    }
}
