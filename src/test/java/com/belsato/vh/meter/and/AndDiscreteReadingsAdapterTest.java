/*
 * Exercises the classic Bluetooth blood-pressure adapter in two ways: through the whole hub, where
 * a monitor connects and its block is uploaded, and by calling readData directly, where a full
 * block is kept and a short one refused. AndMonitor is built with the block it sends and keeps
 * what it gets back in its answer field.
 */
package com.belsato.vh.meter.and;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.belsato.host.classic.AndMonitor;
import com.belsato.host.classic.ClassicDevice;
import com.belsato.host.usb.ServerConfig;
import com.belsato.vh.content.ContentHost;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.device.model.SensorInterfaceType;
import com.belsato.vh.host.HubHost;
import com.belsato.vh.usb.RegisteredHub;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndDiscreteReadingsAdapterTest {

    private final Application app = ContentHost.app();
    private final BluetoothDevice device = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
            .getAdapter().getRemoteDevice("00:09:1F:00:00:03");

    private static byte[] block(int length) {
        // Every byte is the ASCII digit 1, so two blocks of equal length are equal and the kept
        // data can be compared with a fresh block.
        byte[] b = new byte[length];
        Arrays.fill(b, (byte) '1');
        return b;
    }

    @Test
    public void monitorConnectingToTheHubHasItsMeasurementUploaded() throws Exception {
        try (RegisteredHub hub = new RegisteredHub(new HubHost(app),
                "1|" + device.getAddress() + "|A&D_SC_BP|BLUETOOTH", 1)) {
            // The monitor can only connect once the hub's classic listener exists, so the test
            // waits for it first.
            hub.waitFor(() -> ClassicDevice.listening() != null);
            try (ClassicDevice monitor = new AndMonitor(block(70)).connectToHub(device)) {
                // One upload for sensor id 1, the id in the string the hub was registered with.
                hub.waitFor(() -> hub.uploads(1) == 1);
            }
        }
    }

    @Test
    public void aFullBlockIsKeptAndAShortOneRefused() throws Exception {
        // Puts sensor 1 at this device's address into the active config before the adapter reads
        // from it.
        ServerConfig.applyActive(app, ServerConfig.sensor(1, device.getAddress(), "A&D_SC_BP", SensorInterfaceType.BLUETOOTH));
        AndDiscreteReadingsAdapter adapter = new AndDiscreteReadingsAdapter();
        adapter.setContext(app);
        byte[] accepted;
        try (AndMonitor monitor = new AndMonitor(block(74))) {
            List<TimedData> kept = adapter.readData(monitor.connectedLink(device), false, false);
            assertEquals(1, kept.size());
            assertArrayEquals(block(74), kept.get(0).data);
            accepted = answer(monitor);
        }
        try (AndMonitor monitor = new AndMonitor(block(40))) {
            assertEquals(0, adapter.readData(monitor.connectedLink(device), false, false).size());
            // The refused block gets a different answer from the accepted one.
            assertFalse(Arrays.equals(accepted, answer(monitor)));
        }
    }

    private static byte[] answer(AndMonitor monitor) throws InterruptedException {
        // Polls up to 150 times at 20 ms, about 3 s in all; the assertNotNull then fails the test
        // if no answer arrived.
        for (int i = 0; i < 150 && monitor.answer == null; i++) {
            Thread.sleep(20);
        }
        assertNotNull(monitor.answer);
        return monitor.answer;
    }
}
