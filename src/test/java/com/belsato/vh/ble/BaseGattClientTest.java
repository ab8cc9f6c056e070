package com.belsato.vh.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.belsato.host.ble.GattDevice;
import com.belsato.host.ble.GlucoseMeter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the GATT base class and BleService do when a session goes wrong. */
@RunWith(RobolectricTestRunner.class)
public class BaseGattClientTest {

    private final BleHub hub = new BleHub();

    @After
    public void stopHub() {
        hub.close();
    }

    /** A device without the client's services is hung up on and tried again after the cool-off. */
    @Test
    public void deviceWithoutServicesIsRetriedAfterCoolOff() {
        GattDevice blank = new GattDevice("00:11:22:33:45:01") {
            @Override
            protected List<BluetoothGattService> services() {
                return Collections.emptyList();
            }
        };
        blank.attach(hub.app);
        blank.setInRange(true);

        hub.configure(31, "00:11:22:33:45:01", "Omron-HEM-9200T_BLE_Server");
        hub.startAndRun(25_000);

        assertTrue("links " + blank.links(), blank.links() >= 2);
        assertEquals(Collections.emptyList(), hub.readings());
    }

    /** Records sent before the link dropped are kept; the next session brings only the rest. */
    @Test
    public void disconnectMidTransferKeepsWhatArrived() {
        GlucoseMeter meter = new GlucoseMeter("00:11:22:33:45:02");
        meter.attach(hub.app);
        meter.measure(110, Calendar.getInstance());
        meter.measure(121, Calendar.getInstance());
        meter.measure(132, Calendar.getInstance());
        meter.dropAfterNextRecord();

        hub.configure(32, "00:11:22:33:45:02", "Roche-Accu-Chek_BLE_Server");
        hub.startAndRun(30_000);

        assertEquals(Arrays.asList(32L, 32L, 32L), hub.readings());
        assertTrue("links " + meter.links(), meter.links() >= 2);
    }

    /**
     * A device with the hub's config service but not its main service is reported ready once, so
     * its records are asked for and stored once.
     */
    @Test
    public void configServiceAloneLeadsToOneRecordRequest() {
        GlucoseMeter meter = new GlucoseMeter("00:11:22:33:45:03") {
            @Override
            protected List<BluetoothGattService> services() {
                List<BluetoothGattService> services = new ArrayList<>(super.services());
                BluetoothGattService config = new BluetoothGattService(BaseGattClient.configServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                config.addCharacteristic(new BluetoothGattCharacteristic(BaseGattClient.statusCharUuid,
                        BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
                config.getCharacteristic(BaseGattClient.statusCharUuid).setValue(new byte[] {1});
                services.add(config);
                return services;
            }
        };
        meter.attach(hub.app);
        meter.measure(105, Calendar.getInstance());

        hub.configure(33, "00:11:22:33:45:03", "Roche-Accu-Chek_BLE_Server");
        hub.startAndRun(20_000);

        assertEquals(Arrays.asList(33L), hub.readings());
    }
}
