/*
 * Runs the inhaler adapter against a simulated sensor in two ways. The first goes end to end
 * through a registered hub, which must record one upload for sensor 4. The second calls readData
 * directly on a connected link, then checks the event count, the acknowledgements and the content
 * of the second event when one frame is marked with a bad CRC.
 */
package com.belsato.vh.device.asthmapolis;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.belsato.host.classic.ClassicDevice;
import com.belsato.host.classic.InhalerSensor;
import com.belsato.vh.content.ContentHost;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.host.HubHost;
import com.belsato.vh.usb.RegisteredHub;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsthmapolisDescreteReadingsAdapterTest {

    private final Application app = ContentHost.app();
    private final BluetoothDevice device = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
            .getAdapter().getRemoteDevice("00:07:80:00:00:09");

    @Test
    public void sensorConnectingToTheHubHasItsEventsUploaded() throws Exception {
        // The hub is registered with one sensor written as id, address, class and interface joined
        // by "|". The sensor connects only after the hub has a listening classic device, and both
        // are closed when their try blocks end.
        try (RegisteredHub hub = new RegisteredHub(new HubHost(app),
                "4|" + device.getAddress() + "|Asthmapolis_Insecure|BLUETOOTH", 4)) {
            hub.waitFor(() -> ClassicDevice.listening() != null);
            try (ClassicDevice sensor = new InhalerSensor(11, 12).connectToHub(device)) {
                hub.waitFor(() -> hub.uploads(4) == 1);
            }
        }
    }

    @Test
    public void everyEventIsAcknowledgedAndAFrameWithABadCrcIsSkipped() throws Exception {
        try (InhalerSensor sensor = new InhalerSensor(21, 22, 23)) {
            sensor.badCrcEvent = 1;
            List<TimedData> events = new AsthmapolisDescreteReadingsAdapter()
                    .readData(sensor.connectedLink(device), false, false);
            assertEquals(3, events.size());
            // Acknowledgements may arrive after readData returns, so the test polls up to 100
            // times at 20 ms each before checking that all three arrived.
            for (int i = 0; i < 100 && sensor.acks < 3; i++) {
                Thread.sleep(20);
            }
            assertEquals(3, sensor.acks);
            // Byte 11 of the second event must hold 22, the value the sensor was built with in
            // second place.
            assertEquals(22, events.get(1).data[11]);
        }
    }
}
