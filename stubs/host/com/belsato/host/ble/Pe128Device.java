package com.belsato.host.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for an IDT PE128 device: one service with a write and a notify characteristic. When
 * the hub writes the idle frame (0xAA 0x50 0xF1 ...), the device sends its capture: the primary
 * phase (six 0x6D markers, then its data) and the secondary phase (six 0x6E markers, its data,
 * then 0xFF 0xFF); any other frame it acknowledges. It advertises, and is in range from a capture until the link drops. UUIDs are the hub's own (PE128GattClient's
 * fields).
 */
public class Pe128Device extends GattDevice {

    private static final String CLIENT = "com.belsato.vh.md.idt.PE128GattClient";

    private volatile byte[] primary;
    private volatile byte[] secondary;

    public Pe128Device(String address) {
        super(address);
    }

    /** A new capture; the device comes in range until the link drops. */
    public void capture(byte[] primary, byte[] secondary) {
        this.primary = primary;
        this.secondary = secondary;
        setInRange(true);
    }

    @Override
    protected void onDisconnected() {
        setInRange(false);
    }

    @Override
    protected List<BluetoothGattService> services() {
        return Arrays.asList(service(GattDevice.uuid(CLIENT, "SERVICE_UUID"),
                characteristic(GattDevice.uuid(CLIENT, "WRITE_CHARACTERISTIC_UUID"), BluetoothGattCharacteristic.PROPERTY_WRITE, null),
                characteristic(GattDevice.uuid(CLIENT, "NOTIFY_CHARACTERISTIC_UUID"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, null)));
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        if (value.length > 2 && (value[0] & 0xFF) == 0xAA && value[1] == 0x50 && (value[2] & 0xFF) == 0xF1) {
            UUID notify = GattDevice.uuid(CLIENT, "NOTIFY_CHARACTERISTIC_UUID");
            byte[] first = new byte[6 + primary.length];
            Arrays.fill(first, 0, 6, (byte) 0x6D);
            System.arraycopy(primary, 0, first, 6, primary.length);
            byte[] second = new byte[8 + secondary.length];
            Arrays.fill(second, 0, 6, (byte) 0x6E);
            System.arraycopy(secondary, 0, second, 6, secondary.length);
            second[second.length - 2] = -1;
            second[second.length - 1] = -1;
            send(notify, first);
            send(notify, second);
        } else {
            // any other frame (a server command) is acknowledged
            send(GattDevice.uuid(CLIENT, "NOTIFY_CHARACTERISTIC_UUID"),
                    new byte[] {(byte) 0xAA, 0x42, 0x10, 0x00, 0x0B, 0x02, 0x00, 0x01, 0x01});
        }
    }
}
