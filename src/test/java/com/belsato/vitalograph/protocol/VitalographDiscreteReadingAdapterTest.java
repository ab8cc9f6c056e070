/*
 * Tests the Vitalograph discrete reading adapter against a simulated peak flow meter on
 * Robolectric's Bluetooth. A registered hub polls the meter and uploads its reading. Readings
 * carry the battery and ID fields and leave out memory already read. A bad checksum is refused and
 * resent, but three end the session. Connecting sets the meter's clock, and packets are compared
 * by their bytes.
 */
package com.belsato.vitalograph.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.belsato.host.classic.ClassicDevice;
import com.belsato.host.classic.PeakFlowMeter;
import com.belsato.vh.content.ContentHost;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.host.HubHost;
import com.belsato.vh.usb.RegisteredHub;

import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VitalographDiscreteReadingAdapterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothDevice device = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
            .getAdapter().getRemoteDevice("00:80:25:00:00:07");
    /**
     * One adapter serves every read within a test method, so the second read in the memory test
     * follows the first on the same adapter.
     */
    private final VitalographDiscreteReadingAdapter adapter = new VitalographDiscreteReadingAdapter();

    {
        // This instance initializer runs after the field initializers, so the adapter exists and
        // has its context before any test calls readData or connect.
        adapter.setContext(app);
    }

    /**
     * Returns null when readData gives null, as after three bad checksums; otherwise it returns
     * the first reading's bytes. ISO-8859-1 maps each byte to one char, so protocol bytes survive.
     * Try-with-resources closes the meter either way.
     */
    private String read(PeakFlowMeter meter) throws Exception {
        try (PeakFlowMeter m = meter) {
            List<TimedData> readings = adapter.readData(m.connectedLink(device), false, false);
            return readings == null ? null : new String(readings.get(0).data, "ISO-8859-1");
        }
    }

    @Test
    public void pollingAlarmReadsTheMeterAndTheReadingIsUploaded() throws Exception {
        BluetoothSocket link = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        try (ClassicDevice meter = new PeakFlowMeter('D', "PEF450".getBytes()).plugInto(link, device);
             RegisteredHub hub = new RegisteredHub(new HubHost(ContentHost.app()),
                     "5|" + device.getAddress() + "|Vitlograph_Generic|BLUETOOTH", 5)) {
            // Blocks until uploads(5) reports one upload; the try block then closes both meter and
            // hub.
            hub.waitFor(() -> hub.uploads(5) == 1);
        }
    }

    @Test
    public void readingCarriesBatteryIdAndOnlyMemoryNotSentBefore() throws Exception {
        String first = read(new PeakFlowMeter('C', "PEF400".getBytes(), "PEF410".getBytes()));
        assertTrue(first, first.contains("GB3") && first.contains("ID0042")
                && first.contains("PEF400") && first.contains("PEF410"));
        String second = read(new PeakFlowMeter('C', "PEF400".getBytes(), "PEF410".getBytes(), "PEF420".getBytes()));
        assertFalse(second, second.contains("PEF400") || second.contains("PEF410"));
        assertTrue(second, second.contains("PEF420") && second.contains("GB3"));
    }

    @Test
    public void badChecksumIsRefusedAndResentButThreeEndTheSession() throws Exception {
        PeakFlowMeter once = new PeakFlowMeter('D', "PEF300".getBytes());
        // With one bad reply, the adapter still ends with PEF300, and the meter must have heard a
        // 0x15 byte.
        once.badReplies = 1;
        assertTrue(read(once).contains("PEF300"));
        assertTrue(once.heard.toString("ISO-8859-1").contains("\u0015"));

        PeakFlowMeter always = new PeakFlowMeter('D', "PEF300".getBytes());
        always.badReplies = 3;
        assertNull(read(always));
    }

    @Test
    public void clockIsSetOnTheMeter() throws Exception {
        try (PeakFlowMeter meter = new PeakFlowMeter('D')) {
            assertTrue(adapter.connect(meter.connectedLink(device)));
            assertEquals(12, meter.timeSet.length());
        }
    }

    /**
     * Worked hashes: 31*1+6 gives 37; 31*1-31 gives 0, then 0*31+37 gives 37.
     */
    @Test
    public void packetsWithOtherBytesDifferEvenWhenTheirHashesMatch() {
        // {6} (ACK) and {-31, 37} share the Arrays.hashCode 37
        assertFalse(new DataPacket(new byte[] {6}).equals(new DataPacket(new byte[] {-31, 37})));
    }
}
