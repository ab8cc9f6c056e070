/*
 * Runs simulated Fora meters against a BleHub under Robolectric and checks which readings the hub
 * stores. Each test attaches a ForaMeter to the hub's app, advertises it under a GATT client class
 * name and loads records into it. It then configures the hub with a sensor id, address and device
 * class, and runs the hub for a span of device time. hub.readings() lists one sensor id per stored
 * reading, and the @After method closes the hub after each test.
 */
package com.belsato.vh.device.fora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belsato.host.ble.ForaMeter;
import com.belsato.vh.ble.BleHub;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForaGattClientTest {

    /**
     * Each test gets its own hub, and stopHub closes it afterwards.
     */
    private final BleHub hub = new BleHub();

    @After
    public void stopHub() {
        hub.close();
    }

    /** Records are read newest first down to the newest one of the last sync. */
    @Test
    public void thermometerRecordsAreStoredOnceAcrossSessions() {
        ForaMeter thermometer = new ForaMeter("00:11:22:33:44:EE", ForaThermometerGattClient.class.getName(), 0x1520);
        thermometer.attach(hub.app);
        thermometer.advertise(hub.app, ForaThermometerGattClient.class.getName());
        // The first argument of each record rises by 60 between records, so later records are
        // newer.
        thermometer.record(12000000, 368);
        thermometer.record(12000060, 371);

        // Sensor id 18 here is the id that each stored reading reports in hub.readings().
        hub.configure(18, "00:11:22:33:44:EE", "Fora-IR20_BLE_Server");
        hub.startAndRun(60_000);
        assertEquals(Arrays.asList(18L, 18L), hub.readings());

        thermometer.record(12000120, 374);
        // run continues the started hub without a restart, so this second session must add only
        // the third record, giving three ids in all rather than five.
        hub.run(60_000);
        assertEquals(Arrays.asList(18L, 18L, 18L), hub.readings());
    }

    /** The scale asks for each record whole and stores it once its 34 bytes have come in fragments. */
    @Test
    public void scaleRecordIsReadWholeAndStored() {
        ForaMeter scale = new ForaMeter("00:11:22:33:44:EF", ForaTestNGoScaleGattClient.class.getName(), 0x0550);
        scale.attach(hub.app);
        scale.advertise(hub.app, ForaTestNGoScaleGattClient.class.getName());
        scale.record(12000000, 725);

        hub.configure(19, "00:11:22:33:44:EF", "Fora-Test-N-Go-WeightScale-550_BLE_Server");
        hub.startAndRun(60_000);

        assertEquals(Arrays.asList(19L), hub.readings());
        // Among the bytes written to the scale, one write must be 7 bytes long with 0x71 as its
        // second byte.
        assertTrue(scale.written().stream().anyMatch(w -> w.length == 7 && w[1] == 0x71));
    }
}
