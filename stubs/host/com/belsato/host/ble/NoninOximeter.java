package com.belsato.host.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for a Nonin 3230 pulse oximeter: one service with a control characteristic (notify,
 * write) and a measurement characteristic (notify). It acknowledges the hub's start command
 * (0x61 0x19) with 0xE1 0x00 on the control characteristic and, once the hub subscribes to
 * measurements, sends one 10-byte measurement (length, status flags 0x15, battery, pulse rate
 * big-endian, SpO2, perfusion index, status, measurement id big-endian). UUIDs are the hub's own
 * (NoninGattClient's fields).
 */
public class NoninOximeter extends GattDevice {

    private static final String CLIENT = "com.belsato.vh.md.nonin.NoninGattClient";

    private volatile byte[] measurement;

    public NoninOximeter(String address) {
        super(address);
    }

    /** The finger is in: the oximeter measures and comes in range. */
    public void measure(int spo2, int pulse, int id) {
        measurement = new byte[] {10, 0x15, 30, (byte) (pulse >> 8), (byte) pulse, (byte) spo2, 12, 0, (byte) (id >> 8), (byte) id};
        setInRange(true);
    }

    @Override
    protected List<BluetoothGattService> services() {
        return Arrays.asList(service(GattDevice.uuid(CLIENT, "SERVICE_UUID"),
                characteristic(GattDevice.uuid(CLIENT, "CONTROL_UUID"),
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE, null),
                characteristic(GattDevice.uuid(CLIENT, "NOTIFY_UUID"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, null)));
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        if (characteristic.equals(GattDevice.uuid(CLIENT, "CONTROL_UUID")) && value[0] == 0x61) {
            send(characteristic, new byte[] {(byte) 0xE1, 0});
        }
    }

    @Override
    protected void onSubscribed(UUID characteristic) {
        if (characteristic.equals(GattDevice.uuid(CLIENT, "NOTIFY_UUID")) && measurement != null) {
            send(characteristic, measurement);
        }
    }

    @Override
    protected void onDisconnected() {
        measurement = null;
        setInRange(false);
    }
}
