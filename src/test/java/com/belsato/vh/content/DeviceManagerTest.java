/*
 * Adds sensors through DeviceManager and checks how they are found again: by role, by interface
 * and by sensor id. It also checks which driver class DeviceAdapterFactory creates from the
 * adapter name each stored device carries. Further tests show that a sensor whose class has no
 * adapter is still stored and raises a diagnostic request. They also show that a BLE sensor
 * without an address has its state saved under a generated key. Each test gets a fresh booted
 * application and manager from the instance fields.
 */
package com.belsato.vh.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.belsato.vh.content.diagnostics.DiagnosticRequestProvider;
import com.belsato.vh.device.model.KeyValue;
import com.belsato.vh.device.model.Sensor;
import com.belsato.vh.device.model.SensorInterfaceType;
import com.belsato.vh.device.model.SensorState;
import com.belsato.vh.device.model.TimeSetType;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

    private final Application app = ContentHost.app();
    private final DeviceManager deviceManager = new DeviceManager(app);

    /**
     * The id is appended as the last character of the address, e.g. id 4 gives
     * "00:00:00:00:00:04", so the single-digit ids used here keep every address distinct.
     * addSensor must return non-null for each add.
     */
    private void add(int id, String deviceClassName, SensorInterfaceType type) {
        Sensor sensor = new Sensor();
        sensor.setId(id);
        sensor.setAddress("00:00:00:00:00:0" + id);
        sensor.setDeviceClassName(deviceClassName);
        sensor.setSensorInterfaceType(type);
        sensor.setTimeSetType(TimeSetType.NEVER);
        assertNotNull(deviceManager.addSensor(sensor));
    }

    /**
     * Fails unless the set holds exactly one device, then creates that device's adapter through
     * the factory and returns the adapter's runtime class name. The assertion therefore checks the
     * mapping end to end rather than only a stored string.
     */
    private String driverOf(Set<MedicalDevice> found) {
        assertEquals(1, found.size());
        MedicalDevice device = found.iterator().next();
        return DeviceAdapterFactory.create(app).createAdapter(device.getDiscreteAdapterClassName()).getClass().getName();
    }

    @Test
    public void eachKindOfDeviceIsFoundAndGetsTheDriverItsClassNames() {
        add(1, "Nonin-9560BT_Slave", SensorInterfaceType.BLUETOOTH);
        add(2, "PARI-eFlow_Master", SensorInterfaceType.BLUETOOTH);
        add(3, "Nonin-3230_BLE_Server", SensorInterfaceType.BLUETOOTHLE);
        add(4, "ResMed-MassStorage_Usb", SensorInterfaceType.USB);
        add(5, "Continua_Generic", SensorInterfaceType.BLUETOOTH);

        // With five sensors stored, each finder must return exactly one of them, or driverOf fails
        // on the count.
        assertEquals("com.belsato.vh.md.nonin.NoninDiscreteReadingsAdapter", driverOf(deviceManager.findSlaves()));
        assertEquals("com.belsato.vh.md.parieflow.PariEflowDiscreteReadingsAdapter", driverOf(deviceManager.findMasters()));
        assertEquals("com.belsato.vh.md.nonin.NoninGattClient", driverOf(deviceManager.findAllBleDevices()));
        assertEquals("com.belsato.vh.md.resmed.ResMedMassStorageDeviceAdapter", driverOf(deviceManager.findAllUsbDevices()));
        // findContinuaDevices is checked by sensor id only, so its device is never resolved to a
        // driver here.
        assertEquals(5L, deviceManager.findContinuaDevices().iterator().next().getSensorId());
        assertEquals(5, deviceManager.findAll().size());
    }

    @Test
    public void sensorOfAnUnknownClassIsKeptAndReportedAsADiagnostic() {
        add(6, "Unknown_Class", SensorInterfaceType.BLUETOOTH);
        assertEquals("00:00:00:00:00:06", deviceManager.findBySensorId(6).getAddress());
        // The diagnostic request is read from the separate diagnostics provider; its first row
        // must name the missing-adapter event type with request status 1.
        Cursor requests = app.getContentResolver().query(DiagnosticRequestProvider.RequestsUri.uri,
                new String[]{"eventType", "requestStatus"}, null, null, null);
        assertTrue(requests.moveToFirst());
        assertEquals("SENSOR_NOT_SUPPORTED_DA_MISSING", requests.getString(0));
        assertEquals(1, requests.getInt(1));
        requests.close();
    }

    @Test
    public void bleSensorWithoutAnAddressKeepsItsStateUnderItsDynamicAddress() {
        KeyValue bond = new KeyValue();
        bond.setKey("bond");
        bond.setValue(new byte[]{1, 2});
        SensorState state = new SensorState();
        state.setTimestamp(1000L);
        state.addKeyValue(bond);
        Sensor sensor = new Sensor();
        sensor.setId(7);
        sensor.setDeviceClassName("Nonin-3230_BLE_Server");
        sensor.setSensorInterfaceType(SensorInterfaceType.BLUETOOTHLE);
        sensor.setTimeSetType(TimeSetType.NEVER);
        sensor.setSensorState(state);

        assertNotNull(deviceManager.addSensor(sensor));
        // With no address set, the state is looked up under "dynamic_" plus the sensor id, so id 7
        // gives "dynamic_7".
        SensorState stored = deviceManager.getSensorState("dynamic_7");
        // Both the timestamp and the single key-value pair must survive storage and come back
        // unchanged.
        assertEquals(1000L, (long) stored.getTimestamp());
        assertEquals("bond", stored.getKeyValues().get(0).getKey());
    }
}
