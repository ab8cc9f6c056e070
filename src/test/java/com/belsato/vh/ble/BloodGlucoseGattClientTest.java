package com.belsato.vh.ble;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.belsato.host.ble.GattDevice;
import com.belsato.host.ble.GlucoseMeter;

import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BloodGlucoseGattClientTest {

    /**
     * JUnit builds one per test; its constructor clears the BLE and activation statics an earlier
     * test may have left.
     */
    private final BleHub hub = new BleHub();

    @After
    public void stopHub() {
        hub.close();
    }

    /** Each record is stored once; the next session asks only for records after the last one. */
    @Test
    public void accuChekRecordsAreStoredOnceAcrossSessions() {
        GlucoseMeter meter = new GlucoseMeter("00:11:22:33:44:66");
        meter.attach(hub.app);
        // Measured before configure, so both records are waiting when the first session connects.
        meter.measure(104, Calendar.getInstance());
        meter.measure(131, Calendar.getInstance());

        hub.configure(8, "00:11:22:33:44:66", "Roche-Accu-Chek_BLE_Server");
        hub.startAndRun(20_000);
        assertEquals(Arrays.asList(8L, 8L), hub.readings());

        meter.measure(97, Calendar.getInstance());
        // More device time on the same hub gives a later session; only the third record is new, so
        // three ids in all shows the first two were not fetched again.
        hub.run(20_000);
        assertEquals(Arrays.asList(8L, 8L, 8L), hub.readings());
    }

    /** Nipro's own control characteristic is subscribed after the control point, then asked. */
    @Test
    public void niproRecordIsStoredAfterItsOwnControlExchange() {
        GlucoseMeter meter = new GlucoseMeter("00:11:22:33:44:67").serve(new NiproControl());
        meter.attach(hub.app);
        meter.measure(88, Calendar.getInstance());

        hub.configure(9, "00:11:22:33:44:67", "NiproBGM_BLE_Server");
        hub.startAndRun(20_000);

        assertEquals(Arrays.asList(9L), hub.readings());
    }

    /** Nipro's control characteristic: command 1 is answered with the feature packet. */
    static final class NiproControl implements GattDevice.Extra {
        private static final String NIPRO = "com.belsato.vh.md.nipro.NiproBGMGattClient";

        @Override
        public BluetoothGattService service() {
            // Both UUIDs come from GattDevice.uuid, given the Nipro client's class name and a
            // field name.
            BluetoothGattService service = new BluetoothGattService(GattDevice.uuid(NIPRO, "serviceUuid"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(GattDevice.uuid(NIPRO, "characteristicUuid"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            // The descriptor at BaseGattClient.descriptorUuid gives the client something to write
            // when it subscribes to this characteristic.
            control.addDescriptor(new BluetoothGattDescriptor(BaseGattClient.descriptorUuid, 0));
            service.addCharacteristic(control);
            return service;
        }

        @Override
        public void onWrite(GattDevice meter, UUID characteristic, byte[] value) {
            // Only a write of command 1 to the control characteristic is answered; any other write
            // is ignored.
            if (characteristic.equals(GattDevice.uuid(NIPRO, "characteristicUuid")) && value[0] == 1) {
                meter.send(characteristic, new byte[] {7, 1, 5, 1});
            }
        }
    }
}
