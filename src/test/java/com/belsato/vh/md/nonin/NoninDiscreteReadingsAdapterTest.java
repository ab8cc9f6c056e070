/*
 * Tests the Nonin classic-Bluetooth adapter against a simulated PulseOximeter. adapterFor stores a
 * sensor config as the active one, then creates the adapter, so the filter flags set there decide
 * what readData keeps. The first test runs the whole hub until a reading for sensor 3 is uploaded.
 * The others call readData and connect directly over connectedLink, once with filtering off and
 * once with it on. Each test builds a new simulated oximeter for every session.
 */
package com.belsato.vh.md.nonin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.belsato.host.classic.ClassicDevice;
import com.belsato.host.classic.PulseOximeter;
import com.belsato.host.usb.ServerConfig;
import com.belsato.vh.content.ContentHost;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.device.model.Sensor;
import com.belsato.vh.device.model.SensorInterfaceType;
import com.belsato.vh.host.HubHost;
import com.belsato.vh.usb.RegisteredHub;

import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoninDiscreteReadingsAdapterTest {

    private final Application app = ContentHost.app();
    private final BluetoothDevice device = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
            .getAdapter().getRemoteDevice("00:1C:05:00:00:01");

    /**
     * The sensor's id, address and device class match those used by the hub test, and decodeData
     * is turned off so the raw record bytes are checked. Both filter flags follow the one
     * argument, so filtering is either fully on or fully off.
     */
    private NoninDiscreteReadingsAdapter adapterFor(boolean filters) {
        Sensor sensor = ServerConfig.sensor(3, device.getAddress(), "Nonin-9560BT_Slave", SensorInterfaceType.BLUETOOTH);
        sensor.setFilterInvalidPackets(filters);
        sensor.setFilterInvalidReadings(filters);
        sensor.setDecodeData(false);
        // The config must be applied before the adapter is created and given its context, because
        // the adapter's filtering depends on it.
        ServerConfig.applyActive(app, sensor);
        NoninDiscreteReadingsAdapter adapter = new NoninDiscreteReadingsAdapter();
        adapter.setContext(app);
        return adapter;
    }

    /** A good record, one with a wrong checksum and one whose pulse is the "no data" value. */
    private PulseOximeter oximeter() {
        // Each array gives one record, pulse then oxygen. Index 1 selects the second record, {80,
        // 96}, as the one with a corrupted checksum; the third carries 0x1FF as pulse.
        PulseOximeter oximeter = new PulseOximeter(new int[]{72, 97}, new int[]{80, 96}, new int[]{0x1FF, 95});
        oximeter.badChecksumRecord = 1;
        return oximeter;
    }

    @Test
    public void pollingAlarmReadsTheOximeterAndTheReadingIsUploaded() throws Exception {
        // The socket is created for a random service UUID and handed to plugInto, which attaches
        // the simulated oximeter to it.
        BluetoothSocket link = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        try (ClassicDevice oximeter = new PulseOximeter(new int[]{72, 97}).plugInto(link, device);
             RegisteredHub hub = new RegisteredHub(new HubHost(app), "3|" + device.getAddress() + "|Nonin-9560BT_Slave|BLUETOOTH", 3)) {
            hub.waitFor(() -> hub.uploads(3) == 1);
        }
    }

    @Test
    public void storedRecordsAreReadAndBadOnesDroppedOnlyWhenTheSensorFiltersThem() throws Exception {
        try (PulseOximeter oximeter = oximeter()) {
            List<TimedData> all = adapterFor(false).readData(oximeter.connectedLink(device), false, false);
            // With filtering off, both bad records are kept alongside the good one.
            assertEquals(3, all.size());
        }
        try (PulseOximeter oximeter = oximeter()) {
            List<TimedData> kept = adapterFor(true).readData(oximeter.connectedLink(device), false, false);
            // With filtering on, only the {72, 97} record is kept. It is 31 bytes long, with pulse
            // at byte 17 and oxygen at byte 19.
            assertEquals(1, kept.size());
            assertEquals(31, kept.get(0).data.length);
            assertEquals(72, kept.get(0).data[17]);
            assertEquals(97, kept.get(0).data[19]);
        }
    }

    @Test
    public void clockIsSetWhenTheOximeterAcknowledgesIt() throws Exception {
        NoninDiscreteReadingsAdapter adapter = adapterFor(false);
        try (PulseOximeter oximeter = new PulseOximeter()) {
            assertTrue(adapter.connect(oximeter.connectedLink(device)));
        }
        try (PulseOximeter oximeter = new PulseOximeter()) {
            oximeter.acceptsTime = false;
            // When the oximeter refuses the time, connect reports failure.
            assertFalse(adapter.connect(oximeter.connectedLink(device)));
        }
    }
}
