/*
 * Tests the Entra adapter in two ways: end to end through a RegisteredHub, and by calling the
 * adapter directly. For the direct calls, EntraMeter objects stand in for the meter, and
 * connectedLink hands the adapter an already connected link. ShadowRfcomm, installed through
 * @Config, lets the hub's own polling reach a meter that is registered as in range for an address.
 * The second test reuses one adapter across three meters, so the later results depend on the
 * sessions before them.
 */
package com.belsato.vh.md.entra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.belsato.host.classic.EntraMeter;
import com.belsato.host.classic.ShadowRfcomm;
import com.belsato.vh.content.ContentHost;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.host.HubHost;
import com.belsato.vh.usb.RegisteredHub;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcomm.class)
public class EntraDiscreteReadingsAdapterTest {

    private final Application app = ContentHost.app();
    /**
     * The remote device comes from Robolectric's Bluetooth adapter, so no radio is involved.
     */
    private final BluetoothDevice device = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
            .getAdapter().getRemoteDevice("00:12:6F:00:00:02");
    /**
     * These two six-byte payloads act as records; the assertions compare stored data against them
     * byte for byte.
     */
    private final byte[] older = {1, 2, 3, 4, 5, 6};
    private final byte[] newer = {7, 8, 9, 10, 11, 12};

    @Test
    public void pollingAlarmReadsTheMeterOverInsecureRfcommAndTheReadingsAreUploaded() throws Exception {
        // Each RFCOMM connection to this address gets a fresh meter from the supplier, holding
        // both records.
        ShadowRfcomm.inRange(device.getAddress(), () -> new EntraMeter(newer, older));
        // The config string carries id, address, device class and interface type, and the id 6
        // matches the one passed after it. The test passes once the hub has made exactly one
        // upload for sensor 6.
        try (RegisteredHub hub = new RegisteredHub(new HubHost(app), "6|" + device.getAddress() + "|Entra_Insecure|BLUETOOTH", 6)) {
            hub.waitFor(() -> hub.uploads(6) == 1);
        }
    }

    @Test
    public void aSecondSyncReturnsOnlyTheRecordsAddedSinceAndTheClockIsSet() throws Exception {
        // One adapter and context serve all three sessions, so the second sync can return only
        // newer, the record the first sync had not yet seen.
        EntraDiscreteReadingsAdapter adapter = new EntraDiscreteReadingsAdapter();
        adapter.setContext(app);
        try (EntraMeter meter = new EntraMeter(older)) {
            List<TimedData> first = adapter.readData(meter.connectedLink(device), false, false);
            assertEquals(1, first.size());
            assertArrayEquals(older, first.get(0).data);
        }
        try (EntraMeter meter = new EntraMeter(newer, older)) {
            List<TimedData> second = adapter.readData(meter.connectedLink(device), false, false);
            assertEquals(1, second.size());
            assertArrayEquals(newer, second.get(0).data);
        }
        try (EntraMeter meter = new EntraMeter()) {
            // A meter with no records still accepts connect, which sends a six-byte time-set
            // frame.
            assertTrue(adapter.connect(meter.connectedLink(device)));
            assertEquals(6, meter.timeSet.length);
        }
    }
}
